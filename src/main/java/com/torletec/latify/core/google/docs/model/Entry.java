package com.torletec.latify.core.google.docs.model;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Entry implements Serializable {

	private static final long serialVersionUID = 7047043965964920268L;

	@Key
	public Author author;
	
	@Key
	public Category category;
	
	@Key("docs:writersCanInvite")
	public WritersCanInvite writersCanInvite;
	
	@Key("link")
	public List<Link> links;
	
	@Key
	public Content content;
	
	@Key
	public String id;
	
	@Key("@gd:etag")
	public String etag;
	
	@Key
	public String summary;
	
	@Key
	public String title;
	
	@Key
	public String updated;
	
	@Key("@app:edited")
	public String edited;
	
	public String getEditLink() {
		return getLinkRel("edit");
	}
	
	public String getSelfLink() {
		return getLinkRel("self");
	}
	
	/**
	 * Returns the href of the first link whose rel matches ignoring case. Returns null when there
	 * are no links or none match.
	 */
	protected String getLinkRel(String linkRel) {
		String rtn = null;
		
		if (links != null) {
			for (Link ln: links) {
				if (ln.rel != null && ln.rel.equalsIgnoreCase(linkRel)) {
					rtn = ln.href;
					break;
				}
			}
		}
		
		return rtn;
	}
	
	/**
	 * Reformats "updated" for display as a medium date with a short time. The feed gives the time
	 * in UTC ("Z" after the milliseconds), and it is shown in the device time zone. On a null
	 * value or a parse failure the raw string is returned.
	 */
	public String getFormattedUpdateDate() {
		String rtn = updated;
		
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = dateFormat.parse(updated);
			
			DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM , DateFormat.SHORT);
			rtn = formatter.format(date);
		} catch(Exception e) {
			rtn = updated;
		}

		return rtn;
	}
}

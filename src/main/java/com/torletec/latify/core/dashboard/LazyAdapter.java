/*
 * Feeds the dashboard's place list from a HistoryLocation list held by reference, not copied:
 * getCount reads its current size, and changes to it show once the list view is told the data
 * changed. Each row's views are found once and kept in an EntireHistoryActivity.ViewHolder tag.
 */
package com.torletec.latify.core.dashboard;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletec.latify.core.R;

import java.util.List;

/**
 * One entire_history_list_row per place: its name, its number of visits and its image. Item ids
 * are positions, which EntireHistoryActivity relies on.
 */
public class LazyAdapter extends BaseAdapter {

	private List<HistoryLocation> data;
	private LayoutInflater inflater;
	/**
	 * Created once per adapter and shared by all rows.
	 */
	public ImageLoader imageLoader;

	public LazyAdapter(Activity activity, List<HistoryLocation> data) {
		this.data = data;
		this.inflater = activity.getLayoutInflater();
		this.imageLoader = new ImageLoader();
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	/**
	 * Positions double as ids, so an id stays meaningful only while the list is unchanged.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		EntireHistoryActivity.ViewHolder holder;
		// A recycled row already carries its ViewHolder in its tag, so findViewById runs once per
		// inflated row.
		if (convertView == null) {
			// The parent supplies the layout params, but the row is not attached; the list view
			// attaches it itself.
			convertView = inflater.inflate(R.layout.entire_history_list_row, parent, false);
			holder = new EntireHistoryActivity.ViewHolder();
			holder.txtPlaceName = (TextView) convertView.findViewById(R.id.row_placename);
			holder.txtPlaceVisits = (TextView) convertView.findViewById(R.id.row_placevisits);
			holder.imgPlace = (ImageView) convertView.findViewById(R.id.row_placeimage);
			convertView.setTag(holder);
		} else {
			holder = (EntireHistoryActivity.ViewHolder) convertView.getTag();
		}
		// Every field is set on each call, because a recycled row still shows the previous place's
		// values.
		HistoryLocation historyLocation = data.get(position);
		holder.txtPlaceName.setText(historyLocation.getPlaceName());
		holder.txtPlaceVisits.setText("Visited " + historyLocation.getVisits() + " times");
		imageLoader.displayImage(holder.imgPlace);
		return convertView;
	}
}

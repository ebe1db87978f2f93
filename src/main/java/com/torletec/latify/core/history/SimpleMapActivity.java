/*
 * Shows one location on a map, reading the microdegree coordinates and the date from the launching
 * intent. The address lookup runs in an AsyncTask, and its result, or an error text, becomes the
 * snippet of a single pin. The pin's title is the formatted date. navigateToPoint adds that pin to
 * the overlay registered in onCreate and centers and zooms the map. Tapping the pin opens a dialog
 * with its title and snippet.
 */
package com.torletec.latify.core.history;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;

import com.torletec.latify.core.R;
import com.torletec.latify.core.data.GeoAddress;
import com.torletec.latify.core.util.Utils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SimpleMapActivity extends MapActivity {
    private MapView mapView;
    private MapController mc; 
    private Drawable markerDrawable;
    private Geocoder gc;
    /**
     * Backing store for the inner overlay's items, which reads it through size and createItem.
     */
    private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.simplemap);
        
        gc = new Geocoder(this);
        
        markerDrawable = this.getResources().getDrawable(R.drawable.pin_red);
        
        mapView = (MapView)findViewById(R.id.map);
        
        mc = mapView.getController();
        
        HelloItemizedOverlay itemizedoverlay = new HelloItemizedOverlay(markerDrawable, this);
        
		// Must be the first overlay on the map, because navigateToPoint fetches it by index 0.
		mapView.getOverlays().add(itemizedoverlay);
		
		// The intent must carry all three extras; the integers are microdegrees as written by
		// navigateToSimpleMap.
		int lat = getIntent().getExtras().getInt("com.torletec.latify.intent.simplemap.lat");
		int lng = getIntent().getExtras().getInt("com.torletec.latify.intent.simplemap.lng");
        Date date = (Date) getIntent().getExtras().getSerializable("com.torletec.latify.intent.simplemap.date");
        
        // Converts back to degrees for the Geocoder; 47606200 becomes 47.6062.
        final double latitude = lat / 1E6; 
        final double longitude = lng / 1E6;
        
        Utils.logDebugMsg(this, "Found " + lat + " - " + lng);
        
		final GeoPoint p = new GeoPoint(lat, lng);
		// The date extra must be non-null, or getTime throws here.
		final String title = "Location at " + Utils.getDateFormatted((date.getTime()));
		// The address lookup may go over the network, so it runs off the UI thread and the pin
		// is added once it is done.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
		        String address = "";
		        try {
		        	// Any exception, including an empty result or no backend, becomes the fixed
		        	// error text, so onPostExecute always receives a string.
		        	List<Address> fromLocation = gc.getFromLocation(latitude, longitude, 2);
		        	GeoAddress geoAddressFromLocation = Utils.getGeoAddressFromLocation(fromLocation);
		        	address = geoAddressFromLocation.toString();
				} catch (Exception e) {
					address ="Error translating address";
					e.printStackTrace();
				}
				return address;
			}

			@Override
			protected void onPostExecute(String address) {
				// Runs on the UI thread, so changing the overlay and the map controller here is
				// allowed.
				navigateToPoint(p, true, title, address);
			}
		}.execute();
		
		
    }
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private void navigateToPoint(GeoPoint p,  boolean zoom, String title, String msg){
		HelloItemizedOverlay itemizedoverlay = (HelloItemizedOverlay) mapView.getOverlays().get(0);
		OverlayItem overlayitem = new OverlayItem(p, title, msg);
		itemizedoverlay.addOverlay(overlayitem);
		mc.animateTo(p);
		mc.setCenter(p);
		// 16 is the zoom level applied when zoom is true.
		if (zoom) { mc.setZoom(16); }
		mapView.invalidate();
	}

	private class HelloItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		    boolean online=true;
			private Context mContext;
		    
		    public HelloItemizedOverlay(Drawable defaultMarker) {
		      // Anchors the marker so its bottom center sits on the point.
		      super(boundCenterBottom(defaultMarker));
		    }
		    
		    public HelloItemizedOverlay(Drawable defaultMarker, Context context) {
		      this(defaultMarker);
		      mContext = context;
		    }
		    
		    public void addOverlay(OverlayItem overlay) {
		        mOverlays.add(overlay);
		       // populate must follow each change to mOverlays, so ItemizedOverlay re-reads size
		       // and createItem before it draws or handles taps.
		       populate();
		    }
		    
		    @Override
		    protected OverlayItem createItem(int i) {      
		      return mOverlays.get(i);
		    }

		    @Override
		    public int size() {
		      return mOverlays.size();
		    }
		    
		    @Override
		    protected boolean onTap(int index) {
			    // The index comes from ItemizedOverlay and matches the position in mOverlays; the
			    // dialog uses mContext, so the two-argument constructor must be used.
			    OverlayItem item = mOverlays.get(index);
			    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			    dialog.setTitle(item.getTitle());
			    dialog.setMessage(item.getSnippet());
			    dialog.show();
			    return true;
		    }

	}
}

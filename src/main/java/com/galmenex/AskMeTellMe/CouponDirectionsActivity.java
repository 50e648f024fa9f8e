/*
 * Shows a map centred on one coupon location at a fixed zoom, with a single pin at that spot. The
 * latitude and longitude come from intent extras as ints and build a GeoPoint, which takes
 * microdegrees; for example, 37.5 degrees is 37500000. PinOverlay holds that pin as the map's only
 * item overlay.
 */
package com.galmenex.AskMeTellMe;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class CouponDirectionsActivity extends MapActivity {
	
	/*
	 * INTENT EXTRAS
	 */
	/** Latitude of the coupon location */
	public static final String COUPON_DIRECTIONS_LATITUDE = "com.galmenex.AskMeTellMe.coupon_directions_latitude";	
	/** Longitude of the coupon location */
	public static final String COUPON_DIRECTIONS_LONGITUDE = "com.galmenex.AskMeTellMe.coupon_directions_longitude";

	/**
	 * Zoom applied together with setCenter so the pin opens in view.
	 */
	private final int MAP_ZOOM_LEVEL = 16;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The custom title must be requested before setContentView, and the title bar layout is
		// set only if the request was granted.
		boolean hasTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.coupon_detail_directions);
		if (hasTitle) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.amtm_title_bar);
		}

        MapView mapView = (MapView) findViewById(R.id.mv_coupon_tab_directions);
        mapView.setBuiltInZoomControls(true);

        // This is the map's live overlay list, so adding the pin overlay to it makes the pin draw.
        List<Overlay> mapOverlays = mapView.getOverlays();
        Drawable drawable = this.getResources().getDrawable(R.drawable.map_pin);
        PinOverlay itemizedoverlay = new PinOverlay(drawable);

        Bundle b = getIntent().getExtras();
        int latitude = b.getInt(COUPON_DIRECTIONS_LATITUDE);
        int longitude = b.getInt(COUPON_DIRECTIONS_LONGITUDE);
        GeoPoint point = new GeoPoint(latitude,longitude);
        // The pin carries no title or snippet.
        OverlayItem overlayitem = new OverlayItem(point, null, null);
        	
        itemizedoverlay.addOverlay(overlayitem);
        mapOverlays.add(itemizedoverlay);

        MapController mapController = mapView.getController();
        mapController.setZoom(MAP_ZOOM_LEVEL);
        mapController.setCenter(point);
    }
    
    @Override
    protected boolean isRouteDisplayed() {
        // MapActivity requires this; no route is drawn on this map.
        return false;
    }
    
	
	/**
	 * An ItemizedOverlay backed by a list. populate() must follow each add so the map rereads
	 * size() and createItem(). boundCenterBottom anchors the marker's bottom centre on the point.
	 */
	class PinOverlay extends ItemizedOverlay {
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		
		public PinOverlay(Drawable defaultMarker) {
			super(boundCenterBottom(defaultMarker));
		}
	
		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			populate();
		}
		
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}
		
		public int size() {
			return mOverlays.size();
		}
		   
		protected boolean onTap(int index) {
			// Returning true marks the tap as handled, and nothing else happens.
			return true;
		}
	}
}

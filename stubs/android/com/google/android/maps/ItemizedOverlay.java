// Stand-in for the device's map library (com.google.android.maps). Draws each item's marker at the
// centre of the placeholder map when the item is the map's centre; see README.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Anchors the marker so that its bottom centre sits on the point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public Item getItem(int position) {
		return items.get(position);
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (Item item : items) {
			GeoPoint p = item.getPoint();
			GeoPoint c = mapView.getMapCenter();
			if (p.getLatitudeE6() == c.getLatitudeE6() && p.getLongitudeE6() == c.getLongitudeE6()) {
				canvas.save();
				canvas.translate(mapView.getWidth() / 2, mapView.getHeight() / 2);
				defaultMarker.draw(canvas);
				canvas.restore();
			}
		}
	}
}

// Stand-in for the device's map renderer (com.google.android.maps.MapView). It keeps its overlays,
// zoom and centre and draws a plain placeholder with the centre and the overlays' markers, not a
// map; see README.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Paint paint = new Paint();
	GeoPoint center = new GeoPoint(0, 0);
	int zoomLevel = 1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(200, 220, 200));
		paint.setColor(Color.BLACK);
		paint.setTextSize(24);
		canvas.drawText(String.format("%.6f, %.6f  zoom %d", center.getLatitudeE6() / 1E6,
				center.getLongitudeE6() / 1E6, zoomLevel), 10, 30, paint);
		for (Overlay o : overlays) {
			o.draw(canvas, this, false);
		}
	}
}

// Stand-in for the Google Maps add-on's MapView. No map tiles: a plain background with the
// overlays drawn on it, keeping the centre, zoom (1..21), satellite and street view flags.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares its centre and zoom with its controller and projection, and redraws on each change.
 */
public class MapView extends View {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private GeoPoint centre = new GeoPoint(0, 0);
	private int zoomLevel = 1;
	private boolean satellite = false;
	private boolean streetView = false;

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return centre;
	}

	void setCenter(GeoPoint point) {
		centre = point;
		invalidate();
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	int setZoom(int level) {
		zoomLevel = Math.max(1, Math.min(21, level));
		invalidate();
		return zoomLevel;
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isStreetView() {
		return streetView;
	}

	public void setStreetView(boolean on) {
		streetView = on;
		invalidate();
	}

	/**
	 * Empty here, unlike the add-on's MapView, which shows its built-in zoom controls when set
	 * true.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void displayZoomControls(boolean takeFocus) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(60, 90, 60) : Color.rgb(230, 225, 210));
		for (Overlay overlay : overlays) overlay.draw(canvas, this, false);
	}
}

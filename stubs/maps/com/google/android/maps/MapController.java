// Stand-in for the Google Maps add-on's MapController: moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void animateTo(GeoPoint point) {
		map.setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		return map.setZoom(zoomLevel);
	}

	public boolean zoomIn() {
		int before = map.getZoomLevel();
		return map.setZoom(before + 1) != before;
	}

	public boolean zoomOut() {
		int before = map.getZoomLevel();
		return map.setZoom(before - 1) != before;
	}
}

/*
 * Draws the on-map guide for position adjustment, on the non-shadow pass only. It draws a
 * translucent red circle and a red crosshair at the current geo point, plus four translucent green
 * arrows near the screen's quarter points, pointing up, down, left and right. AdjustMapPosition
 * passes in the screen size, adds this overlay to its map and calls setGeoPoint after each move,
 * so the crosshair follows the adjusted location. The arrow positions match the touch boxes that
 * activity tests, apart from a 24-pixel upward shift.
 */
package com.dorvetix;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

class AdjustMapOverlay extends Overlay {
  Paint paintTransparentRed = new Paint();
  Paint paintTransparentGreen = new Paint();
  Paint paintTransparentBlue = new Paint();
  Paint paintRed = new Paint();
  Path path = new Path();
  /**
   * width and height are the screen size given to the constructor and place the arrows. zoom,
   * centreX and centreY are scratch values that draw recomputes on every call.
   */
  int width = 0;
  int height = 0;
  int zoom = 0;
  int centreX = 0;
  int centreY = 0;
  boolean bBitmapAtTop = false;
  GeoPoint geoPoint;
  MapView map;

  /**
   * Alpha 64 makes the red and blue paints faint and 128 makes the green arrows half transparent.
   * The crosshair paint is opaque.
   */
  public AdjustMapOverlay(int _width, int _height, GeoPoint _point, MapView _map) {
    width = _width;
    height = _height;
    paintTransparentRed.setARGB(64, 255, 0, 0);
    paintTransparentRed.setAntiAlias(true);
    paintTransparentGreen.setARGB(128, 0, 255, 0);
    paintTransparentGreen.setAntiAlias(true);
    paintTransparentBlue.setARGB(64, 0, 0, 255);
    paintTransparentBlue.setAntiAlias(true);
    paintRed.setARGB(255, 255, 0, 0);
    paintRed.setAntiAlias(true);
    geoPoint = _point;
    map = _map;
  }

  public void setGeoPoint(GeoPoint _geoPoint) {
    geoPoint = _geoPoint;
  }

  /**
   * The map calls this for each overlay on every redraw. The crosshair is recomputed from the
   * projection each time, so it stays on the geo point while the map pans or zooms.
   */
  @Override
    public void draw(Canvas canvas, MapView mapView, boolean bShadow) {
    super.draw(canvas, mapView, bShadow);

    // The shadow pass is skipped so the shapes are drawn once per frame, not twice.
    if (bShadow == false) {
      Point screenPixels = new Point();   

      Projection projection = mapView.getProjection();
      // This turns the stored geo point into screen pixels for the current projection, so geoPoint
      // must be set before the first draw.
      projection.toPixels(geoPoint, screenPixels);
      
      // Integer half of the zoom level sets the marker size. For example, zoom 19 gives 9, a
      // 9-pixel circle, with ticks from 9 to 36 pixels out.
      zoom = map.getZoomLevel() / 2;
      canvas.drawCircle(screenPixels.x, screenPixels.y, zoom, paintTransparentRed);
      // These four 2-pixel-wide bars leave a gap of one zoom unit around the centre and reach four
      // units out on each side.
      canvas.drawRect(screenPixels.x - 1, screenPixels.y - zoom * 4, screenPixels.x + 1, screenPixels.y - zoom, paintRed);
      canvas.drawRect(screenPixels.x - 1, screenPixels.y + zoom * 1, screenPixels.x + 1, screenPixels.y + zoom * 4, paintRed);
      canvas.drawRect(screenPixels.x - zoom * 4, screenPixels.y - 1, screenPixels.x - zoom * 1, screenPixels.y + 1, paintRed);
      canvas.drawRect(screenPixels.x + zoom * 1, screenPixels.y - 1, screenPixels.x + zoom * 4, screenPixels.y + 1, paintRed);
      
      // The up arrow sits at a quarter of the height, raised 24 pixels. For a 320x480 screen its
      // anchor is (160, 96).
      centreX = width / 2;
      centreY = height / 4 * 1 - 24;
      
      // One Path is reused for all four arrows, so it must be reset, or the earlier arrow's
      // outline would be joined to this one.
      path.reset();
      // The outline is an upward arrow: the tip is 16 above the anchor, the head is 32 wide on the
      // anchor line, and the 16-wide stem runs 16 below.
      path.moveTo(centreX + 0, centreY - 16);
      path.lineTo(centreX - 16, centreY + 0);
      path.lineTo(centreX - 8, centreY + 0);
      path.lineTo(centreX - 8, centreY + 16);
      path.lineTo(centreX + 8, centreY + 16);
      path.lineTo(centreX + 8, centreY + 0);
      path.lineTo(centreX + 16, centreY + 0);
      path.close();
      
      canvas.save();
      canvas.drawPath(path, paintTransparentGreen);
      canvas.restore();

      centreX = width / 2;
      centreY = height / 4 * 3 - 24;
      
      path.reset();
      path.moveTo(centreX + 0, centreY - 16);
      path.lineTo(centreX - 16, centreY + 0);
      path.lineTo(centreX - 8, centreY + 0);
      path.lineTo(centreX - 8, centreY + 16);
      path.lineTo(centreX + 8, centreY + 16);
      path.lineTo(centreX + 8, centreY + 0);
      path.lineTo(centreX + 16, centreY + 0);
      path.close();
      
      canvas.save();
      // Rotating about the anchor turns the same up-shaped outline to point down in place. restore
      // then drops the rotation before the next arrow.
      canvas.rotate(180, centreX, centreY);
      canvas.drawPath(path, paintTransparentGreen);
      canvas.restore();

      centreX = width / 4;
      centreY = height / 2 - 24;
      
      path.reset();
      path.moveTo(centreX + 0, centreY - 16);
      path.lineTo(centreX - 16, centreY + 0);
      path.lineTo(centreX - 8, centreY + 0);
      path.lineTo(centreX - 8, centreY + 16);
      path.lineTo(centreX + 8, centreY + 16);
      path.lineTo(centreX + 8, centreY + 0);
      path.lineTo(centreX + 16, centreY + 0);
      path.close();
      
      canvas.save();
      // Android rotates clockwise, so 270 degrees turns the up arrow at the left quarter point to
      // face left.
      canvas.rotate(270, centreX, centreY);
      canvas.drawPath(path, paintTransparentGreen);
      canvas.restore();

      centreX = width / 4 * 3;
      centreY = height / 2 - 24;
      
      path.reset();
      path.moveTo(centreX + 0, centreY - 16);
      path.lineTo(centreX - 16, centreY + 0);
      path.lineTo(centreX - 8, centreY + 0);
      path.lineTo(centreX - 8, centreY + 16);
      path.lineTo(centreX + 8, centreY + 16);
      path.lineTo(centreX + 8, centreY + 0);
      path.lineTo(centreX + 16, centreY + 0);
      path.close();
      
      canvas.save();
      // A 90-degree clockwise turn makes the arrow at the right quarter point face right.
      canvas.rotate(90, centreX, centreY);
      canvas.drawPath(path, paintTransparentGreen);
      canvas.restore();

    }
  }
  
  /**
   * This stores the flag only. draw does not read it.
   */
  public void setBitmapAtTop(boolean bTop) {
	if (bTop == true) {
      bBitmapAtTop = true;
	} else {
      bBitmapAtTop = false;
	}
  }
  
}

/*
 * Draws an overlay showing a crosshair, a bottom status bar with location, headings, pitch, roll
 * and zoom, three heading arrows, and a sky-and-ground attitude ring. `update` stores sensor
 * values and derives pitch and roll, and `onDraw` renders from those shared fields. Nothing is
 * drawn until `setRunning` has been called, and `update` requests a redraw only once running. The
 * constructor builds the shape paths once, and every frame reuses them.
 */
package com.dorvetix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Typeface;
import android.view.View;

class orientationView extends View {

	private Paint paint = new Paint();
	float compass = 0, pitch = 0, roll = 0;
	float orientationX = 0;
	float orientationY = 0;
	float orientationZ = 0;
	/**
	 * `diameter` is computed once from `radius` at construction, so changing `radius` later leaves
	 * `diameter` and the paths built from it unchanged.
	 */
	int radius = 90;
	int diameter = radius * 2;
	float accelerometerZ = 0;
	float gpsBearing = 0;
	String location = "";
	int alpha = 128;
	int red = 255;
	int green = 255;
	int blue = 255;
	float centreX = 0;
	float centreY = 0;
	int w = 0;
	int halfW = 0;
	int h = 0;
	int halfH = 0;
	float left = 0;
	float right = 0;
	float top = 0;
	float bottom = 0;
	int zoom = 0;	
	Path bluePath;
	Path greenPath;
	Path redPath;
	Path path = null;
	Path pathArrow = null;
	float compassPointer = 0;
	float trueNorth = 0;
	int declination = 0;
	boolean bRunning = false;
	
	/**
	 * Every path treats its local origin as the horizon. Blue fills above y -4 and green below y
	 * +4, both reaching 180 px on each side; red is the 8 px band between them. The arrow points
	 * 16 px up with a notched tail 8 px down.
	 */
	public orientationView(Context context, int _declination) {
		super(context);
		declination = _declination;
		bluePath = new Path();
		bluePath.reset();
		bluePath.moveTo(0 - diameter, 0 - diameter);
		bluePath.lineTo(diameter, 0 - diameter);
		bluePath.lineTo(diameter, 0 - 4);
		bluePath.lineTo(0  - diameter, 0 - 4);
		bluePath.close();
	
		greenPath = new Path();
		greenPath.reset();
		greenPath.moveTo(0 - diameter, 0 + 4);
		greenPath.lineTo(diameter, 0 + 4);
		greenPath.lineTo(diameter, diameter);
		greenPath.lineTo(0  - diameter, diameter);
		greenPath.close();
		
		redPath = new Path();
		redPath.reset();
		redPath.moveTo(0 - diameter, 0 - 4);
		redPath.lineTo(diameter, 0 - 4);
		redPath.lineTo(diameter, 0 + 4);
		redPath.lineTo(0 - diameter, 0 + 4);
		redPath.close();
		
		path = new Path();
		pathArrow = new Path();
		pathArrow.moveTo(0, 0 - 16);
		pathArrow.lineTo(-4, 8);
		pathArrow.lineTo(0, 8 - 4);
		pathArrow.lineTo(4, 8);
		pathArrow.close();

	}

	public void setRunning() {
		this.bRunning = true;
	}
	
	protected void onDraw(Canvas canvas) {
		
		if (bRunning == true) {

			w = canvas.getWidth();
			h = canvas.getHeight();
			centreX = (float) (w / 2.0);
			// The indicator centre sits 24 px above the canvas middle, while the status bar takes
			// the bottom 48 px.
			centreY = h / 2 - 24;
			halfW = w / 2;
			halfH = h / 2 - 24;
			// Stroke width is reset to 0 each frame because the previous frame ended with it set
			// to 2.
			paint.setAntiAlias(true);
			// PAINT: GERNERAL
			paint.setStrokeWidth(0);

			// PAINT: CROSSHAIR
		    alpha = 32;
			red = 255;
			green = 0;
			blue = 0;
			paint.setARGB(alpha, red, green, blue);
			canvas.drawLine(halfW - radius -16, halfH, halfW + radius + 16, halfH, paint);
			canvas.drawLine(halfW, halfH - radius, halfW, halfH + radius, paint);
			alpha = 255;
			red = 255;
			green = 0;
			blue = 0;
			paint.setARGB(alpha, red, green, blue);
			canvas.drawLine(halfW - 8, halfH, halfW + 8, halfH, paint);
			canvas.drawLine(halfW, halfH - 8, halfW, halfH + 8, paint);

			// PAINT: BOTTOM STATUS BLACK BOX
			paint.setStyle(Paint.Style.FILL);
	        alpha = 128;
			red = 0;
			green = 0;
			blue = 0;		
			paint.setARGB(alpha, red, green, blue);
			left = 0;
			right = w;
			top = h - 48;
			bottom = h;
			canvas.drawRect(left, top, right, bottom, paint);

			// PAINT: STATUS on BOTTOM STATUS BLACK BOX
			alpha = 208;
			red = 255;
			green = 255;
			blue = 255;
			paint.setARGB(alpha, red, green, blue);
			paint.setTextSize(17);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			// The raw azimuth is shifted by 90 degrees, and declination is added for true north:
			// compass 300 with declination 5 gives C30 and *35. A negative sum stays negative
			// after %, since Java's remainder keeps the sign.
			compassPointer = ((compass + 90) % 360);
			trueNorth = ((compass + 90 + declination) % 360);

			if (zoom > 0)
					canvas.drawText(location + " *" + (int)trueNorth + " C" + (int) compassPointer + " P" + (int)pitch + " R" + (int)roll + " Z" + zoom, (float) 2.0, h - 30, paint);
			else
					canvas.drawText(location + " *" + (int)trueNorth + " C" + (int) compassPointer + " P" + (int)pitch + " R" + (int)roll, (float) 2.0, h - 30, paint);

			// PAINT: HEADING LOCATION BLUE CIRCLE
			alpha = 8;
			red = 0;
			green = 0;
			blue = 255;
			paint.setARGB(alpha, red, green, blue);
			canvas.drawCircle(centreX, centreY, radius, paint);
			
			// PAINT: SENSOR COMPASS ARROW
			alpha = 64;
			red = 255;
			green = 0;
			blue = 0;
			paint.setARGB(alpha, red, green, blue);
			alpha = 255;
			red = 255;
			green = 0;
			blue = 0;
			paint.setARGB(alpha, red, green, blue);
			canvas.save();
			// Each arrow is drawn at its own origin near the bottom right and rotated by 360 minus
			// its angle, so a growing heading turns it anticlockwise. Each save/restore pair keeps
			// one rotation from affecting the next drawing.
			canvas.translate(w-48, h-36);
			canvas.rotate(360 - compassPointer, 0, 0);
			canvas.drawPath(pathArrow, paint);
			canvas.restore();
		
			// PAINT: CALCULATED TRUE NORTH ARROW
			alpha = 255;
			red = 255;
			green = 255;
			blue = 0;
			paint.setARGB(alpha, red, green, blue);
			canvas.save();
			canvas.translate(w-48, h-36);
			canvas.rotate(360 - trueNorth , 0, 0);
			canvas.drawPath(pathArrow, paint);
			canvas.restore();

			// PAINT: GPS BEARING ARROW
			alpha = 255;
			red = 0;
			green = 255;
			blue = 0;
			paint.setARGB(alpha, red, green, blue);
			canvas.save();
			canvas.translate(w-16, h-36);
			canvas.rotate(360 - gpsBearing, 0, 0);
			canvas.drawPath(pathArrow, paint);
			canvas.restore();

			// PAINT: GYROSCOPE ATTITUDE INDICATOR
			// The indicator is clipped to the ring between radius and radius + 16, with ops that
			// every Android version takes; the save is restored once it is drawn.
			path.reset();
			path.addCircle(centreX, centreY, radius, Path.Direction.CW);
			canvas.save();
			canvas.clipPath(path, Region.Op.DIFFERENCE);
			path.addCircle(centreX, centreY, radius + 16, Path.Direction.CW);
			canvas.clipPath(path);

			alpha = 128;
			red = 155;
			green = 231;
			blue = 245;
			paint.setARGB(alpha, red, green, blue);
			canvas.save();
			// Rotating about and translating to `centreY + pitch - radius` puts the paths' horizon
			// there. Pitch 0 places it at the top of the circle and pitch 90 at the centre, and
			// roll tilts it about that point.
			canvas.rotate(roll , centreX, centreY + pitch-radius);
			canvas.translate(centreX, centreY +pitch - radius);
			canvas.drawPath(bluePath, paint);
			alpha = 128;
			red = 175;
			green = 236;
			blue = 133;
			paint.setARGB(alpha, red, green, blue);
			canvas.drawPath(greenPath, paint);
			
			// The red band is drawn when the truncated roll is a multiple of 90, such as 0, 90,
			// 180 or 270.
			if ((int)roll % 90 == 0) {
				alpha = 192;
				red = 255;
				green = 0;
				blue = 0;
				paint.setARGB(alpha, red, green, blue);
				canvas.drawPath(redPath, paint);
			}
			// Pops the rotation so the crosshair below is drawn upright but still inside the ring
			// clip; the later restore pops the clip.
			canvas.restore();
			
			alpha = 224;
			red = 255;
			green = 0;
			blue = 0;
			paint.setARGB(alpha, red, green, blue);
			paint.setStrokeWidth(2);
			canvas.drawLine(halfW - radius -16, halfH, halfW + radius + 16, halfH, paint);
			canvas.drawLine(halfW, halfH - radius - 16, halfW, halfH + radius + 16, paint);

			
			path.reset();
			canvas.restore();

		}

	}

	public void update(float xAngle, float yAngle, float zAngle, float az,
			float brng, String loc, int zm) {
		orientationX = xAngle;
		orientationY = yAngle;
		orientationZ = zAngle;
		accelerometerZ = az;
		compass = xAngle;
		gpsBearing = brng;
		location = loc;
		zoom = zm;
		//a) if accelerometerZ < 0 pitch = -zAngle
		//b) otherwise pitch = 360 - (180 - zAngle)
		if (accelerometerZ < 0) {
			pitch = 0 - zAngle;
		} else {
			pitch = 360 - (180 - zAngle);
		}
		//c) pitch < 90 if yAngle < 0 roll = 360 + yAngle
		//d) pitch < 90 if yAngle >= 0 roll = yAngle
		//e) otherwise roll = 180 - yAngle
		if (pitch < 90) {
			if (yAngle < 0) roll = 360 + yAngle; else roll = yAngle;
		} else {
			if (yAngle < 0) roll = 180 - yAngle; else roll = 180 - yAngle;
		}
		if (bRunning == true) {
			invalidate();
		}
	}

}

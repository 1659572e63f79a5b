// The phone's part, played under Robolectric (the app's host here): SD card mounted, permissions
// granted, a device id, the platform's last crash handler, an accelerometer, orientation and magnetic sensor, a GPS and a network
// fix, the preview surface created so that Preview opens the camera, and a screen renderer.
package com.dorvetix.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class Host {
	public static final String DEVICE_ID = "356938035643809";

	private Host() {
	}

	/** Everything a phone has ready before the app starts. */
	public static void prepare() {
		// The platform's own last handler of uncaught exceptions, which the app's handler hands on to.
		if (Thread.getDefaultUncaughtExceptionHandler() == null) {
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread thread, Throwable e) {
					Log.e("AndroidRuntime", "FATAL EXCEPTION: " + thread.getName(), e);
				}
			});
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WAKE_LOCK, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 51.477654, -0.001));
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 51.4777, -0.0012));
	}

	public static Location fix(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(46);
		location.setAccuracy(5);
		location.setBearing(90);
		location.setSpeed(1.5f);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	/**
	 * One reading of the accelerometer (lying face up) and the orientation sensor, as the sensor
	 * API gives them; the legacy API that the app uses negates their z.
	 */
	public static void sense(float azimuth, float roll, float pitch) {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {0.5f, 0.2f, 9.7f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), accelerometer);
		Sensor orientation = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setValues(new float[] {azimuth, roll, pitch}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), orientation);
	}

	/** Creates and sizes the surface of every SurfaceView on the activity's screen. */
	public static void createSurfaces(Activity activity) {
		View root = activity.getWindow().getDecorView();
		createSurfaces(root, root.getWidth() > 0 ? root.getWidth() : 470, root.getHeight() > 0 ? root.getHeight() : 320);
	}

	private static void createSurfaces(View view, int width, int height) {
		if (view instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) createSurfaces(group.getChildAt(i), width, height);
		}
	}

	/** Measures and lays out the activity's window to the display's size; returns its decor view. */
	public static View layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		return root;
	}

	/** Draws the activity's window into a PNG file (needs NATIVE graphics to hold real pixels). */
	public static File render(Activity activity, File png) throws IOException {
		View root = layout(activity);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png;
	}

	/** Where the start and the tests write their pictures: target/ of the build. */
	public static File output(String name) {
		return new File(System.getProperty("start.output", "target"), name);
	}
}

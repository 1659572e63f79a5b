// Host stand-in (Robolectric shadow) for the phone's camera. Robolectric's camera hands the
// picture callbacks empty byte arrays and never answers autoFocus; this one answers a focus on
// the main looper like a device (succeeding unless focusSucceeds is cleared), reports zoom like
// a phone's camera, and hands the JPEG callback a real JPEG of the parameters' picture size: a
// plain frame, sky over ground, encoded when the picture is taken.
package com.dorvetix.host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
	public static volatile boolean focusSucceeds = true;
	public static final int MAX_ZOOM = 10;

	@RealObject
	private Camera camera;
	private boolean phoneKeysSet = false;
	public int picturesTaken = 0;

	@Implementation
	@Override
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (!phoneKeysSet) {
			phoneKeysSet = true;
			parameters.set("zoom-supported", "true");
			parameters.set("max-zoom", MAX_ZOOM);
			parameters.set("zoom", 0);
			parameters.set("effect", "none");
			parameters.set("whitebalance", "auto");
			parameters.set("flash-mode", "auto");
			parameters.set("focus-mode", "auto");
		}
		return parameters;
	}

	@Implementation
	@Override
	protected void autoFocus(final Camera.AutoFocusCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onAutoFocus(focusSucceeds, camera);
			}
		});
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		picturesTaken++;
		if (shutter != null) shutter.onShutter();
		if (raw != null) raw.onPictureTaken(null, camera);
		if (jpeg != null) jpeg.onPictureTaken(frame(getParameters().getPictureSize()), camera);
	}

	private static byte[] frame(Camera.Size size) {
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x87CEEB));
		g.fillRect(0, 0, size.width, size.height / 2);
		g.setColor(new Color(0x4F7942));
		g.fillRect(0, size.height / 2, size.width, size.height - size.height / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}

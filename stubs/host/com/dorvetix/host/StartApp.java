// Starts the app the way a phone's launcher does, with Robolectric as its host: the manifest's
// MAIN/LAUNCHER activity is resolved and launched on a landscape screen, as its manifest asks,
// the overlay is left to start, a GPS fix and a sensor reading arrive, and the screen is
// rendered to target/dorvetix-start.png. Run it with the README's start command.
package com.dorvetix.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.prepare();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		Host.createSurfaces(activity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The phone's GPS and sensors report as they do every moment.
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(Host.fix(LocationManager.GPS_PROVIDER, 51.477654, -0.001));
		Host.sense(120f, -20f, 40f);
		shadowOf(Looper.getMainLooper()).idle();
		File png = Host.render(activity, Host.output("dorvetix-start.png"));
		System.out.println("Started " + info.activityInfo.name + "; screen rendered to " + png.getAbsolutePath());
	}
}

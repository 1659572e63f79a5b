// Starts the app the way a phone's launcher does, with Robolectric as its host: the manifest's
// MAIN/LAUNCHER activity is resolved and launched on a landscape screen, as its manifest asks, the overlay is left to start, and the screen
// is rendered to target/dorvetix-start.png. Run it with the README's start command.
package com.dorvetix.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
		File png = Host.render(activity, Host.output("dorvetix-start.png"));
		System.out.println("Started " + info.activityInfo.name + "; screen rendered to " + png.getAbsolutePath());
	}
}

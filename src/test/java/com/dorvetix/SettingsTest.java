/*
 * Checks the Settings screen opened from the camera activity's menu. Preferences written first
 * must show in spinners, fields and check boxes across four tabs. Edits must be saved to
 * preferences once the activity is torn down, and the camera's Preview must reload them when the
 * result comes back. A second case opens Settings directly with no max-zoom preference and expects
 * the zoom row hidden.
 */
package com.dorvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;

import com.dorvetix.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Settings screen, opened from the camera screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	SharedPreferences preferences;

	@Before
	public void setUp() {
		Host.prepare();
		preferences = Fixtures.preferences();
	}

	private static String selected(Activity a, int id) {
		// The spinners hold String items, so the cast gives the shown label.
		return (String) ((Spinner) a.findViewById(id)).getSelectedItem();
	}

	@Test
	public void settingsLoadAndSaveEveryFieldAndThePreviewReloads() throws Exception {
		// Every value is a string; DEBUG 1 and max-zoom 12 show up below as the True label and a
		// visible zoom row.
		preferences.edit().putString("whitebalance", "daylight").putString("sequenceSpinner", "GPS Distance")
				.putString("DEBUG", "1").putString("nightshot-mode", "true").putString("SequenceGPSDistance", "25")
				.putString("max-zoom", "12").commit();
		dorvetix camera = Robolectric.buildActivity(dorvetix.class).setup().get();
		Host.createSurfaces(camera);
		// Menu item 7 of the camera screen starts Settings; its intent is reused as the result key
		// below.
		shadowOf(camera).clickMenuItem(7);
		Intent intent = shadowOf(camera).getNextStartedActivity();
		assertEquals(Settings.class.getName(), intent.getComponent().getClassName());

		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class, intent).setup();
		Settings settings = controller.get();
		TabHost tabs = settings.getTabHost();
		assertEquals(4, tabs.getTabWidget().getTabCount());
		String[] names = {"camera", "general", "sequencing", "google-earth"};
		for (int i = 0; i < 4; i++) {
			tabs.setCurrentTab(i);
			// Each tab is made current before rendering, so each PNG shows that tab.
			Host.render(settings, Host.output("settings-" + names[i] + ".png"));
		}
		assertEquals("daylight", selected(settings, R.id.whiteBalanceSpinner));
		assertEquals("GPS Distance", selected(settings, R.id.sequenceSpinner));
		assertEquals("True", selected(settings, R.id.debugSpinner));
		// effects and transition were never set, so these are the screen's defaults.
		assertEquals("none", selected(settings, R.id.effectsSpinner));
		assertEquals("Lap Dissolve", selected(settings, R.id.transitionSpinner));
		assertEquals("25", ((EditText) settings.findViewById(R.id.SequenceGPSDistance)).getText().toString());
		assertEquals(true, ((CheckBox) settings.findViewById(R.id.CheckBoxImageNightshotMode)).isChecked());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.zoom).getVisibility());

		((Spinner) settings.findViewById(R.id.flashSpinner)).setSelection(2);
		((Spinner) settings.findViewById(R.id.debugSpinner)).setSelection(0);
		((Spinner) settings.findViewById(R.id.mapViewSpinner)).setSelection(1);
		((EditText) settings.findViewById(R.id.SlideShowDelay)).setText("7");
		((CheckBox) settings.findViewById(R.id.CheckBoxPhotoMapPaused)).setChecked(true);
		// Saving is checked only after the full pause, stop and destroy sequence.
		controller.pause().stop().destroy();

		// Flash index 2 saves off, debug index 0 saves 0 and map view index 1 saves Photo Map;
		// bearingCompass and jpeg-quality were never set yet are saved as Bearing and 95.
		assertEquals("off", preferences.getString("flash-mode", null));
		assertEquals("0", preferences.getString("DEBUG", null));
		assertEquals("Photo Map", preferences.getString("mapView", null));
		assertEquals("7", preferences.getString("SlideShowDelay", null));
		assertEquals("true", preferences.getString("PhotoMapPaused", null));
		assertEquals("true", preferences.getString("nightshot-mode", null));
		assertEquals("daylight", preferences.getString("whitebalance", null));
		assertEquals("Bearing", preferences.getString("bearingCompass", null));
		assertEquals("95", preferences.getString("jpeg-quality", null));

		// Back on the camera screen the preview reloads its parameters from the saved settings.
		Preview preview = (Preview) Fixtures.getField(camera, "mPreview");
		// Delivering RESULT_OK for the Settings intent makes the camera reload;
		// SequenceGPSDistance arrives as the int 25 from the stored string.
		shadowOf(camera).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals("off", preview.CameraFlash);
		assertEquals("GPS Distance", preview.SequenceMode);
		assertEquals(25, preview.SequenceGPSDistance);
	}

	@Test
	public void theZoomRowHidesWhenMaxZoomIsUnknown() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// With no max-zoom preference both the zoom label and control are GONE, while the picture
		// size spinner still has a selection.
		assertEquals(View.GONE, settings.findViewById(R.id.ZoomTextView).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.zoom).getVisibility());
		assertNotNull(selected(settings, R.id.pictureSizeSpinner));
	}

}

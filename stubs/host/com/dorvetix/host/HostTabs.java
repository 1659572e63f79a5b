// Host stand-in (Robolectric shadows) for the phone's tab widgets: Robolectric's own TabActivity,
// TabHost and TabSpec shadows hand out an empty, detached TabHost, so a TabActivity's layout has no tab
// content view. These shadows leave them to the framework's real code, as on
// a phone.
package com.dorvetix.host;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

public final class HostTabs {
	private HostTabs() {
	}

	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}

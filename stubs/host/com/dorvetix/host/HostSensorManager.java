// Host stand-in (Robolectric shadow) for the phone's sensor service: the legacy SensorListener API
// that g1Sensor uses asks SystemSensorManager.getFullSensorList(), which here reports the sensors
// that the test or the start added with ShadowSensorManager.addSensor.
package com.dorvetix.host;

import android.hardware.Sensor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;

@Implements(className = "android.hardware.SystemSensorManager", isInAndroidSdk = false)
public class HostSensorManager extends ShadowSensorManager {

	@Implementation
	protected List<Sensor> getFullSensorList() {
		return getSensorList(Sensor.TYPE_ALL);
	}
}

/*
 * Callback through which an implementer receives an orientation reading and sensor accuracy.
 */
package com.dorvetix;

interface OrientationCallBack {
    public void orientationChanged(float yaw, float pitch, float roll, float orientation_x, float orientation_y, String orientation_cardinal, int sensor_accuracy);
}

/*
 * Stand-in for Nokia's UI API (no registry serves it): a device, so nothing lights or shakes.
 * It keeps the last request, so that a test can see that the call reached it.
 */
package com.nokia.mid.ui;

public final class DeviceControl {

    public static int lightsLevel = -1;
    public static int vibraRequests;

    private DeviceControl() { }

    public static void setLights(int num, int level) {
        lightsLevel = level;
    }

    public static void startVibra(int freq, long duration) {
        vibraRequests++;
    }
}

/*
 * On Nokia phones setLights sets the backlight and startVibra runs the vibra; here every call
 * returns at once.
 */
package com.nokia.mid.ui;

/**
 * Stand-in for the phone maker's device API, which no registry serves: the emulator has no lights
 * or vibra, so these calls do nothing.
 */
public class DeviceControl {
    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }

    public static void stopVibra() {
    }
}

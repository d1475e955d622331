// Stand-in for the Nokia UI API's DeviceControl: vibration is a device the emulator lacks, so nothing happens.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int freq, long duration) {
    }
}

/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DeviceControl, which no registry serves. The
 * vibrator is a device that the emulator has not got: startVibra does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void startVibra(int frequency, long duration)
    {
    }
}

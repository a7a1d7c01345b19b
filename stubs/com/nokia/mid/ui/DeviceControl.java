package com.nokia.mid.ui;

/**
 * Stand-in for the phone maker's device API, which no registry serves. This machine has no
 * vibrator, so a call only prints one line that shows the vibration.
 */
public class DeviceControl
{
    public static void startVibra(int duration, int intensity)
    {
        System.out.println("vibra " + duration + " " + intensity);
    }
}

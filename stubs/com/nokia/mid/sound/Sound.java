/*
 * Stand-in for the Nokia UI API's com.nokia.mid.sound.Sound, which no registry serves. The tone
 * player is a device that the emulator has not got: this one plays nothing.
 */
package com.nokia.mid.sound;

public class Sound
{
    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type)
    {
    }

    public void init(byte[] data, int type)
    {
    }

    public void play(int loops)
    {
    }

    public void stop()
    {
    }
}

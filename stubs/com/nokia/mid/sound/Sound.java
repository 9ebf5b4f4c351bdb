/*
 * Stand-in for the Nokia UI API's Sound. Sound is device output, so this plain stand-in keeps the
 * tone data it is given and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound
{
    private byte[] data;

    public Sound(byte[] data, int type)
    {
        this.data = data;
    }

    public void play(int loop)
    {
    }

    public void stop()
    {
    }

    public void release()
    {
        data = null;
    }

    public void setSoundListener(SoundListener listener)
    {
    }
}

/*
 * Stand-in for Nokia's sound API (no registry serves it): a device, so the tone data is kept
 * but not heard. getState reports what play and stop leave.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) { }

    public void setGain(int gain) { }

    public void play(int loop) { state = SOUND_PLAYING; }

    public void stop() { state = SOUND_STOPPED; }

    public int getState() { return state; }
}

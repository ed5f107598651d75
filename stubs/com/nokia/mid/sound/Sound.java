// Stand-in for the Nokia UI API's Sound: the speaker is a device, so play sounds nothing and is
// over at once; the state is always stopped (1) and the gain is kept.
package com.nokia.mid.sound;

public class Sound {

    private int gain = 255;

    public Sound(byte[] data, int type) {
    }

    public int getState() {
        return 1;
    }

    public int getGain() {
        return this.gain;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}

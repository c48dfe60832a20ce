// Stand-in for the phone's Nokia UI API tone player (com.nokia.mid.sound.Sound), which no registry
// serves. There is no audio device here: it keeps the tune and the gain and plays nothing.
package com.nokia.mid.sound;

public class Sound {

    private byte[] data;
    private int type;
    private int gain;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
    }
}

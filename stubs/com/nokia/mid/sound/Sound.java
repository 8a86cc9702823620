// Stand-in for the tone generator of Nokia's UI API, which only a Nokia phone holds:
// it keeps the note and the gain that it is given, and play prints them instead of sounding.
package com.nokia.mid.sound;

public class Sound {

	int freq;
	long duration;
	int gain;

	public Sound(int freq, long duration) {
		init(freq, duration);
	}

	public void init(int freq, long duration) {
		this.freq = freq;
		this.duration = duration;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	public void play(int loop) {
		System.out.println("Sound: " + freq + " Hz, " + duration + " ms, gain " + gain);
	}

	public void stop() {
	}
}

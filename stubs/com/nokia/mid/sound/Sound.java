package com.nokia.mid.sound;

/**
 * Plain stand-in for the phone's tone player, a device: it keeps the tone data and counts the
 * plays, and makes no sound.
 */
public class Sound {
	public static final int FORMAT_TONE = 1;

	private final byte[] data;
	private int gain;
	private int plays;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	public void play(int loops) {
		plays++;
	}
}

/*
 * Stand-in for the Siemens phone's speaker (com.siemens.mp.game.Sound): prints the tone it was
 * asked to play.
 */
package com.siemens.mp.game;

public class Sound {

	public Sound() {
	}

	public static void playTone(int frequency, int duration) {
		System.out.println("Sound: tone " + frequency + " Hz, " + duration + " ms");
	}
}

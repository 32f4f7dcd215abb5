/*
 * Stand-in for the Siemens phone's vibration motor (com.siemens.mp.game.Vibrator): prints how
 * long it was asked to vibrate.
 */
package com.siemens.mp.game;

public class Vibrator {

	public Vibrator() {
	}

	public static void triggerVibrator(int duration) {
		System.out.println("Vibrator: " + duration + " ms");
	}
}

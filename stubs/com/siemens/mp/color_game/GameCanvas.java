/*
 * Stand-in for the Siemens phone's com.siemens.mp.color_game.GameCanvas: hands on to the MIDP 2
 * GameCanvas of the emulator.
 */
package com.siemens.mp.color_game;

public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {

	protected GameCanvas(boolean suppressKeyEvents) {
		super(suppressKeyEvents);
	}
}

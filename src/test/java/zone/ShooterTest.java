/*
 * Plays the arcade mini-game through key presses while reading the game screen's fields through
 * field to steer and check it. It opens the game from the item's details and from the backpack,
 * clears every block by firing only when a simulated shot would hit, then idles until the blocks
 * come down and the round is lost.
 */
package zone;

import static org.junit.Assert.*;
import static zone.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The mini-game A1, opened from the SuperGamer item. */
public class ShooterTest {

	private static int arcade(String name) {
		return (Integer) field(Zone.arcadeScreen, name);
	}

	private static int[] cells() {
		// Cloned so that a snapshot kept in before is not changed by later play.
		return ((int[]) field(Zone.arcadeScreen, "cells")).clone();
	}

	/** Whether a shot from x would meet an intact block, the grid moving as it does in the game. */
	private static boolean wouldHit(int shotX) {
		int gridX = arcade("gridX"), step = arcade("gridStep"), gridY = arcade("gridY");
		int[] cells = cells();
		// Each tick the shot rises 2 from y 63 and the grid steps 2 sideways, turning back past x
		// 36 or below x 1.
		for (int shotY = 63; shotY >= 8; shotY -= 2) {
			gridX += step;
			step = gridX > 36 ? -2 : gridX < 1 ? 2 : step;
			// Cells are 12 wide and 8 high, 8 to a row; with shotX 50, gridX 10 and shotY 10 below
			// gridY, the index is 3 + 8 = 11, and 5 marks an intact block.
			if (shotX > gridX && shotX < gridX + 96 && shotY > gridY && shotY < gridY + 24
					&& cells[(shotX - gridX) / 12 + (shotY - gridY) / 8 * 8] == 5) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void a1_miniGame() {
		start();
		newGame();
		press(DOWN);
		repeat(8, RIGHT);
		press(DOWN); // the SuperGamer at (20,4)
		press(RIGHT_SOFT, DOWN, Canvas.KEY_NUM5, Canvas.KEY_NUM3);
		assertSame("3 in the details opens it", Zone.arcadeScreen, current());
		assertEquals(10, arcade("state"));
		press(RIGHT_SOFT);
		assertSame("from the title back to the game", Zone.gameScreen, current());
		press(RIGHT_SOFT, Canvas.KEY_NUM3);
		assertSame("3 in the backpack opens it", Zone.arcadeScreen, current());

		press(LEFT_SOFT);
		assertEquals(20, arcade("state"));
		int score = 0;
		int[] before = cells();
		int move = RIGHT;
		display().keyPressed(move);
		long end = System.currentTimeMillis() + 120000;
		while (arcade("state") == 20 && System.currentTimeMillis() < end) {
			int paddleX = arcade("paddleX");
			// Holding one key at a time sweeps the paddle right to 87, then left to 0.
			if (paddleX >= 87 && move == RIGHT || paddleX == 0 && move == Canvas.KEY_NUM4) {
				display().keyReleased(move);
				move = move == RIGHT ? Canvas.KEY_NUM4 : RIGHT;
				display().keyPressed(move);
			}
			// Fires only with no shot in flight, aiming 7 past the paddle's left edge plus one
			// step of its movement.
			if (arcade("shotX") == 0 && wouldHit(paddleX + 7 + arcade("paddleSpeed"))) {
				// Tries both fire keys: 5 when the score is a multiple of 200, such as 0 or 400,
				// UP otherwise.
				press(score % 200 == 0 ? Canvas.KEY_NUM5 : UP);
			}
			int newScore = arcade("score");
			if (newScore != score) {
				int[] after = cells();
				for (int i = 0; i < after.length; i++) {
					if (before[i] == 5 && after[i] != 5) {
						// Row 0 scores 300, row 1 200 and row 2 100.
						assertEquals("the score of row " + i / 8, 100 * (3 - i / 8), newScore - score);
					}
				}
				score = newScore;
				before = after;
			}
		}
		display().keyReleased(move);
		assertEquals("all blocks gone wins", 100, arcade("state"));
		assertEquals(5 * (300 + 200 + 100), arcade("score"));

		press(RIGHT_SOFT, LEFT_SOFT);
		// Nothing is fired now, so the round ends only when the descending blocks get low enough.
		waitFor("the blocks to come down", () -> arcade("state") != 20);
		assertEquals("blocks too low lose", 90, arcade("state"));
		assertEquals(0, arcade("score"));
		press(RIGHT_SOFT);
		assertEquals(10, arcade("state"));
		press(RIGHT_SOFT);
		assertSame(Zone.gameScreen, current());
	}
}

/*
 * Draws and runs a small shooter on a Canvas, driven by the shared state field: 10 is the menu, 20
 * is play, 90 is a loss and 100 is a win. start resets the grid and launches the thread whose run
 * loop ticks about every 50 ms. Only in state 20 does run move the paddle, block and shot, and it
 * sets 90 or 100 when a round ends. keyPressed switches states and sets the paddle speed and shot,
 * and paint draws whatever the current state shows. The loop ends once state is 0 or below, which
 * only the menu's right soft key sets.
 */
package zone;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas
	implements Runnable
{

	final int	width = 101;
	final int	height = 80;
	private Image		image;

	private Font	font;

	final int	baseY = 14;

	/**
	 * paddleX and shotX/shotY are offsets inside the play field, and shotX 0 means no shot is in
	 * flight.
	 */
	private int		paddleX, shotX, shotY, paddleSpeed;

	/**
	 * Three rows of 8 cells, indexed column + row * 8; 5 is a live block, 4 to 1 are fade frames
	 * after a hit, and 0 is empty.
	 */
	private int[]	cells = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * direction is the block's horizontal step per tick, and gridX/gridY is the block's top-left
	 * offset in the field.
	 */
	private int		direction, gridX, gridY;

	private int		score;

	public int			state = 0;
	public Thread		thread;

	public GameScreen()
	{
		super();
		try
		{
			// If loading throws, the exception is swallowed and image and font both stay null.
			image = Image.createImage("/zone/res/game.png");
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		catch (IOException ioex)
		{
		}
	}

	/**
	 * Restores the grid, block, shot and score; paddleX and paddleSpeed keep their values.
	 */
	public void reset()
	{
		direction = 1;
		for (int i = 0; i < cells.length; ++i)
			cells[i] = 0;

		// Only columns 0 to 4 of each row are filled, and columns 5 to 7 stay 0.
		for (int i = 0; i < 5; ++i)
			cells[i] = 5;
		for (int i = 8; i < 13; ++i)
			cells[i] = 5;
		for (int i = 16; i < 21; ++i)
			cells[i] = 5;

		gridX = 4;
		gridY = 4;
		shotY = 0;
		shotX = 0;
		score = 0;
	}

	protected void keyPressed(int key)
	{
		if (state == 10)	{
			// right soft key
			if (key == -4) {
				state = 0;
				// State 0 lets run's loop break after its current sleep.
				thread = null;
				System.gc();
				Display.getDisplay(Zone.instance).setCurrent(Zone.gameScreen);
			}
			if (key == -1) {
				reset();
				state = 20;
			}
			repaint();
			serviceRepaints();
		} else if (state == 90 || state == 100) {
			if (key == -4)
				state = 10;
			repaint();
			serviceRepaints();
		} else if (state == 20) {
			// In the menu state run no longer moves anything, but its loop keeps running because
			// state stays above 0.
			if (key == -4) {
				state = 10;
				repaint();
				serviceRepaints();
			}
			if (key == getKeyCode(LEFT) || key == KEY_NUM4)
				paddleSpeed = -4;
			if (key == getKeyCode(RIGHT) || key == KEY_NUM6)
				paddleSpeed = 4;
			// Only one shot at a time: a new shot starts only while shotX is 0. It starts 7 px
			// into the 14 px paddle, at y 65.
			if ((key == getKeyCode(UP) || key == KEY_NUM5)
				&& shotX == 0)
			{
				shotX = paddleX + 7;
				shotY = 57 + 8;
			}
		}
	}

	protected void keyReleased(int key)
	{
		// Releasing either direction key stops the paddle, even while the other is still held.
		if (key == getKeyCode(LEFT) || key == KEY_NUM4
			|| key == getKeyCode(RIGHT) || key == KEY_NUM6)
		{
			paddleSpeed = 0;
		}
	}

	protected void paint(Graphics g)
	{
		g.setFont(font);
		// The field box starts at (15, 70), and text is centred at x 65 from a baseline of 82.
		int left = 15;
		int top = 57 + 13;
		int textY = top + 12;
		int right = left + 50;
		int lineHeight = g.getFont().getHeight();

		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0, 0, 70);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(110, 110, 70);
		if (state == 20)
			g.setColor(100, 100, 150);

		g.fillRect(left, top, 101, 80);

		g.setColor(255, 255, 200);

		if (state == 10)	{
			g.setColor(255, 0, 200);
			g.drawString("КОСМИЧЕСКОЕ", right, textY, Graphics.BASELINE
				| Graphics.HCENTER);
			textY += lineHeight;
			g.drawString("ВТОРЖЕНИЕ", right, textY, Graphics.BASELINE | Graphics.HCENTER);
			textY += lineHeight + 2;
			g.setColor(255, 255, 200);
			g.drawString("Управление:", right, textY,
				Graphics.BASELINE | Graphics.HCENTER);
			textY += lineHeight;
			g.drawString("Влево: (4)", right, textY,
				Graphics.BASELINE | Graphics.HCENTER);
			textY += lineHeight;
			g.drawString("Вправо: (6)", right, textY,
				Graphics.BASELINE | Graphics.HCENTER);
			textY += lineHeight;
			g.drawString("Огонь: (5)", right, textY,
				Graphics.BASELINE | Graphics.HCENTER);
			// Soft key labels sit at fixed bottom coordinates, not at positions taken from
			// getWidth.
			g.drawString("Старт", 3, 174, Graphics.LEFT
				| Graphics.BOTTOM);
		}
		if (state == 100) {
			g.setColor(0, 255, 0);
			textY += 8;
			g.drawString("ВЫИГРЫШ", right, textY, Graphics.BASELINE | Graphics.HCENTER);
			textY += 8 + lineHeight;
			g.drawString("Счет:" + score, right, textY, Graphics.BASELINE
				| Graphics.HCENTER);
		}
		if (state == 90) {
			g.setColor(255, 0, 0);
			textY += 8;
			g.drawString("ПРОИГРЫШ", right, textY, Graphics.BASELINE | Graphics.HCENTER);
			g.drawString("Счет:" + score, right, textY + (8 + lineHeight), Graphics.BASELINE
				| Graphics.HCENTER);
		}
		if (state == 100 || state == 90 || state == 10) {
			g.setColor(255, 255, 200);
			g.drawString("Назад", 130, 174,
				Graphics.RIGHT | Graphics.BOTTOM);
		}
		if (state == 20)
		{
			// Moves the drawing origin 4 px into the box, so play graphics are placed relative to
			// (19, 74).
			left += 4;
			top += 4;
			g.setColor(255, 255, 0);
			if (shotX != 0)
			{
				g.drawLine(left + shotX, top + shotY, left + shotX, top
					+ shotY + 5);
				g.drawLine(left + shotX - 1, top + shotY, left + shotX - 1,
					top + shotY + 5);
			}
			// The clip shows a 14x8 window, so drawing the sheet shifted 72 px left shows its
			// paddle sprite at y top + 70.
			g.setClip(left + paddleX, top + 80 - 10, 14, 8);
			g.drawImage(image, left + paddleX - 72, top + 80 - 10, Graphics.LEFT
				| Graphics.TOP);
			// addX picks the sprite column in the sheet: a 5 or 4 uses its row's sprite at 0, 12
			// or 24, and 3, 2 or 1 use fade frames at 36, 48 or 60; for example, cell 9 at value 2
			// shows sheet x 48 to 60.
			int addX = 0;
			for (int i = 0; i <= 4; ++i)
			{
				if (cells[i] > 0)
				{
					addX = 0;
					if (cells[i] == 3)
						addX = 36;
					else
						if (cells[i] == 2)
							addX = 48;
						else
							if (cells[i] == 1)
								addX = 60;
					g.setClip(left + gridX + i * 12, top + gridY, 12, 8);
					g.drawImage(image, left + gridX + i * 12 - addX, top + gridY,
						Graphics.LEFT | Graphics.TOP);
				}
				if (cells[i + 8] > 0)
				{
					addX = 12;
					if (cells[i + 8] == 3)
						addX = 36;
					else
						if (cells[i + 8] == 2)
							addX = 48;
						else
							if (cells[i + 8] == 1)
								addX = 60;
					g.setClip(left + gridX + i * 12, top + gridY + 8, 12, 8);
					g.drawImage(image, left + gridX + i * 12 - addX,
						top + gridY + 8, Graphics.LEFT | Graphics.TOP);
				}
				if (cells[i + 16] > 0)
				{
					addX = 24;
					if (cells[i + 16] == 3)
						addX = 36;
					else
						if (cells[i + 16] == 2)
							addX = 48;
						else
							if (cells[i + 16] == 1)
								addX = 60;
					g.setClip(left + gridX + i * 12, top + gridY + 16, 12, 8);
					g.drawImage(image, left + gridX + i * 12 - addX,
						top + gridY + 16, Graphics.LEFT | Graphics.TOP);
				}
			}
			// Resets the clip so the score text is not clipped to the last cell.
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(255, 255, 0);
			g.drawString("Счет:" + score, left + 1, top - 20, 0);
		}
	}

	public void run()
	{
		try
		{
			for (long time = 0;;)
			{
				time = System.currentTimeMillis();
				if (state == 20)	{
					paddleX = paddleX + paddleSpeed;
					// The paddle stops at 87, which is 101 minus its 14 px width; any value below
					// 3 snaps to 0.
					if (paddleX > 87)
						paddleX = 87;
					if (paddleX < 3)
						paddleX = 0;

					// The block moves 1 px per tick until its first edge bounce and 2 px after
					// that. It drops one pixel per bounce while gridY is below 50.
					gridX = gridX + direction;
					// For example, gridX reaching 37 flips direction to -2 and lowers the block by
					// one pixel.
					if (gridX > 36)
					{
						direction = -2;
						if (gridY < 50)
							gridY++;
					}
					if (gridX < 1)
					{
						direction = 2;
						if (gridY < 50)
							gridY++;
					}

					if (shotX != 0)
					{
						// The shot rises 2 px per tick, so from y 65 it is cleared after 29 ticks.
						shotY = shotY - 2;
					}
					// A shot rising above y 8 is cleared, and shotX 0 again means no shot.
					if (shotY < 8)
					{
						shotX = 0;
						shotY = 0;
					}

					// Hit test over the 96x24 block area. Example: shotX - gridX = 30 and shotY
					// - gridY = 10 give column 2, row 1, cell 10. Columns 5 to 7 stay 0, so they
					// never score.
					if (shotX > gridX && shotX < gridX + 96 &&
						shotY > gridY && shotY < gridY + 24)
					{
						int column = (shotX - gridX) / 12;
						int row = (shotY - gridY) / 8;
						// Only live cells are hit, so a shot passes through fading ones; rows 0, 1
						// and 2 score 300, 200 and 100.
						if (cells[column + row * 8] == 5)
						{
							cells[column + row * 8] = 4;
							shotY = 0;
							shotX = 0;
							score += 100 * (3 - row);
						}
					}
					// k counts live cells; the same pass steps each fade value down, so a hit cell
					// shows 3, 2 and 1 before it becomes 0.
					int k = 0;
					for (int i = 0; i < cells.length; ++i)
					{
						if (cells[i] == 5)
							++k;
						if (cells[i] < 5 && cells[i] > 0)
							--cells[i];
					}
					// The win test comes first, so clearing the last block on the same tick the
					// block reaches gridY 46 still wins.
					if (k == 0) {
						state = 100;
					} else if (gridY >= 46) {
						state = 90;
					}
					repaint();
					serviceRepaints();
				}
				// Sleeps for the rest of the 50 ms tick, but never less than 20 ms; a tick that
				// took 35 ms still sleeps 20 ms.
				delay = (int) (50 - (System.currentTimeMillis() - time));
				if (delay > 20)
					Thread.sleep(delay);
				else
					Thread.sleep(20);
				if (state <= 0)
					break;
			}
		}
		catch (InterruptedException e)
		{
		}
	}

	private int	delay;

	/**
	 * state becomes 10 before the thread starts, because with state 0 the loop would end after its
	 * first sleep.
	 */
	public void start()
	{
		state = 10;
		reset();
		thread = new Thread(this);
		thread.start();
	}
}

/*
 * Implements a small invaders mini-game on its own canvas. start resets the board and launches a
 * thread whose run loop moves the paddle, grid and shot, scores hits and decides win or loss about
 * every 50 ms, but only while state is 20. keyPressed drives the state changes between title, play
 * and result screens. Pressing the right soft key on the title sets state to 0, which ends the
 * loop and hands the display back to the game screen. paint draws every frame from one sprite
 * sheet by clipping.
 */
package zone;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NokiaShooterCanvas extends FullCanvas implements Runnable {
  public Thread thread;
  /**
   * 0 ends the run loop, 10 is the title, 20 is play, 90 is a loss and 100 is a win.
   */
  public int state = 0;
  private int paddleX,shotX,shotY,paddleSpeed,gridX,gridY,gridDir;
  final int sizeA = 80+4+4+2+32;
  final int sizeB = 125;
  final int textOffset = 14; 
  // 3 rows of 8 invaders: 5 = alive, 4..1 = explosion frames, 0 = gone
  private int[] cells = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  private Image sprite;
  private int delta;
  /**
   * The sprite sheet holds the live invader frames at x 0, 12 and 24 (one per row), explosion
   * frames at 36, 48 and 60, and the paddle at 72. If loading fails, the sprite stays null.
   */
  public NokiaShooterCanvas() {
    try {
      sprite = Image.createImage("/zone/res/game.png");
    }
    catch (IOException ioe) {}
    System.gc();
  }
  private int col, row, imageShift;
  private int score;

  /**
   * The loop keeps sleeping on the title and result screens so that play can resume without a new
   * thread. It exits once state drops to 0 or below.
   */
  public void run () {
    try {
    do {
      long millis = System.currentTimeMillis();
      if ( state == 20 ) {
        // The paddle moves a fixed 4 pixels per tick while a move key is held, capped at x 108 on
        // the right.
        paddleX += paddleSpeed;
        if ( paddleX>108 )
          paddleX = 108;
        if ( paddleX<3 )
          paddleX = 0;
        // The grid starts moving 1 pixel per tick from reset, then 2 after the first bounce; each
        // bounce lowers it by one pixel until gridY reaches 92.
        gridX += gridDir;
        if ( gridX>24 ) {
          gridDir = -2;
          if ( gridY<92 )
            gridY++;
        }
        if ( gridX<2 ) {
          gridDir = 2;
          if ( gridY<92 )
            gridY++;
        }
        // shotX == 0 means no shot is in flight. A shot rises 2 pixels per tick and is removed
        // once it is above y 8.
        if ( shotX != 0 )
          shotY -= 2;
        if ( shotY < 8 ) {
          shotX = 0; shotY = 0;
        }
        // col falls in 0..7 and row in 0..2 inside this box. Example: gridX 10, gridY 10 and a
        // shot at (50, 30) give col 3, row 2 and index 19, worth 100 points; a top-row hit is
        // worth 300.
        if (shotX>gridX && shotX<gridX+16*6 && shotY>gridY && shotY<gridY+8*3) {
          col = (shotX - gridX)/12;
          row = (shotY - gridY)/8;
          // Only a live cell absorbs the shot; a cell that is exploding or gone lets it pass on.
          if ( cells[col + row*8] == 5 ) {
            cells[col + row*8] = 4;
            shotY = 0; shotX = 0;
            score += 100*(3-row);
          }
        }
        // Counts the survivors and advances explosions, so a hit cell goes 4, 3, 2, 1, 0 over four
        // ticks.
        int rem = 0;
        for ( int i=0; i<cells.length; i++ ) {
          if ( cells[i] == 5)
            rem++;
          if (cells[i] < 5 && cells [i] > 0)
          cells[i]--;
        }
        // A win is checked first, so clearing the last invader on the tick the grid reaches 90
        // still counts as a win.
        if (rem == 0)
          state = 100;
        else if ( gridY >= 90 )
          state = 90;
        repaint();
        serviceRepaints();
      }
      // The sleep fills the rest of a 50 ms tick but is never under 20 ms. Example: logic taking
      // 10 ms gives a 40 ms sleep, and logic taking 35 ms gives delta 15, so the sleep is 20 ms.
      delta = (int)(50-(System.currentTimeMillis() - millis));
      if ( delta > 20 )
      Thread.sleep ( delta );
      else
      Thread.sleep( 20 );
    } while ( state > 0 );
    }
    catch (InterruptedException ie) {}
  }
  /**
   * Each call creates and starts a new thread, after putting the game on the title screen with a
   * fresh board.
   */
  public void start () {
  state = 10;
  reset ();
  thread = new Thread( this );
  thread.start();
  }
  /**
   * Leaves paddleX and paddleSpeed as they were; only the grid, shot and score are reset.
   */
  public void reset () {

  gridDir = 1;
  for ( int i=0; i<cells.length; i++ )
    cells[i] = 5;
  gridX = 4;
  gridY = 10;
  shotY = 0; shotX = 0;
  score = 0;
  }

  protected void paint(Graphics g) {
    int leftX = 0, topY = 0;
    int textY = topY+textOffset;
    int centerX = leftX+64;

    g.setFont ( Font.getFont (Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL) );
    int fontHeight = g.getFont().getHeight();

    g.setClip(0,0,getWidth(),getHeight());
    g.setColor (0,0,70);
    g.fillRect(0,0,getWidth(),getHeight());

    // The field is drawn grey-green on the title and result screens and in a bluish shade during
    // play.
    g.setColor (99,110,70);
    if ( state == 20 )
      g.setColor (96+4,96+4,96+54);
    g.fillRect( leftX, topY, 128, 128 );

    g.setColor (255,255,200);
    g.drawRect( leftX+1, topY+1, 125, 125 );

    if ( state == 10 ) {
      g.setColor( 255, 0, 200 );
      g.drawString("КОСМИЧЕСКОЕ", centerX, textY, Graphics.BASELINE | Graphics.HCENTER);
      textY += fontHeight+2;
      g.drawString("ВТОРЖЕНИЕ", centerX, textY, Graphics.BASELINE | Graphics.HCENTER);
      textY += fontHeight+5;
      g.setColor ( 255, 255, 200 );
      g.drawString("Управление:", centerX, textY, Graphics.BASELINE | Graphics.HCENTER);
      textY += fontHeight+2;
      g.drawString("Влево: (4)", centerX, textY, Graphics.BASELINE | Graphics.HCENTER);
      textY += fontHeight+2;
      g.drawString("Вправо: (6)", centerX, textY, Graphics.BASELINE | Graphics.HCENTER);
      textY += fontHeight+2;
      g.drawString("Огонь: (5)", centerX, textY, Graphics.BASELINE | Graphics.HCENTER);
      g.drawString("Старт", leftX+3, topY+125, Graphics.BOTTOM | Graphics.LEFT);
    }

    if ( state == 100 ) {
      g.setColor( 0, 255, 0);
      textY += 8;
      g.drawString("ВЫИГРЫШ", centerX, textY, Graphics.BASELINE | Graphics.HCENTER);
      textY += fontHeight+8;
      g.drawString("Счет:" + score, centerX, textY, Graphics.BASELINE | Graphics.HCENTER);
    }
    if ( state == 90 ) {
      g.setColor( 255, 0, 0);
      textY += 8;
      g.drawString("ПРОИГРЫШ", centerX, textY, Graphics.BASELINE | Graphics.HCENTER);
      textY += fontHeight+8;
      g.drawString("Счет:" + score, centerX, textY, Graphics.BASELINE | Graphics.HCENTER);
    }
    // The right soft key acts as Back on these three screens, matching keyPressed.
    if ( state == 100 || state == 90 || state == 10 ){
      g.setColor( 255, 255, 200);
      g.drawString("Назад", leftX+125, topY+125, Graphics.BOTTOM | Graphics.RIGHT);
    }

    if ( state == 20 ) {
      // Play graphics are offset 2 pixels to sit inside the border.
      leftX += 2;
      topY += 2;
      g.setColor( 255, 255, 0 );
      if ( shotX != 0 ) {
        g.drawLine( leftX+shotX, topY+shotY, leftX+shotX, topY+shotY+5);
        g.drawLine( leftX+shotX-1, topY+shotY, leftX+shotX-1, topY+shotY+5);
      }

      // The 14x8 clip shows only the paddle; the image is shifted left by 72 so the paddle frame
      // lands under the clip.
      g.setClip ( leftX+paddleX, topY+125-10, 14, 8 );
      g.drawImage ( sprite, leftX + paddleX - 72, topY+125-10, 0 );
      // The rows use live frames shifted by 0, 12 and 24. Values 3, 2 and 1 pick the explosion
      // frames, while value 4, the tick of the hit, still shows the live frame.
      for ( int c=0; c<=7; c++ ) {
        if ( cells[c] > 0 ) {
          imageShift = 0;
          if ( cells[c] == 3 )
            imageShift = 36;
          else if ( cells[c] == 2 )
            imageShift = 48;
          else if ( cells[c] == 1 )
            imageShift = 60;
          g.setClip ( leftX + gridX+c*12, topY+gridY, 12, 8 );
          g.drawImage ( sprite , leftX + gridX+c*12-imageShift, topY+gridY, 0 );
        }
        if ( cells[c+8] > 0  ) {
          imageShift = 12;
          if ( cells[c+8] == 3 )
            imageShift = 36;
          else if ( cells[c+8] == 2 )
            imageShift = 48;
          else if ( cells[c+8] == 1 )
            imageShift = 60;
          g.setClip ( leftX + gridX+c*12, topY+gridY+8, 12, 8 );
          g.drawImage ( sprite, leftX + gridX+c*12-imageShift, topY+gridY+8, 0 );
        }
        if ( cells[c+16] > 0 ) {
          imageShift = 24;
          if ( cells[c+16] == 3 )
            imageShift = 36;
          else if ( cells[c+16] == 2 )
            imageShift = 48;
          else if ( cells[c+16] == 1 )
            imageShift = 60;
          g.setClip ( leftX + gridX+c*12, topY+gridY+16, 12, 8 );
          g.drawImage ( sprite , leftX + gridX+c*12-imageShift, topY+gridY+16, 0 );
        }
      }
      // The clip is reset first; otherwise the score text would be cut to the last cell drawn.
      g.setClip(0,0,getWidth(),getHeight()); g.setColor ( 255,255,0 );
      g.drawString("Счет:"+score, leftX+3, topY+3, 0);
    }

  }

  // -6 / -7: left / right soft key; -1, -3, -4: up, left, right arrows
  protected void keyPressed(int keyCode) {
    if ( state == 10 ) {
      if ( keyCode == -7 ) {
        // Setting state to 0 makes run exit after its current sleep.
        state = 0;
        thread = null;
        System.gc();
        Display.getDisplay(Zone.instance).setCurrent ( Zone.gameScreen );
      }
      if ( keyCode == -6 ) {
        // The left soft key starts play with a fresh board.
        state = 20;
        reset();
      }
      repaint();
      serviceRepaints();
    } else if ( state == 90 || state == 100 ) {
      if ( keyCode == -7 )
        state = 10;
      repaint();
      serviceRepaints();
    } else if ( state == 20 ) {
      // The right soft key drops back to the title without resetting the board; the left soft key
      // resets it there.
      if ( keyCode == -7 ) {
        state = 10;
        repaint(); serviceRepaints();
      }
      // keyReleased sets paddleSpeed back to 0.
      if ( keyCode == -3 || keyCode == Canvas.KEY_NUM4 )
        paddleSpeed = -4;
      if ( keyCode == -4 || keyCode == Canvas.KEY_NUM6 )
        paddleSpeed = 4;
      // A new shot fires only when none is in flight. It starts at the paddle's centre (paddleX +
      // 7 for a 14-wide paddle) at y 110.
      if ( keyCode == -1 || keyCode == Canvas.KEY_NUM5 )
        if ( shotX == 0 ) {
          shotX = paddleX+7;
          shotY = 110;
        }
    }
  }
  /**
   * This runs in every state, so releasing a move key always stops the paddle.
   */
  protected void keyReleased(int keyCode) {
    if ( keyCode == -3 || keyCode == Canvas.KEY_NUM4 )
      paddleSpeed = 0;
    if ( keyCode == -4 || keyCode == Canvas.KEY_NUM6 )
      paddleSpeed = 0;
  }

}

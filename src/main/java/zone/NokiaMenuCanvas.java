/*
 * Runs the game's main menu: a splash image first, then seven entries with the selected one in
 * green, plus an About overlay and a "wait" box for slow actions. paint draws whichever of these
 * the flags select. keyPressed moves the cursor and acts on the chosen entry by calling
 * Zone.gameScreen and switching the Display to it. The static loaded flag, shared across
 * instances, decides whether Continue and Save can be reached.
 */
package zone;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NokiaMenuCanvas extends FullCanvas {
  /**
   * Set true once a new game has started or a load succeeds; while it is false, navigation skips
   * Continue and Save and the fire key ignores them.
   */
  public static boolean loaded;
  public int selected;
  public Image background;
  public Image splash;
  public Image aboutImage;
  private String[] menuItems = { "Новая игра", "Продолжить", "Загрузить", "Сохранить", "Помощь", "О программе", "Выход" };
  /**
   * While true, paint draws only the splash and keyPressed ignores every key; this class never
   * clears it.
   */
  public boolean showSplash = true;
  private boolean showAbout = false;
  private boolean busy = false;

  public NokiaMenuCanvas() {
    try {
      loadImages ();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Also resets the cursor to the first entry and loaded to false. If any image fails to load, the
   * constructor catches the exception and the images after it stay null.
   */
  private void loadImages () throws Exception {
    System.gc();
    splash = Image.createImage("/zone/res/z.png");
    background = Image.createImage("/zone/res/zone.png");
      aboutImage = Image.createImage("/zone/res/ed.png");
    selected = 0;
    loaded = false;
    System.gc();
  }
  protected void paint(Graphics g) {
    // The small font is used only for the menu; the last line of paint switches back to the game
    // screen's default font.
    g.setFont ( Zone.gameScreen.smallFont );

    if ( !showSplash ) {

      g.setColor(19,19,17);
      g.fillRect ( 0, 0, getWidth(), getHeight() );

      g.drawImage(background,0,0,0);

      // Entries sit at y = 40 + 12*i, so the seventh (i = 6) is at y 112 in the 128-pixel area.
      for (int i=0; i<=6; i++) {
        if (selected == i) {
          g.setClip ( 20, 96-6+i*16, 16, 16 );
          g.setColor (0,200,0);
        } else
          g.setColor ( 255, 255, 255 );
        g.setClip ( 0, 0, 128, 128 );
        g.drawString(menuItems[i], 28, 40+i*12, 0);
      }
      // The About screen fills the whole screen in white over the menu, and its text lines step
      // down from y 55 by the font height plus 1 or 2 pixels.
      if ( showAbout ) {
        int x = 5, y = 55;
        g.setColor ( 255,255,255 );
        g.fillRect ( 0, 0, getWidth(), getHeight() );
        g.drawImage(aboutImage,0+10,0+10,0);

        g.setColor ( 0, 0, 0 );
        g.drawString("\"ЗОНА\" для Nokia S40.", x, y, 0);
        y += (g.getFont().getHeight()+2);
        g.drawString("Студия",x,y,0);
        y += (g.getFont().getHeight()+1);
        g.drawString("\"Sample Studio\"", x, y, 0);
        y += (g.getFont().getHeight()+2);
        g.drawString("Автор Петров П.П.", x, y, 0);
        y += (g.getFont().getHeight()+1);
        g.drawString("2004г.",x,y,0);
        g.drawString("Назад", getWidth()-4, getHeight()-4, Graphics.BASELINE | Graphics.RIGHT);

      }
      // The wait box is drawn last, so it stays on top while a blocking action runs.
      if ( busy ) {
        // The wait box is 60x20 at (34, 60), with its text centred.
        int bx = 96-62, by = 96-36;
        g.setColor (110,110,70);
        g.fillRect(bx,by,60,20);
        g.setColor (255,255,255);
        g.drawRect(bx+1,by+1,60-3,20-3);
        g.setColor(255,0,0);
        g.drawString("Ждите...", bx+30, by+12, Graphics.BASELINE | Graphics.HCENTER);
      }
    }
    else {
    g.setColor(50,50,50);
    g.fillRect(0,0,getWidth(),getHeight());
    g.drawImage(splash,0,0,0);
    }
    g.setFont ( Zone.gameScreen.defaultFont );
  }

  // -10: send key; -6 / -7: left / right soft key; -1 / -2: up / down arrows
  protected void keyPressed(int keyCode) {
    if ( showSplash ) return ;
    // In About mode only the right soft key does anything; cursor movement is skipped because it
    // sits in the else branch.
    if ( showAbout ) {
      if ( keyCode == -7 ) {
        showAbout = false; repaint(); serviceRepaints();
      }
    } else {
    // The entries are tested with separate ifs, so a branch that changes selected can let a later
    // test fire in the same key press.
    if(keyCode == -10 || keyCode == -6 || keyCode == -7 || keyCode == Canvas.KEY_NUM5) {
      if ( selected == 0 ) {
        // serviceRepaints flushes the wait box to the screen before startNewGame blocks.
        busy = true; repaint(); serviceRepaints();
        // The cursor moves to Continue, so the Continue branch just below also runs in this same
        // press and sets the game screen current again.
        selected = 1;
        Display.getDisplay(Zone.instance).setCurrent ( Zone.gameScreen );
        Zone.gameScreen.startNewGame();

        loaded = true; busy = false;
      }
      if ( selected == 1 && loaded ) {
        selected = 1;
        Display.getDisplay(Zone.instance).setCurrent ( Zone.gameScreen );

      }
      if ( selected == 2) {
        busy = true; repaint(); serviceRepaints();
        // On failure the menu stays up with only the wait box removed; on success Continue becomes
        // reachable.
        if ( Zone.gameScreen.loadGame() ) { selected = 1; loaded = true; busy = false; repaint(); serviceRepaints(); Display.getDisplay(Zone.instance).setCurrent ( Zone.gameScreen ); }
        else { busy = false; repaint(); serviceRepaints(); }
      }
      if ( selected == 3 && loaded ) {
        busy = true; repaint(); serviceRepaints();
        try {
          // If this throws an IOException, the switch to the game screen is skipped and the menu
          // stays; busy is cleared in both cases.
          Zone.gameScreen.saveGame();
          selected = 1;
          Display.getDisplay(Zone.instance).setCurrent ( Zone.gameScreen);
        } catch (IOException ioe) {}
        busy = false; repaint(); serviceRepaints();
      }
      if ( selected == 4 ) {
        Zone.gameScreen.showHelp();
        Display.getDisplay(Zone.instance).setCurrent ( Zone.gameScreen );
      }
      if ( selected == 5 ) {
        showAbout = true;
      }
      if ( selected == 6 ) {
        Zone.exit();
      }
    }
    // "Continue" and "Save" are skipped until a game is loaded
    if ( keyCode == -1 || keyCode == Canvas.KEY_NUM2 ) {
      // Example: with no game loaded, Up from entry 2 goes to 1, which is skipped, landing on 0;
      // Up again gives -1, which wraps to 6.
      selected--;
      if ( (selected == 1 || selected == 3) && !loaded )
        selected--;
      if ( selected < 0 )
        selected = 6;
    }
    if ( keyCode == -2 || keyCode == Canvas.KEY_NUM8 ) {
      // Example: with no game loaded, Down from 0 goes to 1, which is skipped, landing on 2; Down
      // from 6 gives 7, which wraps to 0.
      selected++;
      if ( (selected == 1 || selected == 3) && !loaded )
        selected++;
      if ( selected > 6 )
        selected = 0;
    }
    repaint();
    serviceRepaints();
  }
  System.gc();
  }

}

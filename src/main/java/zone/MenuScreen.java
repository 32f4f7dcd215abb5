/*
 * Main menu and splash canvas that draws a seven-item menu over a background image and turns key
 * presses into screen switches and game actions on the shared Zone.gameScreen. While showSplash is
 * true, paint shows only the splash image and keyPressed ignores every key. Otherwise selected
 * indexes menuItems, the static gameLoaded flag decides whether Continue and Save can be reached,
 * and showAbout and processing add overlays. Long operations set processing and force a repaint
 * before blocking, so the overlay is on screen while they run.
 */
package zone;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends FullCanvas {

    /**
     * Static, so it is shared by every instance; loadImages resets it to false, and it turns true
     * only after New Game or a successful Load.
     */
    public static boolean gameLoaded;
    public int selected;
    public Image background;
    public Image splashImage;
    public Image aboutImage;

    /**
     * Массив строк для отображения главного меню
     */
    private String[] menuItems = {"New Game", "Continue", "Load Game",
                                  "Save Game", "Help", "About", "Exit"};

    /**
     * Public so the splash can be dismissed from outside this class; no code here sets it to
     * false.
     */
    public boolean showSplash = true;
    private boolean showAbout = false;
    private boolean processing = false;

    /**
     * Exceptions from image loading are only printed, so any image whose load failed stays null.
     */
    public MenuScreen() {
        try {
            loadImages();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the three images from the jar and resets the menu to item 0 with no game loaded.
     */
    private void loadImages() throws Exception {
        System.gc();
        splashImage = Image.createImage("/zone/res/z.png");
        background = Image.createImage("/zone/res/zone.png");
        aboutImage = Image.createImage("/zone/res/ed.png");
        selected = 0;
        gameLoaded = false;
        System.gc();
    }

    /**
     * Заставка
     * @param g
     */
    protected void paint(Graphics g) {
        // Switches to the small font for the menu and restores defaultFont at the end, so later
        // drawing on the shared Graphics keeps the game's font.
        g.setFont(Zone.gameScreen.smallFont);

        if (!showSplash) {
            g.setColor(19, 19, 17);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);

            // Рисую меню
            for (int i = 0; i <= 6; i++) {
                if (selected == i) {
                    g.setClip(20, 90 + i * 16, 16, 16);
                    g.setColor(0, 200, 0);
                } else {
                    g.setColor(255, 255, 255);
                }
                g.setClip(0, 0, 128, 128);
                // Items are spaced 12 pixels apart from y 40, so item 6 is drawn at 40 + 6 * 12 =
                // 112.
                g.drawString(menuItems[i], 28, 40 + i * 12, 0);
            }

            // The About page fills the whole screen after the menu is drawn, so the menu is hidden
            // behind it.
            if (showAbout) {
                // рисую About
                int x = 5;
                int y = 55;
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(aboutImage, 10, 10, Graphics.LEFT | Graphics.TOP);
                g.setColor(0, 0, 0);
                g.drawString("ZONE for Nokia S40", x, y,
                             Graphics.LEFT | Graphics.TOP);
                y += g.getFont().getHeight() + 2;
                g.drawString("EngTL: Sample Translator", x, y,
                             Graphics.LEFT | Graphics.TOP);
                y += g.getFont().getHeight() + 1;
                g.drawString("\u00a9 Example Studio", x, y,
                             Graphics.LEFT | Graphics.TOP);
                y += g.getFont().getHeight() + 2;
                g.drawString("Published by Sample Publisher", x, y,
                             Graphics.LEFT | Graphics.TOP);
                y += g.getFont().getHeight() + 1;
                g.drawString("Copyright 2004", x, y,
                             Graphics.LEFT | Graphics.TOP);
                g.drawString("Back", getWidth() - 4, getHeight() - 4,
                             Graphics.BASELINE | Graphics.RIGHT);
            }

            // Drawn last so the box sits on top of both the menu and the About page.
            if (processing) {
                int x = 34;
                int y = 60;
                g.setColor(110, 110, 70);
                g.fillRect(x, y, 60, 20);
                g.setColor(255, 255, 255);
                g.drawRect(x + 1, y + 1, 57, 17);
                g.setColor(255, 0, 0);
                g.drawString("Processing..", x + 30, y + 12,
                             Graphics.HCENTER | Graphics.BASELINE);
            }
        } else {
            g.setColor(50, 50, 50);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        g.setFont(Zone.gameScreen.defaultFont);
    }

    /**
     * Действия при нажатии клавиш
     * @param keyCode
     */
    protected void keyPressed(int keyCode) {
        if (showSplash) {
            return;
        }

        if (!showAbout) {
            // Any of these four codes confirms the current item.
            if (keyCode == -10 || keyCode == -6 || keyCode == -7 ||
                keyCode == KEY_NUM5) {
                if (selected == 0) { // "New game"
                    processing = true;
                    repaint();
                    serviceRepaints();
                    // Because the checks below are separate ifs and not else-if, setting selected
                    // to 1 here also runs the Continue block in the same key press, which sets the
                    // game screen as current a second time.
                    selected = 1; // Changing State
                    Display.getDisplay(Zone.instance).setCurrent(Zone.
                            gameScreen);
                    Zone.gameScreen.startNewGame();
                    gameLoaded = true;
                    processing = false;
                }
                if (selected == 1) {
                    selected = 1;
                    if (gameLoaded) {
                        Display.getDisplay(Zone.instance).setCurrent(Zone.
                                gameScreen);
                    }
                }
                if (selected == 2) {
                    processing = true;
                    repaint();
                    serviceRepaints();
                    // If loading fails, the menu stays shown with the same selection and only the
                    // overlay is cleared.
                    if (Zone.gameScreen.loadGame()) {
                        selected = 1;
                        gameLoaded = true;
                        processing = false;
                        repaint();
                        serviceRepaints();
                        Display.getDisplay(Zone.instance).setCurrent(Zone.
                                gameScreen);
                    } else {
                        processing = false;
                        repaint();
                        serviceRepaints();
                    }
                }
                if (selected == 3) {
                    // Save does nothing until a game has been started or loaded.
                    if (gameLoaded) {
                        processing = true;
                        repaint();
                        serviceRepaints();
                        try {
                            // If the save fails, the menu stays shown with the selection on Save.
                            Zone.gameScreen.saveGame();
                            selected = 1;
                            Display.getDisplay(Zone.instance).setCurrent(Zone.
                                    gameScreen);
                        } catch (IOException ioe) {
                        }

                        processing = false;
                        repaint();
                        serviceRepaints();
                    }
                }
                if (selected == 4) {
                    Zone.gameScreen.showHelp();
                    Display.getDisplay(Zone.instance).setCurrent(Zone.
                            gameScreen);
                }
                if (selected == 5) {
                    showAbout = true;
                }
                if (selected == 6) {
                    Zone.exit();
                }
            }
            // Up skips Continue (1) and Save (3) while no game is loaded. For example, Up from 2
            // gives 1, which is then stepped down to 0, and Up from 0 gives -1, which wraps to 6.
            if (keyCode == -1 || keyCode == KEY_NUM2) { // UP
                selected--;
                if (selected == 1 || selected == 3) {
                    if (!gameLoaded) {
                        selected--;
                    }
                }
                if (selected < 0) {
                    selected = 6;
                }
            }
            // Down skips the same items. From 0 with no game, it gives 1 and then 2, and from 6 it
            // gives 7, which wraps to 0.
            if (keyCode == -2 || keyCode == KEY_NUM8) { // DOWN
                selected++;
                if (selected == 1 || selected == 3) {
                    if (!gameLoaded) {
                        selected++;
                    }
                }
                if (selected > 6) {
                    selected = 0;
                }
            }
            repaint();
            serviceRepaints();
        } else {
            // On the About page, only this key (the one labelled Back) closes it, and every other
            // key is ignored.
            if (keyCode == -7) {
                showAbout = false;
                repaint();
                serviceRepaints();
            }
        }
        System.gc();
    }
}

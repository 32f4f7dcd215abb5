/*
 * Loads the splash picture once, when the screen is built, and paints it from the top-left corner.
 * A failed load is printed and not rethrown.
 */
package zone;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Заставка.
 */
public class SplashScreen extends Canvas {

	private Image splashImage;

	public SplashScreen() {
		try {
			splashImage = Image.createImage("/zone/res/z.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void paint(Graphics g) {
		g.drawImage(splashImage, 0, 0, 0);
	}
}

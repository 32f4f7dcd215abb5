/*
 * Starts the application. The static fields build every screen when the class loads, and startApp
 * shows the menu splash for a while and then the menu. exit ends the MIDlet.
 */
package zone;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Приложение.
 */
public class Zone extends MIDlet {
	
	/**
	 * Set by the constructor. The screens pass it to Display.getDisplay to switch the current
	 * screen.
	 */
	public static Zone instance;	//Экземпляр приложения
	
	public static GameState menuScreen = new GameState();		
	public static ZoneCanvas gameScreen = new ZoneCanvas();		
	public static SplashScreen splashScreen = new SplashScreen();
	public static ShooterCanvas arcadeScreen = new ShooterCanvas();
	public static FeedbackPlayer sound = new FeedbackPlayer();
	
	public Zone() {		
		instance = this;		
	}

	/**
	 * Запуск игры.
	 */
	public void startApp() {	
			Display.getDisplay(Zone.this).setCurrent(menuScreen);	
			menuScreen.showSplash = true; //Заставка		
			menuScreen.repaint();				
			menuScreen.serviceRepaints();  			
			ZoneCanvas.delay(3000);			
			// showSplash is cleared before the image is released, so the next paint draws the menu
			// and not a null image.
			menuScreen.showSplash = false;	 //Изображение заставки больше не нужно	
			menuScreen.splashImage = null;		//Удаляем. (пусть будет побольше памяти!)
			System.gc();			
			menuScreen.repaint();					
			menuScreen.serviceRepaints();	 						
	}
	
	/**
	 * Пауза игры.
	 */
	public void pauseApp() {	
	}	
	
	/**
	 * Выход из приложения.
	 */
	public void destroyApp(boolean unconditional) {
	}
	
	/**
	 * Выйти.
	 */
	public static void exit() {
		// destroyApp does nothing here, so notifyDestroyed is what ends the application.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}		
	
}

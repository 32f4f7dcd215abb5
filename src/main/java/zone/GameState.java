/*
 * Draws the main menu canvas and turns key presses into menu actions. paint shows either the
 * splash image or the seven menu items, and layers the about panel and the "wait" box on top when
 * their flags are set. keyPressed moves the selection and skips Continue and Save until the static
 * loaded flag is true. On a confirm key it runs the chosen action, mostly by handing the display
 * to Zone.gameScreen. The menu only appears once Zone.startApp clears showSplash after the splash
 * delay.
 */
package zone;

import com.siemens.mp.color_game.GameCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * "Меню".
 */
public class GameState extends GameCanvas {
    
	/**
	 * Состояние игры.
	 * true - игра начата или загружена.
	 */
    public static boolean loaded;	
    
	/**
	 * Указатель выбора пунктов меню.
	 */
    public int selected;
    
	/**
	 * Высота строки шрифта меню.
	 */
    public int lineHeight;	
    
	/**
	 * Изображение заставки.
	 */
    public Image splashImage;
    
	/**
	 * Изображение "Об игре".
	 */
    public Image aboutImage;

	/**
	 * Пункты меню.
	 */
    private String[] menuItems = {
    		"Новая игра",
    		"Продолжить",
    		"Загрузить",
    		"Сохранить",
    		"Помощь",
    		"О программе",
    		"Выход"				
    };
    
	/**
	 * Флаг ожидания (выводится окно "Ждите...").
	 */
    private boolean busy = false;                   
    
	/**
	 * Вывести заставку.
	 */
    public boolean showSplash = true;
    
	/**
	 * Вывести "Об игре".
	 */
    private boolean showAbout = false;
    
    
	/**
	 * Обычный шрифт.
	 */
    private Font defaultFont;
    
	/**
	 * Шрифт, использемый в меню.
	 */
    private Font menuFont;
    
    
	/**
	 * Конструктор.
	 */
    protected GameState() {
        // Passing false keeps key events delivered to keyPressed instead of suppressing them.
        super(false); 
		//Загрузка ресурсов
		try {
			// A failed load is only printed, so the canvas is still built and any field not yet
			// set keeps its default.
			loadResources();			
		} catch (Exception e) {
			e.printStackTrace();
		}        
    }
    
	/**
	 * Загрузка ресурсов.
	 */
    private void loadResources() throws Exception {
		splashImage = Image.createImage("/zone/res/z.png");
		aboutImage = Image.createImage("/zone/res/ed.png");
	    selected = 0;
	    // loaded is static, so building a new menu resets the flag that every instance shares.
	    loaded = false;	    
	    defaultFont = Font.getDefaultFont();	
	   	menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	   	// One line height spaces both the menu rows and the about text.
	   	lineHeight = menuFont.getHeight();
    }
    
    
	/**
	 * Отрисовка меню.
	 */
    public void paint(Graphics g) {		    	
    	g.setFont(menuFont);     
    	
    	if (!showSplash) {
    		
			g.setColor(50, 50, 50); 
			g.fillRect(0, 0, getWidth(), getHeight());        
	        
	        //Пункты
	        for (int i=0; i<=6; i++) {
	        	
	        	if (selected == i){
	        		//Активный        		
	        		g.setColor(0, 200, 0);
	        	} else {
	        		//Неактивный
	        		g.setColor(255, 255, 255);
	        	}
	           	
	        	// Menu text is clipped to the 101 by 80 area. With a line height of 10, the last
	        	// item sits at baseline 15 + 6*10 = 75.
	        	g.setClip(0,0,101,80);
				g.drawString(menuItems[i],				
				50,	15 + (i * lineHeight),
				Graphics.BASELINE | Graphics.HCENTER);		
	        	
	        }       
	               
	
			//---"ОБ ИГРЕ" -----------------------------------------------------------------
			if (showAbout) {
				
				int cx = 1, cy = 12;			
					
				// The menu loop left the clip at 101 by 80, so it is widened before the about
				// panel covers the whole screen.
				g.setClip(0, 0, getWidth(), getHeight());
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.drawImage(aboutImage, 1, 1, 0);
				
				g.setColor(0, 0 ,0);
				g.drawString("\"ЗОНА\"",				
						cx+40, cy,				
						0);
				g.drawString(" для Siemens.",				
						cx+30, cy+lineHeight,				
						0);
				int ay = 45;
				g.drawString("\"Sample Studio\"",				
						cx, ay,				
						0);
				g.drawString("Автор Иванов И.И.",				
						cx, ay+lineHeight,				
						0);
				g.drawString("2004г.",				
						cx, ay+lineHeight*2,				
						0);
				
				// This label sits over the right soft key, which is the only key that closes this
				// panel.
				g.drawString("Назад",				
						getWidth()-4, getHeight()-4,				
						Graphics.BASELINE | Graphics.RIGHT);			
			}
			//-----------------------------------------------------------------------------
	        
	        if (busy) {
				// The box is 60 by 20 at (20, 50), so text centred on x 50 is also centred in the
				// box. It is drawn last, so it covers the about panel too.
				int bx = 20, by = 50;
				g.setColor(110,110,70);
				g.fillRect(bx, by, 60, 20);
				g.setColor(255, 255, 255);
				g.drawRect(bx+1, by+1, 60-3, 20-3);
	        	g.setColor(255, 0, 0);
	        	g.drawString("Ждите...",				
	        			50, by+14,				
						Graphics.BASELINE | Graphics.HCENTER);		
	        }    
	        
    	} else { //Заставка    		
			g.setColor(50, 50, 50); 
			g.fillRect(0, 0, getWidth(), getHeight());		    	
    		g.drawImage(splashImage, 0, 0, 0);

    	}
	}
    

	
	/**
	 * Обработка нажатий клавиш.
	 */
	protected void keyPressed(int keyCode) {		
		//О Игре...         
		if (showAbout) {
			// While the about panel is open, every other key is ignored and nothing is repainted.
			if (keyCode == -4) {	//Правая софт-клавиша
				showAbout = false;
				repaint();
				serviceRepaints(); 
			}
			
		} else {			
		//Просто меню..
			if (keyCode == -4 || keyCode == -1 || keyCode == KEY_NUM5) {	//Софт-клавиши или 5
				// The actions are separate ifs, not else-ifs. After a new game sets selected to 1
				// and loaded to true, the Continue check below also passes in the same call and
				// sets the same screen again.
				if (selected == 0) { // Новая игра				
					// Setting busy and forcing a synchronous paint puts the "wait" box on screen
					// before the blocking work starts.
					busy = true;
					repaint();
					serviceRepaints();
					// Selection moves to Continue so the menu highlights it on return.
					selected = 1;             
					Display.getDisplay(Zone.instance).setCurrent(Zone.gameScreen);					
					Zone.gameScreen.startNewGame();
					loaded = true;
					busy = false;                               
				}
				if (selected == 1 && loaded) { // Продолжить
					selected = 1;
					Display.getDisplay(Zone.instance).setCurrent(Zone.gameScreen);
				}		               
				if (selected == 2) { // Загрузить
					busy = true;
					repaint();
					serviceRepaints();
					// On failure the menu stays with Load selected, and only the box is cleared.
					if (Zone.gameScreen.loadGame()) { // Если игра загружена ок
						selected = 1;
						loaded = true;                                 
						busy = false;
						repaint();
						serviceRepaints();
						Display.getDisplay(Zone.instance).setCurrent(Zone.gameScreen);
					} else {
						busy = false;
						repaint();
						serviceRepaints();
					}
				}               
				// Save is ignored until a game has been started or loaded.
				if (selected == 3 && loaded) { // Сохранить
					busy = true;
					repaint();
					serviceRepaints();
					// If the save fails, the menu stays shown with the selection on Save.
					try {
						Zone.gameScreen.saveGame();
						selected = 1;
						Display.getDisplay(Zone.instance).setCurrent(Zone.gameScreen);
					} catch (IOException e) {}
					// busy is cleared whether or not the save threw.
					busy = false;
					repaint();
					serviceRepaints();  
				}               
				if (selected == 4) { // Помощь
					Zone.gameScreen.showHelp();
					Display.getDisplay(Zone.instance).setCurrent(Zone.gameScreen);
				}	               
				if (selected == 5) { // Об игре
					// The panel appears with the repaint at the end of this method.
					showAbout = true;
				}	               
				if (selected == 6) { // Выход
					Zone.exit();
				}
			}
			
			// Landing on Continue (1) or Save (3) with no game loaded steps once more. One step is
			// enough because the two are not adjacent: up from Load (2) lands on New Game (0), and
			// down from New Game lands on Load. Wrapping comes after the skip, so up from 0 gives
			// 6 and down from 6 gives 0.
			if (keyCode == getKeyCode(UP) || keyCode == KEY_NUM2) {
				selected--;
				if ((selected == 1) || (selected == 3)) {
					if (!loaded) {
						selected--;
					}
				}
				if (selected < 0) {
					selected = 6;
				}
			}
			if (keyCode == getKeyCode(DOWN) || keyCode == KEY_NUM8) {
		       selected++;
		       if ((selected == 1) || (selected == 3)) {
		           if (!loaded) {
		               selected++;
		           }
		       }
		       
		       if (selected > 6) {
		           selected = 0;
		       }
			}
			
			// Every key handled in menu mode ends with a synchronous repaint, even after an action
			// has switched screens.
			repaint();
			serviceRepaints(); 	
		} 		
	}
	

}

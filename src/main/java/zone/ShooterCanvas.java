/*
 * Runs a small block-shooting mini-game on a fixed 101 by 80 field. startGame resets the field and
 * starts a thread. While state is 20, its run loop moves the paddle, the block grid and the shot,
 * checks hits, win and loss, and repaints about every 50 ms. keyPressed and keyReleased change
 * state, paddleSpeed and the shot from the event thread, and paint draws whichever screen state
 * selects. The loop ends only when state drops to 0 or below, which the right soft key on the
 * title screen does before returning to Zone.gameScreen.
 */
package zone;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Мини-игра.
 */
public class ShooterCanvas extends Canvas implements Runnable {
		
	public Thread thread;	
	/**
	 * 0 stops the loop, 10 is the title screen, 20 is play, 90 is a loss and 100 is a win.
	 */
	public int state = 0;
	
	private int paddleX;	 //Платформа
	private int shotX;		 //Выстрел
	private int shotY;
	/**
	 * Pixels per frame: -4 or 4 while a direction key is held, and 0 after it is released.
	 */
	private int paddleSpeed;
	private int gridX;		 //Кирпичики
	private int gridY;
	/**
	 * Horizontal grid step per frame. reset sets it to 1, the first bounce sets it to -2, and
	 * later bounces switch it between 2 and -2.
	 */
	private int gridStep;
	
	final int width = 101;	//Размеры окна
	final int height = 80;
	final int paddleWidth = 14;	//Размеры ракетки
	
	/**
	 * Three rows of eight blocks, indexed column + row*8. A value of 5 is intact, 4 down to 1 are
	 * the frames of a destroyed block, and 0 is empty.
	 */
	private int[] cells = new int[] {0,0,0,0,0,0,0,0,	0, 0, 0, 0, 0,0,0,0,	0,0,0,0,0, 0,0,0};
	/**
	 * One sheet holds the block and paddle images side by side. paint picks an image by clipping
	 * and shifting the draw position.
	 */
	private Image sprite;
	
	private int frameDelay;
	private int column;
	private int row;
	private int spriteOffset;
	private int score;
	
	private Font font;
	
	
	/**
	 * If the image fails to load, the exception is dropped before the font line runs, so both
	 * sprite and font stay null.
	 */
	public ShooterCanvas() {
		try {			
			sprite = Image.createImage("/zone/res/game.png");
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		} catch (IOException e) {
			
		}
	}
	
	public void run() {
		try {
				while (true) {
					
					// Start time of the frame, used to keep each pass close to 50 ms.
					long time = System.currentTimeMillis();
					
					//--ОБРАБОТКА--ОБРАБОТКА--ОБРАБОТКА--ОБРАБОТКА--ОБРАБОТКА--ОБРАБОТКА
					if (state == 20) {
						
						//Платформа
						paddleX = paddleX + paddleSpeed;
						// The right limit is 101 - 14 = 87.
						if (paddleX > width - paddleWidth) {
							paddleX = width - paddleWidth;
						}
						// Any position below 3 snaps to 0, so a paddle at 2 jumps to the edge.
						if (paddleX < 3) {
							paddleX = 0;
						}									
						//Сетка блоков
						gridX = gridX + gridStep;
						// Each bounce, past 36 on the right or below 1 on the left, reverses
						// direction and lowers the grid by one pixel, down to a y of at most 50.
						if (gridX > 36) {
							gridStep = -2;
							if (gridY < 50) {gridY++;}
						}
						if (gridX < 1) {
							gridStep = 2;
							if (gridY < 50) {gridY++;}
						}
						//Стрельба
						if (shotX != 0) {
							// A shotX of 0 means no shot. A live shot climbs 2 pixels per frame.
							shotY = shotY - 2;
						}
						//Попали в границу экрана
						if (shotY < 8) {
							// Clearing both also covers the idle case, where shotY is already 0.
							shotX = 0;
							shotY = 0;
						}
						//Столкновение снаряда с блоком...
						if (shotX > gridX) {
							if (shotX < gridX + 12*8) {
								if (shotY > gridY) {
									if (shotY < gridY + 8*3) {
										column = (shotX - gridX) / 12;
										row = (shotY - gridY) / 8;
										//Если блок цел - разрушаем его.
										if (cells[column + row*8] == 5) {
											// Setting 4 starts the break animation. A block not at
											// 5 neither stops the shot nor scores.
											cells[column + row*8] = 4;							
											shotY = 0;
											shotX = 0;
											score = score + (100 * (3 - row));
										}
									}
								}
							}
						}
						int alive = 0;
						//Подсчет целых блоков и анимация разрушения остальных
						for(int i = 0; i < cells.length; i++) {
							
							if (cells[i] == 5) {alive++;}
							
							if (cells[i] < 5) {
								if (cells[i] > 0) {
									// Each frame a breaking block steps down one value, so it
									// reaches 0 four frames after the hit.
									cells[i]--;
								}
							}
						}
						// A win needs no intact block left, even if break frames are still
						// counting down. The loss check runs only while blocks remain.
						if (alive == 0) {
							//ПОБЕДА!!!
							state = 100;
						} else {
							//Поражение: сетка опустилась слишком низко
							if (gridY >= 46) {
								state = 90;																				
							}
						}										
						
						// Repainting happens only in play. The frame that sets 90 or 100 still
						// repaints here, so the result screen shows at once.
						repaint();
						serviceRepaints();						
					}
					//----//
					frameDelay = (int)(50-(System.currentTimeMillis()-time));
					
					if (frameDelay > 20) {
						Thread.sleep(frameDelay);
					} else {
						Thread.sleep(20);
					}
					
					// This check follows the sleep, so the thread ends up to one frame after state
					// is set to 0.
					if (state <= 0) {
						return;
					}
				}
		} catch (InterruptedException ie) {}
		
	}
	
	
	/**
	 * Each call shows the title screen and starts a new thread on this object.
	 */
	public void startGame() {
		state = 10;
		reset();
		thread = new Thread(this);
		thread.start();
	}
	
	
	public void reset() {
		// Only columns 0 to 4 of each row start intact. Columns 5 to 7 stay empty, though the hit
		// box in run still covers them.
		gridStep = 1;		
		
		for(int i = 0; i < cells.length; i++) {
			cells[i] = 0;
		}
		for(int i = 0; i < 5; i++) {
			cells[i] = 5;			
		}
		for(int i = 8; i < 8+5; i++) {
			cells[i] = 5;			
		}
		for(int i = 16; i < 16+5; i++) {
			cells[i] = 5;			
		}		
		gridX = 4;
		gridY = 4;
		shotY = 0;
		shotX = 0;
		score = 0;
	}
	
	
	protected void paint(Graphics g) {
		
		g.setFont(font);		
		
		int cx = 0;
		int cy = 0;
		int centerX = 50;
		int textY = 12;
		
		int lineHeight = g.getFont().getHeight();

		g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0,0,70);       //Фон
        g.fillRect(0, 0, getWidth(), getHeight());
		
        
        // The field panel is drawn over the dark background: olive on the title and result
        // screens, blue during play.
        g.setColor(110, 110, 70);
        if (state == 20) {
        	g.setColor(100, 100, 150);
        }
        g.fillRect(cx, cy, width, height);
        
		g.setColor(255, 255, 200);
		
		//Заставка мини-игры
		if (state == 10) {
			
			g.setColor(255, 0, 200);
			g.drawString("КОСМИЧЕСКОЕ", centerX, textY, Graphics.BASELINE | Graphics.HCENTER);			
			textY = textY + lineHeight;
			g.drawString("ВТОРЖЕНИЕ", centerX, textY, Graphics.BASELINE | Graphics.HCENTER);
			textY = textY + lineHeight + 2;			
			g.setColor(255, 255, 200);
			g.drawString("Управление:", centerX, textY, Graphics.BASELINE | Graphics.HCENTER);
			
			
			textY = textY + lineHeight;
			g.drawString("Влево: (4)", centerX, textY, Graphics.BASELINE | Graphics.HCENTER);
			textY = textY + lineHeight;
			g.drawString("Вправо: (6)", centerX, textY, Graphics.BASELINE | Graphics.HCENTER);
			textY = textY + lineHeight;
			g.drawString("Огонь: (5)", centerX, textY, Graphics.BASELINE | Graphics.HCENTER);
			
			// The bottom labels mark the soft keys that keyPressed uses to start and to leave.
			g.drawString("Старт", cx + 3, cy+ height -1, Graphics.LEFT | Graphics.BOTTOM);			
		}
		
		//Победа
		if (state == 100) {
			g.setColor(0, 255, 0);
			textY = textY + 8;
			g.drawString("ВЫИГРЫШ", centerX, textY, Graphics.BASELINE | Graphics.HCENTER);
			textY = textY + lineHeight + 8;
			g.drawString("Счет:" + score, centerX, textY, Graphics.BASELINE | Graphics.HCENTER);
		}
		
		//Поражение
		if (state == 90) {
			g.setColor(255, 0, 0);
			textY = textY + 8;
			g.drawString("ПРОИГРЫШ", centerX, textY, Graphics.BASELINE | Graphics.HCENTER);			
			g.drawString("Счет:" + score, centerX, textY + 8 + lineHeight, Graphics.BASELINE | Graphics.HCENTER);
		}
		
		//Кнопка возврата в меню
		if (state == 100 || state == 90 || state == 10) {
			g.setColor(255, 255, 200);
			g.drawString("Назад", cx + width-4, cy + height-1, Graphics.RIGHT | Graphics.BOTTOM);
		}
		
		//Игровая область
        if (state == 20) {

        	//Смещение игровой области
        	cx = cx + 4;
        	cy = cy + 4;		        	
        	
        	//Ядро
    		g.setColor(255, 255, 0);
    		if (shotX != 0) {    		
    			g.drawLine(cx + shotX, cy + shotY, cx + shotX, cy + shotY + 5);
    			g.drawLine(cx + shotX - 1, cy + shotY, cx + shotX - 1, cy + shotY + 5);
    		}
    		//Платформа
    		g.setClip(cx + paddleX,
        			cy + height - 10,
        			paddleWidth,
        			8);
    		g.drawImage(sprite, 
					cx + paddleX - 72,
					cy + height - 10,
        			0);
        	//Сетка
        	for(int i=0; i <= 4; i++) {        		
        		if (cells[i] > 0) {
        			//Определяем смещение спрайта
        			spriteOffset = 0;
        			if (cells[i] == 3) {
        				spriteOffset = 36;
        			} else if (cells[i] == 2) {
        				spriteOffset = 48;
        			} else if (cells[i] == 1) {
        				spriteOffset = 60;
        			}
        			//Рисуем...
            		g.setClip(cx + gridX + i*12,
				        	cy + gridY,
				        	12,
				        	8);
		        	g.drawImage(sprite, 
		        				cx + gridX + i*12 - spriteOffset,
					        	cy + gridY,
					        	0);
        		}  
        		//Один
        		if (cells[i+8] > 0) {
        			spriteOffset = 12;	         			         			
        			if (cells[i+8] == 3) {
        				spriteOffset = 36;
        			} else if (cells[i+8] == 2) {
        				spriteOffset = 48;
        			} else if (cells[i+8] == 1) {
        				spriteOffset = 60;
        			}        			
	         		g.setClip(cx + gridX + i*12,
					    cy + gridY + 8,
			        	12,
			        	8);
	        		g.drawImage(sprite, 
	        				cx + gridX + i*12 - spriteOffset,
		        		cy + gridY + 8,
		        			0);
        		}   
        		//Два
        		if (cells[i+16] > 0) {
        			spriteOffset = 24;	         			         			
        			if (cells[i+16] == 3) {
        				spriteOffset = 36;
        			} else if (cells[i+16] == 2) {
        				spriteOffset = 48;
        			} else if (cells[i+16] == 1) {
        				spriteOffset = 60;
        			}        			
	         		g.setClip(cx + gridX + i*12,
					    cy + gridY + 16,
			        	12,
			        	8);
	        		g.drawImage(sprite, 
	        				cx + gridX + i*12 - spriteOffset,
		        		cy + gridY + 16,
		        			0);
        		}        		
			}	        	        
        	        	
        	// The clip is reset before the score so that the last block clip does not cut it off.
        	g.setClip(0, 0, getWidth(), getHeight());
    		g.setColor(255, 255, 0);
    		// With cy at 4, this puts the score at y 4 + 14 - 6 = 12.
    		g.drawString("Счет:" + score, cx + 1, cy + paddleWidth - 6, 0);
        }
	}
	

	protected void keyPressed(int keyCode) {
		
		//Меню
		if (state == 10) {
			
			if (keyCode == -4) {	//Правая софт-клавиша
				// run returns at its next check of state <= 0.
				state = 0;	//Остановка игрового цикла
				thread = null;
				System.gc();
				Display.getDisplay(Zone.instance).setCurrent(Zone.gameScreen);				
			}
			
			if (keyCode == -1) {	//Левая софт-клавиша
				// Start always resets, so leaving a game and starting again begins from a full
				// grid and a zero score.
				reset();
				state = 20;
			}
			
			repaint();
			serviceRepaints();	 
		}
		
		//Поражение и победа
		else if (state == 90 || state == 100) {
			if (keyCode == -4) {
				// Going back from a result leads to the title screen, not the menu, and the thread
				// keeps running.
				state = 10;
			}
			repaint();
			serviceRepaints();	 		
		}
		
		//Игра идет
		else if (state == 20) {
			if (keyCode == -4) {
				// Leaving play keeps the thread running on the title screen.
				state = 10;				
				repaint();
				serviceRepaints(); 
			}
			//Влево
			if (keyCode == getKeyCode(LEFT) || keyCode == KEY_NUM4) {
				paddleSpeed = -4;
			}
			//Вправо
			if (keyCode == getKeyCode(RIGHT) || keyCode == KEY_NUM6) {
				paddleSpeed = 4;
			}
			//Огонь
			if (keyCode == getKeyCode(UP) || keyCode == KEY_NUM5) {
				// Only one shot can be live at a time. paddleX + 7 is at least 7, so a live shot
				// never takes the 0 that marks no shot. The start y of 65 is 5 px above the paddle
				// top at 70.
				if (shotX == 0) {
					shotX = paddleX + 7; //В центр платформы, однако
					shotY = 80 - 15;
				}
			}
		}
		
	}
	
	
	
	
	protected void keyReleased(int keyCode) {
		// Releasing either direction stops the paddle, even if the other direction key is still
		// held.
		if (keyCode == getKeyCode(LEFT) || keyCode == KEY_NUM4) {
			paddleSpeed = 0;
		}
		if (keyCode == getKeyCode(RIGHT) || keyCode == KEY_NUM6) {
			paddleSpeed = 0;
		}
	}
	
}

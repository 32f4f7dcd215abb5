/*
 * Runs a tile-based exploration game on a Siemens GameCanvas: it keeps a packed 40×204 map of
 * ground tiles and object tiles, moves the player on key presses, handles pickups, traps, exits,
 * fights and NPC quest talks, and paints the view plus whichever dialog flags are set. Key input
 * enters keyPressed, which routes it to the open dialog or to movePlayer. movePlayer and fightTile
 * change player and map state, then redrawMap renders the cells around the player into the
 * off-screen scene image that paint copies to the screen. The item_* and enemy_* fields are
 * scratch output of setItemInfo and setEnemyType, so any call to those, including the ones inside
 * sortInventory, overwrites them. startNewGame or loadGame must run before play because they fill
 * the map, inventory and stats, and saveGame and readSaveData must write and read the same field
 * order across their two files.
 */
package zone;

import com.siemens.mp.color_game.GameCanvas;
import com.siemens.mp.io.File;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class ZoneCanvas extends GameCanvas {

	//size of the map
  static final int MAP_WIDTH = 40;
  /**
   * Each map column is stored as 51 ints of four cells each, so 204 rows is exactly 51 × 4;
   * changing this also means changing the 51 used in loadAssets.
   */
  static final int MAP_HEIGHT = 204;
	
	//size of the displayed area
	static final int VIEW_COLS = 8;
	/**
	 * redrawMap loops from 0 to these values inclusive, so it fills (VIEW_COLS+1) × (VIEW_ROWS+1)
	 * = 9 × 7 cells, and the player sits in column VIEW_COLS/2 = 4, row VIEW_ROWS/2 = 3.
	 */
	static final int VIEW_ROWS = 6;
	
	//inventory slots
	static final int SLOT_NONE = 0;
	/**
	 * SLOT_NONE marks an empty inventory slot; sortInventory ranks it after every real item, so
	 * empty slots gather at the end and item_count is the number of slots before the first
	 * SLOT_NONE.
	 */
	static final int SLOT_SINGLE = 1;
	
	//dialog flags
	private static boolean inventoryOpen = false;
	/**
	 * keyPressed tests these flags in a fixed else-if order, so when several are set only the
	 * first matching branch gets the key; paint draws every set dialog in its own order, later
	 * ones over earlier ones. Being static, they are shared by every instance.
	 */
	private static boolean itemUseOpen = false;
	private static boolean statusOpen = false;
	private static boolean combatOpen = false;
	private static boolean gameOverOpen = false;
	private static boolean rewardOpen = false;
	private static boolean questOpen = false;
	private static boolean winOpen = false;
	private static boolean enemyInfoOpen = false;
	private static boolean introOpen = false;
	private static boolean helpOpen = false;
	private static boolean suspended = false;
	
	//info about the current item
	private String item_name;
	/**
	 * Written by setItemInfo and read right after it; item_type is 1 for stackable consumables, 2
	 * for weapons and 3 for other items, and sortInventory orders slots by this value.
	 */
	private int item_type;
	private int item_min_damage;
	private int item_max_damage;
	private String item_description;
	
	//scrolling inventory component
	private int scroll_offset;
	/**
	 * The highlighted slot is ids[scroll_offset + cursor_index]; cursor_index stays in 0..3
	 * because the inventory dialog shows four rows at a time.
	 */
	private int cursor_index;
	
	//number of items in inventory
	private int item_count;
	
	//inventory slots (stackable items)
	private int ids[];  
	
	//selected item
	private int selected_item_id;
	
	//options to scroll text information in dialogs
	private int scroll_y;
	private int max_scroll_y;
	
	//counts of items in inventory
	private int lesser_heal_count;
	/**
	 * One inventory slot stands for a whole stack of its id; these counters hold the stack sizes,
	 * a slot is taken when a counter rises from 0 and freed when its last item is used or dropped.
	 */
	private int greater_heal_count;
	private int heal_potion_count;
	private int lesser_protection_count;
	private int greater_protection_count;
	  
	//player information
	private int player_level;
	private int total_exp;
	private int current_hp;   //current hp level
	private int current_dp;  //current defence level
	private int lastDamage; //damage shown over the player
	/**
	 * Set by fightTile on a level-up and cleared by paint as it draws the banner, so the banner
	 * appears in a single paint only.
	 */
	private boolean lvlup_flag = false;
	private int tile_id; //tile drawn over the player
	/**
	 * Filled by countNeighborTraps with 1 when the neighbouring cell holds a trap; south is y+1,
	 * which redrawMap draws above the player because map y grows upward on screen.
	 */
	private int trap_south; //the traps status around player
	private int trap_north;
	private int trap_west;
	private int trap_east;
	
	//enemy information
	private String enemy_name;
	private int enemy_level; //level
	private int enemy_hp;  //hp
	private int enemy_min_dmg; //attack 1
	private int enemy_max_dmg; //attack 2
	private int enemy_exp; //gained experience
  /**
   * One-based id of the equipped weapon, 0 for none; its damage range from setItemInfo is
   * multiplied by player_level in fights and on the status screen.
   */
  private int weapon_id;
  private int player_att; //damage dealt by the player
  private int enemy_att; //damage dealt by the enemy
  /**
   * Map cell of the enemy whose remaining HP is held in enemy_hpleft; set to -1 on a new game or
   * load so the first fight always reads fresh stats.
   */
  private int last_enemy_x; //enemy's coordinates
  private int last_enemy_y;
	private int enemy_hpleft; //hp remaining
	private int enemy_tile_id;
	private int exp_gained;
	
	//position to return to through the exit
	private int prev_x;
	private int prev_y;
	
	//information about quests: 0 - not given, 1 - active, 2 - done
	private int quests[];
	
	//the message in dialogs
	private String msg_txt;

	//dialog colors
	static final int COLOR_DARK_GRAY = 0x666666;
	static final int COLOR_LIGHT_GRAY = 0xcccccc;
	static final int COLOR_YELLOW = 0xffff00;
	
	//map layers, four tiles packed into each int
	private static int tile_ids[][];
  /**
   * Object layer, one byte per cell packed like tile_ids: 0 means empty, otherwise the byte is the
   * one-based object id minus 60, and redrawMap adds 59 to get the zero-based sheet index.
   */
  private static int tile_meta[][];
  
  //position and direction of player
  private static int playerX;
  private static int playerY;
  /**
   * Step of the last accepted move, written by movePlayer.
   */
  private static int last_dx;
  private static int last_dy;
  
  //pixel offset of the map view
  private static int view_offset_x;
  /**
   * paint copies scene to (view_offset_x - 21, -view_offset_y - 16); with both at 0 the player's
   * scene cell at (64, 48) lands on screen at (43, 32), where the player sprite is drawn.
   */
  private static int view_offset_y;
	
	//screen size
	private int screenWidth;
	private int screenHeight;
	
	private int indexOfNone;
	/**
	 * Milliseconds the last redrawMap took.
	 */
	private long timer_move;	
	
	//sprite id of the player, set from the walking direction
	private short playerSprite;
	
	/**
	 * One-based sprite ids of the player facing each way, in the form drawTile takes; DN_DOWN also
	 * serves as the portrait in the status and combat dialogs.
	 */
	static final short DN_LEFT = 63;
	static final short DN_RIGHT = 64;
	static final short DN_DOWN = 61;
	static final short DN_UP = 62;
	
	Font defaultFont, smallFont;	
	private int fontHeight;
	private int smallFontHeight;	
	
	//shows hidden traps and lets the player walk through anything
	private boolean wallDebug;
	
	private Random rnd;
	
	private RecordStore rst;

  private static final String DB_NAME = "ZoneData"; //record store name
	
	/**
	 * cursor frames the trap indicator and rama frames the equipped weapon; win is loaded only
	 * when the game is won and dropped when that screen is left.
	 */
	public Image cursor;
	public Image rama;
	public Image win;
	
	//the map area around the player, drawn off-screen
	public Image scene;

	/**
	 * Eight sheets of 32 tiles, each tile 16×16 and 8 to a row, so a zero-based index n sits in
	 * img[n / 32] at column n % 32 % 8 and row n % 32 / 8; 8 × 32 covers every byte value 0..255.
	 */
	private Image img[];
	
	//map cell being drawn
	private int spritex;
	/**
	 * spritex, spritey, sprite, backx and backy are loop scratch for redrawMap, held as fields, so
	 * after a redraw they keep the values of the last cell drawn.
	 */
	private int spritey;
	
	//stores the id of the particular sprite.
	private int sprite;
	
	private int skip_dx;
	private int skip_dy;	
	
	//stores where we have drawn our sprite.  
	private int backx;
	private int backy;
	
	//masks that clear one byte of a packed map cell
	private int clr[] = {
		0xffffff00, 
		0xffff00ff, 
		0xff00ffff, 
		0x00ffffff};
	
	//first tiles of the sprites that take more than one cell
	private int SPRT_LARGE[] = new int[] {
			121,125,129,133,
			81,85,89,91,
	};
	
	//width in cells of those sprites, all are two cells high
	private int SPRT_LARGE_W[] = new int[] {
		2,2,2,2,
    2,2,1,2,
	};
	
	//per level: experience for the next level, max hp, max defence, hit chance in percent
	private int PLAYER_PROGRESS[][] =   {
		{0, 0, 0, 0},
		{700, 50, 20, 60},     //first level
		{1500, 100, 40, 65},
		{3000, 150, 60, 70},
		{6000, 200, 80, 75},
		{12000, 250, 100, 80},
		{25000, 300, 120, 85},
		{50000, 350, 140, 90},
		{100000, 400, 160, 95},
		{500000, 450, 180, 100},
	};
	
	/**
	 * Loads images and empty tables; a failure in loadAssets is only printed, and any field that
	 * step had not reached yet stays null.
	 */
	public ZoneCanvas()
	{
		super(false);		
		try {
			loadAssets();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadAssets()
		throws Exception
	{

	//initial startup options
		img = new Image[8];
		// Sheets are read from resources named 0.png through 7.png, matching the img[id / 32]
		// lookups.
		for (int i=0; i<8; i++) {
		  img[i] = Image.createImage("/zone/res/" + i + ".png");
    }

		cursor = Image.createImage("/zone/res/pr.png");
		rama = Image.createImage("/zone/res/rama.png");
		// 144 × 112 pixels, one cell larger than the 8 × 6 view each way, to hold the 9 × 7 cells
		// redrawMap draws.
		scene = Image.createImage(16*VIEW_COLS + 16, 16*VIEW_ROWS + 16);
		
		// 51 ints × 4 cells each gives the 204 rows of MAP_HEIGHT.
		tile_ids = new int[MAP_WIDTH][51];
		tile_meta = new int[MAP_WIDTH][51];
		// 25 inventory slots and 10 quest states, each 0 (not given), 1 (active) or 2 (done);
		// talkTo uses indices 0..7.
		ids = new int[25];
		quests = new int[10];
				
		rnd = new Random();
		rnd.setSeed(System.currentTimeMillis());
		
		//walls and hidden traps work normally
		wallDebug = false;
		
		//start facing down
		playerSprite = DN_DOWN;
		
		// Cached for the full-screen dialogs and for the clip that drawTile restores.
		screenWidth = getWidth();
		screenHeight = getHeight();
		defaultFont = Font.getDefaultFont();
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = defaultFont.getHeight();
		smallFontHeight = smallFont.getHeight();
			
	}
	
	//each int holds four cells of a map column, one byte each;
	//the low two bits of y select the byte
  private void setTile(int x, int y, byte id, byte meta)
  {
    // Example y = 6: ty = 1, mod = 2, shift = 16, and clr[2] = 0xff00ffff clears bits 16–23 before
    // the new byte is or-ed in, leaving the other three cells of that int unchanged.
    int ty = y >>> 2;
    int mod = 0x03 & y;
    int shift = mod << 3;

    int _id = tile_ids[x][ty] & clr[mod];
    // Masking with 0xff keeps a negative byte such as -64 from sign-extending into the other three
    // cells of the int.
    _id |= (0xff & id) << shift;
    tile_ids[x][ty] = _id;
    
    int _meta = tile_meta[x][ty] & clr[mod];
    _meta |= (0xff & meta) << shift;
    tile_meta[x][ty] = _meta;
  }
	
	/**
	 * Same packing as setTile, but writes only the object layer; used to clear defeated enemies
	 * and picked-up items, to drop items and to mark exits.
	 */
	private void setTileMeta(int x, int y, byte meta)
	{
    int ty = y >>> 2;
    int mod = 0x03 & y;
    
    int m = tile_meta[x][ty] & clr[mod];
    m |= (0xff & meta) << (mod << 3);
    tile_meta[x][ty] = m;
	}
	
	/**
	 * Returns the ground byte as 0..255; there is no range check, so x must be 0..39 and y 0..203.
	 */
	private int getTile(int x, int y)
	{
    int ty = y >>> 2;
    int mod = 0x03 & y;
    return (tile_ids[x][ty] >>> (mod << 3)) & 0xff;
	}
	
  /**
   * Returns the object byte as 0..255, where 0 means an empty cell; callers add 60 to get the
   * one-based id.
   */
  private int getTileMeta(int x, int y)
  {
    int ty = y >>> 2;
    int mod = 0x03 & y;
    return (tile_meta[x][ty] >>> (mod << 3)) & 0xff;
  }
	
	/**
	 * Draws the map, player and HUD only while a game is loaded and not suspended, then every
	 * dialog whose flag is set, each over what came before.
	 */
	public void paint(Graphics g)
	{
		
		g.setFont(smallFont);
		
		if (GameState.loaded && !suspended)
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			
			// Copies the pre-rendered scene; the map is redrawn only in redrawMap, not here.
			g.drawImage(scene, view_offset_x - 16 - 5, - view_offset_y - 16, 0);
			// Clips to the 16×16 player cell so only one tile of the sheet shows.
			g.setClip(43, 32, 16, 16);
			// playerSprite is a one-based id, as drawTile takes. DN_DOWN = 61 gives index 60:
			// sheet 1, column 4, row 3.
			g.drawImage(img[(playerSprite - 1) / 32], 43 - (playerSprite - 1) % 32 % 8*16, 32 - (playerSprite - 1) % 32 / 8*16, 0);

			
			// Limits drawing to the map area, but each drawTile call below resets the clip to the
			// whole screen.
			g.setClip(0, 0,  6*16+5, 5*16);
			
			// Only positive ids are drawn; hot ground sets tile_id to -1 so just the damage number
			// shows.
			if (tile_id > 0)
			{
				drawTile(tile_id, g, 43, 32);
			}
			
			//while the damage is shown it is drawn above the player
			if (lastDamage != 0)
			{
				g.setColor(0x40, 0x40, 0x40);
				// Dark box behind the number, sized to its text width.
				g.fillRect(43 - 2, 32 - 2 - smallFontHeight, smallFont.stringWidth(lastDamage+"") + 2, smallFontHeight);
				g.setColor(0xff, 0x00, 0x00);
				g.drawString(""+lastDamage, 41, 32 + 16 - smallFontHeight - 7, Graphics.TOP|Graphics.LEFT);
			}
      
			// Trap indicator at (76, 68), drawn on every paint from fresh neighbour counts.
			drawTrapIndicators(g, 
					4*16+12, 
					4*16+ 4); 
			
			g.drawImage(rama, 4, 4*16, 0);
			// Weapon icon inside the rama frame; with no weapon the frame stays empty.
			if (weapon_id != 0) drawTile(weapon_id, g, 6, 66);
			
			g.setColor(COLOR_YELLOW);
			// Current HP and defence, each followed by the current level's maximum from
			// PLAYER_PROGRESS.
			g.drawString(":"+current_hp+"("+PLAYER_PROGRESS[player_level][1]+") :"+current_dp+"("+PLAYER_PROGRESS[player_level][2]+")", 1, 0, Graphics.LEFT | Graphics.TOP);
			// The coordinate and noClip line is drawn only while wallDebug is on.
			String flStr = "ON";
			if (wallDebug == false)
				flStr = "OFF";
			else
				g.drawString("x="+playerX+" y="+playerY+" noClip="+flStr, 2, 10, Graphics.LEFT | Graphics.TOP);
		}
		
		if(inventoryOpen) {
			int x = 0;
			int y = 0;
			
			// When the item detail dialog sits on top, halving every colour component dims the
			// inventory behind it.
			int dlg_color_mult = 1;
			if (itemUseOpen) dlg_color_mult = 2;
			
			int dlg_width = 101;
			int dlg_height = 80;
			
			int num_items_shown = 4;
			
			g.setColor(110/dlg_color_mult,
					110/dlg_color_mult,
					85/dlg_color_mult);
			
			g.fillRect(x, y, dlg_width, dlg_height);
			
			g.setColor(255/dlg_color_mult,
					255/dlg_color_mult,
					200/dlg_color_mult);
			g.drawRect(x+1, y+1, dlg_width - 3, dlg_height - 3);
			
			int text_margin_x = 18;
			int text_margin_y = 15;
			

			int row_height = 16;
			
			// Shows four slots from scroll_offset. Because sortInventory puts empty slots last, an
			// empty slot 0 means the whole inventory is empty, which is the only case that prints
			// the empty message.
			for (int i=0; i<num_items_shown; i++)
			{
				if (ids[scroll_offset+i] == SLOT_NONE)
				{
					if (scroll_offset+i == 0)
						g.drawString("**Рюкзак пуст.**", x+24, y + text_margin_y - 6 + i*row_height, Graphics.LEFT | Graphics.TOP);
				}
				else
				{
					g.setColor(0xff/dlg_color_mult, 0xff/dlg_color_mult, 0xff/dlg_color_mult);
					// setItemInfo fills item_name and item_type for this row, which the stack
					// count and drawString below read.
					setItemInfo(ids[scroll_offset+i]);
					if (cursor_index == i)
					{
						g.setColor(0xff/dlg_color_mult, 0xff/dlg_color_mult, 0x00/dlg_color_mult);
					}
					// Stackable items show their counter, for example a stack of 3 of id 0xe9
					// appends "(3шт.)".
					if (item_type == 1)
					{
						int cc = 0;
						if (ids[scroll_offset+i] == 0xe9)
							cc = lesser_heal_count;
						else if (ids[scroll_offset+i] == 0xea)
							cc = greater_heal_count;
						else if (ids[scroll_offset+i] == 0xd7)
							cc = heal_potion_count;
						else if (ids[scroll_offset+i] == 0xeb)
							cc = lesser_protection_count;
						else if (ids[scroll_offset+i] == 0xec)
							cc = greater_protection_count;
						// Appends to item_name, which setItemInfo resets on the next call, so the
						// count is not kept.
						item_name += "("+cc+"шт.)";
					}
					
					
					g.drawString(item_name, x + text_margin_x, y + text_margin_y +  i*row_height, Graphics.LEFT | Graphics.TOP);
					drawTile(ids[scroll_offset+i], g, x + 2, y + 2 + i*row_height);
				}
			}
			g.setColor(200/dlg_color_mult, 200/dlg_color_mult, 170/dlg_color_mult);
			g.drawString("Детали", x+2, y+dlg_height-1, Graphics.BOTTOM|Graphics.LEFT);

			g.setColor(200/dlg_color_mult, 200/dlg_color_mult, 170/dlg_color_mult);
			g.drawString("Назад", x+dlg_width-3, y+dlg_height-1, Graphics.BOTTOM|Graphics.RIGHT);

		}
		
		if (itemUseOpen) { //dialog 
			int x = 0;
			int y = 0;
			int h;
			
			int dlg_width = 101;
			int dlg_height = 80;
			int text_margin_y = y+19;
			
			g.setColor(COLOR_DARK_GRAY);
			g.fillRect(x, y, dlg_width, dlg_height);
			g.setColor(COLOR_LIGHT_GRAY);
			g.drawRect(x+1, y+1, dlg_width - 3, dlg_height - 3);
			
			// Weapons get an extra damage line, so their description starts one small-font line
			// lower with that much less height.
			setItemInfo(selected_item_id);
			drawTile(selected_item_id, g, x+2, y+2);
			g.drawString(item_name, x+19, y+15, Graphics.LEFT | Graphics.TOP);


			msg_txt = item_description;
			// drawWrappedText reads msg_txt, so the description is copied into it on every paint
			// before drawing.
			if (item_type == 2)
			{
				g.drawString("Удар ("+item_min_damage+"-"+item_max_damage+")", x+2, text_margin_y+10, Graphics.LEFT | Graphics.TOP);
				h = smallFontHeight;
		        drawWrappedText(g, x+2, text_margin_y+h, dlg_width-4, 50 - h, scroll_y);
			}
			else
	        drawWrappedText(g, x+2, text_margin_y, dlg_width-4, 50, scroll_y);

	        g.setColor(200, 200, 200);
			g.drawString("Назад", x+dlg_width-3, y+dlg_height-1, Graphics.BOTTOM | Graphics.RIGHT);
		}
		
    if (rewardOpen) {
      int x = 0;
      int y = 0;
      int text_margin = 2;
      int text_margin_y = y+text_margin;
        
      int dx = 101;
      int dy = 80;
      
      g.setColor(COLOR_DARK_GRAY);
      g.fillRect(x, y, dx, dy);
      g.setColor(COLOR_LIGHT_GRAY);
      g.drawRect(x+1, y+1, dx - 3, dy - 3);
      
      // Draws the msg_txt left by talkTo, scrolled by scroll_y.
      drawWrappedText(g, x+3, text_margin_y, dx-3, dy - 4 - smallFontHeight, scroll_y);
      g.setColor(200, 200, 200);
      g.drawString("Далее", x+dx-3, y+dy-1, Graphics.BOTTOM | Graphics.RIGHT);
      
    }

		
		if (statusOpen || questOpen) { //dialog
			int x = 0;
			int y = 0;
			int dx = 101;
			int dy = 80;
			int text_margin = 2;
			int text_margin_y = y+text_margin+13;
			g.setColor(COLOR_DARK_GRAY);
			g.fillRect(x, y, dx, dy);
			g.setColor(COLOR_LIGHT_GRAY);
			g.drawRect(x+1, y+1, dx - 3, dy - 3);
		
			
			// With only questOpen set the box shows the active quest text; otherwise it shows
			// player stats.
			if (!statusOpen && questOpen)
			{
				if (questOpen)
				{
					msg_txt = GetLastAvailableQuest();
					drawWrappedText(g, x+3, y+3, dx-3, dy - 4, 0);
				}
			}
			else
			{
				drawTile(DN_DOWN, g, x+2, y+text_margin);
				g.drawString("Уровень:"+player_level, x+2+18, text_margin_y, Graphics.TOP|Graphics.LEFT);
				text_margin_y += fontHeight+2; 
				g.drawString("Опыт:"+total_exp+"("+PLAYER_PROGRESS[player_level][0]+")", x+2, text_margin_y, Graphics.TOP|Graphics.LEFT);
				text_margin_y += fontHeight; 
				g.drawString("Жизнь:"+current_hp+"("+PLAYER_PROGRESS[player_level][1]+")", x+2, text_margin_y, Graphics.TOP|Graphics.LEFT);
				text_margin_y += fontHeight; 
				g.drawString("Защита:"+current_dp+"("+PLAYER_PROGRESS[player_level][2]+")", x+2, text_margin_y, Graphics.TOP|Graphics.LEFT);
				text_margin_y += fontHeight; 
				setItemInfo(weapon_id);
				// Attack range is the weapon range times the level; with no weapon setItemInfo's
				// default gives 0–1, so level 3 shows 0–3, followed by the level's hit chance.
				g.drawString("Удар:"+(item_min_damage*player_level)+"-"+(item_max_damage*player_level)+"("+PLAYER_PROGRESS[player_level][3]+"%)", x+2, text_margin_y, Graphics.TOP|Graphics.LEFT);
			}
			
			g.setFont(smallFont);
			g.setColor(200, 200, 200);
			if (statusOpen)
			g.drawString("Задание", x+2, y+dy-1, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("Назад", x+dx-3, y+dy-1, Graphics.BOTTOM | Graphics.RIGHT);
		}
			
		if (combatOpen || enemyInfoOpen)
		{
			int x = 0;
			int y = 0;
			int dx = 101;
			int dy = 80;
			int text_margin = 2;
			int text_margin_y = y+text_margin;
			g.setColor(0x87002C);
			g.fillRect(x, y, dx, dy);
			g.setColor(COLOR_LIGHT_GRAY);
			g.drawRect(x+1, y+1, dx - 3, dy - 3);
			
			if (combatOpen)
			{
				drawTile(DN_DOWN, g, x+2, text_margin_y);
				text_margin_y += 12;
				// Each combatant's line shows the damage they dealt, or a miss, and in brackets
				// the negated damage they took this round.
				g.drawString((
							player_att>0?"Удар: "+player_att:
						"Промах...")+
						" ("+(-enemy_att)+")", x+2+17, text_margin_y, Graphics.TOP|Graphics.LEFT);
				text_margin_y += smallFontHeight; 
				g.drawString("Ж:"+current_hp+" З:"+current_dp, x+2+17, text_margin_y, Graphics.TOP|Graphics.LEFT);
				

				drawTile(enemy_tile_id, g, x+2, text_margin_y + 3);
				text_margin_y += fontHeight+1; 

				// The enemy line mirrors the player line: its own hit, then the negated player hit
				// in brackets.
				g.drawString((
							enemy_att>0?"Удар: "+enemy_att:
						"Промах...")+
						" ("+(-player_att)+")", x+2+17, text_margin_y, Graphics.TOP|Graphics.LEFT);
				
				if (enemy_hpleft > 0)
				{
					text_margin_y += smallFontHeight;
					g.drawString("Жизнь:"+((enemy_hpleft>0)?enemy_hpleft:0), x+2+17, text_margin_y, Graphics.TOP|Graphics.LEFT);
				}

				if (enemy_hpleft <= 0) {
					text_margin_y += smallFontHeight;
					g.drawString("Враг убит!", x+2+17, text_margin_y, Graphics.TOP|Graphics.LEFT);
					text_margin_y += smallFontHeight;
					g.drawString("Опыт:+"+exp_gained, x+2, text_margin_y, Graphics.TOP|Graphics.LEFT);
				}
				
				// The flag is cleared while drawing, so the level-up banner appears only in the
				// first paint after the kill.
				if (lvlup_flag)
				{
					lvlup_flag = false;
					text_margin_y += smallFontHeight;		
					g.setColor(0, 255, 0);
					g.drawString("НОВЫЙ УРОВЕНЬ!", x+2, text_margin_y, Graphics.TOP|Graphics.LEFT);
				}				
				
			}
			else if (enemyInfoOpen)
			{
				{
					// Stats are re-read from the enemy's tile id, so this shows full HP, not what
					// is left.
					setEnemyType(enemy_tile_id);
					drawTile(enemy_tile_id, g, x+2, text_margin_y+2);
					g.drawString(""+enemy_name, x+2+17, text_margin_y+15, Graphics.LEFT | Graphics.TOP);
					text_margin_y += 30;
					g.drawString("Уровень:"+enemy_level, x+2, text_margin_y, Graphics.TOP|Graphics.LEFT);
					text_margin_y += smallFontHeight; 
					g.drawString("Жизнь:"+enemy_hp, x+2, text_margin_y, Graphics.TOP|Graphics.LEFT);
					text_margin_y += smallFontHeight; 
					g.drawString("Удар:"+"("+enemy_min_dmg+"-"+enemy_max_dmg+")", x+2, text_margin_y, Graphics.TOP|Graphics.LEFT);
					text_margin_y += smallFontHeight;
					g.drawString("Опыт:"+enemy_exp, x+2, text_margin_y, Graphics.TOP|Graphics.LEFT);
				}
			}
			
			g.setColor(200, 200, 200);
			if (combatOpen)
			{
				g.drawString("Инфо", x+2, y+dy-1, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("Далее", x+dx-3, y+dy-1, Graphics.BOTTOM | Graphics.RIGHT);
			}
			else
			if (enemyInfoOpen)
			{
				g.drawString("Назад", x+dx-3, y+dy-1, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
		
		// Full-screen result of a death; keyPressed's back key returns to the menu.
		if (gameOverOpen)
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int y = 20;
			int x = screenWidth/2;
			g.setColor(0xff, 0x00, 0x00);
			g.drawString("ВЫ ПРОИГРАЛИ", x, y, Graphics.BASELINE | Graphics.HCENTER);
			y += 2*smallFontHeight;
			g.drawString("Опыт: "+total_exp, x, y, Graphics.BASELINE | Graphics.HCENTER);
			y += smallFontHeight;
			g.drawString("Уровень: "+player_level, x, y, Graphics.BASELINE | Graphics.HCENTER);
			
			g.setColor(200, 200, 200);
			g.drawString("Меню", screenWidth-1, screenHeight-1, Graphics.BASELINE | Graphics.RIGHT);
		}
		
		if (winOpen)
		{
			g.setColor(100, 11, 14);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// Background picture loaded by movePlayer when the winning tile is reached.
			g.drawImage(win, 0, 0, 0);
			int y = 9;
			int x = screenWidth/2;
			g.setColor(0x00, 0x00, 0xff);
			g.drawString("Ну вот вы и нашли", x, y, Graphics.BASELINE | Graphics.HCENTER);
			y += smallFontHeight;
			g.drawString("Огненный Шар! Те-", x, y, Graphics.BASELINE | Graphics.HCENTER);
			y += smallFontHeight;
			g.drawString("перь по преданию", x, y, Graphics.BASELINE | Graphics.HCENTER);
			y += smallFontHeight;
			g.drawString("все, что вы поже-", x, y, Graphics.BASELINE | Graphics.HCENTER);
			y += smallFontHeight;
			g.drawString("лаете-исполнится.", x, y, Graphics.BASELINE | Graphics.HCENTER);
			y += smallFontHeight;
			g.drawString("Желайте осторожно!", x, y, Graphics.BASELINE | Graphics.HCENTER);
			y += smallFontHeight;
			g.drawString("Опыт:"+total_exp+" Ур.:"+player_level, x, y, Graphics.BASELINE | Graphics.HCENTER);
			g.setColor(200, 200, 200);
			g.drawString("Меню", screenWidth-1, screenHeight-1, Graphics.BASELINE | Graphics.RIGHT);
		}
		
        // Intro and help share a full-screen text box; only the soft key label differs.
        if (introOpen) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x636e46);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffc8);
            drawWrappedText(g, 2, 2, screenWidth-4, screenHeight-20, scroll_y);
            g.setColor(0xffffff);
            g.drawString("Далее", screenWidth-4, screenHeight-4, Graphics.BASELINE | Graphics.RIGHT);
        }

        if (helpOpen) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x636e46);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffc8);
            drawWrappedText(g, 2, 2, screenWidth-4, screenHeight-20, scroll_y);
            g.setColor(0xffffff);
            g.drawString("Назад", screenWidth-4, screenHeight-4, Graphics.BASELINE | Graphics.RIGHT);
        }
	}
	
	/**
	 * Moves scroll_y by d lines and clamps it to 0..max_scroll_y. When the text fits, max_scroll_y
	 * is zero or negative, so scrolling down sets a negative value, which drawWrappedText treats
	 * as 0.
	 */
	private void scrollByKey(int keycode, int d)
	{
		if (keycode == this.getKeyCode(Canvas.DOWN) || keycode == Canvas.KEY_NUM8)
		{
			scroll_y += d;
			if (scroll_y >= max_scroll_y)
				scroll_y = max_scroll_y;
		}
		
		if (keycode == this.getKeyCode(Canvas.UP) || keycode == Canvas.KEY_NUM2)
		{
			scroll_y -= d;
			if (scroll_y < 0)
				scroll_y = 0;
		}
	}
	
  /**
   * Held keys repeat the same handling as single presses unless the game is suspended.
   */
  protected void keyRepeated(int key)
  {
    if (!suspended)
      keyPressed(key);
  }
	
 	/**
 	 * Routes the key to the first open dialog in a fixed order; with no dialog open it drives map
 	 * actions and movement. Ends by forcing a synchronous repaint so the screen matches the new
 	 * state.
 	 */
 	protected void keyPressed(int keycode) {
		
 		// The inventory takes keys only while the detail dialog is closed; with both open, keys
 		// fall through to the itemUseOpen branch.
 		if (inventoryOpen && !itemUseOpen) {
 			
 			if (keycode == this.getKeyCode(Canvas.UP) || keycode == Canvas.KEY_NUM2)
 			{
 				// Moving up from the top visible row scrolls the list up instead, stopping at slot
 				// 0.
 				cursor_index --;
 				if (cursor_index < 0)
 				{
 					cursor_index = 0;
 					scroll_offset--;
 					if (scroll_offset < 0)
 						scroll_offset = 0;
 				}
 			}

 			if (keycode == this.getKeyCode(Canvas.DOWN) || keycode == Canvas.KEY_NUM8)
 			{
 				cursor_index ++;
 				// The cursor cannot move past the last filled slot; past row 3 the list scrolls
 				// and the cursor stays on row 3.
 				if (cursor_index + scroll_offset >= item_count)
 				{
 					cursor_index--;
 				}
 				else if (cursor_index > 3)
 				{
 					cursor_index = 3;
 					scroll_offset++;
 					if (scroll_offset > ids.length)
 						scroll_offset = ids.length;
 				}
 			}
 			
 			// Key code -4 closes dialogs throughout this method and opens the inventory on the
 			// map.
 			if (keycode == -4)
 			{
				inventoryOpen = false;
 			}
 			
 			// FIRE or 5 on a filled slot opens its detail dialog from the top of the text.
 			if ((keycode == this.getKeyCode(Canvas.FIRE) || keycode == Canvas.KEY_NUM5) && ids[scroll_offset + cursor_index] > 0)
 			{
				selected_item_id = ids[scroll_offset + cursor_index];
				itemUseOpen = true;
				scroll_y = 0;
 			}

      // Dropping needs an empty object byte under the player because a cell holds only one object.
      if (keycode == Canvas.KEY_NUM1 && 
          getTileMeta(playerX, playerY) == 0 && //nothing lies here yet
          ids[scroll_offset + cursor_index] > 0)
      {
        selected_item_id = ids[scroll_offset + cursor_index];
        removeItem(selected_item_id);
      }
      
 			// Key 3 uses the highlighted item; a weapon also closes the inventory.
 			if (keycode == Canvas.KEY_NUM3)
 			{
 				if (isWeapon(ids[scroll_offset + cursor_index]))
 					inventoryOpen = false;
 				useItem(ids[scroll_offset + cursor_index]);
 			}
 		} else
		if (enemyInfoOpen)
		{
			// Back from the enemy info screen returns to the combat screen.
			if (keycode == -4)
			{
				combatOpen = true;
				enemyInfoOpen = false;
			}
		} 
		else
		if (combatOpen)
		{
			// Back closes the combat screen; FIRE switches to the enemy's info.
			if (keycode == -4)
			{
				combatOpen = false;
				enemyInfoOpen = false;
			}

			if (keycode == this.getKeyCode(Canvas.FIRE))
			{
				combatOpen = false;
				enemyInfoOpen = true;
			}
		} 
		else
		if (helpOpen) {
			// Leaving help also switches the display to the menu screen.
			if (keycode == -4) {
				helpOpen = false;
                Display.getDisplay(Zone.instance).setCurrent(Zone.menuScreen);//go to Menu
			}
			scrollByKey(keycode, 1);
		} 
		else
        if (introOpen) {
            if (keycode == -4) {
                introOpen = false;
            }
            scrollByKey(keycode, 1);
        }
 		else
		if (itemUseOpen) {
			if (keycode == -4)
 			{
 				itemUseOpen = false;
 			} else 
 			if (keycode == Canvas.KEY_NUM3 && selected_item_id == 0xdc)
 			{
 				Zone.arcadeScreen.startGame();
                Display.getDisplay(Zone.instance).setCurrent(Zone.arcadeScreen);
 			}
      scrollByKey(keycode, 1);
		}
 		else
      if (rewardOpen) {
        if (keycode == -4) {
          rewardOpen = false;
        }
        scrollByKey(keycode, 1);
      }
		else
		if (questOpen)
		{
			// Back from the quest text returns to the status screen, not the map.
			if (keycode == -4) {
				questOpen = false;
				statusOpen = true;
			} 
		} else
			if (statusOpen)
		{
			if (keycode == -4) {
				statusOpen = false;
				questOpen = false;
			} else //quest activated
			if (keycode == this.getKeyCode(Canvas.FIRE)) {
				questOpen = true;
				statusOpen = false;
			}
		} else 
		if (gameOverOpen)
		{
      if (keycode == -4) {
        gameOverOpen = false;
        Display.getDisplay(Zone.instance).setCurrent(Zone.menuScreen);//go to Menu
      }
		}
		else
			if (winOpen)
		{
			if (keycode == -4) {
				winOpen = false;
				// The win image is released and a collection requested before returning to the
				// menu.
				win = null;
				System.gc();
                Display.getDisplay(Zone.instance).setCurrent(Zone.menuScreen);//go to Menu
			}
		} 
		else
		{
      // On the map, # shows the menu without ending the game.
      if (keycode == Canvas.KEY_POUND) {
        Display.getDisplay(Zone.instance).setCurrent(Zone.menuScreen);//go to Menu
      }

      //inventory
      if (keycode == -4) {
				// The inventory always opens at its first slot.
				inventoryOpen = true;
				scroll_offset = 0;
				cursor_index = 0;
			}
			//player info
			if (keycode == this.getKeyCode(Canvas.FIRE)) {
				statusOpen = true;
			}
			// Up increases playerY. These bounds keep the player at least one cell from every
			// edge, so the ±1 lookups in movePlayer and countNeighborTraps stay inside the arrays;
			// for example playerY < 202 means the target row is at most 202 and its neighbour at
			// most 203.
			if ((keycode == this.getKeyCode(Canvas.UP) || 
					keycode == Canvas.KEY_NUM2) && playerY < MAP_HEIGHT - 2)
			{
        movePlayer(0, 1, DN_UP);
			}
			if ((keycode == this.getKeyCode(Canvas.DOWN) || 
					keycode == Canvas.KEY_NUM8) && playerY > 1)
			{
				movePlayer(0, -1, DN_DOWN);
			}
			if ((keycode == this.getKeyCode(Canvas.LEFT) || 
					keycode == Canvas.KEY_NUM4) && playerX > 1)
			{
				movePlayer(-1, 0, DN_LEFT);
			}
			if ((keycode == this.getKeyCode(Canvas.RIGHT) || 
					keycode == Canvas.KEY_NUM6) && playerX< MAP_WIDTH - 2)
			{
				movePlayer(1, 0, DN_RIGHT);
			} 
			
    
		}
		// serviceRepaints makes paint finish before keyPressed returns.
		repaint();
		serviceRepaints();
	}
	
  /**
   * Tries to step by (dx, dy). An object on the target cell blocks the step unless it is picked
   * up, and instead triggers a fight, trap, exit or talk. An accepted step redraws the map and
   * applies neighbour-trap and hot-ground effects; death is checked last in every case.
   */
  private void movePlayer(int dx, int dy, short dir)
  {
    boolean allow = true;
    // Adding 60 turns the stored byte into the one-based id the is* checks use.
    int mTile = getTileMeta(playerX + dx, playerY + dy);
    // With wallDebug on, objects are ignored entirely and the step is always allowed.
    if (mTile != 0 && wallDebug == false)
    {
      allow = false;
      mTile += 60;
      // Pickups go into the inventory, their cell is cleared and the player steps onto it.
      if (isPickupable(mTile)) {
        addItem(mTile);
        setTileMeta(playerX + dx, playerY + dy, (byte)0);
        allow = true;
      }

      // Each bump into an enemy is one combat round; the player does not move.
      if (isEnemy(mTile)) {
      	fightTile(mTile, playerX + dx, playerY + dy);
      	combatOpen = true;
      }
      
      // The trap damages by its kind (10, 20 or 30 HP), flashes its sprite and vibrates; the step
      // stays blocked, so bumping again hurts again. delay busy-waits, so each forced repaint
      // shows one stage.
      if (isTrap(mTile)) {
      	tile_id = mTile;
      	if (mTile == 0xe6) lastDamage = -10; else
      	if (mTile == 0xe7) lastDamage = -20; else
      	if (mTile == 0xe8) lastDamage = -30;
      	current_hp += lastDamage;
        repaint();
        serviceRepaints();
        Zone.sound.vibrate();
        delay(300);
      	tile_id = 0;
        repaint();
        serviceRepaints();
        delay(400);
      	lastDamage = 0;
        repaint();
        serviceRepaints();
      }
      
      if (isExit(mTile))
      {
				// An 0xfc exit below row 23 returns the player to prev_x/prev_y; an exit above row
				// 23 sends the player through; row 23 matches neither branch.
				if (playerY < 23 && mTile == 0xfc) 
				{
					playerX = prev_x;
					playerY = prev_y;					
					redrawMap();
	        repaint();
	        serviceRepaints();
				}
				else 
				if (playerY > 23)
				{
					//go through the exit and remember the way back
					setTileMeta(playerX + dx, playerY + dy, (byte)-64);
					// Byte -64 reads back as 192, and 192 + 60 = 0xfc, so both the entered exit
					// and the arrival cell (1, 14) become 0xfc exits; since 14 < 23, stepping onto
					// the arrival exit takes the player back.
					setTileMeta(1, 14, (byte)-64);
					prev_x = playerX + dx;
					prev_y = playerY + dy;
					playerX = 1;
					playerY = 14;
					redrawMap();
	        repaint();
	        serviceRepaints();
				}
			}
    
      // Object ids 66 and 67 are the two NPCs; talking blocks the step and opens the reward
      // dialog.
      if (mTile == 66 || mTile == 67) {
        talkTo(mTile);
      }

			// The winning ground tile is checked only inside this block, so it needs an object on
			// the same cell; winning also unloads the game and resets the menu selection.
			if (getTile(playerX + dx, playerY + dy) == 0x3a)
			{
				try {
					win = Image.createImage("/zone/res/win.png");
				} catch (IOException ex) {
				}			
				winOpen = true;
				GameState.loaded = false;
				Zone.menuScreen.selected = 0;
			}
    }
    
    // The move happens only here, after the checks, so last_dx, last_dy and the facing sprite
    // change only on real steps.
    if (allow)
    {
      playerX += dx;
      playerY += dy;
      redrawMap();

      last_dx = dx;
      last_dy = dy;
      playerSprite =  dir;    	
      
    	//play a sound if a trap is next to the player
      int nearbyTraps = countNeighborTraps();
      // A tone plays when any of the four neighbours holds a trap, whether or not the indicator
      // works yet.
      if (nearbyTraps > 0) 
      	Zone.sound.playTone(0x0310, 300L);
      
    	//hot ground hurts without the boots
      int tid = getTile(playerX, playerY);
      // Ground ids 0x2f–0x32 cost 5 HP per step unless the player carries item 0xe4.
      if ((tid == 0x2f || tid == 0x30 || tid == 0x31 || tid == 0x32) &&
          !hasItem(0xe4))
      {
      	// -1 is not positive, so paint shows the damage number without a tile over the player.
      	tile_id = -1;
      	lastDamage = -5;
      	current_hp += lastDamage;
        repaint();
        serviceRepaints();
        delay(600);
      	tile_id = 0;
      	lastDamage = 0;
        repaint();
        serviceRepaints();
      }
      
    }
    // Checked after traps, hot ground and fights, so any of them can end the game here.
    if (current_hp <= 0)     //death
    {
      gameOverOpen = true;
      combatOpen = false;
      GameState.loaded = false;
      Zone.menuScreen.selected = 0;
      repaint();
      serviceRepaints();
    }    
  }  
	
	/**
	 * Busy-waits without yielding and holds the calling thread; callers force a repaint first so
	 * the screen changes during the wait.
	 */
	public static void delay(int ms)
	{
	    long start = System.currentTimeMillis();
	    
	    while (System.currentTimeMillis() - start <= ms)
	    {
	    }
	}
	
	/**
	 * Scales |nextInt()| down by Integer.MAX_VALUE / diff to get an offset from a.
	 */
	public int randomRange(int a, int b)
	{
		int diff = b - a + 1;
		// For (0, 100) diff is 101 and the divisor 2147483647 / 101 = 21262214, so the offset
		// spans 0 to about 101.
		int x = Math.abs(rnd.nextInt())/(Integer.MAX_VALUE/(diff));
		return a + x;
	}
	
  /**
   * Ids are one-based (stored byte + 60); these are the objects movePlayer takes into the
   * inventory.
   */
  private boolean isPickupable(int sprite)
  {
  	return (sprite == 0xec) || (sprite == 0xeb) || 
	(sprite == 0xef) || (sprite == 0xf1) || 
	(sprite == 0xf7) || (sprite == 0xea) ||
  	(sprite == 0xe9) || (sprite == 0xf6) ||
  	(sprite == 0xe5) || (sprite == 0xf3) ||
  	(sprite == 0xf8) || (sprite == 0xf9) ||
  	(sprite == 0xfb) || (sprite == 0xed) ||
  	(sprite == 0xf4) || (sprite == 0xf5) || 
    (sprite == 0xf2) || (sprite == 0xee) ||
  	(sprite == 0xfa) || (sprite == 0xf0) ||
  	(sprite == 0xe4) || (sprite == 0xd7) || (sprite == 0xdc);
  }
  
  /**
   * Items that useItem equips as weapon_id and that setItemInfo gives type 2.
   */
  private boolean isWeapon(int sprite)
  {
  	return (sprite == 0xf7) || (sprite == 0xf6) || 
	(sprite == 0xfa) || (sprite == 0xf3) ||
	(sprite == 0xf8) || (sprite == 0xf9) || 
	(sprite == 0xfb) || (sprite == 0xf4) ||
	(sprite == 0xf5);
  }
  
  /**
   * Trap ids: redrawMap hides them and countNeighborTraps counts them.
   */
  private boolean isTrap(int sprite)
  {
  	return (sprite == 0xe6) || (sprite == 0xe7) ||
  	(sprite == 0xe8);
  }
  
	private boolean isExit(int sprite)
	{
    return (sprite == 0xfc) || (sprite == 0xfd);
	}
	
  /**
   * Enemy ids; several pairs share stats in setEnemyType.
   */
  private boolean isEnemy(int sprite)
  {
  	return (sprite == 0x44) || (sprite == 0x47) ||
  	(sprite == 0x48) || (sprite == 0x49) ||
  	(sprite == 0x4a) || (sprite == 0x45) ||
  	(sprite == 0x4b) || (sprite == 0x4c) ||
  	(sprite == 0x46) || (sprite == 0x4d) ||
  	(sprite == 0x4e);
  }	
  
  /**
   * In msg_txt, '~' forces a line break in drawWrappedText; scrolling starts at the top.
   */
  public void showHelp()
  {
    scroll_y = 0;
    msg_txt = " *УПРАВЛЕНИЕ*~ Для перемещения персонажа используйте джойстик или клавиши 2,4,6,8. Выбор - джойстик или клавиша 5. Левая дисплейная клавиша - информация о персонаже, правая - рюкзак. Для использования предмета или оружия - клавиша 3. Выбросить предмет - клавиша 1. Выход в меню - клавиша #.~*ОРУЖИЕ*~ Чтобы взять оружие выделите его в рюкзаке и нажмите клавишу 3.~*БОЙ*~ Встаньте рядом с врагом и нажмите клавишу перемещения в его сторону. ~*ЛОВУШКИ*~ Ловушки не видны. Для их обнаружения есть прибор - индикатор, но вначале игры он не работает. Выполните соотв. задание.";
    helpOpen = true;
    repaint();
    serviceRepaints();
  }
	
	/**
	 * One combat round against the enemy at (mapX, mapY): both sides roll damage and a hit chance,
	 * the enemy's hit is reduced by defence, and a kill clears the cell, grants experience and can
	 * raise the level.
	 */
	private void fightTile(int enemyId, int mapX, int mapY)
	{
		// HP left is tracked for one enemy only; switching to another cell resets the count, so
		// returning to an earlier enemy starts it at full HP.
		if (mapX != last_enemy_x || mapY != last_enemy_y) //new enemy
		{
			setEnemyType(enemyId);
			enemy_hpleft = enemy_hp;
			last_enemy_x = mapX;
			last_enemy_y = mapY;
			enemy_tile_id = enemyId;
		}
    // With no weapon, setItemInfo's default range 0–1 gives damage 0..player_level.
    setItemInfo(weapon_id);
		player_att = randomRange(
				item_min_damage*player_level, 
				item_max_damage*player_level);
		// A roll above the hit chance misses; at level 1 (60%), rolls 61–100 miss.
		if (randomRange(0,100) > PLAYER_PROGRESS[player_level][3])
			player_att = 0;
		
		enemy_att = randomRange(
				enemy_min_dmg, 
				enemy_max_dmg);
		
		// The enemy's hit chance comes from the PLAYER_PROGRESS row of its level, for example 60%
		// for a level 1 enemy.
		if (randomRange(0,100) > PLAYER_PROGRESS[enemy_level][3])
			enemy_att = 0;
		
		// Defence absorbs part of the hit and is used up by that part. Example: hit 10, defence 20
		// gives (2000 - 20) / 200 = 9, so the player takes 9 and defence drops by 1 to 19; with
		// defence 0 the full 10 lands.
		if (enemy_att > 0)
		{
			int hit = (2*100*enemy_att - current_dp)/(2*100);
			current_dp -= enemy_att - hit;
			enemy_att = hit;
		}

		// The death check comes before the enemy's damage is applied, so the enemy still takes
		// this round's hit.
		current_hp -= enemy_att;
    if (current_hp <= 0)     //death
    {
      gameOverOpen = true;
      combatOpen = false;
      GameState.loaded = false;
      Zone.menuScreen.selected = 0;
    }    
  	
		enemy_hpleft -= player_att;
		if (enemy_hpleft <= 0){
			//remove enemy
			setTileMeta(last_enemy_x, last_enemy_y, (byte)0);
			
    	// Stronger enemies pay more: player level 1 against a level 3 enemy worth 80 gives 80 × (3
    	// - 1 + 1) = 240.
    	exp_gained = player_level < enemy_level ? enemy_exp*(enemy_level - player_level+1) : enemy_exp; 
			total_exp += exp_gained;
			// At most one level per kill, and HP and defence refill to the new level's maximums.
			if (total_exp > PLAYER_PROGRESS[player_level][0]) {
				player_level++;
				lvlup_flag = true;
				current_hp = PLAYER_PROGRESS[player_level][1];
				current_dp = PLAYER_PROGRESS[player_level][2];
			}
			// Redraws so the removed enemy disappears from the scene.
			redrawMap();
		}
	}
	
  /**
   * Sets trap_east (x+1), trap_west (x-1), trap_south (y+1) and trap_north (y-1) to 1 for
   * neighbours holding a trap, and returns how many of the four do.
   */
  private int countNeighborTraps()
  {
  	int res = 0;

    trap_east = 0;
    trap_west = 0;
    trap_north = 0;
    trap_south = 0;
    
    //if trap
    int t1 = getTileMeta(playerX + 1, playerY) + 60; 
    // Same +60 id form as movePlayer, so 0xe6–0xe8 are the trap ids.
    if (t1 == 0xe6 || t1 == 0xe7 || t1 == 0xe8)
    {
    	res ++;
    	trap_east++;
    }
    
    //if trap
    t1 = getTileMeta(playerX - 1, playerY) + 60;
    if (t1 == 0xe6 || t1 == 0xe7 || t1 == 0xe8)
    {
    	res ++;
    	trap_west++;
    }
    
    //if trap
    t1 = getTileMeta(playerX, playerY + 1) + 60;
    if (t1 == 0xe6 || t1 == 0xe7 || t1 == 0xe8)
    {
    	res++;
    	trap_south++;
    }

    //if trap
    t1 = getTileMeta(playerX, playerY - 1) + 60;
    if (t1 == 0xe6 || t1 == 0xe7 || t1 == 0xe8)
    {
    	res++;
    	trap_north++;
    }
    
    return res;
  }
  
	/**
	 * Recounts neighbour traps on every call, draws the frame, and shows four coloured arrows only
	 * once quest 3 is done.
	 */
	private void drawTrapIndicators(Graphics g, int x, int y)
	{
		int clr;
		int c1;

		countNeighborTraps();
		
		//indicator frame
		g.drawImage(cursor, x - 4, y - 4, 0);		

		//the indicator works once the battery quest is done
		if (quests[3] == 2)
		{
			//safe ways green, traps red
			clr = 0x00FF00;
			c1 = 0xFF0000; 
			
			// west
			g.setColor(clr);
			if (trap_west != 0) g.setColor(c1);
			g.drawLine(x + 3, y + 2, x + 3, y + 8);
			g.drawLine(x + 2, y + 3, x + 2, y + 7);
			g.drawLine(x + 1, y + 4, x + 1, y + 6);
			g.drawLine(x + 0, y + 5, x + 0, y + 5);
			
			// east
			g.setColor(clr);
			if (trap_east != 0) g.setColor(c1);
			g.drawLine(x + 13, y + 2, x + 13, y + 8);
			g.drawLine(x + 14, y + 3, x + 14, y + 7);
			g.drawLine(x + 15, y + 4, x + 15, y + 6);
			g.drawLine(x + 16, y + 5, x + 16, y + 5);
			
			// upper arrow
			g.setColor(clr);
			// The upper arrow reflects y+1, which is shown above the player.
			if (trap_south != 0) g.setColor(c1);
			g.drawLine(x + 5, y + 3, x + 11, y + 3);
			g.drawLine(x + 6, y + 2, x + 10, y + 2);
			g.drawLine(x + 7, y + 1, x + 9, y + 1);
			g.drawLine(x + 8, y + 0, x + 8, y + 0);
			
			// lower arrow
			g.setColor(clr);
			// The lower arrow reflects y-1, shown below the player.
			if (trap_north != 0) g.setColor(c1);
			g.drawLine(x + 5, y + 7, x + 11, y +7);
			g.drawLine(x + 6, y + 8, x + 10, y + 8);
			g.drawLine(x + 7, y + 9, x + 9, y + 9);
			g.drawLine(x + 8, y + 10, x + 8, y + 10);
		}
	}
	
	/**
	 * Renders the 9×7 cells around the player into scene: first all ground tiles, then all objects
	 * over them, so a large object spilling into the next cell is not covered by that cell's
	 * ground.
	 */
	private void redrawMap()
	{
    long start = System.currentTimeMillis();
    Graphics g = scene.getGraphics();
    
    //Ground
    for (int scr_x=0; scr_x <= VIEW_COLS; scr_x++)
    {
      // Example: playerX = 12 covers map columns 8..16, with the player in scene column 4.
      spritex = playerX + scr_x - VIEW_COLS/2;
      backx = scr_x << 4;
      for (int scr_y = 0; scr_y <= VIEW_ROWS; scr_y++)
      {
        // Rows run downward on screen as map y decreases: scene row 0 is playerY + 3.
        spritey = playerY - scr_y + VIEW_ROWS/2;
        backy = scr_y << 4;
       
        // Cells outside the map are painted black.
        if (spritex >= 0 && spritex <= MAP_WIDTH - 1 && spritey >= 0 && spritey <= MAP_HEIGHT - 1)
        {
          // Ground bytes are one-based ids, so 1 is subtracted for the sheet index.
          sprite = this.getTile(spritex, spritey) - 1;
          g.setClip(backx, backy, 16, 16);
          //each image holds 32 tiles of 16x16, 8 in a row
          g.drawImage(img[sprite / 32], backx - sprite % 32 % 8*16, backy - sprite % 32 / 8*16, 0);
        }
        else
        {
        	g.setClip(backx, backy, 16, 16);
          g.setColor(0x000000);
          g.fillRect(backx, backy, 16, 16);
        }
      }
    }
    
    //Objects
    for (int scr_x=0; scr_x <= VIEW_COLS; scr_x++)
    {
      spritex = playerX + scr_x - VIEW_COLS/2;
      backx = scr_x << 4;
      for (int scr_y=0; scr_y<=VIEW_ROWS; scr_y++)
      {
        spritey = playerY - scr_y + VIEW_ROWS/2;
        backy = scr_y << 4;
        if (spritex >= 0 && spritex <= MAP_WIDTH - 1 && spritey >= 0 && spritey <= MAP_HEIGHT - 1)
        {
          // Objects have their own pass so every ground tile is already down underneath.
          sprite = getTileMeta(spritex, spritey);
        
          if (sprite != 0)
          {
            // stored byte + 59 is the zero-based sheet index, one less than the one-based id;
            // zero-based 0xe5–0xe7 are trap ids 0xe6–0xe8.
            sprite += 59;
            //traps stay hidden unless wall debugging is on
            if (sprite != 0xe5 && sprite != 0xe6 && sprite != 0xe7 || 
                wallDebug == true)
            {
              g.setClip(backx, backy, 16, 16);
              g.drawImage(img[sprite/32], backx - sprite%32%8*16, backy - sprite%32 / 8*16, 0);
              
              for (int j=0; j<SPRT_LARGE.length; j++)
              {
                //sprites larger than one cell are drawn cell by cell
                
                if (sprite + 1 == SPRT_LARGE[j])
                {
                  // SPRT_LARGE holds one-based ids, hence sprite + 1. The cells of such a sprite
                  // lie one after another in the sheet, w to a row, so cell (m, n) uses sprite%32
                  // + m + n*w. Example: id 121 gives sprite 120 and 120%32 = 24, so cell (1,1)
                  // uses 24 + 1 + 2 = 27, sheet column 3, row 3. Every cell is taken from sheet
                  // sprite/32.
                  for (int m=0; m<SPRT_LARGE_W[j]; m++)
                  {
                    for (int n=0; n < 2; n++)
                    {
                      g.setClip(backx + m*16, backy + n*16, 16, 16);
                      g.drawImage(img[(sprite)/32],
                          backx + m*16 - (sprite%32 + m + n*SPRT_LARGE_W[j])%8*16, 
                          backy + n*16 - (sprite%32 + m + n*SPRT_LARGE_W[j])/8*16, 0);
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    
    // Elapsed redraw time kept in timer_move.
    long end = System.currentTimeMillis();
    timer_move = end - start;
	}
	
	/**
	 * Opens the intro text, then rebuilds map, inventory, stats and quests, and renders the
	 * starting view.
	 */
	public void startNewGame()
	{
        inventoryOpen = false;
        itemUseOpen = false;
        msg_txt = " Никто не знает как образовалось это страшное место - Зона. Был ли причиной взрыв, падение метеорита или извержение вулкана?  Туда сразу были посланы спасатели и войска - никто из них не вернулся. Потом начали плодиться слухи о живых мертвецах и животных - мутантах. А еще позже в Зону начали проникать смельчаки, которые приносили оттуда непонятные вещи и рассказывали невероятные истории... ";
        scroll_y = 0;
        // The intro is painted first, before the map load; the rest of the setup runs before keys
        // are handled.
        introOpen = true;
        repaint();
        serviceRepaints();
		
    weapon_id = 0x00;

		// Reloading both layers from the resource brings every enemy and item back.
		loadMap();		
		last_enemy_x = last_enemy_y = -1; // the map's enemies are back: no cell is the last fight's
		// Start cell (12, 6); redrawMap at the end renders around it.
		playerX = 12;
		playerY = 6;
		
		for (int i=0; i<ids.length; i++)
		{
			ids[i] = SLOT_NONE;
		}
		
		// The starting kit is one stack, so every stack counter starts where the kit puts it.
		ids[0] = 0xe9;  //small healing
		lesser_heal_count = 1;
		greater_heal_count = heal_potion_count = lesser_protection_count = greater_protection_count = 0;
		// Leaves item_count at 1 for the single healing stack.
		sortInventory();
		
		//Player starting values
		player_level = 1;
		// Starts at level 1 with full HP 50 and defence 20 from PLAYER_PROGRESS.
		current_hp = PLAYER_PROGRESS[player_level][1];
		current_dp = PLAYER_PROGRESS[player_level][2];
		total_exp = 0;
		
		prev_x = 0;
		prev_y = 0;

		for (int i=0; i<quests.length; i++)
			quests[i] = 0;
		
		redrawMap();
		
    repaint();
    serviceRepaints();
		
	}
	
	/**
	 * Places a new slot at ids[item_count], the first empty slot after the last sort. Stackable
	 * ids take a slot only when their counter was 0; other ids take a new slot each time.
	 */
	private void addItem(int id)
	{
		if (id == 0xe9)
		{
			if (lesser_heal_count<=0) ids[item_count] = id;
			lesser_heal_count++;
		} else
		if (id == 0xea)
		{
			if (greater_heal_count<=0) ids[item_count] = id;
			greater_heal_count++;
		} else
		if (id == 0xd7)
		{
			if (heal_potion_count<=0) ids[item_count] = id;
			heal_potion_count++;
		} else
		if (id == 0xeb)
		{
			if (lesser_protection_count<=0) ids[item_count] = id;
			lesser_protection_count++;
		} else
		if (id == 0xec)
		{
			if (greater_protection_count<=0) ids[item_count] = id;
			greater_protection_count++;
		} else
			ids[item_count] = id;
	    // Re-sorting also refreshes item_count for the next addItem.
	    sortInventory();
	}
	
  private void removeItem(int id)
  {
    // A stack gives up its slot only when its last item goes. The slot cleared is the one under
    // the cursor, so id must be the one shown there.
    if (id == 0xe9)
    {
      // The same pattern repeats for every stackable id: the slot is cleared only when the count
      // is 1 or less before decrementing.
      if (lesser_heal_count<=1) ids[scroll_offset + cursor_index] = SLOT_NONE;
      lesser_heal_count--;
    } else
    if (id == 0xea)
    {
      if (greater_heal_count<=1) ids[scroll_offset + cursor_index] = SLOT_NONE;
      greater_heal_count--;
    } else
    if (id == 0xd7)
    {
      if (heal_potion_count<=1) ids[scroll_offset + cursor_index] = SLOT_NONE;
      heal_potion_count--;
    } else
    if (id == 0xeb)
    {
      if (lesser_protection_count<=1) ids[scroll_offset + cursor_index] = SLOT_NONE;
      lesser_protection_count--;
    } else
    if (id == 0xec)
    {
      if (greater_protection_count<=1) ids[scroll_offset + cursor_index] = SLOT_NONE;
      greater_protection_count--;
    } else
      ids[scroll_offset + cursor_index] = SLOT_NONE;
    
    // Dropping the equipped weapon unequips it.
    if (isWeapon(id) && weapon_id == id)
      weapon_id = 0;
    
    sortInventory();
    
    // Puts the item on the player's cell in stored form (id - 60), where movePlayer can pick it up
    // again.
    setTileMeta(playerX, playerY, (byte)(id - 60));
  }
	
	
	/**
	 * Applies the item's effect: stackables heal 50, 120 or 300 HP or add 20 or 80 defence and use
	 * up one from the stack; weapons are equipped and stay in the inventory; 0xdc opens the arcade
	 * screen.
	 */
	private void useItem(int id)
	{
		if (id == 0xe9)
		{
			if (lesser_heal_count<=1) ids[scroll_offset + cursor_index] = SLOT_NONE;
			lesser_heal_count--;
			current_hp+=50;
		} else
		if (id == 0xea)
		{
			if (greater_heal_count<=1) ids[scroll_offset + cursor_index] = SLOT_NONE;
			greater_heal_count--;
			current_hp+=120;
		} else
		if (id == 0xd7)
		{
			if (heal_potion_count<=1) ids[scroll_offset + cursor_index] = SLOT_NONE;
			heal_potion_count--;
			current_hp+=300;
		} else
		if (id == 0xeb)
		{
			if (lesser_protection_count<=1) ids[scroll_offset + cursor_index] = SLOT_NONE;
			lesser_protection_count--;
			current_dp+=20;
		} else
		if (id == 0xec)
		{
			if (greater_protection_count<=1) ids[scroll_offset + cursor_index] = SLOT_NONE;
			greater_protection_count--;
			current_dp+=80;
		} 
		// Healing and defence are capped at the current level's maximums, so extra amounts are
		// lost.
		if (current_hp > PLAYER_PROGRESS[player_level][1])
			current_hp = PLAYER_PROGRESS[player_level][1];
		if (current_dp > PLAYER_PROGRESS[player_level][2])
			current_dp = PLAYER_PROGRESS[player_level][2];
		// Equipping does not remove the weapon from its slot.
		if (isWeapon(id))
			weapon_id = id;
		
		// Item 0xdc is kept and switches the display to the arcade screen.
		if (id==0xdc) { // supergamer
	        Zone.arcadeScreen.startGame();
	        Display.getDisplay(Zone.instance).setCurrent(Zone.arcadeScreen);//go to game machine
			repaint();
	        serviceRepaints();
		}
    sortInventory();
	}
	
	//sorts by item type, then by id; empty slots go last
	private void sortInventory()
	{
		// Sorts by item_type, then by id, with empty slots ranked 9999 so they go last; after
		// every swap the scan restarts from slot 0. Example: weapon 0xf8 (type 2) before healing
		// 0xe9 (type 1) is swapped because 2 > 1. It calls setItemInfo, so item_* hold the last
		// compared item afterwards.
		int i=0;
		do {
			int t;
			int t1;
			
			int j = ids[i];
			if (j == SLOT_NONE)
			{
				t = 9999;
				j = 9999;
			} else
			{
				setItemInfo(j);
				t = item_type;
			}
			
			int k = ids[i+1];
			if (k == SLOT_NONE) 
			{
				t1 = 9999;
				k = 9999;
			} else
			{
				setItemInfo(k);
				t1 = item_type;
			}
			
			// Swaps when the left slot has a higher type, or the same type and a higher id.
			if (t == t1 && j > k || t > t1)
			{
				int tmp = ids[i];
				ids[i] = ids[i+1];
				ids[i+1] = tmp;
				// -1 becomes 0 at the ++i in the loop test, restarting the scan.
				i = -1;
			}
			
    } while (++i + 1 < ids.length);
    
    // Counts filled slots from the front; valid because empties were sorted last.
    item_count = 0;

    while (ids[item_count] != SLOT_NONE)
    	item_count++;
    
	}
	
	/**
	 * Reads the map resource column by column: for each x from 0..39, 204 pairs of ground byte and
	 * object byte, 16320 bytes in all. Returns false if the resource is missing; the map is then
	 * left as it was.
	 */
	private boolean loadMap()
	{
		int c;
		int c1;
	    InputStream in;
	    
	    in = getClass().getResourceAsStream("/zone/res/land.bin");
	    
	    if (in == null) return false;
	    DataInputStream dis = new DataInputStream(in);
	    
    	try
    	{
        // x is the outer loop, so the file stores whole columns one after another.
        for (int i=0; i<MAP_WIDTH; i++)
        {
          for (int j=0; j<MAP_HEIGHT; j++)
          {
            //ground tile
            c = dis.readByte();

            //object on the tile
            c1 = dis.readByte();
            
            setTile(i,j, (byte)c, (byte)c1);
          }
    	}
	 
	  in.close();

    } catch (Exception e) { }

    // Renders the scene at whatever player position is set at the time.
    redrawMap();
	  
	  return true;
	}
	
  //lines break at spaces and at '~'
  private void drawWrappedText(Graphics g, int x, int y, int maxWidth,
      int maxHeight, int start) {

    // Empty text draws nothing and leaves max_scroll_y unchanged.
    if (msg_txt.equals(""))
      return;
    // A negative start, such as one produced by scrollByKey when the text fits, is treated as 0.
    if (start < 0) start = 0;
    
    Font f1 = g.getFont();
    int lines = 0;
    boolean end = false;
    int lineStartPos = 0;
    int lineEndPos = 0;
    int spacePos;
    int tildePos;
    // Lines are drawn with TOP anchoring starting one font height below y, so the first line sits
    // one line down.
    int endline = y + f1.getHeight();

    // A single saved clip slot, so this save and restore pair cannot be nested.
    saveClip(g);
    g.setClip(x, y, maxWidth, maxHeight);
    
    try {
        while (end == false) {
            spacePos = -1;
            tildePos = -1;

            // Greedily extends the line while its width is under maxWidth, noting the last space
            // and the first '~' seen.
            while (f1.stringWidth(msg_txt.substring(lineStartPos, lineEndPos)) < (maxWidth) 
                    && end == false) {
                if (lineEndPos < msg_txt.length()) {
                    if (' ' == msg_txt.charAt(lineEndPos)) {
                        spacePos = lineEndPos;
                    }

                    if ('~' == msg_txt.charAt(lineEndPos) 
                            && tildePos < 0) {
                        tildePos = lineEndPos;
                    }
                    lineEndPos++;
                } else {
                    end = true;
                    spacePos = -1;
                    tildePos = -1;
                }
            }
            // Steps back off the character that made the line too wide.
            if (end == false) lineEndPos--;

            // Breaks after the last space, which stays at the end of the line; a '~' found on the
            // line takes priority.
            if (spacePos > 0) {
                lineEndPos = spacePos + 1;
            }
            // A line cut at '~' ends just before it, and the ++ after drawing skips the '~'
            // itself.
            if (tildePos > 0) lineEndPos = tildePos;
            // Lines before start are measured but not drawn, which is how scroll_y scrolls the
            // text.
            if (lines >= start) {
                g.drawString(msg_txt.substring(lineStartPos,
                        lineEndPos), x, endline, Graphics.LEFT | Graphics.TOP);
                 endline+= f1.getHeight();
            }
            if (tildePos > 0) lineEndPos++;
            lineStartPos = lineEndPos;
            lines++;
        }
    } catch (Exception e) {
    }
    // Number of lines that do not fit: for example 12 lines in a 50-pixel box with a 12-pixel font
    // gives 12 - 50 / 12 = 12 - 4 = 8.
    max_scroll_y = lines - maxHeight/f1.getHeight();
    
    restoreClip(g);
}
	
	private int old_rectx;
	private int old_recty;
	private int old_rectdx;
	private int old_rectdy;
	/**
	 * Stores the clip into the old_rect fields for restoreClip.
	 */
	private void saveClip(Graphics g)
	{
		old_rectx = g.getClipX();
		old_recty = g.getClipY();
		old_rectdx = g.getClipWidth();
		old_rectdy = g.getClipHeight();
	}
	
	private void restoreClip(Graphics g)
	{
		g.setClip(old_rectx, old_recty, old_rectdx, old_rectdy);
	}

	/**
	 * Draws a one-based tile id at (x, y).
	 */
	private void drawTile(int id, Graphics g, int x, int y)
	{
	  id--;
		g.setClip(x, y, 16, 16);
		g.drawImage(img[id / 32], x - id % 32 % 8*16, y - id % 32 / 8*16, 0);
    // Leaves the clip at the whole screen, not at what the caller had set.
    g.setClip(0, 0, screenWidth, screenHeight);
	}
	
  /**
   * Adds exp_gained to the total and appends the reward text to msg_txt; callers set both
   * exp_gained and msg_txt first. At most one level is gained per call, with HP and defence
   * refilled.
   */
  private void grantQuestReward()
  {
    total_exp += exp_gained;
    
    // talkTo resets exp_gained to 0 and calls this only from branches that finish a quest, where
    // it is positive.
    if (exp_gained >= 0)
      msg_txt += " ~Задание выполнено! ~Опыт:+" + exp_gained;
    
    // Same level test as after a kill: the total must exceed the current level's threshold.
    if (total_exp > PLAYER_PROGRESS[player_level][0]) {
      player_level++;
      msg_txt += " ~НОВЫЙ УРОВЕНЬ!";
      current_hp = PLAYER_PROGRESS[player_level][1];
      current_dp = PLAYER_PROGRESS[player_level][2];
    }
  }
  
  /**
   * Returns the text of the lowest-numbered active quest among 1..7; quest 0 is never listed.
   */
  private String GetLastAvailableQuest()
  {
  	if (quests[1] == 1)
  		return "Найди Медную Записку.";
  	else
  	if (quests[2] == 1)
  		return "Найди Чертово Желе.";
  	else
		if (quests[3] == 1)
		  return "Найди Вечную Батарейку.";
		else
		if (quests[4] == 1)
		  return "Найди что - нибудь из вещей брата Сталкера.";
		else
		if (quests[5] == 1)
		  return "Найди Зеленый Луч.";
		else
		if (quests[6] == 1)
		  return "Найди Черную Дыру.";
		else
		if (quests[7] == 1)
		  return "Найди Серебряную Трубу";
		else
		  return "Нет заданий.";
  }

	/**
	 * Fills item_name, item_type, damage range and description for an id; unknown ids and 0 fall
	 * to default.
	 */
	private void setItemInfo(int id)
	{
		
		// A single space, so a case without its own description still gives drawWrappedText
		// non-empty text.
		this.item_description = " ";

		switch (id) {

      case 0xe9:
	      item_name = "Лечение(м)";
        item_type = 1;
        // For consumables item_max_damage holds the effect amount shown in the description;
        // useItem applies its own amounts.
        item_max_damage = 50;
        item_description = "Повышает здоровье на 50 пунктов.";
        break;  

      case 0xea:
        item_name = "Лечение";
        item_type = 1;
        item_max_damage = 120;
        item_description = "Повышает здоровье на 120 пунктов.";
        break;  
        
      case 0xd7:
        item_name = "Лечение";
        item_type = 1;
        item_max_damage = 300;
        item_description = "Повышает здоровье на 300 пунктов.";
        break;        
	      
	    case 0xeb:
	      item_name = "Защита(м)";
	      item_type = 1;
        item_max_damage = 20;     
	      item_description = "Повышает защиту на 20 пунктов.";
	      break;        
	      
      case 0xec:
        item_name = "Защита";
        item_type = 1;
        item_max_damage = 80;     
        item_description = "Повышает защиту на 80 пунктов.";
        break;  
			
			case 0xe4:
			item_name = "Сапоги";
			item_type = 3;
        	item_description = "Сапоги с металлическими подошвами.";
			break;
			
			case 0xe5:
			item_name = "Медальон";
			item_type = 3;
        	item_description = "Солдатский медальон с личным номером.";
			break;
			
      case 0xf6:
      item_name = "Кувалда";
      item_type = 2;
          item_min_damage = 4;
          item_max_damage = 9;      
          item_description = "Главное дотащить ее до врага.";
          break;
      
        case 0xf7:
        item_name = "Дротики";
        item_type = 2;
          item_min_damage = 1;
          item_max_damage = 3;      
          item_description = "Ими можно бросать во врагов.";
          break;
          
        case 0xf8:
        item_name = "Пистолет";
        item_type = 2;
          item_min_damage = 2;
          item_max_damage = 4;      
          item_description = "Старый и ржавый. Но еще стреляет.";
          break;
          
        case 0xf9:
        item_name = "Пистолет с ЛП";
        item_type = 2;
          item_min_damage = 4;
          item_max_damage = 8;      
          item_description = "Лазерный прицел повышает меткость.";
          break;
          
        case 0xfa:
          item_name = "Дробовик";
          item_type = 2;
          item_min_damage = 3;
          item_max_damage = 7;
          item_description = "Почти новый.";
          break;

        case 0xfb:
          item_name = "Плазма";
          item_type = 2;
          item_min_damage = 5;
          item_max_damage = 10;
          item_description = "Самое мощное оружие в игре.";
          break;
      case 0xf3:
        item_name = "Нож";
        item_type = 2;
          item_min_damage = 1;
          item_max_damage = 2;      
          item_description = "Обычный кухонный нож.";
          break;

      case 0xf4:
        item_name = "Тесак";
        item_type = 2;
        item_min_damage = 2;
        item_max_damage = 5;
        item_description = "Неплохое оружие против крыс";
        break;

      case 0xf5:
        item_name = "Топор";
          item_type = 2;
          item_min_damage = 3;
          item_max_damage = 6;      
          item_description = "Топорик для рубки мяса.";
          break;
        case 0xed:
          item_name = "Записка";
          item_type = 3;
          item_description = "Медный лист с какими - то письменами. Интересно, он сможет это прочесть?";
          break;
        case 0xee:
          item_name = "Чертово желе";
          item_type = 3;
          item_description = "Зеленое вонючее желе. В темноте светится.";
          break;
        case 0xef:
          item_name = "Батарейка";
          item_type = 3;
          item_description = "Таких пирамидок найдено очень много. Вырабатывает электроэнергию годами. За это ее зовут - Вечная Батарейка.";
          break;
        case 0xf0:
          item_name = "Зеленый луч";
          item_type = 3;
          item_description = "Похож на лазерный прицел, только зеленый, и работает без батареек";
          break;      
        case 0xf1:
          item_name = "Черная дыра";
          item_type = 3;
          item_description = "Непонятно, для чего может понадобиться эта штука?";
          break;
        case 0xf2:
          item_name = "Труба";
          item_type = 3;
          item_description = "Короткая легкая труба серебряного цвета.";
          break;
    case 0xdc:
      item_name = "Игра";
      item_type = 3;
          item_description = "Ручной игровой компьютер \"SuperGamer\". Чтобы сыграть нажми (3).";
          break;

			
		// Id 0, no weapon, lands here, giving the 0–1 bare-hand range used in fights.
		default:
			item_name = "";
			item_type = 0;
			item_min_damage = 0;
			item_max_damage = 1;      
			item_description = "";
			break;
		}
	}
	
	/**
	 * Restores a saved game on top of the map. Returns false when either save file is missing or
	 * empty.
	 */
	public boolean loadGame() {
      
		// The map is loaded only when no game is in memory, to supply the ground layer; the object
		// layer is then replaced from the save.
		if (!GameState.loaded)
			loadMap(); 
      
      try {
        // An IOException here is caught and loading carries on to the redraw.
        if (readSaveData() == false) return false;
      } catch (IOException e) {}
      last_enemy_x = last_enemy_y = -1; // the saved enemies are back: no cell is the last fight's
      
      redrawMap();
      
      repaint();
      serviceRepaints();
 
      return true;
	}

	/**
	 * Reads two files into one buffer: "zdat" holds the player position and the whole object
	 * layer, "zdat1" holds inventory, quests and stats, in the order saveGame writes them.
	 */
	private boolean readSaveData() throws IOException {
		System.gc();
		  // Construct a file object
	  byte[] b = new byte[8170];
	  // A descriptor below 0 from open is treated as a missing file.
	  File file = new File();
	
	  // <code>fd</code> stores file descriptor
	  int fd = file.open("zdat");
	  // A missing or empty file returns false, closing the descriptor when it was opened.
	  if(fd < 0 || file.length(fd) == 0) {
	      if (fd >= 0) file.close(fd);
	      return false;
	  }
	  
	  // zdat is 2 + 40 × 51 ints = 8168 bytes, which fits the 8170-byte buffer.
	  file.read(fd, b, 0, file.length(fd));
	  
	  ByteArrayInputStream arrayIS = new ByteArrayInputStream(b);
	  DataInputStream dataIS = new DataInputStream(arrayIS);
	  playerX = dataIS.readInt();
	  playerY = dataIS.readInt();
      // Only the object layer is saved; ground tiles come from loadMap.
      for (int i=0; i<MAP_WIDTH; i++)
        for (int j=0; j<MAP_HEIGHT/4; j++)
        	tile_meta[i][j] = dataIS.readInt();
	  
	  file.close(fd);
      
	  // reset rewinds the stream to the start of b, which the next read refills with zdat1, so the
	  // same DataInputStream reads the second file.
	  arrayIS.reset();
	
	  System.gc();
	  /////////////// now other data
	  
	  fd = file.open("zdat1");
	  if(fd < 0 || file.length(fd) == 0) {
	      if (fd >= 0) file.close(fd);
	      return false;
	  }
	  
	  file.read(fd, b, 0, file.length(fd));
          
      // 25 ids, 10 quests and 14 stat ints; this order must match saveGame.
      for (int i=0; i<ids.length; i++)
      {
        	ids[i] = dataIS.readInt();
      }
      for (int i=0; i<quests.length; i++)
      {
      	quests[i] = dataIS.readInt();
      }
      player_level = dataIS.readInt();
      total_exp = dataIS.readInt();
      current_hp = dataIS.readInt();
      current_dp = dataIS.readInt();
      lastDamage = dataIS.readInt();
      lesser_heal_count = dataIS.readInt();
      greater_heal_count = dataIS.readInt();
      heal_potion_count = dataIS.readInt();
      lesser_protection_count = dataIS.readInt();
      greater_protection_count = dataIS.readInt();
      item_count = dataIS.readInt();
      weapon_id = dataIS.readInt();
      prev_x = dataIS.readInt();
      prev_y = dataIS.readInt();
        
	  // Close the file.
	  file.close(fd);
          
      arrayIS.close();
	  System.gc();
	              
	  return true;
      
	}
    
    
    
  /**
   * Writes the same two files readSaveData reads, reusing one byte stream for both.
   */
  public void saveGame() throws IOException {
    System.gc();
      // Construct a file object     
      File file = new File();
      
      // <code>fd</code> stores file descriptor
      int fd = file.open("zdat");    
      {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        dos.writeInt(playerX);
        dos.writeInt(playerY);
                
        // 40 × 51 packed ints, the whole object layer, so removed enemies and dropped items are
        // kept.
        for (int i=0; i<MAP_WIDTH; i++)
            for (int j=0; j<MAP_HEIGHT/4; j++)
            	dos.writeInt(tile_meta[i][j]);
                  
				// Flushes the data stream into bos before taking its bytes.
				dos.flush(); // flush data from data strem to bytestream

        byte[] b2 = bos.toByteArray();
        
        file.write(fd, b2, 0, b2.length);  
        file.close(fd);
         // Empties bos so zdat1 receives only the second block; dos keeps writing into the same
         // bos.
         bos.reset();

        fd = file.open("zdat1");
        
        // Field order must match readSaveData.
        for (int i=0; i<ids.length; i++)
        	dos.writeInt(ids[i]);
        for (int i=0; i<quests.length; i++)
        	dos.writeInt(quests[i]);
        dos.writeInt(player_level);
        dos.writeInt(total_exp);
        dos.writeInt(current_hp);
        dos.writeInt(current_dp);
        dos.writeInt(lastDamage);
        dos.writeInt(lesser_heal_count);
        dos.writeInt(greater_heal_count);
        dos.writeInt(heal_potion_count);
        dos.writeInt(lesser_protection_count);
        dos.writeInt(greater_protection_count);
        dos.writeInt(item_count);
        dos.writeInt(weapon_id);
        dos.writeInt(prev_x);
        dos.writeInt(prev_y);
        
        dos.flush(); // flush data from data strem to bytestream

        b2 = bos.toByteArray();                    

        file.write(fd, b2, 0, b2.length);
        file.close(fd);
        
        bos.close();
      }
      
      System.gc();
  }

	/**
	 * Talking to NPC 66 always restores full HP. Each NPC first checks for a quest it can finish,
	 * then offers the next quest whose prerequisite is done, then falls back to a closing line;
	 * the result is shown in the reward dialog.
	 */
	private void talkTo(int npc)
	{
		
		// Reset so only finishing branches, which set exp_gained, grant experience.
		exp_gained = 0;
		rewardOpen = true;
	    scroll_y = 0;

	    // The heal happens before the quest checks, on every talk.
	    if (npc == 66)
	    {
	      current_hp = PLAYER_PROGRESS[player_level][1];//heals the player
	    }
		
	    //quest state: 0 - not given, 1 - active, 2 - done
	    if (npc == 66) //former stalker
	    {
    	  // Finishing quests 2, 4 and 6 swaps the quest item for a reward item and experience.
    	  if (quests[2] == 1 && hasItem(0xee))
    	  {
    		    quests[2] = 2; //finished
    		    msg_txt = "Спасибо за Чертово желе. Вот тебе пистолет, как обещал.";
    		    removeAllItems(0xee);
    		    addItem(0xf8);
    		    exp_gained = 500;
    		    grantQuestReward();
    		  }
    	 	  else 	  
    	 	  if (quests[4] == 1 && hasItem(0xe5))
    	 	  {
    	 	    quests[4] = 2; //finished
    	 	    msg_txt = "Спасибо! Это Медальон моего брата. За него я дам тебе дробовик.";
    	 	    removeAllItems(0xe5);
    	 	    addItem(0xfa);
            exp_gained = 2000;
            grantQuestReward();
 	 	  } else
    		  if (quests[6] == 1 && hasItem(0xf1))
    		  {
    		    quests[6] = 2; //finished
    			msg_txt = "Спасибо за Черную Дыру. Вот тебе сапоги.";
    		    removeAllItems(0xf1);
    		    addItem(0xe4);
    		    exp_gained = 5000;
    		    grantQuestReward();
    		  } else
    		if (quests[0] == 0) {
	          msg_txt = "Привет! Я - бывший сталкер. Раньше я водил в Зону людей и приносил оттуда разные штуковины. Но теперь мое здоровье уже не то... Зато могу вылечить тебя. Ты слышал, что где-то в Зоне есть Огненный Шар, который исполнит любое твое желание? Я искал его всю жизнь, но не нашел. Может быть тебе повезет больше.";
	          quests[0] = 1; //begin
      		} else
		    if (quests[2] == 0 && quests[1] == 2)
    	    {
    	      // Quests 2, 4 and 6 are offered only after the scientist's quests 1, 3 and 5 are
    	      // done, alternating between the two NPCs.
    	      msg_txt = "Эй, я слышал ты ходишь в Зону. Не беспокойся, я тебя полиции не выдам. Мне очень нужно Чертово желе. Если ты принесешь его мне, я дам тебе пистолет.";
   	          quests[2] = 1; //begin
	        } else 
	        if (quests[4] == 0 && quests[3] == 2)
    	    {
    	      msg_txt = "Мой брат погиб в Зоне. Может ты найдешь что - нибудь из его вещей. Я отблагодарю тебя";
   	          quests[4] = 1; //begin
	        } else
	        if (quests[6] == 0 && quests[5] == 2)
    	    {
    	      msg_txt = "Тихо! Мне нужна Черная Дыра из Зоны. Я дам тебе за нее сапоги. Там дальше земля очень горячая - без них не пройти.";
   	          quests[6] = 1; //begin
	        } else
        if (quests[6] == 2)
        {
          msg_txt = "У меня больше ничего нет для тебя.";
        }
	        else {
	          msg_txt = "Зайди позже.";
	        }
			
		} else
		if (npc == 67)//scientist
		{
		 // The scientist finishes quests 1, 3, 5 and 7 and offers them in turn after the stalker's
		 // quests 0, 2, 4 and 6.
		 if (quests[1] == 1 && hasItem(0xed))
		 {
		    quests[1] = 2; //finished
		    msg_txt = "Спасибо за Медную записку! Держи дротики.";
		    removeAllItems(0xed);
		    addItem(0xf7);
		    exp_gained = 250;
		    grantQuestReward();
		 } else
		 if (quests[3] == 1 && hasItem(0xef))
		 {
		    // This reward gives no item; quest 3 done is what makes drawTrapIndicators show the
		    // arrows.
		    quests[3] = 2; //finished
		    msg_txt = "Ты принес Батарейки! Сейчас я починю твой индикатор.";
		    removeAllItems(0xef);
		    exp_gained = 1000;
		    grantQuestReward();
		 } else
		 if (quests[5] == 1 && hasItem(0xf0) && hasItem(0xf8))
		 {
		    // Needs both 0xf0 and 0xf8, removes them, and gives 0xf9 in their place.
		    quests[5] = 2; //finished
		    msg_txt = "Ты нашел Зеленый Луч! Сечас я приделаю его к твоему пистолету.";
		    removeAllItems(0xf0);
		    removeAllItems(0xf8);
		    addItem(0xf9);
		    exp_gained = 3500;
		    grantQuestReward();
		 } else
		 if (quests[7] == 1 && hasItem(0xf2))
		 {
		    quests[7] = 2; //finished
		    msg_txt = "Ты нашел Трубу! Ну - ка давай посмотрим... Да это же генератор плазмы.  Ты можешь использовать его как оружие. Сейчас я покажу как им пользоваться.";
		    removeAllItems(0xf2);
		    addItem(0xfb);
		    exp_gained = 7000;
		    grantQuestReward();
		 } else
		 if (quests[1] == 0 && quests[0] == 1)
    	    {
    		  // Offered only after quest 0 is done, which starts the chain.
    		  msg_txt = "Добрый день! Я - лаборант из НИИ. Это что, все твое оружие? Маловато... У меня есть дротики. Могу обменять их на Медную Записку. Она лежит сразу за забором - я из окна института видел.";
   	          quests[1] = 1; //begin
	        } else 
	        if (quests[3] == 0 && quests[2] == 2)
    	    {
    	      msg_txt = "Я вижу, твой индикатор ловушек не работает. Я знаю в чем дело. Найди в Зоне Вечные Батарейки и принеси мне - я починю твой прибор.";
   	          quests[3] = 1; //begin
	        } else 
	        if (quests[5] == 0 && quests[4] == 2)
    	    {
    	      msg_txt = "Ты слышал о Зеленом Луче. Если прикрепить его к пистолету, то убойная сила повысится вдвое. Если ты найдешь его, я могу усовершенствовать твой пистолет.";
   	          quests[5] = 1; //begin
	        } else
	        if (quests[7] == 0 && quests[6] == 2)
    	    {
    	      msg_txt = "Мне один сталкер говорил, что видел в пустыне какую-то Серебряную Трубу, но не смог к ней подобраться. Если ты найдешь такую - принеси ее мне: такого артефакта я еще не исследовал.";
   	          quests[7] = 1; //begin
	        } else
		    if (quests[7] == 2)
		    {
		      msg_txt = "Мне больше нечего тебе предложить.";
		    }
    	    else {
    	      msg_txt = "Зайди попозже.";
    	    }
    		}
  		}
	
	/**
	 * Linear scan for any slot with this id; a stack uses a single slot, so this tests for at
	 * least one item.
	 */
	private boolean hasItem(int id)
	{
		boolean r = false;
		
		for (int i=0; i<ids.length; i++)
		{
			if (ids[i] == id)
				r = true;
		}
		return r;
	}
	
	/**
	 * Clears every slot holding id without touching the stack counters; talkTo passes only
	 * non-stacking ids.
	 */
	private void removeAllItems(int id)
	{
		for (int i=0; i<ids.length; i++)
		{
			if (ids[i] == id)
				ids[i] = SLOT_NONE;
		}
		sortInventory();
	}

	/**
	 * Fills the enemy_* fields for an enemy id; unknown ids give an unnamed enemy with zero stats.
	 */
	private void setEnemyType(int id)
	{
		
		switch (id) {

			case 0x44:
				enemy_name = "Крыса";
				enemy_level = 1;
				enemy_hp = 10;
				enemy_min_dmg = 1;
				enemy_max_dmg = 3;
				enemy_exp = 20;
			break;

			case 0x45:
				enemy_name = "Волк";
				enemy_level = 5;
				enemy_hp = 120;
				enemy_min_dmg = 7;
				enemy_max_dmg = 25;
				enemy_exp = 130;
			break;

			case 0x46:
				enemy_name = "Скорпион";
				enemy_level = 7;
				enemy_hp = 240;
				enemy_min_dmg = 12;
				enemy_max_dmg = 40;
				enemy_exp = 250;
			break;

			case 0x47:
				enemy_name = "Зомби";
				enemy_level = 2;
				enemy_hp = 20;
				enemy_min_dmg = 2;
				enemy_max_dmg = 5;
				enemy_exp = 50;
			break;

			// Ids 0x48 and 0x49 share one set of stats, as do the other paired cases.
			case 0x48:
			case 0x49:
				enemy_name = "Рабочий";
				enemy_level = 3;
				enemy_hp = 40;
				enemy_min_dmg = 3;
				enemy_max_dmg = 10;
				enemy_exp = 80;
			break;
			
			case 0x4a:
				enemy_name = "Солдат";
				enemy_level = 4;
				enemy_hp = 80;
				enemy_min_dmg = 5;
				enemy_max_dmg = 15;
				enemy_exp = 100;
			break;
			
			case 0x4b:
			case 0x4c:
				enemy_name = "Скелет";
				enemy_level = 6;
				enemy_hp = 170;
				enemy_min_dmg = 10;
				enemy_max_dmg = 30;
				enemy_exp = 180;
			break;

			case 0x4d:
			case 0x4e:
				enemy_name = "Дроид";
				enemy_level = 8;
				enemy_hp = 400;
				enemy_min_dmg = 15;
				enemy_max_dmg = 50;
				enemy_exp = 400;
			break;

			default:
				enemy_name = "";
				enemy_level = 0;
				enemy_hp = 0;
				enemy_min_dmg = 0;
				enemy_max_dmg = 0;
				enemy_exp = 0;
			break;
		}
	}
}

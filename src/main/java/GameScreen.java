import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * this is the parent class for all screens, it handles all the images and logic for drawing.
 * each game screen acts as both a model and a view, 
 * maintaining and modifying state, and drawing it to graphics as needed.
 */
class GameScreen {
	
	// image resources, loaded by loadResources.
	final static String[] resourcePaths = {
		"/mark_ss4.png",
		"/card.png", 
		"/gameCursor.png"
		};
	/**
	 * These indexes must match the order of resourcePaths.
	 */
	final static int MARK_SS = 0;
	final static int CARD = 1;
	final static int CURSOR = 2;
	
	/**
	 * drawCell uses type / 2 to pick the arrow band: 0 for the cursor types, 1 for the selected
	 * types.
	 */
	final static int CELL_CURSOR_ONBOARD = 0;
	final static int CELL_CURSOR_OFFBOARD = 1;
	final static int CELL_SELECTED_ONBOARD = 2;
	final static int CELL_SELECTED_OFFBOARD = 3;
	
	// game states
	final static int GAME_PLAYING = 0;
	final static int GAME_PLAYING_SELECTED = 1;
	
	// difficulty modes
	final static int MODE_EASY = 0;
	final static int MODE_MIDDLE = 1;
	
	// input values
	final static int KEY_INPUT_PRESSED = 1;
	/**
	 * Direction keys are bit flags tested with &; KEY_SOFT2 is compared with ==, so it only counts
	 * when pressed alone.
	 */
	final static int KEY_LEFT = 2;
	final static int KEY_RIGHT = 4;
	final static int KEY_UP = 8;
	final static int KEY_DOWN = 0x10;
	final static int KEY_SOFT2 = 64;
	
	static Image[] images = new Image[resourcePaths.length];

	// abstract game model
	static Deck tiles; // source of the deck for onStart and onReset
	static int pendingState; // if -1, we are not changing it.
	static int state;  // current state of game:
	static int mode; // current difficulty.
	
	static int screenWidth; // current screen information for centering and layout variables.
	static int screenHeight;
	static boolean drawExtras = true;
	
	static int result; // the result flags from input, returned by processInput.
	
	// the picked position reported by setPicked.
	static int pickedX;
	static int pickedY;
	
	static int offsetX = 0; // the screen x offset
	static int columnCount = 15;
	static int rowHeight = 26;
	
	/**
	 * All game state is static, so every screen shares it, and each new screen resets it and
	 * replaces tiles.
	 */
	GameScreen() {
		result = 0;
		state = 0;
		pendingState = -1;
		drawExtras = true;
		// allocate the game deck.
		tiles = new Deck();
	};
	
	/**
	 * stores the screen size and loads the images needed for card drawing.
	 */
	static void loadResources(int w, int h) throws Exception {
		screenWidth = w;
		screenHeight = h;
		// load the images used to render cards.
		for(int i=0; i<images.length; i++)
			images[i] = Image.createImage(resourcePaths[i]);
	};

	/**
	 * the call made on each key input, could result in some actions, stored in result.
	 */
	int processInput(int keyPushed, int keyDown, int keyState) {
		result = 0;
		// A state requested during handleInput takes effect only here, on the next call, so
		// onEnter and its flags land in that call's result.
		if(pendingState>=0) {
			state = pendingState;
			pendingState = -1;
			// a state change requires a screen redraw.
			requestRedraw();
			onEnter();
		}
		handleInput(keyPushed, keyDown, keyState);
		return result;
	};
	
	/**
	 * reset the deck to default, and reset the game state.
	 * <emph>precondition</emph>: difficulty is set.
	 * <emph>postcondition</emph>: the deck for this game is in tiles and state is ready to play.
	 */
	void resetAll() {
		// Order matters: onReset trims the freshly filled deck, and onStart then copies the
		// trimmed deck.
		tiles.fill(0);
		onReset();
		resetState();
	};

	/**
	 * reset the UI state and restart game. does not reset difficulty.
	 */
	void resetState() {
		pendingState = -1;
		// A pending state queued by onStart is applied, with onEnter, on the next input.
		state = GAME_PLAYING;
		result = 0;
		// now reset the board.
		onStart();
		return;
	}

	/**
	 * sets the mode to be one of the modes, and runs onSelect.
	 */
	void setMode(int newMode) {
		mode = newMode;
		onSelect(newMode);
	};

	// here's what must be overriden:
	
		void onSelect(int newMode) {
			// newMode is already set.
		};
		
		/**
		 * here, each game makes sure that it's slightly changed deck reflects the difficulty, changing the starting deck recipe.
		 */
		void onReset() {
			// any games should override this to call methods and set the tiles based on difficulty.
		};
		
		/**
		 * reset the internal data for this screen here.
		 */
		void onStart() {
			
		};

		/*
		 * called when entering a new game state.
		 */
		void onEnter() {
			
		};
		
	// here's what may be overriden:
		
		/**
		 * this is called when processing the current state of user input
		 */
		void handleInput(int keyPushed, int keyDown, int keyState) {
		};	
	
	/**
	 * place all game graphics. especially cards. the back of the screen.
	 */
		void paintBackground(Graphics g) {
		};
	
	/**
	 * place all UI elements, cursor, extra tiles, the front of the screen.
	 */
		void paintCursor(Graphics g) {
		};
		void paintFront(Graphics g) {
		};	
		
	
	// this requests a change of the game state in processInput.
	void setPendingState(int toState) {
		pendingState = toState;
	};
	
	/**
	 * set the column count. this automatically sets and centers screen offset,
	 * and calculates row-height.
	 */
	void setColumns(int columns) {
		// Columns are 10 pixels apart and the last card is 20 wide; e.g. 9 columns on a 176-pixel
		// screen give (176 - 100) / 2 = 38.
		offsetX = (screenWidth-(10*(columns-1) + 20))/2;
		columnCount = columns;
		// e.g. a 208-pixel screen gives (208 - 37) / 6 = 28.
		rowHeight = (screenHeight-25-12) / 6;
	};
	
	/**
	 * This function sets the response values for picking a card
	 */
	void setPicked(int piX, int piY) {
		pickedX = piX;
		pickedY = piY;
		// Bit flags picked 1, redraw 2 and next 4 combine with |= within one input.
		result |= 1; // RESULT_PICKED
	};
	/**
	 * this function sets the result for losing the game.
	 */
	void setLost() {
		// Assigns rather than ORs, so any picked, redraw or next flags set earlier in this input
		// are dropped.
		result = 1<<30; // RESULT_LOST
	};
	/**
	 * this function sets the result for beating the game.
	 */
	void setWon() {
		// Assigns, as setLost does.
		result = 1<<29; //RESULT_WON
	};
	
	
	/**
	 * force a screen redraw, usually caused by the switch to a new game-state.
	 */
	void requestRedraw() {
		result |= 2; // RESULT_REDRAW
	};
	
	/**
	 * flags that the game state has moved on.
	 */
	void requestNext() {
		result |= 4; // RESULT_NEXT
	};
	
	/**
	 * resets the clip to the view and paints the cursor.
	 */
	void paint(Graphics g) {
		MainCanvas.applyViewClip(g);
		paintCursor(g);
	};
	
	
	/********************************************************************************************
	 * These are the auxiliary card graphics methods:
	 ********************************************************************************************/
	
	/**
	 * draws a card at grid coordinates (x in steps of 10 pixels, y in steps of 6 pixels).
	 */
	static void drawTile(Graphics g, int x, int y, int item) {
		if(isOffscreen(x, y)) return;
		// Grid steps are 10 by 6 pixels with a 6-pixel top margin; e.g. grid (2, 4) is drawn at
		// offsetX + 20, 30.
		drawItem(g, x * 10 + offsetX, y * 6 + 6, item);
	};
	
	static void drawSelector(Graphics g, int x, int y) {
		if(isOffscreen(x, y)) return;
		int absX = x * 10 + offsetX;
		int absY = y * 6 + 6;
		// The card image is a strip of 20-pixel frames: face at 0, back at -20, and this selector
		// frame at -40.
		if(MainCanvas.setClipRect(g, absX, absY, 20, 25)) {
			g.drawImage(images[GameScreen.CARD], absX - 40, absY, 
				Graphics.LEFT | Graphics.TOP);
		}
	};
	
	/**
	 * This method will draw the cursor marks itself
	 */
	static void drawCell(Graphics g, int x, int y, int type) {
		// first, a full screen bounding box.
		MainCanvas.applyViewClip(g);
		
		int absX = x * 10 + offsetX;
		int absY = y * 6 + 6;
		int width = 20;
		// Onboard types have a card below whose row starts 12 pixels lower, so only that strip is
		// outlined.
		int height = 25;
		// make the rectangle smaller.
		if((type == CELL_CURSOR_ONBOARD) || (type == CELL_SELECTED_ONBOARD))
			height = 12;
		
		if(!isOffscreen(x, y)) {
			// first, a border
			switch(type) {
			case CELL_CURSOR_ONBOARD:
			case CELL_CURSOR_OFFBOARD:
				// Bit 0 of the frame counter alternates the two colours every frame; bit 1 below
				// shows the arrow on alternate pairs of frames.
				if((MainCanvas.frm_cnt & 1) == 0)
					g.setColor(0xff0000);
				else
					g.setColor(0xffff00);
				break;
			case CELL_SELECTED_ONBOARD:
			case CELL_SELECTED_OFFBOARD:
				if((MainCanvas.frm_cnt & 1) == 0)
					g.setColor(0x00CCFF);
				else
					g.setColor(0x006666);
				break;
			}
			// and now the bordered rectangle
			g.drawRect(absX, absY, width - 1, height - 1);
		}
		// and then an arrow.
		if (((MainCanvas.frm_cnt & 2) == 0)&&drawExtras) {
			// Arrows mark a cell beyond the top or bottom of the view; +3 centres the 14-pixel
			// arrow on the 20-pixel card.
			if(absY < 0) {
				absX = absX + 3;
				absY = 0;
				MainCanvas.setClipRect(g, absX, absY, 14, 7);
				// The arrow image is read in 7-pixel bands: type / 2 for the top edge, 2 + type /
				// 2 for the bottom edge.
				g.drawImage(images[CURSOR], absX, absY + (-1)*(type/2)*7, 
					Graphics.LEFT | Graphics.TOP);
			}
			if(absY + height >= MainCanvas.screen_y) {
				absX = absX + 3;
				absY = MainCanvas.screen_y - 7;
				MainCanvas.setClipRect(g, absX, absY, 14, 7);
				g.drawImage(images[CURSOR], absX, absY + (-1)*(2+type/2)*7, 
					Graphics.LEFT | Graphics.TOP);
			}
		}
	};

	/**
	 * draws the current table card to some draw coordinates.
	 * does NOT compensate for any values in any direction.
	 * does not set or affect state.
	 */
	static void drawItem(Graphics g, int sx, int sy, int item) {
		// empty slot
		if(item == 128) return;
		if(Deck.isFaceUp(item)) {
			// bounding box set up
			if(MainCanvas.setClipRect(g, sx, sy, 20, 25)) {
				g.drawImage(images[CARD], sx, sy, Graphics.LEFT | Graphics.TOP);
			}
			// rank glyph on the left
			int nsx = sx + 2;
			int nsy = sy + 2;
			// MARK_SS is a grid of 8-pixel glyphs, with the column chosen by rank and the row by
			// suit.
			if(MainCanvas.setClipRect(g, nsx, nsy, 8, 8))
				g.drawImage(images[MARK_SS], nsx - (Deck.rankOf(item) * 8), 
					nsy - (Deck.suitOf(item) * 8), 
					Graphics.LEFT | Graphics.TOP);
			// suit glyph on the right
			int rsx = sx + 11;
			int rsy = sy + 2;
			// Column 13, past the rank columns, holds the suit glyph.
			if(MainCanvas.setClipRect(g, rsx, rsy, 8, 8))
				g.drawImage(images[MARK_SS], rsx - (13 * 8), 
					rsy - (Deck.suitOf(item) * 8), 
					Graphics.LEFT | Graphics.TOP);
		}
		else
		{
			// face down:
			if(MainCanvas.setClipRect(g, sx, sy, 20, 25)) {
				// The card back is the second 20-pixel frame of the card image.
				g.drawImage(images[CARD], sx - 20, sy, Graphics.LEFT | Graphics.TOP);
			}
		}
		return;
	};
	
	/**
	 *  determine if a card at these grid coordinates lies outside the view
	 */
	static boolean isOffscreen(int x, int y) {
		// return true if it cannot be seen
		if(x * 10 + offsetX > MainCanvas.screen_x) return true;
		// A card spans 20 by 25 pixels, so it counts as visible until it is wholly past an edge.
		if(x * 10 + 20 + offsetX < 0) return true;
		if(y * 6 + 6 > MainCanvas.screen_y) return true;
		if(y * 6 + 25 + 6 < 0) return true;
		return false;
	};
	
}; // end class.

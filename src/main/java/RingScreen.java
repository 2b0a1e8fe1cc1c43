import javax.microedition.lcdui.Graphics;

class RingScreen extends GameScreen {
	/**
	 * Thirteen piles: 0 to 11 around the ring and 12 in the centre, placed by xPos and yPos.
	 */
	Deck[] cells = new Deck[13];
	Deck[] cellsBackup = new Deck[13];
	int cursor;
	int savedCursor;
	int focus;
	int lives;
	
	RingScreen() {
		for(int i=0; i<13; i++) {
			cells[i] =new Deck();
			cellsBackup[i] = new Deck();
		}
		setColumns(13);
	};
	
	void onStart() {
		// make 4 parts of 13 items from the tiles, as resetAll filled them.
		// Card i*13 + j goes to pile j, so each pile gets four cards from the first 52 of tiles.
		for(int i=0; i<13; i++) cells[i].clear();
		for(int i=0; i<4; i++) 
			for(int j=0; j<13; j++)
				cells[j].addLast(tiles.cardAt((i*13)+j));
		// everything is face down, so hide it.
		for(int i=0; i<13; i++) 
			cells[i].setAllFaceDown();
		// turn up the top card of the centre pile.
		cells[12].setLastFaceUp();
		cursor = 12;
		focus = 12;
		backupCells();
		// Lives are 3 for easy, 1 for middle and 0 for any other mode.
		switch(mode) {
		case MODE_EASY: lives = 3; break;
		case MODE_MIDDLE: lives = 1; break;
		default: lives = 0; break;
		}
		// the start state is gamePlaying.
		setPendingState(GAME_PLAYING);
	};
	
	/**
	 * reports the picked position for the state just entered.
	 */
	void onEnter() {
		switch(state) {
		case GAME_PLAYING:
			setPicked(3, 1);
			break;
		default:
			break;
		}
	};

	// back up all of the RingScreen stacks
	void backupCells() {
		for(int i=0; i<13; i++)
			cellsBackup[i].copyFrom(cells[i]);
		savedCursor = cursor;
	};
	
	// restore the backups to these cells.
	void restoreCells() {
		for(int i=0; i<13; i++)
			cells[i].copyFrom(cellsBackup[i]);
		// Undo restores the piles and cursor; focus and lives keep their current values.
		cursor = savedCursor;
		requestNext();
	};
	
	void handleInput(int keyPushed, int keyDown, int keyState) {
		switch(state) {
		case GAME_PLAYING:
			// 1. movement commands
			if((keyState & KEY_UP) != 0) {
				// UP steps focus toward pile 11 at the top, DOWN toward 5 at the bottom, LEFT
				// toward 8 at the left and RIGHT toward 2 at the right.
				moveUp();
				break;
			}
			if((keyState & KEY_DOWN) != 0) {
				moveDown();
				break;
			}
			if((keyState & KEY_LEFT) != 0) {
				moveLeft();
				break;
			}
			if((keyState & KEY_RIGHT) != 0) {
				moveRight();
				break;
			}
			
			// 2. accept modes
			if(keyPushed == KEY_INPUT_PRESSED) {
				// 2.1 move the card if its rank matches the focused pile
				if(Deck.rankOf(cells[cursor].lastCard()) == focus) {
					// Backed up before the move, so undo returns to this point.
					backupCells();
					requestNext();
					int any = cells[cursor].removeLast();
					cells[focus].addFirst(any);
					// A face-up top means this pile is finished; otherwise play continues from its
					// newly turned top card.
					if(cells[focus].isLastFaceUp()) {
						advanceTurn();
					} else {
						cursor = focus;
						cells[focus].setLastFaceUp();
					}
				}
				break;
			}
			
			// 3. cancel modes
			if(keyState == KEY_SOFT2) {
				// 3.1 undo card removal
				restoreCells();
				break;
			}
			break;
		default:
			break;
		} // end state switch.
	};

	void advanceTurn() {
		for(int i=0; i<13; i++) {
			if(cells[i].isLastFaceDown()) {
				// Takes the first pile whose top is still face down; with no lives left the game
				// is lost, otherwise a life is spent to open it.
				if (lives==0) setLost();
				else
				{
					focus = i;
					cursor = focus;
					cells[focus].setLastFaceUp();
					lives--;
				}
				return;
			}
		}
		// no down
		setWon();
	};
	
	void moveUp() {
		switch(focus) {
		case 0: focus = 11; break;
		case 1: focus = 0; break;
		case 2: focus = 1; break;
		case 3: focus = 2; break;
		case 4: focus = 3; break;
		case 5: focus = 12; break;
		case 6: focus = 7; break;
		case 7: focus = 8; break;
		case 8: focus = 9; break;
		case 9: focus = 10; break;
		case 10: focus = 11; break;
		case 11: focus = 11; break;
		case 12: focus = 11; break;
		}
	};
	
	void moveDown() {
		switch(focus) {
		case 0: focus = 1; break;
		case 1: focus = 2; break;
		case 2: focus = 3; break;
		case 3: focus = 4; break;
		case 4: focus = 5; break;
		case 5: focus = 5; break;
		case 6: focus = 5; break;
		case 7: focus = 6; break;
		case 8: focus = 7; break;
		case 9: focus = 8; break;
		case 10: focus = 9; break;
		case 11: focus = 12; break;
		case 12: focus = 5; break;
		}
	};
	
	void moveLeft() {
		switch(focus) {
		case 0: focus = 11; break;
		case 1: focus = 0; break;
		case 2: focus = 12; break;
		case 3: focus = 4; break;
		case 4: focus = 5; break;
		case 5: focus = 6; break;
		case 6: focus = 7; break;
		case 7: focus = 8; break;
		case 8: focus = 8; break;
		case 9: focus = 8; break;
		case 10: focus = 9; break;
		case 11: focus = 10; break;
		case 12: focus = 8; break;
		}
	};
	
	void moveRight() {
		switch(focus) {
		case 0: focus = 1; break;
		case 1: focus = 2; break;
		case 2: focus = 2; break;
		case 3: focus = 2; break;
		case 4: focus = 3; break;
		case 5: focus = 4; break;
		case 6: focus = 5; break;
		case 7: focus = 6; break;
		case 8: focus = 12; break;
		case 9: focus = 10; break;
		case 10: focus = 11; break;
		case 11: focus = 0; break;
		case 12: focus = 2; break;
		}
	};
	
	/**
	 * draw the ring, which is done by adding cards for all of the stacks,
	 * from the top of the screen downwards.
	 */
	private final static int[] drawOrder = {
		11, 10, 0, 9, 1, 8, 12, 2, 7, 3, 6, 4, 5
	};
	/**
	 * Grid positions by pile index; x from 0 to 12 spans the 13 columns set in the constructor.
	 */
	private final static int[] xPos = {
		9, 11, 12, 11, 9, 6, 3, 1, 0, 1, 3, 6, 6
	};
	private final static int[] yPos = {
		1, 5, 11, 17, 21, 22, 21, 17, 11, 5, 1, 0, 11
	};
	void paintBackground(Graphics g) {
		// drawOrder lists piles by yPos from the top down, so lower piles are drawn over higher
		// ones.
		for(int i=0; i<drawOrder.length; i++) {
			// allow the cards to overlap.
			for(int j=0; j<cells[drawOrder[i]].size(); j++) {
			// Each card sits one grid row (6 pixels) below the one before, fanning the pile
			// downward.
			drawTile(g, xPos[drawOrder[i]], yPos[drawOrder[i]]+j, cells[drawOrder[i]].cardAt(j));
			}
		}
	};
	
	void paintCursor(Graphics g) {
		// This screen draws no edge arrows.
		drawExtras = false;
		// mark the top card of the cursor pile and of the focused pile.
		int handleSide = cells[cursor].size()-1;
		// An empty pile marks its base position.
		if (handleSide < 0) handleSide = 0;
		drawCell(g, xPos[cursor], yPos[cursor] + handleSide, CELL_SELECTED_OFFBOARD);
		handleSide = cells[focus].size()-1;
		if (handleSide < 0) handleSide = 0;
		drawCell(g, xPos[focus], yPos[focus] + handleSide, CELL_CURSOR_OFFBOARD);
	};
	
	void paintFront(Graphics g) {
	};
}; // end class.

import javax.microedition.lcdui.Graphics;

// Pair-matching game: the cards are laid out five to a row, and two
// neighbouring cards of the same rank are removed together.
class BoardScreen extends GameScreen {
	Deck board = new Deck(); // cards on the board
	Deck backup = new Deck(); // one-level undo backup
	/**
	 * Both indexes count in reading order, five cards per row, so the row is index / 5 and the
	 * column is index % 5.
	 */
	int selected;		// when in selected, which card (index) we are examining
	int cursor;			// which card (index) we are on
	
	
	BoardScreen() {
		// Five cards two grid columns apart span 9 columns (100 pixels), which setColumns centres;
		// loadResources must have set screenWidth first.
		setColumns(9);
	};
	
	/**
	 * given the current difficulty, removes the highest ranks from the deck.
	 * does not change the game state.
	 */
	void onReset() {
		// Ranks above limit are removed in all four suits, where a card is rank + (suit << 4).
		// Middle drops 12, 11 and 10 (12 cards), easy drops 12 down to 7 (24 cards), and any other
		// mode drops none.
		int limit = 12;
		if(mode==MODE_MIDDLE) limit = 9;
		if(mode==MODE_EASY) limit = 6;
		for(int i=12; i>limit; 		i--)
			for(int j=0; j<4; 		j++)
				tiles.removeAt(tiles.indexOfCard((i + (j << 4))));
	};
	
	/**
	 * Given the deck set up by onReset,
	 *  initializes variables, backs up the deck, and sets the game state to playing.
	 */
	void onStart() {
		board.copyFrom(tiles);
		// everything is face up, so we can draw it.
		board.setAllFaceUp();
		// The backup starts as the full board, so an undo before any match restores the same
		// board.
		backupBoard();
		selected = 0;
		cursor = 0;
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
		case GAME_PLAYING_SELECTED:
			setPicked(2, 1);
			break;
		default:
			break;
		}
	};
	
	// save/restore the backups
	void backupBoard() {
		backup.copyFrom(board);
	};
	void restoreBoard() {
		board.copyFrom(backup);
		requestNext();
	};
	
	
	void handleInput(int keyPushed, int keyDown, int keyState) {
		switch(state) {
		case GAME_PLAYING:
			// 1. movement commands
			if((keyState & KEY_UP) != 0) {
				moveCursor(-5); // -5
				break;
			}
			if((keyState & KEY_DOWN) != 0) {
				moveCursor(5); // +5
				break;
			}
			if((keyState & KEY_LEFT) != 0) {
				moveCursor(-1); // -1
				break;
			}
			if((keyState & KEY_RIGHT) != 0) {
				moveCursor(1); // +1
				break;
			}
			
			// 2. accept modes
			if(keyPushed == KEY_INPUT_PRESSED) {
				// 2.1 select the card under the cursor
				selected = cursor;
				setPendingState(GAME_PLAYING_SELECTED);
				break;
			}
			
			// 3. cancel modes
			if(keyState == KEY_SOFT2) {
				// 3.1 undo card removal
				restoreBoard();
				break;
			}
			break;
		case GAME_PLAYING_SELECTED:
			// 1. movement commands, must be legal
			if((keyState & KEY_UP) != 0) {
				moveCursor(-5);
				break;
			}
			if((keyState & KEY_DOWN) != 0) {
				moveCursor(5);
				break;
			}
			if((keyState & KEY_LEFT) != 0) {
				moveCursor(-1);
				break;
			}
			if((keyState & KEY_RIGHT) != 0) {
				moveCursor(1);
				break;
			}
			// 2. accept modes
			if(keyPushed == KEY_INPUT_PRESSED) {
				// 2.1 the same card again cancels, another card may be a match
				if(selected == cursor) {
					// remove selection.
					setPendingState(GAME_PLAYING);
				}
				else if(canSwap(cursor, selected)) {
					// clicked on other card, it was a match.
					backupBoard();
					// then we must find the correct order for removal.
					if(cursor > selected) {
						// Remove the higher index first; removing the lower one first would shift
						// the other card down by one.
						board.removeAt(cursor);
						board.removeAt(selected);
						requestNext();
					}
					else {
						board.removeAt(selected);
						board.removeAt(cursor);
						requestNext();
					}
					// then check to see if we won, or lost, and if not, we're still playing.
					if (cursor >= board.size())
						cursor = board.size()-1; // bring the cursor back
					// On an empty board the clamp above leaves cursor at -1, and the win branch
					// resets it. setWon and setLost replace result, so the next flag set above is
					// not reported.
					if (board.size()==0) {
						// that was the last card, we won
						setWon();
						cursor = 0;
						selected = 0;
						break;
					}
					else if(!hasMoves()) {
						// we lost
						setLost();
						cursor = 0;
						selected = 0;
						break;
					}
					// we're still playing, selection cancelled
					setPendingState(GAME_PLAYING);
				}
				break;
			}
			
			// 3. cancel modes
			if(keyState == KEY_SOFT2) {
				// 3.1 un select
				setPendingState(GAME_PLAYING);
				break;
			}
			break;
		} // end state switch.
	};
	
	/**
	 * do these two cards match?
	 * (if the card DNE, return false)
	 */
	boolean canSwap(int player, int target) {
		// off the edge of the stack.
		if((player >= board.size())||(player < 0)) return false;
		if((target >= board.size())||(target < 0)) return false;
		// compare ranks
		if(Deck.rankOf(board.cardAt(player)) != Deck.rankOf(board.cardAt(target))) return false;
		return true;
	};
	
	/**
	 * are there any possible moves to be made on the board?
	 */
	boolean hasMoves() {
		// for each card, look at its neighbours to the right and below,
		// and determine if they are a match.
		for(int i=0; i<board.size(); i++) {
			// Only the right, down-left, down and down-right neighbours are checked, since each
			// other pair is seen from its other card. The column tests stop a pair from wrapping
			// across a row end, e.g. 4 and 5.
			if(canSwap(i, i+1) && ((i %5) != 4)) return true;
			if(canSwap(i, i+4) && ((i %5) != 0)) return true;
			if(canSwap(i, i+5)) return true;
			if(canSwap(i, i+6) && ((i %5) != 4)) return true;
		}
		return false;	
	};
	
	/**
	 * tries to move the cursor, staying on the board;
	 * while a card is selected, only onto its neighbours.
	 */
	void moveCursor(int steps) {
		// In the playing state, left and right may cross a row end, e.g. from 4 to 5.
		if(((cursor + steps) < 0))return;
		if(((cursor + steps) >= board.size()))return;
		if(state==GAME_PLAYING_SELECTED) {
			// we allow cell2cell moves, but only to neighbouring cells
			int rel = cursor + steps - selected;
			// While selected, only the eight cells around the selected card, or the card itself,
			// are reachable.
			if((rel != -6) && (rel!= -5) && (rel != -4)
				&& (rel != -1) && (rel != 0) && (rel != 1)
				&& (rel != 4) && (rel != 5) && (rel != 6))
				return;
			// we cannot cursor wrap.
			if((selected % 5) == 0) {
				// Column 0 has no left neighbours, so rel -6, -1 and 4 would land in the last
				// column of another row.
				if(rel == -6) return;
				if(rel == -1) return;
				if(rel == 4) return;
			}
			if((selected % 5) == 4) {
				// Column 4 likewise has no right neighbours.
				if(rel == -4) return;
				if(rel == 1) return;
				if(rel == 6) return;
			}
		}
		cursor += steps;
	};
	
	void paintBackground(Graphics g) {
		for(int i=0; i<board.size(); i++) {
			// Cards are drawn in index order and rows are 12 pixels apart, so each row hides the
			// lower part of the 25-pixel cards above.
			drawTile(g, (i % 5)*2, (i / 5)*2, board.cardAt(i));
		}
	};
	
	void paintCursor(Graphics g) {
		if(state == GAME_PLAYING_SELECTED) {
			// With a card below, only the uncovered 12-pixel strip is outlined; otherwise the
			// whole card is.
			if ((selected + 5) >= board.size()) 
				drawCell(g, (selected % 5)*2, (selected / 5)*2, GameScreen.CELL_SELECTED_OFFBOARD);
			else 
				drawCell(g, (selected % 5)*2, (selected / 5)*2, GameScreen.CELL_SELECTED_ONBOARD);
		}
		if((cursor + 5) >= board.size()) 
			drawCell(g, (cursor % 5)*2, (cursor / 5)*2, GameScreen.CELL_CURSOR_OFFBOARD);
		else
			drawCell(g, (cursor % 5)*2, (cursor / 5)*2, GameScreen.CELL_CURSOR_ONBOARD);

	}
	
	void paintFront(Graphics g) {
	};
}
; // end class.

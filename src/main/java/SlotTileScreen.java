/*
 * Runs a patience game on a single line of cards drawn eight per row. A card can be laid onto a
 * card one or three places away when rank or suit agree, and the game is won once one card
 * remains. onReset thins the deck by mode, and onStart copies it into board. handleInput
 * alternates between state 0, where the cursor moves freely to choose a card, and state 1, where
 * stepCursor limits it to partner positions. mergeTiles snapshots board into savedTiles before
 * changing it, and the soft key in state 0 restores that snapshot.
 */
import javax.microedition.lcdui.Graphics;

class SlotTileScreen extends GameScreen {
    Deck board = new Deck();
    Deck savedTiles = new Deck();

    int markIndex;
    int cursor;

    SlotTileScreen() {

        setColumns(15);
        drawExtras=false;
    }

    void onReset() {
        // Mode 1 removes the 13 cards 48 to 60, and mode 0 also removes 32 to 44; other modes keep
        // the full deck.
        if(mode==1)
        for (int i = 0; i <= 12; i++)
            tiles.removeAt(tiles.indexOfCard(i + 48));
        
        
         if(mode==0)
        for (int i = 0; i <= 12; i++)
        {
            tiles.removeAt(tiles.indexOfCard(i + 32));
            tiles.removeAt(tiles.indexOfCard(i + 48));
        }
    }

    void onStart() {
        board.copyFrom(tiles);
        board.setAllFaceUp();

        // The snapshot is taken before the first move, so undo can return to the deal.
        saveState();
        markIndex = 0;
        cursor = 0;
        setPendingState(0);
    }

    void onEnter() {
        switch (state) {
            case 0:
                setPicked(3, 1);
                break;
            case 1:
                setPicked(2, 1);
                break;
        }
    }

    void saveState() {
        savedTiles.copyFrom(board);
    }

    void restoreState() {
        board.copyFrom(savedTiles);
        requestNext();
    }

    void handleInput(int keyPushed, int keyDown, int keyState) {
        switch (state) {
            case 0:
                // In state 0 the cursor moves by one or eight, and shiftCursor clamps it rather
                // than wrapping.
                if ((keyState & KEY_UP) != 0)
                    shiftCursor(-8);
                else if ((keyState & KEY_DOWN) != 0)
                    shiftCursor(8);
                else if ((keyState & KEY_LEFT) != 0)
                    shiftCursor(-1);
                else if ((keyState & KEY_RIGHT) != 0)
                    shiftCursor(1);
                else if (keyPushed == KEY_INPUT_PRESSED) {
                    {
                        // No emptiness test is needed, because merges remove cards instead of
                        // leaving markers.
                        markIndex = cursor;
                        setPendingState(1);
                        return;
                    }
                } else if (keyState == KEY_SOFT2) {
                    restoreState();
                    break;
                }
                break;

            case 1:
                // No else links the arrow keys to the press below, so one call can both step and
                // press.
                if ((keyState & KEY_LEFT) != 0) {
                    stepCursor(-1);
                } else if ((keyState & KEY_RIGHT) != 0) {
                    stepCursor(1);
                }
                if (keyPushed == KEY_INPUT_PRESSED) {
                    // A merge can only happen where stepCursor can put the cursor: one or three
                    // places from the mark.
                    if (cursor == markIndex) {
                        setPendingState(0);
                    } else if (tryMergeMatch()) {
                        if (isSingleTile()) {
                            setWon();
                        } else if (hasNoNeighborMatch()) {
                            setLost();
                        } else {
                            setPendingState(0);
                        }
                    }
                } else if (keyState == KEY_SOFT2) {
                    setPendingState(0);
                }
                break;

        }
    }

    /**
     * Rank is compared first, then suit. Either match merges, so the order changes nothing in the
     * result.
     */
    boolean tryMergeMatch() {
        if (Deck.rankOf(board.cardAt(markIndex)) == Deck.rankOf(
                board.cardAt(cursor))) {
            mergeTiles();
            requestNext();
            return true;
        }

        if (Deck.suitOf(board.cardAt(markIndex)) == Deck.suitOf(
                board.cardAt(cursor))) {
            mergeTiles();
            requestNext();
            return true;
        }

        return false;
    }

    void mergeTiles() {
        //decide drop order
        saveState();
        // The card at the higher index always ends up on the lower one, whichever was marked.
        // Removing the higher index first leaves the lower index unshifted, so setAt still hits
        // the right card. Example: mark 5 and cursor 2 remove card 5 and write it over card 2, and
        // the board shrinks by one.
        if (markIndex > cursor) {
            int card = board.removeAt(markIndex);
            board.setAt(card, cursor);
        } else {
            int card = board.removeAt(cursor);
            board.setAt(card, markIndex);

        }

        // repair cursor bounds
        if (cursor >= board.size()) cursor = board.size() - 1;
    }

    boolean isSingleTile() {
        if (board.size() == 1) return true;
        return false;
    }

    /**
     * Returns false as soon as any card shares rank or suit with the card one or three places
     * after it. With fewer than four cards, the second loop does not run.
     */
    boolean hasNoNeighborMatch() {
        for (int i = 0; i < board.size() - 1; i++) {
            int card = board.cardAt(i);
            if (Deck.rankOf(board.cardAt(i + 1)) == Deck.rankOf(card))
                return false;
            if (Deck.suitOf(board.cardAt(i + 1)) == Deck.suitOf(card))
                return false;
        }

        for (int i = 0; i < board.size() - 3; i++) {
            int card = board.cardAt(i);
            if (Deck.rankOf(board.cardAt(i + 3)) == Deck.rankOf(card))
                return false;
            if (Deck.suitOf(board.cardAt(i + 3)) == Deck.suitOf(card))
                return false;
        }
        return true;
    }

    /**
     * Pressing right cycles the offset from the mark through 0, +1, +3, -3, -1 and back to 0; left
     * runs the same cycle backwards. The loop steps past offsets that fall off the board and ends
     * because offset 0 is always in range. Example: with mark 0 and left pressed, -1 and -3 are
     * skipped and the cursor lands on 3.
     */
    void stepCursor(int delta) {
        do {
            int d = cursor - markIndex;
            if (delta > 0)
                switch (d) {
                    case 1:
                        cursor = markIndex + 3;
                        break;
                    case -1:
                        cursor = markIndex + 0;
                        break;
                    case 0:
                        cursor = markIndex + 1;
                        break;
                    case 3:
                        cursor = markIndex - 3;
                        break;
                    case -3:
                        cursor = markIndex - 1;
                        break;
                }
            else
                switch (d) {
                    case 1:
                        cursor = markIndex + 0;
                        break;
                    case -1:
                        cursor = markIndex - 3;
                        break;
                    case 0:
                        cursor = markIndex - 1;
                        break;
                    case 3:
                        cursor = markIndex + 1;
                        break;
                    case -3:
                        cursor = markIndex + 3;
                        break;
                }
        }
        while (cursor < 0 || cursor >= board.size());
    }

    /**
     * Clamps to the board ends: with 20 cards, cursor 17 plus 8 stops at 19.
     */
    void shiftCursor(int delta) {
        cursor += delta;

        if (cursor >= board.size())
            cursor = board.size() - 1;

        if (cursor < 0)
            cursor = 0;
    }

    void paintBackground(Graphics g) {
        for (int t = 0; t < board.size(); t++) {
            // Every card is drawn, since board holds no empty markers.
            drawTile(g, (t % 8) * 2, t / 8 * 4, board.cardAt(t));
        }
    }

    void paintCursor(Graphics g) {
        drawExtras = false;
        // The marked card gets style 3 while its partner is being chosen.
        if (state == 1)
            drawCell(g, (markIndex % 8) * 2, markIndex / 8 * 4,
                    3);
        drawCell(g, (cursor % 8) * 2, cursor / 8 * 4, 1);
    }

    void paintFront(Graphics g) {
    }
}

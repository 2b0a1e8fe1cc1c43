/*
 * Runs a Klondike-style solitaire board: a stock, a waste pile, seven tableau columns split into
 * face-down (hidden) and face-up (open) decks, and four foundations indexed by suit. onStart deals
 * the cards and takes a snapshot. handleInput then switches on GameScreen.state: state 1 settles
 * the board automatically, state 2 picks a source, state 3 picks a target, and states 5 and 6 draw
 * extra cards. Player draws and card moves call saveState before changing the decks, so KEY_SOFT2
 * can bring back the previous layout through restoreState. The paint methods map the same decks
 * onto a grid where each column is two cells wide.
 */
import javax.microedition.lcdui.Graphics;

class GameBoard extends GameScreen {
    int selectedSource; // column index, or 10 for the waste pile
    /**
     * Card value copied from the top of the source when it is picked; tryMoveToFoundation places
     * this value, and cursor row 4 uses its suit.
     */
    int selectedCard;
    /**
     * Tableau column under the cursor, from 0 to 6; moveCursor wraps it around.
     */
    int cursor;
    /**
     * Row the cursor is on: 0 tableau columns, 1 stock, 2 waste, 4 foundations (state 3 only).
     */
    int cursorRow;
    /**
     * Set when state 1 is entered, so the first handleInput call in that state does nothing.
     */
    boolean skipNext;

    Deck stock = new Deck();
    Deck waste;
    Deck[] hiddenColumns;
    Deck[] openColumns;
    Deck[] foundations;
    /**
     * The saved decks mirror the live ones and hold a single undo snapshot; each saveState
     * overwrites it, so only the latest layout can be restored.
     */
    Deck savedStock = new Deck();
    Deck savedWaste;
    Deck[] savedHidden;
    Deck[] savedOpen;
    Deck[] savedFoundations;

    /**
     * Allocates every live deck together with a matching snapshot deck, so saveState and
     * restoreState can copy deck by deck.
     */
    GameBoard() {
        int i;
        this.waste = new Deck();
        this.savedWaste = new Deck();
        this.hiddenColumns = new Deck[7];
        this.savedHidden = new Deck[7];
        this.openColumns = new Deck[7];
        this.savedOpen = new Deck[7];
        for (i = 0; i < 7; i++) {
            this.hiddenColumns[i] = new Deck();
            this.savedHidden[i] = new Deck();
            this.openColumns[i] = new Deck();
            this.savedOpen[i] = new Deck();
        }
        this.foundations = new Deck[4];
        this.savedFoundations = new Deck[4];
        for (i = 0; i < 4; i++) {
            this.foundations[i] = new Deck();
            this.savedFoundations[i] = new Deck();
        }
        setColumns(13);
    }

    @Override
    void onStart() {
        // Starts from a copy of GameScreen.tiles as the full stock, then empties every pile so a
        // restart keeps no cards from the previous game.
        stock.copyFrom(GameScreen.tiles);
        waste.clear();
        for (int i = 0; i < 7; ++i) {
            hiddenColumns[i].clear();
            openColumns[i].clear();
        }

        for (int i = 0; i < 4; ++i) {
            foundations[i].clear();
        }

        // Deals a triangle: pass i gives one card to each column from i to 6, so column j ends
        // with j+1 face-down cards, 28 in all, taken from the front of the stock.
        for (int i = 0; i < 7; ++i) {
            for (int j = i; j < 7; ++j) {
                int card = stock.removeFirst();
                hiddenColumns[j].addLast(card);
            }
        }

        // Turns the top hidden card of each column into its single open card before the snapshot,
        // so an undo never goes back to columns with no cards showing.
        flipHiddenCards();
        saveState();

        selectedSource = 0;
        cursor = 0;
        setPendingState(0);
        cursorRow = 0;
    }

    @Override
    void onEnter() {
        switch (GameScreen.state) {
            case 0: {
                setPicked(0, 0);
                break;
            }
            case 1: {
                skipNext = true;
                break;
            }
            case 2: {
                // Row 4 exists only while a target is chosen, so returning to state 2 from the
                // foundation row moves the cursor to the waste row.
                if (cursorRow == 4) {
                    setCursorRow(2);
                }
                setPicked(3, 1);
                break;
            }
            case 3: {
                setPicked(2, 1);
                break;
            }
            case 5: 
            case 6: {
                setPicked(0, 0);
            }
        }
    }

    /**
     * Copies every live deck into its snapshot deck; callers run it only once a move is certain,
     * so a rejected move never overwrites the snapshot.
     */
    void saveState() {
        savedStock.copyFrom(stock);
        savedWaste.copyFrom(waste);
        for (int i = 0; i < 7; ++i) {
            savedHidden[i].copyFrom(hiddenColumns[i]);
            savedOpen[i].copyFrom(openColumns[i]);
        }
        for (int i = 0; i < 4; ++i) {
            savedFoundations[i].copyFrom(foundations[i]);
        }
    }

    /**
     * Reverse of saveState; the snapshot is left as it is, so undoing again restores the same
     * layout. Ends with requestNext, as the other deck-changing paths do.
     */
    void restoreState() {
        stock.copyFrom(savedStock);
        waste.copyFrom(savedWaste);
        for (int i = 0; i < 7; ++i) {
            hiddenColumns[i].copyFrom(savedHidden[i]);
            openColumns[i].copyFrom(savedOpen[i]);
        }
        for (int i = 0; i < 4; ++i) {
            foundations[i].copyFrom(savedFoundations[i]);
        }
        requestNext();
    }

    @Override
    void handleInput(int keyPushed, int keyDown, int keyState) {
        // keyPushed is compared with KEY_INPUT_PRESSED to confirm a choice, while keyState is
        // bit-tested for directions.
        switch (GameScreen.state) {
            case 0: {
                if (keyPushed != 0) {
                    setPendingState(1);
                }
                break;
            }
            case 1: {
                if (skipNext) {
                    skipNext = false;
                    break;
                }
                // One automatic step per call: every empty open column is refilled from its hidden
                // cards, or else one card goes to a foundation; the state stays 1, so later calls
                // go on until neither applies.
                if (flipHiddenCards() || autoMoveToFoundation()) {
                    break;
                }
                // The win check runs only when no automatic move is left; four full 13-card
                // foundations end the game, otherwise control passes to the player in state 2.
                if (foundations[0].size() == 13 && foundations[1].size() == 13 && foundations[2].size() == 13 && foundations[3].size() == 13) {
                    setWon();
                    break;
                }
                setPendingState(2);
                break;
            }
            case 2: {
                switch (cursorRow) {
                    case 0: {
                        // On row 0, up or down jumps to the stock row, and left or right steps
                        // through the seven columns.
                        if ((keyState & (KEY_UP | KEY_DOWN)) != 0) {
                            setCursorRow(1);
                            break;
                        }
                        if ((keyState & KEY_LEFT) != 0) {
                            moveCursor(-1);
                            break;
                        }
                        if ((keyState & KEY_RIGHT) != 0) {
                            moveCursor(1);
                            break;
                        }
                        // Picking a column records its top open card; an empty open column cannot
                        // be picked.
                        if (keyPushed == KEY_INPUT_PRESSED && openColumns[cursor].size() > 0) {
                            selectedSource = cursor;
                            selectedCard = openColumns[cursor].lastCard();
                            setPendingState(3);
                        }
                        break;
                    }
                    case 1: {
                        // From the stock, up or down returns to column 0, and left or right goes
                        // to the waste.
                        if ((keyState & (KEY_UP | KEY_DOWN)) != 0) {
                            cursor = 0;
                            setCursorRow(0);
                            break;
                        }
                        if ((keyState & (KEY_LEFT | KEY_RIGHT)) != 0) {
                            setCursorRow(2);
                            break;
                        }
                        if (keyPushed == KEY_INPUT_PRESSED) {
                            // An empty stock is refilled from the waste. Popping the waste top and
                            // appending it reverses the pile, so removeLast deals the cards again
                            // in their first draw order: waste a,b,c with c on top becomes stock
                            // c,b,a, and a is drawn first.
                            if (stock.size() == 0) {
                                int count = waste.size();
                                while (count > 0) {
                                    int card = waste.removeLast();
                                    stock.addLast(card);
                                    stock.setAllFaceDown();
                                    --count;
                                }
                                requestNext();
                                break;
                            }
                            // A normal draw moves the last card of the stock onto the waste, face
                            // up.
                            saveState();
                            int card = stock.removeLast();
                            waste.addLast(card);
                            waste.setFaceUp(waste.size() - 1);
                            requestNext();
                            // With mode 3 or higher, states 5 and 6 each draw one more card,
                            // giving three cards per press.
                            if (GameScreen.mode >= 3) {
                                setPendingState(5);
                                break;
                            }
                            setPendingState(1);
                        }
                        break;
                    }
                    case 2: {
                        // From the waste, up or down goes to column 1, and left or right goes back
                        // to the stock.
                        if ((keyState & (KEY_UP | KEY_DOWN)) != 0) {
                            cursor = 1;
                            setCursorRow(0);
                            break;
                        }
                        if ((keyState & (KEY_LEFT | KEY_RIGHT)) != 0) {
                            setCursorRow(1);
                            break;
                        }
                        // Picking the waste takes its top card and marks the source as 10.
                        if (keyPushed == KEY_INPUT_PRESSED && waste.size() > 0) {
                            selectedSource = 10;
                            selectedCard = waste.lastCard();
                            setPendingState(3);
                        }
                        break;
                    }
                }
                // Exactly KEY_SOFT2, not a bit test, undoes to the last snapshot after the row
                // handling has run.
                if (keyState != KEY_SOFT2) {
                    break;
                }
                restoreState();
                break;
            }
            case 3: {
                switch (cursorRow) {
                    case 0: {
                        // While a target is chosen, up or down from the columns moves to the
                        // foundation row.
                        if ((keyState & (KEY_UP | KEY_DOWN)) != 0) {
                            setCursorRow(4);
                            break;
                        }
                        if ((keyState & KEY_LEFT) != 0) {
                            moveCursor(-1);
                            break;
                        }
                        if ((keyState & KEY_RIGHT) != 0) {
                            moveCursor(1);
                            break;
                        }
                        if (keyPushed == KEY_INPUT_PRESSED) {
                            // Pressing on the source column cancels the pick; a rejected move
                            // stays in state 3 so another target can be tried.
                            if (selectedSource == cursor) {
                                setPendingState(2);
                                break;
                            }
                            if (tryMoveToColumn()) {
                                requestNext();
                                setPendingState(1);
                            }
                        }
                        break;
                    }
                    case 2: {
                        if ((keyState & (KEY_UP | KEY_DOWN)) != 0) {
                            cursor = 1;
                            setCursorRow(0);
                            break;
                        }
                        if ((keyState & (KEY_LEFT | KEY_RIGHT)) != 0) {
                            setCursorRow(4);
                            break;
                        }
                        // The waste is never a target, so pressing here only returns to state 2.
                        if (keyPushed == KEY_INPUT_PRESSED) {
                            setPendingState(2);
                        }
                        break;
                    }
                    case 4: {
                        if ((keyState & (KEY_UP | KEY_DOWN)) != 0) {
                            // Leaving the foundation row puts the cursor near that suit's
                            // foundation slot: column suit+2 is drawn at x 2*(suit+2), and the
                            // foundation at x 5+2*suit.
                            cursor = Deck.suitOf(selectedCard) + 2;
                            setCursorRow(0);
                            break;
                        }
                        // Only the foundation of the picked card's suit is tried; on success the
                        // game goes back to state 1 to settle the board.
                        if (keyPushed == KEY_INPUT_PRESSED && tryMoveToFoundation()) {
                            requestNext();
                            setPendingState(1);
                        }
                        break;
                    }
                }
                // In state 3, KEY_SOFT2 cancels the selection instead of undoing.
                if (keyState != KEY_SOFT2) {
                    break;
                }
                setPendingState(2);
                break;
            }
            // States 5 and 6 each draw one card if any remain, then chain 5 to 6 to 1; an empty
            // stock just skips the draw.
            case 5: {
                if (stock.size() != 0) {
                    int card = stock.removeLast();
                    waste.addLast(card);
                    waste.setFaceUp(waste.size() - 1);
                }
                requestNext();
                setPendingState(6);
                break;
            }
            case 6: {
                if (stock.size() != 0) {
                    int card = stock.removeLast();
                    waste.addLast(card);
                    waste.setFaceUp(waste.size() - 1);
                }
                requestNext();
                setPendingState(1);
                break;
            }
        }

    }

    /**
     * Tries to move the picked card or run onto column cursor and returns whether anything moved;
     * the snapshot is taken only after every check has passed.
     */
    boolean tryMoveToColumn() {
        if (selectedSource == 10) {
            int selected = waste.lastCard();
            if (openColumns[cursor].size() > 0) {
                int top = openColumns[cursor].lastCard();
                // A waste card going onto a non-empty column must be exactly one rank below the
                // top card and of the other colour, e.g. rank 6 onto rank 7.
                if (Deck.rankOf(top) - 1 != Deck.rankOf(selected)) {
                    return false;
                }
                if (Deck.isRed(top) && Deck.isRed(selected)) {
                    return false;
                }
                if (Deck.isBlack(top) && Deck.isBlack(selected)) {
                    return false;
                }
                saveState();
                waste.removeLast();
                openColumns[cursor].addLast(selected);
                return true;
            }
            // On an empty column, mode below 2 lets any card start it; otherwise only rank 12, the
            // highest rank a 13-card foundation holds.
            if (GameScreen.mode < 2) {
                saveState();
                int card = waste.removeLast();
                openColumns[cursor].addLast(card);
                return true;
            }
            if (Deck.rankOf(selected) == 12) {
                saveState();
                int card = waste.removeLast();
                openColumns[cursor].addLast(card);
                return true;
            }
        } else {
            int i;
            Deck from = openColumns[selectedSource];
            if (openColumns[cursor].size() > 0) {
                int top = openColumns[cursor].lastCard();
                // Scans the source's open cards from the top down for the one ranked exactly one
                // below the target top; cards of lower rank lie above it and move with it.
                // Example: target top rank 10, source ranks 9,8,7: ranks 7 and 8 are skipped, rank
                // 9 is found at index 0, and all three move. A higher rank before a match, or a
                // colour clash at the match, rejects the move.
                int index = from.size() - 1;
                while (index >= 0) {
                    int card = from.cardAt(index);
                    if (Deck.rankOf(top) - 1 > Deck.rankOf(card)) {
                        --index;
                        continue;
                    }
                    if (Deck.rankOf(top) - 1 < Deck.rankOf(card)) {
                        return false;
                    }
                    if (Deck.isRed(top) && Deck.isRed(card)) {
                        return false;
                    }
                    if (Deck.isBlack(top) && Deck.isBlack(card)) {
                        return false;
                    }
                    saveState();
                    // Each card taken from the end is inserted at the same position, so later
                    // cards land before earlier ones and the run keeps its order.
                    int insertPos = openColumns[cursor].size();
                    for (i = from.size() - 1; i >= index; --i) {
                        int card2 = from.removeLast();
                        openColumns[cursor].insertAt(card2, insertPos);
                    }
                    return true;
                }
                return false;
            }
            // Onto an empty column the whole open run moves, taken from the front so its order is
            // kept; with mode 2 and above its bottom card must be rank 12.
            if (GameScreen.mode < 2) {
                saveState();
                for (i = from.size() - 1; i >= 0; --i) {
                    int card = from.removeFirst();
                    openColumns[cursor].addLast(card);
                }
                return true;
            }
            if (Deck.rankOf(from.firstCard()) == 12) {
                saveState();
                for (i = from.size() - 1; i >= 0; --i) {
                    int card = from.removeFirst();
                    openColumns[cursor].addLast(card);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Foundations are indexed by suit and grow in rank order from 0, so a card fits when the pile
     * size equals its rank, e.g. rank 0 onto an empty pile or rank 3 onto a pile of three. The
     * card is then removed from its source, where it is the top card.
     */
    boolean tryMoveToFoundation() {
        Deck foundation = foundations[Deck.suitOf(selectedCard)];
        if (foundation.size() != Deck.rankOf(selectedCard)) {
            return false;
        }
        saveState();
        foundation.addLast(selectedCard);
        if (selectedSource == 10) {
            waste.removeLast();
        } else {
            openColumns[selectedSource].removeLast();
        }
        return true;
    }

    void setCursorRow(int value) {
        cursorRow = value;
    }

    void moveCursor(int dir) {
        // Adding 7 before the modulo keeps the result non-negative: cursor 0 moving left gives
        // (0+7-1)%7 = 6.
        cursor = (cursor + 7 + dir) % 7;
    }

    /**
     * Moves at most one card per call, checking the column tops first and then the waste top.
     */
    boolean autoMoveToFoundation() {
        int i;
        // min is the size of the smallest foundation; a card moves automatically only when its
        // rank is no higher than min. Example: sizes 3,2,4,2 give min 2, so a rank 2 card may move
        // but a rank 3 card waits.
        int min = 13;
        for (i = 0; i < 4; ++i) {
            if (min > foundations[i].size()) {
                min = foundations[i].size();
            }
        }
        for (i = 0; i < 7; ++i) {
            int card;
            int value;
            int rank;
            int suit;
            // Skips empty columns, cards that are not next for their suit, and cards ranked above
            // min.
            if (openColumns[i].size() <= 0 || foundations[suit = Deck.suitOf(card = openColumns[i].lastCard())].size() != (rank = Deck.rankOf(card)) || min < rank) continue;
            value = openColumns[i].removeLast();
            foundations[suit].addLast(value);
            requestNext();
            return true;
        }
        if (waste.size() > 0) {
            int value;
            int rank;
            int suit;
            int card = waste.lastCard();
            if (foundations[suit = Deck.suitOf(card)].size() == (rank = Deck.rankOf(card)) && min >= rank) {
                value = waste.removeLast();
                foundations[suit].addLast(value);
                requestNext();
                return true;
            }
        }
        return false;
    }

    /**
     * Refills every column whose open part is empty from its hidden part, all in one call, and
     * reports whether any column changed.
     */
    boolean flipHiddenCards() {
        boolean moved = false;
        for (int i = 0; i < 7; ++i) {
            if (!moveHiddenToOpen(openColumns[i], hiddenColumns[i])) continue;
            requestNext();
            moved = true;
        }
        return moved;
    }

    /**
     * Acts only when the open deck is empty and a hidden card remains; the last hidden card
     * becomes the single open card and is set face up.
     */
    boolean moveHiddenToOpen(Deck open, Deck hidden) {
        if (open.size() != 0) {
            return false;
        }
        if (hidden.size() == 0) {
            return false;
        }
        int card = hidden.removeLast();
        open.addLast(card);
        open.setAllFaceUp();
        return true;
    }

    @Override
    void paintBackground(Graphics g) {
        // Only the top card of the stock, the waste and each foundation is drawn; empty piles draw
        // nothing here.
        if (stock.size() > 0) {
            GameScreen.drawTile(g, 0, 0, stock.lastCard());
        }
        if (waste.size() > 0) {
            GameScreen.drawTile(g, 2, 0, waste.lastCard());
        }
        for (int i = 0; i < 4; ++i) {
            if (foundations[i].size() <= 0) continue;
            GameScreen.drawTile(g, 5 + i * 2, 0, foundations[i].lastCard());
        }
        // Hidden cards take one row each from row 5; the first open card follows directly, and
        // later open cards start one row further down, leaving a gap. Example: 2 hidden and 3 open
        // cards use rows 5, 6, 7, 9 and 10.
        for (int i = 0; i < 7; ++i) {
            int j;
            for (j = 0; j < hiddenColumns[i].size(); ++j) {
                GameScreen.drawTile(g, i * 2, 5 + j, hiddenColumns[i].cardAt(j));
            }
            if (openColumns[i].size() != 0) {
                GameScreen.drawTile(g, i * 2, 5 + hiddenColumns[i].size(), openColumns[i].cardAt(0));
            }
            for (j = 1; j < openColumns[i].size(); ++j) {
                GameScreen.drawTile(g, i * 2, 5 + hiddenColumns[i].size() + j + 1, openColumns[i].cardAt(j));
            }
        }
    }

    @Override
    void paintCursor(Graphics g) {
        // State 2 draws only the cursor cell; state 3 also marks the picked source with style 3.
        if (GameScreen.state == 2) {
            switch (cursorRow) {
                case 0: {
                    GameScreen.drawCell(g, cursor * 2, cursorY(cursor), 1);
                    break;
                }
                case 1: {
                    GameScreen.drawCell(g, 0, 0, 1);
                    break;
                }
                case 2: {
                    GameScreen.drawCell(g, 2, 0, 1);
                    break;
                }
            }
        }
        if (GameScreen.state == 3) {
            if (selectedSource == 10) {
                GameScreen.drawCell(g, 2, 0, 3);
            } else {
                GameScreen.drawCell(g, selectedSource * 2, cursorY(selectedSource), 3);
            }
            switch (cursorRow) {
                case 0: {
                    GameScreen.drawCell(g, cursor * 2, cursorY(cursor), 1);
                    break;
                }
                case 2: {
                    GameScreen.drawCell(g, 2, 0, 1);
                    break;
                }
                case 4: {
                    // On the foundation row the cursor sits on the slot of the picked card's suit,
                    // the only foundation tryMoveToFoundation uses.
                    GameScreen.drawCell(g, 5 + Deck.suitOf(selectedCard) * 2, 0, 1);
                    break;
                }
            }
        }
    }

    /**
     * Returns the grid row of a column's top open card, following the gap in paintBackground: a
     * single open card sits at 5+hidden, while longer runs end at 5+hidden+open (2 hidden and 3
     * open give row 10). An empty open part gives 5+hidden, where the first card would go.
     */
    int cursorY(int column) {
        int y;
        if (openColumns[column].size() == 1) {
            y = 5 + hiddenColumns[column].size() + openColumns[column].size() - 1;
        } else {
            y = 5 + hiddenColumns[column].size() + openColumns[column].size();
        }
        if (y < 0) {
            y = 0;
        }
        return y;
    }

    @Override
    void paintFront(Graphics g) {
        // Draws a selector frame at every slot, whether it is empty or not: the stock, the waste,
        // the four foundations and the head of each column.
        GameScreen.drawSelector(g, 0, 0);
        GameScreen.drawSelector(g, 2, 0);
        for (int i = 0; i < 4; ++i) {
            GameScreen.drawSelector(g, 5 + i * 2, 0);
        }
        for (int i = 0; i < 7; ++i) {
            GameScreen.drawSelector(g, i * 2, 5);
        }
    }
}

/*
 * Runs a grid puzzle where cards sit in cells laid out eight per row. A card may move into an
 * empty cell (value 128) only when it continues the rank sequence of the card to the left or right
 * of that cell. onReset deals and reshuffles until the deal is unsolved, and onStart copies the
 * deal into board and takes the first undo snapshot. handleInput then drives a two-state cycle:
 * state 0 picks a card and state 1 picks the empty target. Each move first copies board into
 * savedTiles, so the soft key restores the position before the last move.
 */
import javax.microedition.lcdui.Graphics;

class PairGridScreen extends GameScreen {
    /**
     * Live layout: index i is drawn at column (i % 8) * 2 and row i / 8 * 4, and 128 marks an
     * empty cell.
     */
    Deck board = new Deck();
    /**
     * Undo snapshot, rewritten by saveState before each move.
     */
    Deck savedTiles = new Deck();

    /**
     * Index of the card picked in state 0; it is only read while state is 1.
     */
    int markIndex;
    /**
     * Grid index, kept in 0..53 by moveCursor.
     */
    int cursor;

    PairGridScreen() {
        setColumns(15);
    }

    void onReset() {
        // Regenerates the deal until isSolved is false, so play never starts on a finished grid.
        do {
            tiles.fill(0);

            // Takes out the four cards 12, 28, 44 and 60 (12 plus row shifted left by four); the
            // six 128 entries added next become the empty cells.
            for (int row = 0; row < 4; row++) {
                tiles.removeAt(tiles.indexOfCard(12 + (row << 4)));
            }

            for (int i = 0; i < 6; i++) {
                tiles.addLast(128);
            }
            tiles.shuffle();
            tiles.setAllFaceUp();

            // Copied inside the loop because isSolved reads board, not tiles.
            board.copyFrom(tiles);
        } while (isSolved());
    }

    void onStart() {
        board.copyFrom(tiles);

        // The snapshot is taken before the first move, so undo at the start returns to the deal.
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
        // Arrow keys are tested before the state switch, so the cursor moves the same way whether
        // or not a card is marked. A press that arrives while an arrow is held is ignored.
        if ((keyState & KEY_UP) != 0)
            moveCursor(-8);
        else if ((keyState & KEY_DOWN) != 0)
            moveCursor(8);
        else if ((keyState & KEY_LEFT) != 0)
            moveCursor(-1);
        else if ((keyState & KEY_RIGHT) != 0)
            moveCursor(1);
        else
            switch (state) {
                case 0:
                    if (keyPushed == KEY_INPUT_PRESSED) {
                        if (board.cardAt(cursor) == 128) // zorg voor cursor
                        {
                            return;
                        }
                        markIndex = cursor;
                        setPendingState(1);
                    } else if (keyState == KEY_SOFT2) {
                        // Undo is only offered in state 0; in state 1 the soft key just drops the
                        // mark.
                        restoreState();
                    }

                    break;

                case 1:
                    if (keyPushed == KEY_INPUT_PRESSED) {
                        if (cursor == markIndex) {
                            setPendingState(0);
                            return;
                        }
                        // Only an empty target is accepted. A non-empty target or a failed match
                        // keeps state 1 and the mark, so another cell can be tried.
                        if (board.cardAt(cursor) == 128)
                            if (hasAdjacentMatch()) {
                                // hasAdjacentMatch has already moved the card, so the win check
                                // sees the board after the move.
                                if (isSolved()) {
                                    setWon();
                                    return;
                                }
                                setPendingState(0);
                            }
                    } else if (keyState == KEY_SOFT2) {
                        setPendingState(0);
                    }
                    break;
            }
    }

    /**
     * Accepts when the cell left of the cursor holds rank one below the marked card, or the cell
     * right of it rank one above. Rank 0 may also follow rank 11 or sit at position 0. Mode 0
     * checks rank only, mode 1 also colour, mode 2 suit; above 2 only the wrap and position-0
     * cases match. Empty neighbours never match.
     */
    boolean hasAdjacentMatch() {
        int rank = Deck.rankOf(board.cardAt(markIndex));
        int suit = Deck.suitOf(board.cardAt(markIndex));
        boolean red = Deck.isRed(board.cardAt(markIndex));
        // Position 0 has no left neighbour, so it only takes a rank 0 card; if that fails, the
        // right-hand check below still runs.
        if (cursor == 0) {
            if (rank == 0) {
                removeMatch();
                return true;
            }
        } else {
            int leftCard = board.cardAt(cursor - 1);
            if (leftCard != 128) {
                // This wrap ignores mode: a rank 0 card may follow any rank 11 card.
                if (rank == 0 && Deck.rankOf(leftCard) == 11) {
                    removeMatch();
                    return true;
                }
                if (rank - 1 == Deck.rankOf(leftCard)) {
                    // Example: in mode 1, with a red rank 5 marked and a red rank 4 on the left,
                    // rank - 1 equals 4 and the colours agree, so the move is made.
                    if (mode <= 0) {
                        removeMatch();
                        return true;
                    } else if (mode <= 1 && red == Deck.isRed(leftCard)) {
                        removeMatch();
                        return true;
                    } else if (mode <= 2 && suit == Deck.suitOf(leftCard)) {
                        removeMatch();
                        return true;
                    }
                }
            }
        }

        // The last index has no right neighbour; any other cursor checks cursor + 1 for the card
        // one rank above the marked one.
        if (cursor != board.size() - 1) {
            int rightCard = board.cardAt(cursor + 1);
            if (rightCard != 128) {
                // Mirror of the left wrap: a rank 11 card may sit left of a rank 0 card, again in
                // any mode.
                if (rank == 11 && Deck.rankOf(rightCard) == 0) {
                    removeMatch();
                    return true;
                }
                if (rank + 1 == Deck.rankOf(rightCard)) {
                    if (mode <= 0) {
                        removeMatch();
                        return true;
                    } else if (mode <= 1 && red == Deck.isRed(rightCard)) {
                        removeMatch();
                        return true;
                    } else if (mode <= 2 && suit == Deck.suitOf(rightCard)) {
                        removeMatch();
                        return true;
                    }
                }
            }
        }

        return false;
    }

    void removeMatch() {
        // The snapshot comes before the move, so undo puts both cells back.
        saveState();
        int card = board.cardAt(markIndex);
        // setAt takes the value first and the index second. The marked card is written to the
        // empty target, and its old cell becomes 128.
        board.setAt(card, cursor);
        board.setAt(128, markIndex);
        requestNext();
    }


    /**
     * A solved grid holds indexes 0..47 as four runs of 12, with each rank equal to its offset in
     * the run (0 to 11). Any 128 among them fails, so all empty cells must lie past index 47. Mode
     * 1 also needs one colour per run and mode 2 one suit as well, both taken from the run's first
     * card.
     */
    boolean isSolved() {
        for (int row = 0; row < 4; row++) {
            int testsuit = Deck.suitOf(board.cardAt(row * 12));
            boolean color = Deck.isRed(board.cardAt(row * 12));
            for (int i = 0; i < 12; i++) {
                int card = board.cardAt(i + row * 12);
                if (card == 128) {
                    return false;
                }
                if (mode >= 2 && Deck.suitOf(card) != testsuit) return false;
                if (mode >= 1 && Deck.isRed(card) != color) return false;
                if (Deck.rankOf(card) != i) return false;
            }
        }

        return true;
    }

    /**
     * Moves over 54 cells on a 56-slot wrap. Adding 56 before the modulo keeps negative steps
     * non-negative, and the two slots 54 and 55 past the last cell are skipped.
     */
    void moveCursor(int delta) {

        cursor += delta;

        cursor += 56;
        cursor %= 56;

        // Examples: 46 + 8 = 54 jumps another 8 to 6, the same column on the top row; 6 - 8 wraps
        // to 54 and steps back to 46; 53 + 1 goes to 0, and 0 - 1 goes to 53.
        if (cursor >= 54) {
            if (delta == 8) cursor = (cursor + 8) % 56;
            if (delta == -8) cursor -= 8;
            if (delta == 1) cursor = 0;
            if (delta == -1) cursor = 53;
        }
    }

    void paintBackground(Graphics g) {
        for (int i = 0; i < board.size(); i++) {
            if (board.cardAt(i) != 128) {
                drawTile(g, (i % 8) * 2, i / 8 * 4, board.cardAt(i));
            }
        }
    }

    void paintCursor(Graphics g) {
        // Reset on every cursor paint, before drawCell runs.
        drawExtras = false;
        // While a card is marked, its cell is drawn with style 3 beside the cursor's style 1.
        if (state == 1) {
            drawCell(g, (markIndex % 8) * 2, markIndex / 8 * 4,
                    3);
        }

        drawCell(g, (cursor % 8) * 2, cursor / 8 * 4, 1);
    }

    void paintFront(Graphics g) {
        // Selectors cover all 54 cells, empty ones included.
        for (int i = 0; i < 54; i++) {
            drawSelector(g, (i % 8) * 2, i / 8 * 4);
        }
    }
}

/*
 * Runs a patience game with a draw pile, four or five columns and four foundations. Columns only
 * receive cards from the draw pile, and foundations take cards in rank order from 0 with no suit
 * test. handleInput loops through states: state 1 moves cards to foundations automatically, one
 * per call, and ends the game when all foundations hold 13 cards or the pile is empty with nothing
 * to move. State 2 lets the player drop the top draw card on a column, and state 3 asks which
 * source to use when several fit. Each player move first snapshots pile, columns and foundations,
 * and the soft key restores them.
 */
import javax.microedition.lcdui.Graphics;

class SolitaireScreen extends GameScreen {
    Deck drawPile, savedDrawPile;
    Deck[] foundations;
    Deck[] columns, savedColumns, savedFoundations;
    int scrollOffset;
    /**
     * selectedColumn indexes columns, or equals usedColumns for the draw pile in state 3.
     * candidateMask has bit i for column i and bit usedColumns for the pile. targetFoundation is
     * the foundation that state 3 feeds.
     */
    int selectedColumn, candidateMask, targetFoundation;
    int usedColumns = 4;
    int columnOriginX;
    /**
     * Set on entering state 1, so the first handleInput call there is swallowed.
     */
    boolean skipNextInput;

    SolitaireScreen() {

        drawPile = new Deck();
        savedDrawPile = new Deck();

        // Five columns are allocated; only the first usedColumns are used.
        columns = new Deck[5];
        savedColumns = new Deck[5];

        foundations = new Deck[4];
        savedFoundations = new Deck[4];

        for (int i = 0; i < 5; i++) {
            columns[i] = new Deck();
            savedColumns[i] = new Deck();
        }
        for (int i = 0; i < 4; i++) {
            foundations[i] = new Deck();
            savedFoundations[i] = new Deck();
        }

        setColumns(15);
    }

    void onReset() {
        // Modes 0 and 1 use five columns starting at x 3, and other modes four columns starting at
        // x 4; both end before the foundations at x 14.
        columnOriginX = 4;
        usedColumns = 4;
        
        if(mode<2)
        {
            columnOriginX=3;
            usedColumns=5;
        }
    }

    void onStart() {
        drawPile.copyFrom(tiles);
        drawPile.setAllFaceUp();

        // Only the used columns are cleared and snapshotted; the fifth column is never read when
        // usedColumns is 4.
        for (int i = 0; i < usedColumns; i++)
            columns[i].clear();

        for (int i = 0; i < 4; i++)
            foundations[i].clear();
        saveState();
        scrollOffset = 0;
        selectedColumn = 0;
        setPendingState(0);
    }

    void onEnter() {
        switch (state) {
            case 0:
                setPicked(0, 0);
                break;
            case 1:
                skipNextInput = true;
                setPicked(0, 0);
                break;
            case 2:
                setPicked(3, 1);
                break;
            case 3:
                setPicked(3, 1);
                break;
        }
    }

    void saveState() {
        savedDrawPile.copyFrom(drawPile);
        for (int i = 0; i < usedColumns; i++)
            savedColumns[i].copyFrom(columns[i]);
        for (int i = 0; i < 4; i++) savedFoundations[i].copyFrom(foundations[i]);
    }

    void restoreState() {
        drawPile.copyFrom(savedDrawPile);
        for (int i = 0; i < usedColumns; i++)
            columns[i].copyFrom(savedColumns[i]);
        for (int i = 0; i < 4; i++) foundations[i].copyFrom(savedFoundations[i]);

        requestNext();
    }

    void handleInput(int keyPushed, int keyDown, int keyState) {
        switch (state) {
            case 0:
                // Any key leaves the start state.
                if (keyPushed != 0) setPendingState(1);
                break;

            case 1:
                if (skipNextInput) {
                    skipNextInput = false;
                    return;
                }
                // When a card moves or state 3 is requested, this call ends, so state 1 repeats
                // and moves at most one card per call.
                if (autoMoveToFoundation()) break;
                // The win test comes after the auto-move, so the final card reaches its foundation
                // first.
                if ((foundations[0].size() == 13) &&
                        (foundations[1].size() == 13) &&
                        (foundations[2].size() == 13) &&
                        (foundations[3].size() == 13)) {
                    setWon();
                    return;
                }
                // With no card left to draw and nothing to auto-move, no move remains; this also
                // means state 2 always starts with a non-empty pile.
                if (drawPile.size() == 0) {
                    setLost();
                    return;
                }
                setPendingState(2);
                break;

            case 2:
                // Left adds usedColumns - 1, which the modulo in moveSelection turns into one step
                // back.
                if ((keyState & KEY_UP) != 0)
                    scrollColumns(-2);
                else if ((keyState & KEY_DOWN) != 0)
                    scrollColumns(2);
                else if ((keyState & KEY_LEFT) != 0)
                    moveSelection(usedColumns - 1);
                else if ((keyState & KEY_RIGHT) != 0)
                    moveSelection(1);
                else if (keyPushed == KEY_INPUT_PRESSED) {
                    // draw new card
                    saveState();
                    // State 2 is only entered with a non-empty pile, so removeLast has a card to
                    // take.
                    int tile = drawPile.removeLast();
                    columns[selectedColumn].addLast(tile);
                    requestNext();
                    setPendingState(1);
                } else if (keyState == KEY_SOFT2) {
                    // Undo returns to state 1, which may auto-move cards again from the restored
                    // position.
                    restoreState();
                    setPendingState(1);
                }
                break;

            case 3:
                if ((keyState & KEY_UP) != 0)
                    scrollColumns(-2);
                else if ((keyState & KEY_DOWN) != 0)
                    scrollColumns(2);
                else if ((keyState & KEY_LEFT) != 0)
                    moveSelectionSkipping(usedColumns);
                else if ((keyState & KEY_RIGHT) != 0)
                    moveSelectionSkipping(1);
                else if (keyPushed == KEY_INPUT_PRESSED) {
                    saveState();
                    int tile;
                    // Index usedColumns stands for the draw pile.
                    if (selectedColumn < usedColumns) {
                        tile = columns[selectedColumn].removeLast();
                        foundations[targetFoundation].addLast(tile);
                    } else {
                        tile = drawPile.removeLast();
                        foundations[targetFoundation].addLast(tile);
                    }
                    // A pile selection is reset to column 0, since state 2 reads
                    // columns[selectedColumn] and steps it modulo usedColumns.
                    if (selectedColumn >= usedColumns) selectedColumn = 0;
                    setPendingState(1);
                } else if (keyState == KEY_SOFT2) {
                    restoreState();
                    if (selectedColumn >= usedColumns) selectedColumn = 0;
                    setPendingState(1);
                }
                break;

        }
    }

    /**
     * delta is 1 or usedColumns - 1, so the result stays in 0..usedColumns - 1.
     */
    void moveSelection(int delta) {
        selectedColumn = (selectedColumn + delta) % usedColumns;
    }

    /**
     * Cycles over the columns plus the draw pile, skipping positions not in candidateMask; passing
     * usedColumns steps one back. Needs a set bit or it never ends; state 3 is entered with at
     * least two.
     */
    void moveSelectionSkipping(int delta) {
        do {
            selectedColumn = (selectedColumn + delta) % (usedColumns + 1);
        } while ((candidateMask & (1 << selectedColumn)) == 0);
    }

    /**
     * Cards sit 2 units apart, so the stack height is twice the tallest column. The offset is
     * clamped to that height minus rowHeight and then to 0, so a short stack leaves it at 0.
     * Example: a tallest column of 10 cards with rowHeight 12 gives a maximum of 8.
     */
    void scrollColumns(int delta) {
        scrollOffset += delta;


        int rows = 0;
        for (int i = 0; i < usedColumns; i++) {
            int s = columns[i].size();
            if (s > rows) rows = s;
        }

        if (scrollOffset > ((rows * 2) - rowHeight)) scrollOffset = ((rows * 2) - rowHeight);
        if (scrollOffset < 0) scrollOffset = 0;

        requestRedraw();
    }

    /**
     * Scans foundations in order; an empty one needs rank 0, otherwise one above its top card. The
     * first foundation with any fitting column top or pile top is handled: a single candidate is
     * moved at once, and two or more send the choice to state 3. Example: foundation 0 tops at
     * rank 3 and column 2 and the pile both show rank 4, so bits 2 and usedColumns are set and
     * state 3 starts.
     */
    boolean autoMoveToFoundation() {
        boolean moved = false;
        candidateMask = 0;
        int movedCount = 0;
        for (int j = 0; j < 4; j++) {
            int required;
            if (foundations[j].size() == 0) required = 0;
            else required = Deck.rankOf(foundations[j].lastCard()) + 1;
            for (int i = 0; i < usedColumns; i++) {
                if ((columns[i].size() > 0) &&
                        (Deck.rankOf(columns[i].lastCard()) == required)) {
                    moved = true;
                    candidateMask |= (1 << i);
                    movedCount++;
                }
            }
            if ((drawPile.size() > 0) &&
                    (Deck.rankOf(drawPile.lastCard()) == required)) {
                moved = true;
                candidateMask |= (1 << usedColumns);
                movedCount++;
            }
            if (moved) {
                if (movedCount > 1) {
                    // Starting at usedColumns, one step wraps to index 0, and the scan stops on
                    // the first candidate.
                    selectedColumn = usedColumns;
                    moveSelectionSkipping(1);
                    targetFoundation = j;
                    setPendingState(3);
                } else {
                    // With one candidate only one bit is set, so exactly one of these moves runs.
                    for (int i = 0; i < usedColumns; i++)
                        if ((candidateMask & (1 << i)) != 0)
                            foundations[j].addLast(columns[i].removeLast());

                    if ((candidateMask & (1 << usedColumns)) != 0)
                        foundations[j].addLast(drawPile.removeLast());
                }


                requestNext();
                return true;
            }
        }

        return false;
    }

    void paintBackground(Graphics g) {
        // The pile shows only its top card, at the origin.
        if (drawPile.size() > 0) drawTile(g, 0, 0, drawPile.lastCard());
        // Column cards stack downward 2 units apart, shifted up by scrollOffset.
        for (int i = 0; i < usedColumns; i++)
            if (columns[i].size() > 0)
                for (int j = 0; j < columns[i].size(); j++)
                    drawTile(g, columnOriginX + i * 2, j * 2 - scrollOffset,
                            columns[i].cardAt(j));
        // Foundations show their top card at x 14, 5 units apart.
        for (int i = 0; i < 4; i++)
            if (foundations[i].size() > 0)
                drawTile(g, 14, i * 5, foundations[i].lastCard());
    }

    void paintCursor(Graphics g) {
        if (state == 1) return;
        // state is transient
        if (state == 2) { // picking
            int rows;
            // The cursor sits one slot below the column's last card, where the drawn card would
            // land.
            rows = columns[selectedColumn].size();
            drawCell(g, 0, 0, 3); // drawpile
            drawCell(g, columnOriginX + selectedColumn * 2, rows * 2 - scrollOffset,
                    1); // drawcard
        } else {
            if (state == 0) return;
            int rows;
            if (selectedColumn < usedColumns) { // column card to
                rows = columns[selectedColumn].size() - 1;
                // Keeps the highlight on the first slot if the column is empty.
                if (rows < 0) rows = 0;
                drawCell(g, columnOriginX + selectedColumn * 2, rows * 2 - scrollOffset,
                        3);
            } else    // drawpile card to
                drawCell(g, 0, 0, 3);
            drawCell(g, 14, targetFoundation * 5, 1);
        }
    }

    void paintFront(Graphics g) {
        // One selector at the top of each used column, scrolled with the cards, and one per
        // foundation.
        for (int i = 0; i < usedColumns; i++)
            drawSelector(g, columnOriginX + i * 2, -scrollOffset);
        for (int i = 0; i < 4; i++) drawSelector(g, 14, i * 5);
    }
}

/*
 * Runs a pair-removal solitaire on seven face-up columns plus one or two rows of loose slot cards,
 * where 128 marks an emptied slot. onReset deals and redeals until the layout is playable. onStart
 * then lays the same tile order out again and saves it for undo. handleInput moves a cursor over
 * three rows (columns, upper slots, lower slots) and marks a card; on the second pick, tryMove
 * removes both cards if their ranks match. cellValue is the shared reader that maps a row and
 * index to the exposed rank for checkLayout, tryMove and the cursor rules.
 */
import javax.microedition.lcdui.Graphics;

// Pair-matching game: two exposed cards of the same rank are removed together
class MatchGame extends GameScreen {
    /**
     * Each column is a stack whose last card is the only one that can be picked.
     */
    Deck[] columns = new Deck[7];
    /**
     * The upper slot row uses indexes 0 to numSlots/2-1 and the lower row the next numSlots/2; an
     * emptied slot holds 128.
     */
    int[] slots;
    /**
     * One-step undo copies, written by backup and read by restore.
     */
    Deck[] savedColumns = new Deck[7];
    int[] savedSlots;
    int markColumn;
    /**
     * Cursor index within its row: a column from 0 to 6 in row 0, or a slot position from 0 to
     * numSlots/2-1 in rows 1 and 2.
     */
    int coord;
    /**
     * Row 0 is the columns, 1 the upper slots and 2 the lower slots; markRow and markColumn hold
     * the same pair for the card picked first.
     */
    int cursorRow;
    int markRow;
    int numSlots;
    int columnOffset;

    MatchGame() {
        for (int c = 0; c < 7; c++) {
            columns[c] = new Deck();
            savedColumns[c] = new Deck();
        }
        slots = new int[14];
        savedSlots = new int[14];
        setColumns(13);
    }

    // Deals again while the layout has no move or a column holds three cards of one rank
    void onReset() {
        int col;
        boolean flag;
        int cardCount[] = new int[13];
        // Modes 0 and 1 use 14 slots (two rows of 7), mode 2 uses 10 and mode 3 and up use 6.
        // columnOffset centres the shorter slot rows under the 7 columns, e.g. 3 slots at x 4, 6,
        // 8.
        if (mode <= 1) {
            numSlots = 14;
            columnOffset = 0;
        } else
        if (mode >= 3) {
            numSlots = 6;
            columnOffset = 4;
        } else {
            numSlots = 10;
            columnOffset = 2;
        }
        // Each pass refills tiles, gives the first numSlots cards to the slots, then deals the
        // rest.
        do {
            int next = 0;
            flag = false;
            tiles.fill(0);
            tiles.setAllFaceUp();
            for (int c = 0; c < 7; c++)
                columns[c].clear();

            for (int s = 0; s < numSlots; s++) {
                slots[s] = tiles.cardAt(next);
                next++;
            }

            // col counts dealing rounds, not columns: each round gives columns 0 to 6 one card in
            // turn and stops when tiles runs out.
            for (col = 0; col < 7; col++) {
                int j = 0;
                while (j < 7 && next < tiles.size()) {
                    int card = tiles.cardAt(next);
                    columns[j].addLast(card);
                    next++;
                    j++;
                }
            }

            if (checkLayout())
                flag = true;
            // cardCount is cleared for each column, so ranks are counted per column, not across
            // the board.
            for (col = 0; col < 7; col++) {
                for (int r = 0; r < 13; r++)
                    cardCount[r] = 0;

                for (int i = 0; i < columns[col].size(); i++)
                    cardCount[Deck.rankOf(columns[col].cardAt(i))]++;

                for (int r = 0; r < 13; r++) {
                    if (cardCount[r] < 3)
                        continue;
                    flag = true;
                    break;
                }

            }
        } while (flag);
    }

    /**
     * Repeats onReset's deal from the current tiles order and numSlots, so it rebuilds the layout
     * onReset accepted as long as tiles is unchanged in between.
     */
    void onStart() {
        int next = 0;
        for (int c = 0; c < 7; c++)
            columns[c].clear();

        for (int s = 0; s < numSlots; s++) {
            slots[s] = tiles.cardAt(next);
            next++;
        }

        for (int row = 0; row < 7; row++) {
            int j = 0;
            while (j < 7 && next < tiles.size()) {
                int card = tiles.cardAt(next);
                columns[j].addLast(card);
                next++;
                j++;
            }
        }

        // Saving here makes an undo before any move return to the starting layout.
        backup();
        markColumn = 0;
        coord = 0;
        cursorRow = 0;
        markRow = 0;
        setPendingState(0);
    }

    void onEnter() {
        switch (state) {
        case 0:
            setPicked(3, 1);
            return;

        case 1:
            setPicked(2, 1);
            return;
        }
    }

    // Saves the board so the last move can be undone
    void backup() {
        // Only the first numSlots slots are copied, the ones the current mode uses.
        for (int c = 0; c < 7; c++)
            savedColumns[c].copyFrom(columns[c]);

        for (int k = 0; k < numSlots; k++)
            savedSlots[k] = slots[k];

    }

    /**
     * Only one level is kept: each successful tryMove rewrites the backup, so repeated undos keep
     * returning to the board before the latest pair.
     */
    void restore() {
        for (int c = 0; c < 7; c++)
            columns[c].copyFrom(savedColumns[c]);

        for (int k = 0; k < numSlots; k++)
            slots[k] = savedSlots[k];

        requestNext();
    }

    void handleInput(int keyPushed, int keyDown, int keyState) {
        // Directions are tested in else-if order, so one call moves the cursor at most once, with
        // up taking priority over down, left and right.
        if ((keyState & KEY_UP) != 0)
            moveUp();
        else
        if ((keyState & KEY_DOWN) != 0)
            moveDown();
        else
        if ((keyState & KEY_LEFT) != 0)
            moveCursor(-1);
        else
        if ((keyState & KEY_RIGHT) != 0)
            moveCursor(1);
        // State 0 waits for a first pick; state 1 holds a marked card and waits for its partner.
        switch (state) {
        case 0:
            if (keyPushed == KEY_INPUT_PRESSED) {
                if (canSelect()) {
                    markColumn = coord;
                    markRow = cursorRow;
                    setPendingState(1);
                }
                return;
            }
            // KEY_SOFT2 undoes the last pair in state 0 but only cancels the mark in state 1.
            if (keyState == KEY_SOFT2)
                restore();
            return;

        case 1:
            if (keyPushed == KEY_INPUT_PRESSED) {
                // Picking the marked cell again cancels the mark rather than pairing a card with
                // itself. After a match, the game is won when everything is empty, lost when
                // checkLayout finds no pair, or else back to state 0. A mismatch keeps state 1 and
                // the mark.
                if (markRow == cursorRow && markColumn == coord) {
                    setPendingState(0);
                } else
                if (canSelect() && tryMove())
                    if (isEmpty())
                        setWon();
                    else
                    if (checkLayout())
                        setLost();
                    else
                        setPendingState(0);
                return;
            }
            if (keyState == KEY_SOFT2)
                setPendingState(0);
            return;
        }
    }

    // Returns true when no two exposed cards share a rank, i.e. no move is left
    boolean checkLayout() {
        // Every exposed card is compared once with each later one: column tops against other tops
        // and both slot rows, upper slots against later upper slots and all lower slots, then
        // lower slots among themselves. With 6 slots, row 1 reads slots 0 to 2 and row 2 reads
        // slots 3 to 5.
        for (int col = 0; col < 7; col++) {
            int rank = cellValue(col, 0);
            if (rank == 128) // 128 = sentinel for "no card"; never matches 0–12
                continue;
            for (int other = col + 1; other < 7; other++) {
                int otherRank = cellValue(other, 0);
                if (otherRank != 128 && rank == otherRank)
                    return false;
            }

            for (int slot = 0; slot < numSlots / 2; slot++) {
                int otherRank = cellValue(slot, 1);
                if (otherRank != 128 && rank == otherRank)
                    return false;
            }

            for (int slot = 0; slot < numSlots / 2; slot++) {
                int otherRank = cellValue(slot, 2);
                if (otherRank != 128 && rank == otherRank)
                    return false;
            }

        }

        for (int slot = 0; slot < numSlots / 2; slot++) {
            int rank = cellValue(slot, 1);
            if (rank == 128)
                continue;
            for (int other = slot + 1; other < numSlots / 2; other++) {
                int otherRank = cellValue(other, 1);
                if (otherRank != 128 && rank == otherRank)
                    return false;
            }

            for (int other = 0; other < numSlots / 2; other++) {
                int otherRank = cellValue(other, 2);
                if (otherRank != 128 && rank == otherRank)
                    return false;
            }

        }

        for (int slot = 0; slot < numSlots / 2; slot++) {
            int rank = cellValue(slot, 2);
            if (rank == 128)
                continue;
            for (int other = slot + 1; other < numSlots / 2; other++) {
                int otherRank = cellValue(other, 2);
                if (otherRank != 128 && rank == otherRank)
                    return false;
            }

        }

        // True means no pair was found, so onReset redeals and handleInput declares a loss.
        return true;
    }

    /**
     * Won only when all seven columns are empty and each of the mode's numSlots slots holds 128.
     */
    boolean isEmpty() {
        for (int c = 0; c < 7; c++)
            if (columns[c].size() != 0)
                return false;

        for (int s = 0; s < numSlots; s++)
            if (slots[s] != 128)
                return false;

        return true;
    }

    /**
     * Accepts the cursor cell only if it holds a card; a row outside 0 to 2 is accepted.
     */
    boolean canSelect() {
        switch (cursorRow) {
        case 1:
            if (slots[coord] == 128)
                return false;
            break;

        case 2:
            if (slots[coord + numSlots / 2] == 128)
                return false;
            break;

        case 0:
            if (columns[coord].size() == 0)
                return false;
            break;
        }
        return true;
    }

    boolean tryMove() {
        if (!canSelect())
            return false;
        // Both values come from cellValue, so cards pair on rank alone, and an empty cell's 128
        // never equals a real rank.
        int marked = cellValue(markColumn, markRow);
        int current = cellValue(coord, cursorRow);
        if (current != marked)
            return false;
        // Backing up before the removal lets undo bring this pair back.
        backup();
        switch (markRow) {
        case 1:
            slots[markColumn] = 128;
            break;

        case 2:
            slots[markColumn + numSlots / 2] = 128;
            break;

        case 0:
            // Removing the last card exposes the card beneath it as the column's new top.
            columns[markColumn].removeLast();
            break;
        }
        switch (cursorRow) {
        case 1:
            slots[coord] = 128;
            break;

        case 2:
            slots[coord + numSlots / 2] = 128;
            break;

        case 0:
            columns[coord].removeLast();
            break;
        }
        requestNext();
        return true;
    }

    /**
     * Row 1 uses the index directly and row 2 uses index + numSlots/2; with 10 slots, row 2 index
     * 1 reads slots[6]. Any other row gives 128.
     */
    int cellValue(int index, int row) {
        switch (row) {
        case 0:
            if (columns[index].size() == 0)
                return 128;
            return Deck.rankOf(columns[index].lastCard());

        case 1:
            if (slots[index] == 128)
                return 128;
            return Deck.rankOf(slots[index]);

        case 2:
            if (slots[index + numSlots / 2] == 128)
                return 128;
            return Deck.rankOf(slots[index + numSlots / 2]);
        }
        return 128;
    }

    void moveCursor(int step) {
        switch (cursorRow) {
        case 0:
            // Adding the row length before the modulo keeps a left step from going negative:
            // column 0 with step -1 gives (0+7-1)%7 = 6.
            coord = (coord + 7 + step) % 7;
            return;

        case 1:
        case 2:
            // The same wrap over a slot row: with 6 slots, position 0 with step -1 gives (0+3-1)%3
            // = 2.
            coord = (coord + numSlots / 2 + step) % (numSlots / 2);
            return;
        }
    }

    void moveUp() {
        // Up cycles rows 0, 2, 1, 0, so the column row wraps to the lower slot row.
        switch (cursorRow) {
        case 0:
            cursorRow = 2;
            // Slot rows are drawn shifted right by columnOffset, so slot k sits under column k +
            // (14 - numSlots) / 4. With 10 slots the shift is 1, so column 3 lines up with slot 2.
            // The clamp keeps the cursor inside the 7, 5 or 3 slots of a row.
            coord -= (14 - numSlots) / 4;
            if (coord >= numSlots / 2)
                coord = numSlots / 2 - 1;
            if (coord < 0)
                coord = 0;
            return;

        case 1:
            cursorRow = 0;
            // Adding the shift back maps a slot to the column above it: with 10 slots, slot 4
            // becomes column 5, and with 6 slots, slot 2 becomes column 4.
            coord += (14 - numSlots) / 4;
            return;

        case 2:
            cursorRow = 1;
            return;
        }
    }

    void moveDown() {
        // Down cycles rows 0, 1, 2, 0, the reverse of moveUp, with the same clamp when entering a
        // slot row.
        switch (cursorRow) {
        case 0:
            cursorRow = 1;
            coord -= (14 - numSlots) / 4;
            if (coord >= numSlots / 2)
                coord = numSlots / 2 - 1;
            if (coord < 0)
                coord = 0;
            return;

        case 1:
            cursorRow = 2;
            return;

        case 2:
            cursorRow = 0;
            coord += (14 - numSlots) / 4;
            return;
        }
    }

    void paintBackground(Graphics g) {
        // A column's cards are drawn at y = 2 per depth, so its last, selectable card is painted
        // last, over the others.
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < columns[i].size(); j++)
                drawTile(g, i * 2, j * 2, columns[i].cardAt(j));

        }

        // Slot k of each row is drawn at x = k*2 + columnOffset, with y 18 for the upper row and
        // 23 for the lower.
        for (int k = 0; k < numSlots / 2; k++) {
            drawTile(g, k * 2 + columnOffset, 18, slots[k]);
            drawTile(g, k * 2 + columnOffset, 23, slots[k + numSlots / 2]);
        }

    }

    void paintCursor(Graphics g) {
        // The mark is framed with style 3 before the cursor's style 1, so when both are on one
        // cell the cursor frame is drawn over the mark.
        if (MatchGame.state == 1)
            switch (markRow) {
            case 0:
                // The frame sits on the column's last card; an empty column clamps depth to 0 so
                // the frame stays at the top.
                int markDepth = columns[markColumn].size() - 1;
                if (markDepth < 0)
                    markDepth = 0;
                drawCell(g, markColumn * 2, markDepth * 2, 3);
                break;

            case 1:
                drawCell(g, markColumn * 2 + columnOffset, 18, 3);
                break;

            case 2:
                drawCell(g, markColumn * 2 + columnOffset, 23, 3);
                break;
            }
        switch (cursorRow) {
        case 0:
            int depth = columns[coord].size() - 1;
            if (depth < 0)
                depth = 0;
            drawCell(g, coord * 2, depth * 2, 1);
            break;

        case 1:
            drawCell(g, coord * 2 + columnOffset, 18, 1);
            break;

        case 2:
            drawCell(g, coord * 2 + columnOffset, 23, 1);
            break;
        }
    }

    void paintFront(Graphics g) {
    }
}

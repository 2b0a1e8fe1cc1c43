/*
 * Runs a pairing game over rows of slots. onStart sizes the layout from mode and deals until at
 * least one move exists. handleInput then cycles through three states: state 0 picks a card, state
 * 1 picks its partner, and state 2 refills one slot per call before deciding win, loss or a return
 * to state 0. Each clear first copies stock and slots into savedTiles and savedSlots, which the
 * soft key in state 0 restores.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Slots in two rows of slotCount/2, where 128 marks an empty slot. Two cards whose ranks add up to
 * 11 clear together, a rank 12 card alone, and empty slots refill from stock.
 */
class SlotPairScreen extends GameScreen {
    Deck stock = new Deck();
    Deck savedTiles = new Deck();

    /**
     * Sized for the largest layout; only the first slotCount entries are used or copied.
     */
    int[] slots = new int[12];
    int[] savedSlots = new int[12];

    int selected;
    int cursor;

    /**
     * slotCount is 12, 10 or 8 and columnOffset is (12 - slotCount) / 2, so each layout, at two
     * units per slot, is centred in a width of 12.
     */
    int slotCount;
    int columnOffset;

    SlotPairScreen() {
        setColumns(11);
    }

    void onStart() {
        // Modes 0 and 1 use 12 slots, mode 2 uses 10, and mode 3 and up use 8.
        if (mode <= 1) {
            slotCount = 12;
            columnOffset = 0;
        } else if (mode >= 3) {
            slotCount = 8;
            columnOffset = 2;
        } else {
            slotCount = 10;
            columnOffset = 1;
        }
        // Redeals until at least one move exists. The deal already in tiles comes first, so a
        // retry lays out the same deal again.
        boolean redeal = false;
        do {
            if (redeal)
                tiles.fill(0);
            redeal = true;

            stock.copyFrom(tiles);

            stock.setAllFaceUp();

            // Slots are emptied first because fillSlots only fills entries holding 128.
            for (int i = 0; i < slotCount; i++)
                slots[i] = 128;

            fillSlots();
        } while (isStuck());

        // The first snapshot is the opening deal, so undo before any move returns to it.
        saveSlots();
        selected = 0;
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
            case 2:
                setPicked(0, 0);
                break;
        }
    }

    void saveSlots() {
        savedTiles.copyFrom(stock);
        for (int i = 0; i < slotCount; i++)
            savedSlots[i] = slots[i];
    }

    void restoreSlots() {
        stock.copyFrom(savedTiles);
        for (int i = 0; i < slotCount; i++)
            slots[i] = savedSlots[i];
        requestNext();
    }

    void handleInput(int keyPushed, int keyDown, int keyState) {
        switch (state) {
            case 0:
                // Up and down both add half of slotCount, which lands in the same column of the
                // other row either way. Left adds slotCount - 1, which moveCursor's modulo turns
                // into one step back: with 10 slots, 0 becomes 9.
                if ((keyState & KEY_UP) != 0)
                    moveCursor(slotCount / 2);
                else if ((keyState & KEY_DOWN) != 0)
                    moveCursor(slotCount / 2);
                else if ((keyState & KEY_LEFT) != 0)
                    moveCursor(slotCount - 1);
                else if ((keyState & KEY_RIGHT) != 0)
                    moveCursor(1);
                else if (keyPushed == KEY_INPUT_PRESSED) {
                    // A rank 12 card needs no partner: after the snapshot it is cleared at once,
                    // and state 2 refills its slot.
                    if (Deck.rankOf(slots[cursor]) == 12) {
                        saveSlots();
                        requestNext();
                        slots[cursor] = 128;
                        setPendingState(2);
                        break;
                    }

                    // Only a non-empty slot can start a pair.
                    if (slots[cursor] != 128) {
                        selected = cursor;
                        setPendingState(1);
                    }
                } else if (keyState == KEY_SOFT2) {
                    restoreSlots();
                }
                break;

            case 1:
                if ((keyState & KEY_UP) != 0)
                    moveCursor(slotCount / 2);
                else if ((keyState & KEY_DOWN) != 0)
                    moveCursor(slotCount / 2);
                else if ((keyState & KEY_LEFT) != 0)
                    moveCursor(slotCount - 1);
                else if ((keyState & KEY_RIGHT) != 0)
                    moveCursor(1);
                else if (keyPushed == KEY_INPUT_PRESSED) {
                    // A press on a card that does not pair keeps state 1 and the selection
                    // unchanged.
                    if (selected == cursor)
                        setPendingState(0);
                    else if (canPair(slots[selected], slots[cursor])) {
                        saveSlots();
                        slots[cursor] = 128;
                        slots[selected] = 128;
                        setPendingState(2);
                    }
                } else if (keyState == KEY_SOFT2)
                    setPendingState(0);
                break;

            case 2:
                // Each call refills at most one empty slot, the lowest-index one, and stays in
                // state 2 while a card was drawn. The refill therefore runs across successive
                // calls until the slots are full or stock is empty.
                boolean draw = false;
                for (int i = 0; i < slotCount; i++) {
                    if (slots[i] == 128 && stock.size() != 0) {
                        slots[i] = stock.removeLast();
                        draw = true;
                        break;
                    }
                }
                requestNext();
                if (draw) break;

                // All slots empty can only hold once stock is exhausted, since otherwise a slot
                // would have been refilled.
                if (allSlotsEmpty()) {
                    setWon();
                    return;
                }
                // This comes after allSlotsEmpty because isStuck also returns true when every slot
                // is empty.
                if (isStuck()) {
                    setLost();
                    break;
                }
                setPendingState(0);
                break;
        }
    }

    /**
     * Example: ranks 4 and 7 sum to 11 and pair. Any pair that includes an empty slot is rejected
     * first.
     */
    boolean canPair(int a, int b) {
        if (a == 128) return false;
        if (b == 128) return false;
        if (Deck.rankOf(a) + Deck.rankOf(b) == 11) return true;
        // Kings are blocked automatically (rank 12 never sums to 11)
        return false;
    }

    /**
     * Returns false when any slot holds rank 12 or any two slots pair. Because j starts at i, each
     * card is also tested against itself, which never sums to 11 since 11 is odd.
     */
    boolean isStuck() {
        for (int i = 0; i < slotCount; i++) {
            if (Deck.rankOf(slots[i]) == 12) return false;

            for (int j = i; j < slotCount; j++)
                if (canPair(slots[i], slots[j])) return false;
        }
        return true;
    }

    boolean allSlotsEmpty() {
        for (int i = 0; i < slotCount; i++) {
            if (slots[i] != 128) return false;
        }
        return true;
    }

    /**
     * Every caller passes a non-negative delta, so the modulo keeps cursor in 0..slotCount - 1
     * with no negative case.
     */
    void moveCursor(int delta) {
        cursor += delta;
        cursor %= slotCount;
    }

    /**
     * Fills empty slots in index order, taking cards from the end of stock and skipping occupied
     * slots.
     */
    void fillSlots() {
        for (int i = 0; i < slotCount; i++) {
            if (slots[i] == 128 && stock.size() != 0) {
                slots[i] = stock.removeLast();
            }
        }
    }

    void paintBackground(Graphics g) {
        // Draws one tile per card left in stock, five per row from row 11, using value 64 rather
        // than the card itself.
        for (int i = 0; i < stock.size(); i++)
        {
            drawTile(g, ((i % 5) * 2) + 1, (i / 5 + 11), 64);
        }

        // Slot i sits at column (i % half) * 2 + columnOffset and row (i / half) * 5, where half
        // is slotCount / 2. With 10 slots, slot 7 lands at column 5, row 5.
        for (int i = 0; i < slotCount; i++)
            drawTile(g, (i % (slotCount / 2)) * 2 + columnOffset,
                    (i / (slotCount / 2)) * 5, slots[i]);
    }

    void paintCursor(Graphics g) {

        // No cursor is drawn while slots are being refilled.
        if (state == 2) return;
        if (state == 1)
            drawCell(g, (selected % (slotCount / 2)) * 2 + columnOffset,
                    (selected / (slotCount / 2)) * 5, 3);

        drawCell(g, (cursor % (slotCount / 2)) * 2 + columnOffset,
                (cursor / (slotCount / 2)) * 5, 1);

    }

    void paintFront(Graphics g) {

    }
}

/*
 * Runs a solitaire table with seven columns, each split into a face-down hidden pile over a
 * face-up open pile, plus four foundations indexed by suit. onStart deals all 52 cards from
 * GameScreen.tiles, and handleInput runs a state machine: 0 waits for a key; 1 auto-moves cards to
 * foundations and checks for a win; 2 picks a source column; 3 picks a destination, where slot 7
 * is the foundations; 4 picks which card of the source starts the run to move. Each move calls
 * saveState first, so soft key 2 in state 2 undoes one step. The three paint methods draw cards,
 * then cursor and preview, then selectors.
 */
import javax.microedition.lcdui.Graphics;

class FoundationView extends GameScreen {
  /**
   * Index i is column i; a column's hidden cards draw one row apart, and its open cards then
   * follow two rows apart.
   */
  Deck[] hiddenPiles = new Deck[7];
  Deck[] openPiles;
  /**
   * The saved arrays hold the one snapshot saveState takes before a move; restoreState copies it
   * back, so only the last step can be undone.
   */
  Deck[] savedHidden = new Deck[7];
  Deck[] savedOpen;
  Deck[] foundations;
  Deck[] savedFoundations;
  /**
   * Indices into the source open pile where a movable run may begin, filled by findDestinations;
   * candidateCount says how many are valid and candidateIndex picks one in state 4.
   */
  int[] moveStarts;
  int candidateCount;
  int candidateIndex;
  int sourceColumn;
  int scrollOffset;
  /**
   * 0 to 6 are columns; 7 is the foundation slot, reachable only through the modulo-8 wrap used in
   * state 3.
   */
  int cursorColumn;
  /**
   * Counts handleInput calls in state 4; the run preview draws only on even counts, so it blinks.
   */
  int blinkTick;
  boolean ignoreInput;

  FoundationView() {
    openPiles = new Deck[7];
    savedOpen = new Deck[7];
    for (int i = 0; i < 7; i++) {
      hiddenPiles[i] = new Deck();
      savedHidden[i] = new Deck();
      openPiles[i] = new Deck();
      savedOpen[i] = new Deck();
    }
    foundations = new Deck[4];
    savedFoundations = new Deck[4];
    for (int i = 0; i < 4; i++) {
      foundations[i] = new Deck();
      savedFoundations[i] = new Deck();
    }
    moveStarts = new int[4];
    setColumns(16);
  }

  void onStart() {
    for (int i = 0; i < 7; i++) {
      hiddenPiles[i].clear();
      openPiles[i].clear();
    }
    for (int i = 0; i < 4; i++) {
      foundations[i].clear();
    }
    // Column c gets c hidden cards (0 for column 0, 6 for column 6), 21 in all; the open piles
    // then take 7 plus 4 rows of 6, so cards 0 to 51 are used.
    int card = 0;
    for (int row = 1; row < 7; row++) {
      for (int col = row; col < 7; col++) {
        int tile = GameScreen.tiles.cardAt(card++);
        hiddenPiles[col].addLast(tile);
      }
    }
    for (int col = 0; col < 7; col++) {
      hiddenPiles[col].setAllFaceDown();
    }
    for (int col = 0; col < 7; col++) {
      int tile = GameScreen.tiles.cardAt(card++);
      openPiles[col].addLast(tile);
    }
    for (int row = 0; row < 4; row++) {
      for (int col = 1; col < 7; col++) {
        int tile = GameScreen.tiles.cardAt(card++);
        openPiles[col].addLast(tile);
      }
    }
    for (int col = 0; col < 7; col++) {
      openPiles[col].setAllFaceUp();
    }
    refillEmptyColumns();
    // Saving right after the deal makes an undo before any move return to the dealt layout.
    saveState();
    scrollOffset = 0;
    sourceColumn = 0;
    cursorColumn = 0;
    setPendingState(0);
  }

  void onEnter() {
    switch (GameScreen.state) {
    case 0:
      setPicked(0, 0);
      break;
    case 1:
      // Makes the first handleInput call after entering state 1 do nothing, so the board redraws
      // before any auto move.
      ignoreInput = true;
      refillEmptyColumns();
      setPicked(0, 0);
      break;
    case 2:
      setPicked(3, 1);
      break;
    case 3:
      setPicked(2, 1);
      break;
    case 4:
      setPicked(2, 1);
      break;
    }
  }

  void saveState() {
    for (int col = 0; col < 7; col++) {
      savedHidden[col].copyFrom(hiddenPiles[col]);
      savedOpen[col].copyFrom(openPiles[col]);
    }
    for (int col = 0; col < 4; col++) {
      savedFoundations[col].copyFrom(foundations[col]);
    }
  }

  void restoreState() {
    for (int col = 0; col < 7; col++) {
      hiddenPiles[col].copyFrom(savedHidden[col]);
      openPiles[col].copyFrom(savedOpen[col]);
    }
    for (int col = 0; col < 4; col++) {
      foundations[col].copyFrom(savedFoundations[col]);
    }
    refillEmptyColumns();
    requestNext();
  }

  void handleInput(int keyPushed, int keyDown, int keyState) {
    switch (GameScreen.state) {
    case 0:
      if (keyPushed != 0) {
        setPendingState(1);
      }
      break;
    case 1:
      if (ignoreInput) {
        ignoreInput = false;
        break;
      }
      // autoMoveToFoundation moves at most one card per call and returns true when it did, leaving
      // the state at 1 so the next call can move another.
      if (autoMoveToFoundation()) {
        break;
      }
      // A foundation is full at 13 cards, because a card goes on only when its rank equals the
      // foundation's size, ranks 0 through 12.
      if (foundations[0].size() == 13 && foundations[1].size() == 13 && foundations[2].size() == 13
          && foundations[3].size() == 13) {
        setWon();
        break;
      }
      setPendingState(2);
      break;
    case 2:
      if ((keyState & KEY_UP) != 0) {
        // Scrolling by 2 rows matches the spacing of one open card.
        scroll(-2);
        break;
      }
      if ((keyState & KEY_DOWN) != 0) {
        scroll(2);
        break;
      }
      if ((keyState & KEY_LEFT) != 0) {
        // Adding 6 modulo 7 steps one column left with wrap, for example 0 to 6; slot 7 can't be
        // reached here.
        moveCursor(6);
        break;
      }
      if ((keyState & KEY_RIGHT) != 0) {
        moveCursor(1);
        break;
      }
      if (keyPushed == KEY_INPUT_PRESSED) {
        // Only a column with face-up cards can be the source.
        if (cursorColumn < 7 && openPiles[cursorColumn].size() > 0) {
          sourceColumn = cursorColumn;
          setPendingState(3);
        }
        break;
      }
      // Equality, not a bit test, so soft key 2 undoes only when pressed alone.
      if (keyState == KEY_SOFT2) {
        restoreState();
      }
      break;
    case 3:
      if ((keyState & KEY_UP) != 0) {
        scroll(-2);
        break;
      }
      if ((keyState & KEY_DOWN) != 0) {
        scroll(2);
        break;
      }
      if ((keyState & KEY_LEFT) != 0) {
        // Adding 7 modulo 8 steps left over eight slots, so from column 0 the cursor lands on the
        // foundation slot 7.
        moveCursor(7);
        break;
      }
      if ((keyState & KEY_RIGHT) != 0) {
        moveCursor(1);
        break;
      }
      if (keyPushed == KEY_INPUT_PRESSED) {
        // Confirming on the source column itself cancels back to source choice.
        if (sourceColumn == cursorColumn) {
          setPendingState(2);
          break;
        }
        // -1 means a card already went to a foundation, 0 means no legal move and the state stays
        // 3, and a positive count opens candidate choice.
        int result = findDestinations();
        if (result == -1) {
          cursorColumn = 0;
          setPendingState(1);
          break;
        }
        if (result != 0) {
          candidateIndex = 0;
          blinkTick = 0;
          requestRedraw();
          setPendingState(4);
        }
        break;
      }
      if (keyState == KEY_SOFT2) {
        setPendingState(2);
      }
      break;
    case 4:
      // Up and down cycle through candidate run starts, confirm moves the chosen run, and soft key
      // 2 goes back to source choice.
      if ((keyState & KEY_UP) != 0) {
        requestRedraw();
        cycleCandidate(-1);
      } else if ((keyState & KEY_DOWN) != 0) {
        requestRedraw();
        cycleCandidate(1);
      } else if (keyPushed == KEY_INPUT_PRESSED) {
        returnCardsToSource();
        requestNext();
        setPendingState(1);
      } else if (keyState == KEY_SOFT2) {
        setPendingState(2);
      }
      blinkTick++;
      break;
    }
  }

  /**
   * For the foundation slot it moves the source's top card at once; otherwise it records in
   * moveStarts every source index whose card could head a run placed on the destination.
   */
  int findDestinations() {
    candidateCount = 0;
    if (cursorColumn == 7) {
      int main = openPiles[sourceColumn].lastCard();
      int rank = Deck.rankOf(main);
      int suit = Deck.suitOf(main);
      // A foundation holding n cards accepts rank n, so a suit's foundation with 4 cards takes the
      // rank-4 card of that suit.
      if (foundations[suit].size() == rank) {
        saveState();
        main = openPiles[sourceColumn].removeLast();
        foundations[suit].addLast(main);
        return -1;
      }
      return 0;
    }
    // An empty column takes only a run headed by rank 12, the highest rank.
    if (openPiles[cursorColumn].size() == 0) {
      for (int i = 0; i < openPiles[sourceColumn].size(); i++) {
        if (Deck.rankOf(openPiles[sourceColumn].cardAt(i)) == 12) {
          moveStarts[candidateCount++] = i;
        }
      }
    } else {
      int target = openPiles[cursorColumn].lastCard();
      for (int i = 0; i < openPiles[sourceColumn].size(); i++) {
        int card = openPiles[sourceColumn].cardAt(i);
        // The card must rank one below the destination's top; from mode 2 up it must also differ
        // in colour, as two reds or two blacks fail one of the two checks.
        if (Deck.rankOf(card) == Deck.rankOf(target) - 1
            && (GameScreen.mode < 2 || !Deck.isRed(card) || !Deck.isRed(target))
            && (GameScreen.mode < 2 || !Deck.isBlack(card) || !Deck.isBlack(target))) {
          moveStarts[candidateCount++] = i;
        }
      }
    }
    return candidateCount;
  }

  /**
   * Moves the source cards from moveStarts[candidateIndex] to the end onto the destination,
   * keeping their order: removeLast plus addFirst rebuilds the run in temp, then removeFirst plus
   * addLast appends it. With a source of 5 cards and start 2, cards 2, 3 and 4 move in that order.
   */
  void returnCardsToSource() {
    saveState();
    Deck temp = new Deck();
    for (int i = openPiles[sourceColumn].size(); i > moveStarts[candidateIndex]; i--) {
      temp.addFirst(openPiles[sourceColumn].removeLast());
    }
    for (int i = temp.size(); i > 0; i--) {
      int card = temp.removeFirst();
      openPiles[cursorColumn].addLast(card);
    }
  }

  void cycleCandidate(int delta) {
    // Adding candidateCount keeps the sum non-negative before the modulo: with 3 candidates, index
    // 0 and delta -1 gives (0 + 3 - 1) % 3 = 2. State 4 is entered only when the count is
    // non-zero, so the modulo never divides by zero.
    candidateIndex = (candidateIndex + candidateCount + delta) % candidateCount;
  }

  void moveCursor(int delta) {
    if (GameScreen.state == 2) {
      // State 2 keeps the cursor on columns 0 to 6; state 3 adds slot 7 for the foundations.
      cursorColumn = (cursorColumn + delta) % 7;
    } else {
      cursorColumn = (cursorColumn + delta) % 8;
    }
  }

  /**
   * The tallest column's height in rows is its hidden count plus twice its open count, as drawn.
   * The offset is held below that height minus the visible rows, then at 0 or more, so content
   * shorter than the screen never scrolls.
   */
  void scroll(int delta) {
    scrollOffset += delta;
    int maxHeight = 0;
    for (int i = 0; i < 7; i++) {
      int height = hiddenPiles[i].size() + openPiles[i].size() * 2;
      if (height > maxHeight) {
        maxHeight = height;
      }
    }
    if (scrollOffset > maxHeight - GameScreen.rowHeight) {
      scrollOffset = maxHeight - GameScreen.rowHeight;
    }
    if (scrollOffset < 0) {
      scrollOffset = 0;
    }
    requestRedraw();
  }

  /**
   * A top card goes up only if its foundation needs it and its rank is no higher than the shortest
   * foundation's size. With foundation sizes 3, 5, 4 and 4 the minimum is 3, so a rank-3 card can
   * go up but a rank-5 card can't, even onto the 5-card foundation.
   */
  boolean autoMoveToFoundation() {
    int minFoundation = 13;
    for (int i = 0; i < 4; i++) {
      if (minFoundation > foundations[i].size()) {
        minFoundation = foundations[i].size();
      }
    }
    for (int i = 0; i < 7; i++) {
      if (openPiles[i].size() > 0) {
        int card = openPiles[i].lastCard();
        int rank = Deck.rankOf(card);
        int suit = Deck.suitOf(card);
        if (foundations[suit].size() == rank && minFoundation >= rank) {
          card = openPiles[i].removeLast();
          foundations[suit].addLast(card);
          refillEmptyColumns();
          requestNext();
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Gives the row of the column's top open card: hidden count plus two rows per open card after
   * the first. An empty column gives 0 + (0 - 1) * 2 = -2, clamped to 0.
   */
  int getColumnHeight(int column) {
    int top = hiddenPiles[column].size() + (openPiles[column].size() - 1) * 2;
    if (top < 0) {
      top = 0;
    }
    return top;
  }

  /**
   * Turns the top hidden card of any column whose open pile is empty into its single face-up card.
   */
  void refillEmptyColumns() {
    for (int i = 0; i < 7; i++) {
      if (hiddenPiles[i].size() > 0 && openPiles[i].size() == 0) {
        int card = hiddenPiles[i].removeLast();
        openPiles[i].addFirst(card);
        openPiles[i].setAllFaceUp();
      }
    }
  }

  /**
   * Foundations show only their top card at column 15, five rows apart; empty ones draw nothing.
   */
  void paintBackground(Graphics g) {
    for (int i = 0; i < 4; i++) {
      if (foundations[i].size() == 0) {
        continue;
      }
      GameScreen.drawTile(g, 15, i * 5, foundations[i].lastCard());
    }
    for (int col = 0; col < 7; col++) {
      for (int row = 0; row < hiddenPiles[col].size(); row++) {
        GameScreen.drawTile(g, col * 2, row - scrollOffset, hiddenPiles[col].cardAt(row));
      }
      for (int row = 0; row < openPiles[col].size(); row++) {
        GameScreen.drawTile(g, col * 2, hiddenPiles[col].size() + row * 2 - scrollOffset,
            openPiles[col].cardAt(row));
      }
    }
  }

  /**
   * States 0 and 1 draw no cursor; the source marker uses cell style 3 and the cursor uses style
   * 1.
   */
  void paintCursor(Graphics g) {
    if (GameScreen.state == 0) {
      return;
    }
    if (GameScreen.state == 1) {
      return;
    }
    if (GameScreen.state == 3) {
      GameScreen.drawCell(g, sourceColumn * 2, getColumnHeight(sourceColumn) - scrollOffset, 3);
    }
    // The run preview starts just below the destination's last open card and keeps the two-row
    // card spacing.
    if (GameScreen.state == 4 && blinkTick % 2 == 0) {
      int row = 0;
      for (int card = moveStarts[candidateIndex]; card < openPiles[sourceColumn].size(); card++) {
        GameScreen.drawTile(g, cursorColumn * 2,
            hiddenPiles[cursorColumn].size() + openPiles[cursorColumn].size() * 2 + row * 2 - scrollOffset,
            openPiles[sourceColumn].cardAt(card));
        row++;
      }
    }
    if (cursorColumn == 7 && openPiles[sourceColumn].size() > 0) {
      // Points at the foundation for the suit of the source's top card. An undo can empty the
      // source while the cursor stays on slot 7; then no cursor is drawn until it moves.
      GameScreen.drawCell(g, 15, Deck.suitOf(openPiles[sourceColumn].lastCard()) * 5, 1);
    } else if (cursorColumn < 7) {
      GameScreen.drawCell(g, cursorColumn * 2, getColumnHeight(cursorColumn) - scrollOffset, 1);
    }
  }

  /**
   * Foundation selectors stay fixed while column selectors move with the scroll offset.
   */
  void paintFront(Graphics g) {
    for (int col = 0; col < 4; col++) {
      GameScreen.drawSelector(g, 15, col * 5);
    }
    for (int col = 0; col < 7; col++) {
      GameScreen.drawSelector(g, col * 2, -scrollOffset);
    }
  }
}

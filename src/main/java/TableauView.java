/*
 * Runs a second solitaire table: a stock, seven columns each with a hidden pile under an open
 * pile, and a drag pile that carries away completed runs. onStart deals three cards to each hidden
 * pile, and revealTopCards rebuilds each open pile as the longest run at the column's top, rerun
 * on every entry to state 1. handleInput uses the same states as the foundation table, except slot
 * 7 in state 2 deals from the stock and state 4 sets how many cards move to an empty column. State
 * 1 removes any 13-card open pile a card at a time and declares a win when every open pile is
 * empty. Each move snapshots first so soft key 2 undoes one step.
 */
import javax.microedition.lcdui.Graphics;

class TableauView extends GameScreen {
  Deck stock;
  Deck[] hiddenPiles;
  Deck[] openPiles;
  /**
   * Holds a completed run while it is removed; dragColumn is the column it came from, or -1 when
   * no removal is under way.
   */
  Deck dragPile;
  Deck savedStock;
  Deck[] savedHidden;
  Deck[] savedOpen;
  Deck savedDrag;
  int dragColumn;
  int savedDragColumn;
  int sourceColumn;
  int scrollOffset;
  /**
   * How many cards from the end of the source move to an empty column in state 4.
   */
  int moveCount;
  int cursorColumn;
  int blinkTick;
  boolean ignoreInput;

  TableauView() {
    stock = new Deck();
    savedStock = new Deck();
    hiddenPiles = new Deck[7];
    savedHidden = new Deck[7];
    openPiles = new Deck[7];
    savedOpen = new Deck[7];
    for (int i = 0; i < 7; i++) {
      hiddenPiles[i] = new Deck();
      savedHidden[i] = new Deck();
      openPiles[i] = new Deck();
      savedOpen[i] = new Deck();
    }
    dragPile = new Deck();
    savedDrag = new Deck();
    dragColumn = -1;
    setColumns(16);
  }

  void onStart() {
    // The stock starts as a copy of GameScreen.tiles; the deal then takes 21 cards from its end,
    // three rows of one card per column.
    stock.copyFrom(GameScreen.tiles);
    for (int i = 0; i < 7; i++) {
      hiddenPiles[i].clear();
      openPiles[i].clear();
    }
    for (int row = 0; row < 3; row++) {
      for (int col = 0; col < 7; col++) {
        int card = stock.removeLast();
        hiddenPiles[col].addLast(card);
        hiddenPiles[col].setAllFaceDown();
      }
    }
    // Turns the top hidden card of each column face up, since every open pile is empty after the
    // deal.
    revealTopCards();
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
      ignoreInput = true;
      revealTopCards();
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
    savedStock.copyFrom(stock);
    for (int col = 0; col < 7; col++) {
      savedHidden[col].copyFrom(hiddenPiles[col]);
      savedOpen[col].copyFrom(openPiles[col]);
    }
    savedDrag.copyFrom(dragPile);
    savedDragColumn = dragColumn;
  }

  void restoreState() {
    stock.copyFrom(savedStock);
    for (int col = 0; col < 7; col++) {
      hiddenPiles[col].copyFrom(savedHidden[col]);
      openPiles[col].copyFrom(savedOpen[col]);
    }
    dragPile.copyFrom(savedDrag);
    dragColumn = savedDragColumn;
    revealTopCards();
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
      // handleDrag returns true while a completed run is taken away, so the win check waits until
      // removal ends.
      if (handleDrag()) {
        break;
      }
      // A won board has no open cards left; revealTopCards keeps an open card whenever hidden
      // cards remain.
      if (openPiles[0].size() == 0 && openPiles[1].size() == 0 && openPiles[2].size() == 0
          && openPiles[3].size() == 0 && openPiles[4].size() == 0 && openPiles[5].size() == 0
          && openPiles[6].size() == 0) {
        setWon();
        break;
      }
      setPendingState(2);
      break;
    case 2:
      // Up and down scroll, and left and right move the cursor. Only KEY_SOFT2 alone undoes.
      if ((keyState & KEY_UP) != 0) {
        scroll(-2);
        break;
      }
      if ((keyState & KEY_DOWN) != 0) {
        scroll(2);
        break;
      }
      if ((keyState & KEY_LEFT) != 0) {
        // Adding 7 modulo 8 steps left over the seven columns plus the stock slot 7.
        moveCursor(7);
        break;
      }
      if ((keyState & KEY_RIGHT) != 0) {
        moveCursor(1);
        break;
      }
      if (keyPushed == KEY_INPUT_PRESSED) {
        // Slot 7 is the stock; a deal that can't happen leaves the state at 2.
        if (cursorColumn == 7) {
          if (dealFromStock()) {
            setPendingState(1);
          }
          break;
        }
        if (openPiles[cursorColumn].size() > 0) {
          sourceColumn = cursorColumn;
          setPendingState(3);
        }
        break;
      }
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
        moveCursor(6);
        break;
      }
      if ((keyState & KEY_RIGHT) != 0) {
        moveCursor(1);
        break;
      }
      if (keyPushed == KEY_INPUT_PRESSED) {
        if (sourceColumn == cursorColumn) {
          setPendingState(2);
          break;
        }
        // An empty destination accepts any number of cards, so the player chooses the count in
        // state 4, starting from the whole open pile.
        if (openPiles[cursorColumn].size() == 0) {
          moveCount = openPiles[sourceColumn].size();
          blinkTick = 0;
          setPendingState(4);
          break;
        }
        // A non-empty destination takes a fixed run chosen by moveSequence; if none fits, the
        // state stays 3.
        if (moveSequence()) {
          setPendingState(1);
        }
        break;
      }
      if (keyState == KEY_SOFT2) {
        setPendingState(2);
      }
      break;
    case 4:
      if ((keyState & KEY_UP) != 0) {
        // Up adds one more card and down removes one, held between 1 and the source's open count.
        moveCount++;
        if (moveCount > openPiles[sourceColumn].size()) {
          moveCount = openPiles[sourceColumn].size();
        }
        requestRedraw();
      } else if ((keyState & KEY_DOWN) != 0) {
        moveCount--;
        if (moveCount < 1) {
          moveCount = 1;
        }
        requestRedraw();
      } else if (keyPushed == KEY_INPUT_PRESSED) {
        saveState();
        // Removing from the end and adding at the front keeps the run's order in the destination's
        // hidden pile; the next revealTopCards puts it back into the open pile.
        for (int i = 0; i < moveCount; i++) {
          int card = openPiles[sourceColumn].removeLast();
          hiddenPiles[cursorColumn].addFirst(card);
        }
        requestNext();
        moveCount = 0;
        setPendingState(1);
      } else if (keyState == KEY_SOFT2) {
        // Cancels the count and returns to destination choice with the same source.
        moveCount = 0;
        setPendingState(3);
      }
      blinkTick++;
      break;
    }
  }

  /**
   * Refuses while any column has no open card or the stock is empty. Otherwise it deals one card
   * to each column from the stock's end until the stock runs out, so with 4 cards left only
   * columns 0 to 3 get one.
   */
  boolean dealFromStock() {
    for (int i = 0; i < 7; i++) {
      if (openPiles[i].size() == 0) {
        return false;
      }
    }
    if (stock.size() == 0) {
      return false;
    }
    saveState();
    for (int i = 0; i < 7; i++) {
      if (stock.size() > 0) {
        int card = stock.removeLast();
        openPiles[i].addLast(card);
      }
    }
    requestNext();
    return true;
  }

  boolean moveSequence() {
    // The destination's top card sets the rank needed: the moved run must start one rank below it.
    // Only ranks are compared here.
    int movingCard = openPiles[cursorColumn].lastCard();
    Deck source = openPiles[sourceColumn];
    int i;
    // Scans the source from its top down, where ranks rise: smaller cards are skipped, a larger
    // one means no fit, and an equal one marks the start. With destination rank 8 and source ranks
    // 9, 8, 7, 6, the scan skips 6, stops at 7, and moves 7 and 6.
    for (i = source.size() - 1; i >= 0; i--) {
      int card = source.cardAt(i);
      if (Deck.rankOf(movingCard) - 1 > Deck.rankOf(card))
        continue;
      if (Deck.rankOf(movingCard) - 1 < Deck.rankOf(card)) {
        return false;
      }
      break;
    }
    if (i < 0) {
      return false;
    }
    saveState();
    // Every card is inserted at the destination's old size, so each earlier card lands before the
    // ones already moved and the run keeps its order.
    int count = openPiles[cursorColumn].size();
    for (int n = source.size() - 1; n >= i; n--) {
      int card = source.removeLast();
      openPiles[cursorColumn].insertAt(card, count);
    }
    requestNext();
    return true;
  }

  /**
   * In state 2 the cursor wraps over eight slots and steps past slot 7 when the stock is empty; in
   * state 3 it stays on columns 0 to 6.
   */
  void moveCursor(int delta) {
    if (GameScreen.state == 2) {
      cursorColumn = (cursorColumn + delta) % 8;
      if (stock.size() == 0 && cursorColumn == 7) {
        cursorColumn = (cursorColumn + delta) % 8;
      }
    } else {
      cursorColumn = (cursorColumn + delta) % 7;
    }
  }

  /**
   * A column's height counts its hidden and open cards, plus the drag pile for the column being
   * cleared, at two rows per card. The offset is held below twice the tallest height minus the
   * visible rows, then at 0 or more.
   */
  void scroll(int delta) {
    scrollOffset += delta;
    int maxHeight = 0;
    for (int i = 0; i < 7; i++) {
      int height;
      if (dragColumn == i) {
        height = hiddenPiles[i].size() + openPiles[i].size() + dragPile.size();
      } else {
        height = hiddenPiles[i].size() + openPiles[i].size();
      }
      if (height > maxHeight) {
        maxHeight = height;
      }
    }
    if (scrollOffset > maxHeight * 2 - GameScreen.rowHeight) {
      scrollOffset = maxHeight * 2 - GameScreen.rowHeight;
    }
    if (scrollOffset < 0) {
      scrollOffset = 0;
    }
    requestRedraw();
  }

  /**
   * The first call that finds an open pile of 13 cards moves them all, in order, into the drag
   * pile. Each later call removes one card from its end and rescrolls with a delta of 0 so the
   * offset stays in range. When the drag pile is empty it clears dragColumn, re-reveals and
   * returns false so the state can move on.
   */
  boolean handleDrag() {
    if (dragColumn == -1) {
      for (int i = 0; i < 7; i++) {
        if (openPiles[i].size() == 13) {
          for (int n = 0; n < 13; n++) {
            int card = openPiles[i].removeLast();
            dragPile.addFirst(card);
            dragColumn = i;
          }
          requestNext();
          return true;
        }
      }
      return false;
    }
    if (dragPile.size() == 0) {
      dragColumn = -1;
      revealTopCards();
      return false;
    }
    dragPile.removeLast();
    scroll(0);
    requestNext();
    return true;
  }

  /**
   * Puts every open card back on top of the hidden pile, in order, then takes the top card as the
   * new open pile and extends it downward while the next card is face up and ranks one higher.
   * From mode 2 up it must also match colour, and from mode 3 up it must match suit. For example,
   * face-up ranks 7, 6 and 5 with matching colours become a three-card open pile.
   */
  void revealTopCards() {
    for (int col = 0; col < 7; col++) {
      for (int i = openPiles[col].size() - 1; i >= 0; i--) {
        int card = openPiles[col].removeFirst();
        hiddenPiles[col].addLast(card);
      }
      if (hiddenPiles[col].size() > 0) {
        int card = hiddenPiles[col].removeLast();
        openPiles[col].addFirst(card);
        int rank = Deck.rankOf(openPiles[col].firstCard());
        int suit = Deck.suitOf(openPiles[col].firstCard());
        boolean red = Deck.isRed(openPiles[col].firstCard());
        for (int i = hiddenPiles[col].size() - 1; i >= 0; i--) {
          card = hiddenPiles[col].lastCard();
          if (Deck.isFaceDown(card))
            break;
          if ((GameScreen.mode >= 3 && Deck.suitOf(card) != suit)
              || (GameScreen.mode >= 2 && Deck.isRed(card) != red)
              || Deck.rankOf(card) != rank + 1) {
            break;
          }
          card = hiddenPiles[col].removeLast();
          openPiles[col].addFirst(card);
          rank++;
        }
      }
      openPiles[col].setAllFaceUp();
    }
  }

  void paintBackground(Graphics g) {
    if (stock.size() > 0) {
      // The stock draws as one tile per 7 cards plus one: 30 cards give 30 / 7 + 1 = 5 tiles.
      for (int row = 0; row < stock.size() / 7 + 1; row++) {
        GameScreen.drawTile(g, 0, row - scrollOffset, 64);
      }
    }
    // Columns start at screen column 3, two columns apart, with every card two rows apart.
    for (int col = 0; col < 7; col++) {
      for (int row = 0; row < hiddenPiles[col].size(); row++) {
        GameScreen.drawTile(g, col * 2 + 3, row * 2 - scrollOffset, hiddenPiles[col].cardAt(row));
      }
      for (int row = 0; row < openPiles[col].size(); row++) {
        GameScreen.drawTile(g, col * 2 + 3, (hiddenPiles[col].size() + row) * 2 - scrollOffset,
            openPiles[col].cardAt(row));
      }
      if (dragColumn == col) {
        for (int row = 0; row < dragPile.size(); row++) {
          GameScreen.drawTile(g, col * 2 + 3,
              (hiddenPiles[col].size() + openPiles[col].size() + row) * 2 - scrollOffset,
              dragPile.cardAt(row));
        }
      }
    }
  }

  /**
   * The state 4 preview draws from row 0 because the destination column is empty there.
   */
  void paintCursor(Graphics g) {
    if (GameScreen.state == 1) {
      return;
    }
    if (GameScreen.state == 3) {
      GameScreen.drawCell(g, sourceColumn * 2 + 3, getTopIndex(sourceColumn) * 2 - scrollOffset, 3);
    }
    if (GameScreen.state == 4 && blinkTick % 2 == 0) {
      for (int i = 0; i < moveCount; i++) {
        int card = openPiles[sourceColumn].cardAt(openPiles[sourceColumn].size() - moveCount + i);
        GameScreen.drawTile(g, cursorColumn * 2 + 3, i * 2 - scrollOffset, card);
      }
    }
    if (cursorColumn == 7) {
      // stock.size() / 7 is the row of the last stock tile, so with 30 cards the cursor sits on
      // row 4.
      GameScreen.drawCell(g, 0, stock.size() / 7 - scrollOffset, 1);
    } else {
      GameScreen.drawCell(g, cursorColumn * 2 + 3, getTopIndex(cursorColumn) * 2 - scrollOffset, 1);
    }
  }

  /**
   * Gives the card index of the column's top, counting the drag pile while that column is being
   * cleared; an empty column gives 0.
   */
  int getTopIndex(int column) {
    int top;
    if (dragColumn == column) {
      top = hiddenPiles[column].size() + openPiles[column].size() + dragPile.size() - 1;
    } else {
      top = hiddenPiles[column].size() + openPiles[column].size() - 1;
    }
    if (top < 0) {
      top = 0;
    }
    return top;
  }

  /**
   * Column selectors scroll with the board, one per column at the same offset of 3 used for cards.
   */
  void paintFront(Graphics g) {
    for (int col = 0; col < 7; col++) {
      GameScreen.drawSelector(g, col * 2 + 3, -scrollOffset);
    }
  }
}

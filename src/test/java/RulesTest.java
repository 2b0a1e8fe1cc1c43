/*
 * Drives each of the ten games directly, through their fields and move methods and through press,
 * which feeds one key to processInput. A fixed seed set before each test makes every deal repeat.
 * GamesTest.level builds each game by type and difficulty before a rule is probed. Boards are set
 * up with card(rank, suit) and the empty value 128, and the tests then check which moves go
 * through, which are refused and what undo restores.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The rules the games rest on: the deck, the one-step undo, cursors, and each move rule's refusals. */
public class RulesTest {
    /**
     * Single-bit key codes; press sends one of them, and a press of 0 sends a frame with no key
     * bit set.
     */
    static final int ACCEPT = 1, LEFT = 2, RIGHT = 4, UP = 8, DOWN = 16, UNDO = 64;

    @Before
    public void seed() {
        // Deck.random is static and shared, so reseeding it with 3 before every test gives the
        // same shuffles in any test order; the sizes and cards checked after a deal depend on
        // this.
        Deck.random = new Random(3);
    }

    static int press(GameScreen g, int key) {
        // The same code goes in as all three arguments of processInput, and its result is handed
        // back unchanged.
        return g.processInput(key, key, key);
    }

    static int card(int rank, int suit) {
        // Rank takes the low four bits and suit the next two, so card(12, 3) is 12 + 48 = 60. All
        // 52 values stay below 64, which the seen table and the & 63 mask below rely on.
        return rank + (suit << 4);
    }

    @Test
    public void deckFillsShufflesAndEdits() {
        Deck d = new Deck();
        d.fill(0);
        assertEquals(52, d.size());
        boolean[] seen = new boolean[64];
        for (int i = 0; i < 52; i++) {
            assertTrue(Deck.isFaceDown(d.cardAt(i)));
            // Masking with 63 keeps rank and suit. Every face-down card still maps to a distinct
            // rank and suit, so the test expects the face-down mark to sit above those six bits.
            seen[d.cardAt(i) & 63] = true;
        }
        for (int r = 0; r < 13; r++)
            for (int s = 0; s < 4; s++) assertTrue(seen[card(r, s)]);
        // Indexes past either end give 128, the empty value, instead of throwing.
        assertEquals(128, d.removeAt(52));
        assertEquals(128, d.removeAt(-1));
        int first = d.firstCard();
        assertEquals(first, d.removeFirst());
        // Taking the first card off and adding it back leaves 52 cards with that card last, at
        // index 51.
        d.addLast(first);
        assertEquals(51, d.indexOfCard(first));
        d.setLastFaceUp();
        assertTrue(d.isLastFaceUp());
        Deck copy = new Deck();
        copy.copyFrom(d);
        assertEquals(d.size(), copy.size());
        assertEquals(d.lastCard(), copy.lastCard());
        // Suits 1 and 2 count as red and 0 and 3 as black; the colour rules in the games below
        // build on this.
        assertTrue(Deck.isRed(card(0, 1)) && Deck.isRed(card(0, 2)));
        assertTrue(Deck.isBlack(card(0, 0)) && Deck.isBlack(card(0, 3)));
        assertEquals(12, Deck.rankOf(card(12, 3)));
        assertEquals(3, Deck.suitOf(card(12, 3)));
    }

    @Test
    public void klondikeUndoesOneDrawAndRefusesWrongMoves() {
        GameBoard g = (GameBoard) GamesTest.level(new GameBoard(), 0, 1);
        press(g, ACCEPT);
        GamesTest.settle(g, 2);
        // After ACCEPT and settling in state 2, UP then ACCEPT draws exactly one card from the
        // stock.
        press(g, UP);
        int stock = g.stock.size(), waste = g.waste.size();
        press(g, ACCEPT);
        assertEquals(stock - 1, g.stock.size());
        GamesTest.settle(g, 2);
        // One UNDO puts both piles back to their sizes before the draw.
        press(g, UNDO);
        assertEquals(stock, g.stock.size());
        assertEquals(waste, g.waste.size());
        // same colour, wrong rank, and from mode 2 only a king on an empty column
        g.openColumns[0].clear();
        g.openColumns[0].addLast(card(9, 1));
        g.openColumns[1].clear();
        g.waste.clear();
        // With source 10, each try moves the waste's top card. A refused card stays on the waste
        // under the next one added, so every try uses the newest card.
        g.selectedSource = 10;
        g.cursor = 0;
        g.waste.addLast(card(8, 2));
        // Rank 8 of suit 2 on rank 9 of suit 1 is refused because both are red. Rank 7 at 79 is
        // black but two below. Rank 8 of suit 0 at 81 is one below and black, so it moves.
        assertFalse(g.tryMoveToColumn());
        g.waste.addLast(card(7, 0));
        assertFalse(g.tryMoveToColumn());
        g.waste.addLast(card(8, 0));
        assertTrue(g.tryMoveToColumn());
        g.cursor = 1;
        g.waste.addLast(card(11, 0));
        // Column 1 is empty: rank 11 is refused here and rank 12 at 86 is taken.
        assertFalse(g.tryMoveToColumn());
        g.waste.addLast(card(12, 0));
        assertTrue(g.tryMoveToColumn());
        // the cursor wraps over the seven columns
        g.cursor = 0;
        // Stepping left from column 0 lands on column 6, the last of the seven.
        g.moveCursor(-1);
        assertEquals(6, g.cursor);
    }

    @Test
    public void monteCarloTakesOnlyNeighboursAndUndoes() {
        BoardScreen g = (BoardScreen) GamesTest.level(new BoardScreen(), 1, 2);
        assertEquals(52, g.board.size());
        // while a card is held the cursor stays beside it
        press(g, ACCEPT);
        // The card at 0 is held, so the second RIGHT cannot carry the cursor past 1.
        press(g, RIGHT);
        press(g, RIGHT);
        assertEquals(1, g.cursor);
        press(g, UNDO);
        press(g, LEFT);
        assertEquals(0, g.cursor);
        // Two rank-4 cards go at 0 and 6 and a rank-5 card at 1; backupBoard makes this layout the
        // one that UNDO returns to.
        g.board.setAt(card(4, 0), 0);
        g.board.setAt(card(4, 1), 6);
        g.board.setAt(card(5, 1), 1);
        g.backupBoard();
        press(g, ACCEPT);
        press(g, RIGHT);
        // Rank 4 at 0 and rank 5 at 1 make no pair, so nothing leaves the board.
        press(g, ACCEPT);
        assertEquals(52, g.board.size());
        press(g, DOWN);
        // After DOWN, the rank-4 pair at 0 and 6 is taken, so 52 becomes 50.
        press(g, ACCEPT);
        assertEquals(50, g.board.size());
        press(g, UNDO);
        assertEquals(52, g.board.size());
        // easier modes take the high ranks out
        assertEquals(28, GamesTest.level(new BoardScreen(), 1, 0).tiles.size());
    }

    @Test
    public void spiderMovesTailsAndAsksHowManyForAnEmptyColumn() {
        TableauView g = (TableauView) GamesTest.level(new TableauView(), 2, 0);
        for (int i = 0; i < 7; i++) {
            g.hiddenPiles[i].clear();
            g.openPiles[i].clear();
        }
        g.openPiles[0].addLast(card(9, 0));
        g.openPiles[1].addLast(card(9, 1));
        g.openPiles[1].addLast(card(8, 1));
        g.openPiles[1].addLast(card(7, 1));
        g.sourceColumn = 1;
        g.cursorColumn = 0;
        // The run of ranks 8 and 7 in suit 1 goes onto the rank 9 of suit 0, although the suits
        // differ. Column 0 ends with 3 cards and column 1 keeps only its rank 9.
        assertTrue(g.moveSequence());
        assertEquals(3, g.openPiles[0].size());
        assertEquals(1, g.openPiles[1].size());
        g.cursorColumn = 2;
        g.openPiles[2].addLast(card(3, 2));
        // Column 1 now offers only a rank 9, which cannot go on a rank 3.
        assertFalse(g.moveSequence());
        // the stock deals only while every column has an open card
        assertFalse(g.dealFromStock());
        // state 2: slot 7 is the stock; state 3 onto an empty column goes to the count in state 4
        g.openPiles[2].clear();
        GameScreen.state = 3;
        GameScreen.pendingState = -1;
        g.sourceColumn = 0;
        g.cursorColumn = 2;
        press(g, ACCEPT);
        // After this empty frame the game is in state 4 with a count of 3, which is every open
        // card of column 0.
        press(g, 0);
        assertEquals(4, GameScreen.state);
        assertEquals(3, g.moveCount);
        // DOWN lowers the count from 3 to 2 before ACCEPT makes the move.
        press(g, DOWN);
        assertEquals(2, g.moveCount);
        press(g, ACCEPT);
        assertEquals(2, g.hiddenPiles[2].size());
        GameScreen.state = 2;
        g.cursorColumn = 6;
        // In state 2 the cursor goes from 6 to 7, the stock, instead of wrapping.
        g.moveCursor(1);
        assertEquals(7, g.cursorColumn);
    }

    @Test
    public void yukonMovesACardWithAllAboveItAndChecksColourFromMode2() {
        // Column 0 holds rank 8 of suit 0. Column 1 holds, from the bottom, rank 7 of suit 0, rank
        // 7 of suit 1 and rank 2 of suit 3.
        FoundationView g = yukon(1, new int[][] {{card(8, 0)}, {card(7, 0), card(7, 1), card(2, 3)}});
        g.sourceColumn = 1;
        // Only one start fits: index 1, the rank 7 of suit 1 with the card on top of it. The rank
        // 7 of suit 0 beneath it is not offered.
        assertEquals(1, g.findDestinations());
        assertEquals(1, g.moveStarts[0]);
        g.candidateIndex = 0;
        // Choosing candidate 0 moves two cards, so column 0 grows to 3 and column 1 keeps 1.
        g.returnCardsToSource();
        assertEquals(3, g.openPiles[0].size());
        assertEquals(1, g.openPiles[1].size());
        // an empty column takes rank 12 only; slot 7 is the foundation of the card's suit
        g.cursorColumn = 2;
        // Column 2 is empty and column 1 offers only a rank 7, so no destination is found.
        assertEquals(0, g.findDestinations());
        g.openPiles[1].clear();
        g.openPiles[1].addLast(card(0, 2));
        g.cursorColumn = 7;
        // A rank 0 of suit 2 with the cursor on slot 7 gives -1 and goes straight to
        // foundations[2], with no choice asked.
        assertEquals(-1, g.findDestinations());
        assertEquals(1, g.foundations[2].size());
    }

    /** A Yukon board at this difficulty in state 2 with only these open columns, nothing hidden, foundations empty. */
    static FoundationView yukon(int index, int[][] open) {
        // ACCEPT and settling in state 2 start play before the columns are cleared and refilled.
        FoundationView g = (FoundationView) GamesTest.level(new FoundationView(), 3, index);
        press(g, ACCEPT);
        GamesTest.settle(g, 2);
        for (int i = 0; i < 7; i++) {
            g.hiddenPiles[i].clear();
            g.openPiles[i].clear();
            // The i < open.length check leaves the columns past the given rows empty.
            for (int j = 0; i < open.length && j < open[i].length; j++) g.openPiles[i].addLast(open[i][j]);
        }
        for (int i = 0; i < 4; i++) g.foundations[i].clear();
        g.cursorColumn = 0;
        return g;
    }

    @Test
    public void yukonUndoesACardSentToItsFoundation() {
        // Column 0 ends with rank 2 of suit 0, and that suit's foundation already holds ranks 0
        // and 1.
        FoundationView g = yukon(0, new int[][] {{card(5, 1), card(2, 0)}});
        g.foundations[0].addLast(card(0, 0));
        g.foundations[0].addLast(card(1, 0));
        press(g, ACCEPT);
        // LEFT from column 0 wraps to slot 7, the foundations.
        press(g, LEFT);
        assertEquals(7, g.cursorColumn);
        press(g, ACCEPT);
        GamesTest.settle(g, 2);
        assertEquals(3, g.foundations[0].size());
        // UNDO takes the rank 2 back off the foundation and onto column 0.
        press(g, UNDO);
        assertEquals(2, g.foundations[0].size());
        assertEquals(card(2, 0), g.openPiles[0].lastCard());
    }

    @Test
    public void yukonCancelAtTheFoundationsThenUndoPlaysOn() {
        // Column 0 holds rank 12 of suit 0 under rank 11 of suit 1; column 1 holds a single rank
        // 5.
        FoundationView g = yukon(0, new int[][] {{card(12, 0), card(11, 1)}, {card(5, 2)}});
        press(g, ACCEPT);
        press(g, LEFT);
        press(g, LEFT);
        press(g, ACCEPT);
        // Two LEFTs from column 0 reach the empty column 6, and the two ACCEPTs move both cards
        // there.
        press(g, ACCEPT);
        GamesTest.settle(g, 2);
        assertEquals(2, g.openPiles[6].size());
        press(g, ACCEPT);
        press(g, RIGHT);
        // This UNDO only cancels the pending pick and leaves the cursor at slot 7. The second UNDO
        // at 229 takes back the move and empties column 6.
        press(g, UNDO);
        GamesTest.settle(g, 2);
        assertEquals(7, g.cursorColumn);
        press(g, UNDO);
        assertEquals(0, g.openPiles[6].size());
        // No cursor is drawn at the foundations without a source card, so no Graphics is used.
        g.paintCursor(null);
        // Play goes on after the undo: a pick and a step leave the game in state 3 with column 1
        // as the source.
        press(g, RIGHT);
        press(g, ACCEPT);
        press(g, RIGHT);
        assertEquals(3, GameScreen.state);
        assertEquals(1, g.sourceColumn);
    }

    @Test
    public void sirTommyAsksWhichCardWhenSeveralFitAndLosesWhenThePileRunsOut() {
        // The draw pile is emptied and rank 0 cards are put on columns 0 and 2.
        SolitaireScreen g = (SolitaireScreen) GamesTest.level(new SolitaireScreen(), 4, 0);
        g.drawPile.clear();
        g.columns[0].addLast(card(0, 0));
        g.columns[2].addLast(card(0, 1));
        press(g, ACCEPT);
        GamesTest.settle(g, 3);
        assertEquals(3, GameScreen.state);
        // Mask 5 has bits 0 and 2 set, the two columns whose card fits.
        assertEquals(5, g.candidateMask);
        // RIGHT jumps from column 0 to column 2, passing column 1, which is not in the mask.
        press(g, RIGHT);
        assertEquals(2, g.selectedColumn);
        press(g, ACCEPT);
        assertEquals(1, g.foundations[0].size());
        assertEquals(0, g.columns[2].size());
        // With the draw pile empty, the game settles as lost.
        assertEquals(GamesTest.LOST, GamesTest.settle(g, 2));
    }

    @Test
    public void gapsNeedsARankNeighbourOfTheRightColourAndWrapsItsCursor() {
        PairGridScreen g = (PairGridScreen) GamesTest.level(new PairGridScreen(), 5, 1);
        for (int i = 0; i < 54; i++) g.board.setAt(128, i);
        g.board.setAt(card(4, 0), 10);
        g.board.setAt(card(5, 1), 20);
        g.board.setAt(card(5, 3), 30);
        // The gap at 11 follows rank 4 of suit 0 at 10. Rank 5 of suit 1 is refused. Rank 5 of
        // suit 3, black like the card at 10, is taken, leaving 30 empty.
        g.markIndex = 20;
        g.cursor = 11;
        assertFalse(g.hasAdjacentMatch());
        g.markIndex = 30;
        assertTrue(g.hasAdjacentMatch());
        assertEquals(128, g.board.cardAt(30));
        g.cursor = 0;
        // From 0 a step back wraps to 53, the last place, and a step of 8 from 47 lands on 7.
        g.moveCursor(-1);
        assertEquals(53, g.cursor);
        g.cursor = 47;
        g.moveCursor(8);
        assertEquals(7, g.cursor);
    }

    @Test
    public void pairsThirteensClockAndAccordionRefuseWhatDoesNotMatch() {
        // Type 6 at difficulty 1 has 10 slots. Ranks 3 and 4 of one suit make no match, so slot 1
        // keeps its card.
        MatchGame m = (MatchGame) GamesTest.level(new MatchGame(), 6, 1);
        assertEquals(10, m.numSlots);
        m.slots[0] = card(3, 0);
        m.slots[1] = card(4, 0);
        m.coord = 0;
        m.cursorRow = 1;
        press(m, ACCEPT);
        m.coord = 1;
        press(m, ACCEPT);
        assertEquals(card(4, 0), m.slots[1]);
        // moveDown takes cursorRow from 1 to 2.
        m.moveDown();
        assertEquals(2, m.cursorRow);

        SlotPairScreen t = (SlotPairScreen) GamesTest.level(new SlotPairScreen(), 7, 2);
        // Type 7 at difficulty 2 gives 8 slots. Ranks 4 and 7 add to 11, which is 13 when ranks
        // are counted from 1. Ranks 4 and 5 do not pair, and an empty 128 is refused.
        assertEquals(8, t.slotCount);
        assertTrue(t.canPair(card(4, 0), card(7, 2)));
        assertFalse(t.canPair(card(4, 0), card(5, 2)));
        assertFalse(t.canPair(card(4, 0), 128));

        RingScreen c = (RingScreen) GamesTest.level(new RingScreen(), 8, 2);
        assertEquals(0, c.lives);
        int top = c.cells[12].lastCard();
        // Focus is set one rank past the top card's, so 12 wraps to 0; ACCEPT there leaves
        // cells[12] unchanged.
        c.focus = (Deck.rankOf(top) + 1) % 13;
        press(c, ACCEPT);
        assertEquals(top, c.cells[12].lastCard());

        SlotTileScreen a = (SlotTileScreen) GamesTest.level(new SlotTileScreen(), 9, 1);
        assertEquals(39, a.board.size());
        a.board.setAt(card(1, 0), 0);
        a.board.setAt(card(2, 1), 1);
        a.markIndex = 1;
        a.cursor = 0;
        // Rank 1 of suit 0 and rank 2 of suit 1 share neither rank nor suit. Once place 1 holds
        // suit 0 they merge, and the board drops to 38; restoreState brings back 39.
        assertFalse(a.tryMergeMatch());
        a.board.setAt(card(2, 0), 1);
        assertTrue(a.tryMergeMatch());
        assertEquals(38, a.board.size());
        a.restoreState();
        assertEquals(39, a.board.size());
        // the held card's cursor only visits offsets 1 and 3
        a.markIndex = 5;
        a.cursor = 5;
        // From 5 the steps go to 6 and 8, then wrap to 2, three places on the other side of the
        // held card.
        a.stepCursor(1);
        assertEquals(6, a.cursor);
        a.stepCursor(1);
        assertEquals(8, a.cursor);
        a.stepCursor(1);
        assertEquals(2, a.cursor);
    }

    @Test
    public void aRetryLaysOutTheSameDealInEveryGame() throws Exception {
        GameScreen[] games = {new GameBoard(), new BoardScreen(), new TableauView(), new FoundationView(),
            new SolitaireScreen(), new PairGridScreen(), new MatchGame(), new SlotPairScreen(),
            new RingScreen(), new SlotTileScreen()};
        for (int type = 0; type < 10; type++) {
            // The deal is copied from the shared GameScreen.tiles before resetState and must come
            // back card for card.
            GameScreen g = GamesTest.level(games[type], type, 0);
            Deck deal = new Deck();
            deal.copyFrom(GameScreen.tiles);
            g.resetState();
            assertEquals(deal.size(), GameScreen.tiles.size());
            for (int i = 0; i < deal.size(); i++)
                assertEquals("game " + type, deal.cardAt(i), GameScreen.tiles.cardAt(i));
        }
        RingScreen clock = (RingScreen) GamesTest.level(new RingScreen(), 8, 0);
        int top = clock.cells[12].lastCard();
        // For the clock, the top of cells[12] must also survive resetState.
        clock.resetState();
        assertEquals(top, clock.cells[12].lastCard());
    }
}

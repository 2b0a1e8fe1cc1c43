/*
 * Plays each of the ten game classes to its end without the display. level picks a difficulty from
 * levelTable and resets, deal swaps in a chosen card order, press feeds one key bitmask a frame,
 * and settle runs empty frames until the game comes to rest. The games share static state on
 * GameScreen (tiles, state, pendingState), so each test sets up its own. The tests assert the WON
 * or LOST bits in processInput's result.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * Each of the ten games, created and driven as GameScreen2 does (new level, setMode from
 * levelTable, resetAll, processInput with the mapped key values), played to its win or loss.
 */
public class GamesTest {
    static final int ACCEPT = 1, LEFT = 2, RIGHT = 4, UP = 8, DOWN = 16, UNDO = 64;
    static final int WON = 1 << 29, LOST = 1 << 30;

    @Before
    public void seed() {
        // A fixed seed makes the shuffles of the games not dealt by hand come out the same, so the
        // win or loss asserted for them holds on every run.
        Deck.random = new Random(7);
    }

    static GameScreen level(GameScreen g, int type, int index) {
        g.setMode(GameScreen2.levelTable[type][index]);
        g.resetAll();
        return g;
    }

    static int press(GameScreen g, int key) {
        return g.processInput(key, key, key);
    }

    /** Runs idle frames until the game ends or rests in the given state. */
    static int settle(GameScreen g, int state) {
        // 500 idle frames bound the wait, so a game that neither ends nor rests fails the test
        // instead of hanging; resting means the requested state with no state change queued.
        for (int i = 0; i < 500; i++) {
            int r = press(g, 0);
            if ((r & (WON | LOST)) != 0) return r;
            if (GameScreen.state == state && GameScreen.pendingState < 0) return r;
        }
        fail("no rest in state " + state);
        return 0;
    }

    static int card(int rank, int suit) {
        // Rank sits in the low four bits and suit in the next two, plus 64: card(3, 2) is 3 + 32 +
        // 64 = 99.
        return rank + (suit << 4) + 64;
    }

    /** Deals the given cards instead of a shuffled deck, as a retry deals the same deck again. */
    static void deal(GameScreen g, int[] cards) {
        GameScreen.tiles.clear();
        for (int i = 0; i < cards.length; i++) GameScreen.tiles.addLast(cards[i]);
        g.resetState();
    }

    /** Cards from the given rank up, rank by rank, each rank in suit order. */
    static int[] sorted(int fromRank, int count) {
        int[] cards = new int[count];
        // There are four cards per rank, so sorted(6, 28) gives ranks 6 to 12, with i / 4 stepping
        // the rank and i % 4 the suit.
        for (int i = 0; i < count; i++) cards[i] = card(fromRank + i / 4, i % 4);
        return cards;
    }

    /**
     * Puts the sorted cards at the deck positions so that piles are taken off layer by layer:
     * a card lies nearer the top of its pile (depth) than every higher card, so moving cards to
     * the foundations in rank order never waits for a covered card.
     */
    static void layered(int[] deck, int[] positions, int[] column, int[] depth, int[] cards) {
        int n = positions.length;
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        // Positions sort by depth, with ties broken by column, and the i-th card goes to the i-th
        // position. The lowest cards therefore take the tops of the piles: cards[0] lands at depth
        // 0 of the lowest-numbered column.
        java.util.Arrays.sort(order, (a, b) -> depth[a] != depth[b] ? depth[a] - depth[b] : column[a] - column[b]);
        for (int i = 0; i < n; i++) deck[positions[order[i]]] = cards[i];
    }

    @Test
    public void klondikeIsWonByDrawingTheStockAndPlayingOut() {
        GameScreen g = level(new GameBoard(), 0, 0);
        int[] deck = new int[52];
        int[] pos = new int[28], col = new int[28], depth = new int[28];
        int k = 0;
        // Pile j gets one card from each row i up to j, and the card from row j lies on top at
        // depth 0.
        for (int i = 0; i < 7; i++)
            for (int j = i; j < 7; j++, k++) {
                pos[k] = k;
                col[k] = j;
                depth[k] = j - i;
            }
        layered(deck, pos, col, depth, sorted(6, 28));
        int[] low = sorted(0, 24);
        // The 24 cards of ranks 0 to 5 fill deck indexes 28 to 51 in reverse, with low[0] at index
        // 51.
        for (int m = 0; m < 24; m++) deck[51 - m] = low[m];
        deal(g, deck);
        press(g, ACCEPT);
        assertEquals(0, settle(g, 2) & WON);
        press(g, UP);
        int r = 0;
        for (int m = 0; m < 24 && (r & WON) == 0; m++) {
            press(g, ACCEPT);
            r = settle(g, 2);
        }
        assertEquals(WON, r);
    }

    @Test
    public void monteCarloIsWonByRemovingNeighbouringPairs() {
        GameScreen g = level(new BoardScreen(), 1, 0);
        deal(g, sorted(0, 28));
        int r = 0;
        // Each round selects a card, moves right and selects its neighbour to take the pair, then
        // moves back left. Cards 2m and 2m + 1 always share a rank, so 14 rounds clear all 28
        // cards, and the last round skips the left move.
        for (int m = 0; m < 14; m++) {
            press(g, ACCEPT);
            press(g, RIGHT);
            r = press(g, ACCEPT);
            if (m < 13) press(g, LEFT);
        }
        assertEquals(WON, r);
    }

    @Test
    public void spiderIsWonWhenTheLastRunIsLiftedOff() {
        TableauView g = (TableauView) level(new TableauView(), 2, 0);
        for (int i = 0; i < 7; i++) {
            g.hiddenPiles[i].clear();
            g.openPiles[i].clear();
        }
        g.stock.clear();
        // Ranks 12 down to 0 are added at the back, so the single run ends with rank 0.
        for (int rank = 12; rank >= 0; rank--) g.hiddenPiles[3].addLast(rank);
        press(g, ACCEPT);
        assertEquals(WON, settle(g, 2));
    }

    @Test
    public void yukonIsWonByPlayingOutALayeredDeal() {
        GameScreen g = level(new FoundationView(), 3, 0);
        int[] deck = new int[52];
        int[] pos = new int[52], col = new int[52], depth = new int[52];
        int[] height = new int[7];
        int k = 0;
        // Column c (1 to 6) first gets c cards over rows 1 to 6, then every column gets one more,
        // then columns 1 to 6 get four more. That gives heights 1, 6, 7 … 11, which total 52. At
        // this point depth counts up from the first card dealt.
        for (int row = 1; row < 7; row++)
            for (int c = row; c < 7; c++, k++) {
                col[k] = c;
                depth[k] = height[c]++;
            }
        for (int c = 0; c < 7; c++, k++) {
            col[k] = c;
            depth[k] = height[c]++;
        }
        for (int row = 0; row < 4; row++)
            for (int c = 1; c < 7; c++, k++) {
                col[k] = c;
                depth[k] = height[c]++;
            }
        for (int i = 0; i < 52; i++) {
            pos[i] = i;
            // This flips depth so that the last card dealt in a column, at height - 1, becomes
            // depth 0, the top.
            depth[i] = height[col[i]] - 1 - depth[i];
        }
        layered(deck, pos, col, depth, sorted(0, 52));
        deal(g, deck);
        press(g, ACCEPT);
        assertEquals(WON, settle(g, 2));
    }

    @Test
    public void sirTommyIsWonFromTheDrawPile() {
        GameScreen g = level(new SolitaireScreen(), 4, 0);
        int[] cards = sorted(0, 52);
        int[] deck = new int[52];
        // Reversed, the deck holds card(0, 0) at index 51 and the highest card at index 0.
        for (int m = 0; m < 52; m++) deck[51 - m] = cards[m];
        deal(g, deck);
        press(g, ACCEPT);
        assertEquals(WON, settle(g, 2));
    }

    @Test
    public void gapsIsWonWhenTheLastCardFillsItsRow() {
        GameScreen g = level(new PairGridScreen(), 5, 0);
        int[] deck = new int[54];
        // The first 48 entries are rank i % 12 in suit row i / 12, with no 64 bit, and the last
        // six are 128; entry 47 is 11 + 48 = 59.
        for (int i = 0; i < 54; i++) deck[i] = i < 48 ? (i % 12) + ((i / 12) << 4) : 128;
        // The swap moves the row's last card to index 48 and leaves 128 in its place; the key
        // sequence below must put it back with a winning accept.
        deck[48] = deck[47];
        deck[47] = 128;
        deal(g, deck);
        for (int i = 0; i < 6; i++) press(g, DOWN);
        press(g, ACCEPT);
        press(g, LEFT);
        assertEquals(WON, press(g, ACCEPT));
    }

    @Test
    public void pairsIsPlayedToItsEnd() {
        MatchGame g = (MatchGame) level(new MatchGame(), 6, 0);
        // Each round plays the first equal pair findPair sees, setting the cursor fields directly
        // instead of steering with keys; the seeded deal ends in LOST.
        int r = 0;
        while ((r & (WON | LOST)) == 0) {
            int[] pair = findPair(g);
            assertNotNull("a pair is left", pair);
            g.coord = pair[0];
            g.cursorRow = pair[1];
            press(g, ACCEPT);
            g.coord = pair[2];
            g.cursorRow = pair[3];
            r = press(g, ACCEPT);
        }
        assertEquals(LOST, r);
    }

    static int[] findPair(MatchGame g) {
        int[][] cells = new int[7 + g.numSlots][];
        int n = 0;
        for (int c = 0; c < 7; c++) cells[n++] = new int[] {c, 0};
        for (int s = 0; s < g.numSlots / 2; s++) {
            cells[n++] = new int[] {s, 1};
            cells[n++] = new int[] {s, 2};
        }
        for (int a = 0; a < n; a++)
            for (int b = a + 1; b < n; b++) {
                int ra = g.cellValue(cells[a][0], cells[a][1]);
                // Cells holding 128 never match. The first equal pair in list order comes back as
                // column, row, column, row, or null if there is none.
                if (ra != 128 && ra == g.cellValue(cells[b][0], cells[b][1]))
                    return new int[] {cells[a][0], cells[a][1], cells[b][0], cells[b][1]};
            }
        return null;
    }

    @Test
    public void thirteensIsPlayedToItsEnd() {
        SlotPairScreen g = (SlotPairScreen) level(new SlotPairScreen(), 7, 0);
        int r = 0;
        while ((r & (WON | LOST)) == 0) {
            int a = -1, b = -1;
            for (int i = 0; i < g.slotCount && a < 0; i++) {
                // Slots are scanned in order. A rank-12 slot is taken alone (a = b); otherwise the
                // first later slot that canPair accepts with it is chosen.
                if (Deck.rankOf(g.slots[i]) == 12) a = b = i;
                for (int j = i + 1; j < g.slotCount && a < 0; j++)
                    if (g.canPair(g.slots[i], g.slots[j])) {
                        a = i;
                        b = j;
                    }
            }
            g.cursor = a;
            press(g, ACCEPT);
            if (b != a) {
                g.cursor = b;
                press(g, ACCEPT);
            }
            r = settle(g, 0);
        }
        assertEquals(WON, r);
    }

    @Test
    public void clockIsPlayedToItsEnd() {
        RingScreen g = (RingScreen) level(new RingScreen(), 8, 0);
        int r = 0;
        for (int m = 0; m < 60 && (r & (WON | LOST)) == 0; m++) {
            // Each accept is made with focus set to the rank of the last card in the cell under
            // the cursor, and WON must come within 60 moves.
            g.focus = Deck.rankOf(g.cells[g.cursor].lastCard());
            r = press(g, ACCEPT);
        }
        assertEquals(WON, r);
    }

    @Test
    public void accordionIsPlayedToItsEnd() {
        SlotTileScreen g = (SlotTileScreen) level(new SlotTileScreen(), 9, 0);
        int r = 0;
        while ((r & (WON | LOST)) == 0) {
            int from = -1, to = -1;
            for (int i = 1; i < g.board.size() && from < 0; i++)
                for (int d = 1; d <= 3 && from < 0; d += 2) {
                    int a = g.board.cardAt(i), b = i - d >= 0 ? g.board.cardAt(i - d) : -1;
                    if (b >= 0 && (Deck.rankOf(a) == Deck.rankOf(b) || Deck.suitOf(a) == Deck.suitOf(b))) {
                        from = i;
                        to = i - d;
                    }
                }
            g.cursor = from;
            press(g, ACCEPT);
            g.cursor = to;
            r = press(g, ACCEPT);
        }
        assertEquals(LOST, r);
    }
}

/*
 * Plays games through the running MIDlet from the menus. One start serves every test, and
 * backToTitle leaves whatever window a test ends in: 2 for play, 101 for the game menu, 3 for the
 * win screen and 4 for the loss screen. board lays out a chosen Monte Carlo position so the
 * outcome of a move is known in advance. Counters are checked in GameScreen2.played and won,
 * indexed by game then difficulty, and in the saved record.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 7, 9, 10 and 11: a game from the menu, its menu, its result screens and its counters. */
public class PlayTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @After
    public void backToTitle() {
        // From play, the left soft key opens the game menu, which the next step handles.
        if (MainCanvas.window_id == 2) Phone.key(Phone.LEFT_SOFT);
        if (MainCanvas.window_id == 101) {
            Phone.downTo("Back to title");
            Phone.select();
            // The left soft key answers yes to the leave confirmation.
            Phone.key(Phone.LEFT_SOFT);
        }
        if (MainCanvas.window_id == 3 || MainCanvas.window_id == 4) Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("title", () -> MainCanvas.window_id == 1);
    }

    /** Lays the Monte Carlo board out with these ranks, all face up. */
    static void board(int... ranks) {
        BoardScreen level = (BoardScreen) GameScreen2.level;
        level.board.clear();
        // Suit is i % 4 in bits 4 and 5, with no 64 bit: board(3, 3) lays out 3 and 19.
        for (int i = 0; i < ranks.length; i++) level.board.addLast(ranks[i] + ((i % 4) << 4));
        level.backupBoard();
    }

    @Test
    public void aGameStartsFromTheMenuAndCountsAPlay() throws Exception {
        // Monte Carlo is game 1 and Hard is difficulty 2 in these arrays.
        int played = GameScreen2.played[1][2];
        Phone.startGame("Monte Carlo", "Hard");
        assertTrue(GameScreen2.level instanceof BoardScreen);
        assertEquals(2, GameScreen.mode);
        assertEquals(played + 1, GameScreen2.played[1][2]);
        assertEquals(played + 1, RecordReader.read().played[1][2]);
        Phone.waitFor("playing soft keys", () -> "Undo".equals(Hud.rightSoftLabel));
        // Selecting a card puts the game in state 1 with Cancel on the right soft key, and the
        // right soft key drops the card again.
        Phone.select();
        assertEquals("Cancel", Hud.rightSoftLabel);
        assertEquals(1, GameScreen.state);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("Undo", Hud.rightSoftLabel);
    }

    @Test
    public void theGameMenuRetriesDealsAnewClosesAndGoesBackToTheTitle() {
        Phone.startGame("Monte Carlo", "Easy");
        int played = GameScreen2.played[1][0];
        // A card is held when the menu opens, so the test can check that Close returns to it.
        Phone.select();
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("game menu", () -> MainCanvas.window_id == 101);
        assertEquals("Klondike", Phone.row());
        boolean reset = false;
        for (int i = 0; i < MainCanvas.item.length; i++)
            reset |= MainCanvas.item[i] != null && MainCanvas.item[i].node.getAttribute("title").equals("Reset records");
        assertFalse("reset records is hidden in game", reset);
        Phone.downTo("Close");
        Phone.select();
        Phone.waitFor("play", () -> MainCanvas.window_id == 2);
        assertEquals("back to the held card", 1, GameScreen.state);
        assertEquals("Cancel", Hud.rightSoftLabel);
        assertSame(MainCanvas.KEY_CODE_TBL_1, MainCanvas.key_code_tbl);

        BoardScreen level = (BoardScreen) GameScreen2.level;
        // Removing a card makes the retry visible: the board is back to 28 cards, each matching
        // tiles in its low six bits, where rank and suit are packed.
        level.board.removeAt(0);
        Phone.key(Phone.LEFT_SOFT);
        Phone.downTo("Retry");
        Phone.select();
        Phone.waitFor("play", () -> MainCanvas.window_id == 2);
        assertEquals(28, level.board.size());
        for (int i = 0; i < 28; i++) assertEquals(GameScreen.tiles.cardAt(i) & 63, level.board.cardAt(i) & 63);
        assertEquals(played + 1, GameScreen2.played[1][0]);

        Phone.key(Phone.LEFT_SOFT);
        Phone.downTo("New deal");
        Phone.select();
        Phone.waitFor("play", () -> MainCanvas.window_id == 2);
        assertEquals(played + 2, GameScreen2.played[1][0]);

        Phone.key(Phone.LEFT_SOFT);
        Phone.downTo("Back to title");
        Phone.select();
        assertEquals("Leave this game and", MainCanvas.confirm_txt[0]);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("title", () -> MainCanvas.window_id == 1);
    }

    @Test
    public void aWinCountsAndDealsAnewALossRetriesTheSameDeal() throws Exception {
        Phone.startGame("Monte Carlo", "Normal");
        int played = GameScreen2.played[1][1], won = GameScreen2.won[1][1];
        // Two cards of rank 3 side by side; taking them clears the board and wins.
        board(3, 3);
        Phone.select();
        Phone.right();
        Phone.select();
        Phone.waitFor("win screen", () -> MainCanvas.window_id == 3);
        assertEquals(won + 1, GameScreen2.won[1][1]);
        assertEquals(won + 1, RecordReader.read().won[1][1]);
        assertEquals("New deal", Hud.rightSoftLabel);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("play", () -> MainCanvas.window_id == 2);
        assertEquals(played + 1, GameScreen2.played[1][1]);
        assertEquals(40, ((BoardScreen) GameScreen2.level).board.size());

        // This time the 5 is left over with no partner, so the game is lost and won does not
        // change.
        board(3, 3, 5);
        // The first and last dealt cards are kept to show that the retry deals the same tiles.
        int[] deal = {GameScreen.tiles.cardAt(0), GameScreen.tiles.cardAt(39)};
        Phone.select();
        Phone.right();
        Phone.select();
        Phone.waitFor("loss screen", () -> MainCanvas.window_id == 4);
        assertEquals(won + 1, GameScreen2.won[1][1]);
        assertEquals("Retry", Hud.rightSoftLabel);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("play", () -> MainCanvas.window_id == 2);
        BoardScreen level = (BoardScreen) GameScreen2.level;
        assertEquals(deal[0] & 63, level.board.cardAt(0) & 63);
        assertEquals(deal[1] & 63, level.board.cardAt(39) & 63);
        assertEquals(played + 2, GameScreen2.played[1][1]);

        board(7, 7);
        Phone.select();
        Phone.right();
        Phone.select();
        Phone.waitFor("win screen", () -> MainCanvas.window_id == 3);
        Phone.select();
        Phone.waitFor("title", () -> MainCanvas.window_id == 1);
    }

    @Test
    public void everyGameDealsDrawsAndTakesKeysAtEveryDifficulty() throws Exception {
        Class[] types = {GameBoard.class, BoardScreen.class, TableauView.class, FoundationView.class,
            SolitaireScreen.class, PairGridScreen.class, MatchGame.class, SlotPairScreen.class,
            RingScreen.class, SlotTileScreen.class};
        // An offscreen image the size of the screen lets painting run without the display.
        Graphics g = Image.createImage(MainCanvas.screen_x, MainCanvas.screen_y).getGraphics();
        // The keys are a fixed mix of accepts, moves, undos and idle frames (0), each followed by
        // all three paint calls; the test passes if no game throws.
        int[] keys = {1, 0, 0, 4, 1, 16, 1, 64, 8, 2, 1, 0, 64, 4, 4, 1, 64};
        for (int type = 0; type < 10; type++)
            for (int index = 0; index < 3; index++) {
                GameScreen level = (GameScreen) types[type].newInstance();
                level.setMode(GameScreen2.levelTable[type][index]);
                level.resetAll();
                for (int i = 0; i < keys.length; i++) {
                    level.processInput(keys[i], keys[i], keys[i]);
                    level.paintFront(g);
                    level.paintBackground(g);
                    level.paint(g);
                }
            }
    }
}

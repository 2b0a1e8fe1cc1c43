/*
 * Boots the Solitaires MIDlet in MicroEmulator's headless runner inside the test JVM and drives it
 * by calling the canvas's key handlers directly, pausing after each press. waitFor polls a
 * condition on the MIDlet's static state, and the menu helpers read the row under the cursor from
 * MainCanvas.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator, headless in this JVM, and presses its keys. */
class Phone {
    /**
     * These are the raw key codes of the soft keys and select, as keyPressed receives them.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5;
    static MainCanvas canvas;

    interface Condition {
        boolean holds();
    }

    static MainCanvas canvas() {
        return (MainCanvas) Display.getDisplay(MainCanvas.midlet).getCurrent();
    }

    static void start(String... rms) {
        // The record store is memory unless a kind is passed, as the restart test passes file. The
        // system class loader gives the MIDlet the same classes the tests name, so the statics the
        // tests read are the MIDlet's own.
        String[] args = {"--rms", rms.length > 0 ? rms[0] : "memory", "--appclassloader", "system", "Solitaires"};
        Headless.main(args);
        // The title counts as reached only once loading has finished.
        waitFor("title", () -> MainCanvas.window_id == 1 && !MainCanvas.loading_window);
        canvas = (MainCanvas) Display.getDisplay(MainCanvas.midlet).getCurrent();
    }

    static void waitFor(String what, Condition condition) {
        // 300 polls 50 ms apart allow about 15 seconds before the test fails.
        for (int i = 0; i < 300; i++) {
            if (condition.holds()) return;
            sleep(50);
        }
        fail("waited for " + what);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key, then lets the game loop take it (one key a frame). */
    static void key(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        sleep(300);
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) key(code);
    }

    static int action(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    static void up() {
        key(action(Canvas.UP));
    }

    static void down() {
        key(action(Canvas.DOWN));
    }

    static void left() {
        key(action(Canvas.LEFT));
    }

    static void right() {
        key(action(Canvas.RIGHT));
    }

    static void select() {
        key(SELECT);
    }

    static String row() {
        return MainCanvas.item[MainCanvas.item_index_in].node.getAttribute("title");
    }

    static String menuTitle() {
        return MainCanvas.menu.getAttribute("title");
    }

    /** Moves the menu cursor down to the row with this title. */
    static void downTo(String title) {
        // At most 40 rows are tried, and the assert fails the test if the title is not among them.
        for (int i = 0; i < 40 && !row().equals(title); i++) down();
        assertEquals(title, row());
    }

    /** From the title: opens the main menu, then the game's submenu, and starts a difficulty. */
    static void startGame(String game, String level) {
        key(Canvas.KEY_NUM5);
        waitFor("menu", () -> MainCanvas.window_id == 100);
        downTo(game);
        select();
        downTo(level);
        select();
        waitFor("game", () -> MainCanvas.window_id == 2);
    }
}

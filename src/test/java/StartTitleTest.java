/*
 * Runs the MIDlet on the emulated Phone from start-up to exit, pressing keys and reading
 * MainCanvas, Hud and SoundManager statics to check each screen. A watcher thread catches what
 * lasts only while loading. The last step reads back the saved record.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 1 and 2: the start-up, the title, and the exit dialog that ends the MIDlet. */
public class StartTitleTest {
    @Test
    public void startsThroughLoadingToTheTitleAndExitsOnYes() throws Exception {
        // Polls from its own thread while Phone.start runs, so the loading window and the start-up
        // sound are seen while they last.
        new Thread(() -> {
            Phone.waitFor("loading", () -> MainCanvas.loading_window && MainCanvas.wload_back != null);
            Phone.waitFor("start-up sound", () -> SoundManager.activePlayers[0] != null);
            startUpSeen = ((GameScreen2) Phone.canvas()).sounds[0] == SoundManager.activePlayers[0];
        }).start();
        Phone.start();
        assertTrue("start-up sound played during loading", startUpSeen);
        // Progress stands at 22 once loading is over.
        assertEquals(22, MainCanvas.wload_progress);
        assertEquals("Menu", Hud.leftSoftLabel);
        assertEquals("Exit", Hud.rightSoftLabel);
        assertEquals("Press any key", GameScreen2.titleMessage);
        int frame = MainCanvas.frm_cnt;
        Phone.sleep(500);
        // More than two frames in 500 ms shows that the title loop is still running.
        assertTrue("the title keeps drawing frames", MainCanvas.frm_cnt > frame + 2);

        // No stays on the title
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("exit dialog", () -> MainCanvas.confirm_txt != null);
        assertEquals("Exit the game?", MainCanvas.confirm_txt[0]);
        assertEquals("Yes", Hud.leftSoftLabel);
        // In the dialog the right soft key is No: the dialog closes and the game stays on window
        // 1.
        Phone.key(Phone.RIGHT_SOFT);
        assertNull(MainCanvas.confirm_txt);
        assertEquals(1, MainCanvas.window_id);
        assertTrue(MainCanvas.game_in_progress);

        // any other key opens the main menu; back at the root returns to the title
        Phone.key(Canvas.KEY_NUM1);
        Phone.waitFor("menu", () -> MainCanvas.window_id == 100);
        assertEquals("Main menu", Phone.menuTitle());
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("title", () -> MainCanvas.window_id == 1);

        // Yes ends the MIDlet and saves
        SoundManager.volume = 40;
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("exit dialog", () -> MainCanvas.confirm_txt != null);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("end", () -> !MainCanvas.game_in_progress);
        Phone.sleep(500);
        RecordStore rs = RecordStore.openRecordStore("rec", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        // Record 1 of rec holds a boolean and a byte before the volume byte, which must read 40.
        in.readBoolean();
        in.readByte();
        assertEquals(40, in.readByte());
    }

    /**
     * Marked volatile because the watcher thread writes it and the test thread reads it.
     */
    static volatile boolean startUpSeen;
}

/*
 * Runs the MIDlet twice on a file-backed record store under a fresh temporary home. The first run
 * changes the volume and starts a game, and the second run must read both back. Finally,
 * readSettings and readExtra get short records, to show they keep only what the data holds.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 11: settings and counters kept in the record store "rec" across a restart of the MIDlet. */
public class RecordRestartTest {
    @Test
    public void aSettingAndAPlayedGameSurviveARestart() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        // The file store lives under the user's home, so a new home starts with no record.
        System.setProperty("user.home", home.getPath());
        Phone.start("file");
        assertEquals("first run falls back to the defaults", 60, SoundManager.volume);
        assertEquals(0, GameScreen2.played[9][1]);
        Phone.key(Canvas.KEY_NUM5);
        Phone.downTo("Settings");
        Phone.select();
        Phone.downTo("Volume");
        // Left lowers the volume one step, from 60 to 40.
        Phone.left();
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("title", () -> MainCanvas.window_id == 1);
        Phone.startGame("Accordion", "Normal");
        assertEquals(1, GameScreen2.played[9][1]);
        Phone.key(Phone.LEFT_SOFT);
        Phone.downTo("Exit");
        Phone.select();
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("end", () -> !MainCanvas.game_in_progress);
        // This gives the exit time to finish before the next start.
        Phone.sleep(1000);

        SoundManager.volume = 0;
        // Zeroing the statics first shows that the second run's values come from the record.
        GameScreen2.played[9][1] = 0;
        Phone.start("file");
        assertEquals(40, SoundManager.volume);
        assertEquals(1, GameScreen2.played[9][1]);

        // a short record keeps what it holds and leaves the rest as it was
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(false);
        out.writeByte(1);
        // Only the first two fields are present, so the volume keeps the 40 read at start.
        Phone.canvas.readSettings(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertFalse(SoundManager.enabled);
        assertEquals(1, SoundManager.flags);
        assertEquals(40, SoundManager.volume);
        bytes.reset();
        out.writeInt(7);
        out.writeInt(3);
        out.writeInt(9);
        // The three ints fill played and won for game 0 difficulty 0, then played for difficulty
        // 1; everything after keeps its value.
        Phone.canvas.readExtra(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(7, GameScreen2.played[0][0]);
        assertEquals(3, GameScreen2.won[0][0]);
        assertEquals(9, GameScreen2.played[0][1]);
        assertEquals(1, GameScreen2.played[9][1]);
    }
}

/*
 * Forces an exception inside a mode and checks the error screen the canvas falls back to: the
 * trace shows the failing call path, the MIDlet stops counting as in progress, and only the left
 * soft key exits, saving the settings as it goes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13: an exception in a mode shows the error screen, and only its left soft key ends the MIDlet. */
public class ErrorTest {
    @Test
    public void anExceptionInAModeShowsTheErrorScreenUntilExit() throws Exception {
        Phone.start();
        // With no level set, entering mode 2 throws the NullPointerException the trace names.
        GameScreen2.level = null;
        Phone.canvas.setNextMode(2);
        Phone.waitFor("error screen", () -> MainCanvas.errorDocument != null);
        assertFalse(MainCanvas.game_in_progress);
        String text = MainCanvas.errorDocument.getText();
        assertTrue(text, text.startsWith("Application Error\nPress Exit"));
        assertTrue(text, text.contains("proc > AppMain(2) > java.lang.NullPointerException"));
        assertEquals("Application Error", MainCanvas.mtext_item[0]);
        assertEquals("Exit", Hud.leftSoftLabel);
        SoundManager.volume = 20;
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.SELECT);
        // The volume was changed only in memory, so the record keeps the default 60 until the exit
        // saves.
        assertEquals("still on the error screen, not saved", 60, RecordReader.read().volume);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("saved on exit", () -> {
            try {
                return RecordReader.read().volume == 20;
            } catch (Exception e) {
                return false;
            }
        });
    }
}

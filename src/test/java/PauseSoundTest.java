/*
 * Pauses the running MIDlet in two ways, through pauseApp and startApp and through the canvas's
 * hideNotify and showNotify. It checks the pause band, which keys leave it, and that the screen
 * under the band returns. It then checks which sound channel holds each mode's loop, and that star
 * toggles sound with an immediate save.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 12 and 14: the host pauses and resumes the MIDlet; sound channels follow the modes. */
public class PauseSoundTest {
    @Test
    public void aPauseShowsTheBandUntilASoftKeyAndKeepsTheDialog() throws Exception {
        Phone.start();
        Solitaires midlet = (Solitaires) MainCanvas.midlet;
        GameScreen2 screen = (GameScreen2) Phone.canvas;
        // the title loop reaches its channel
        Phone.waitFor("title loop", () -> SoundManager.activePlayers[1] == screen.sounds[1]);

        midlet.pauseApp();
        Phone.waitFor("pause band", () -> MainCanvas.pause_window);
        assertTrue(MainCanvas.paused);
        assertEquals("Resume", Hud.leftSoftLabel);
        // While the MIDlet is still paused, before startApp, the left soft key changes nothing.
        Phone.key(Phone.LEFT_SOFT);
        assertTrue("keys are lost while hidden", MainCanvas.pause_window);
        midlet.startApp();
        assertFalse(MainCanvas.paused);
        // This gives the game loop time to run after startApp before any key is pressed.
        Phone.sleep(400);
        Phone.key(Canvas.KEY_NUM5);
        assertTrue("only a soft key resumes", MainCanvas.pause_window);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("resumed", () -> !MainCanvas.pause_window);
        assertEquals(1, MainCanvas.window_id);
        assertEquals("Menu", Hud.leftSoftLabel);

        // a pause over a dialog returns to the dialog
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("exit dialog", () -> MainCanvas.confirm_txt != null);
        Phone.canvas.hideNotify();
        Phone.waitFor("pause band", () -> MainCanvas.pause_window);
        Phone.canvas.showNotify();
        Phone.sleep(400);
        // With a band over the dialog, the left soft key, which would otherwise answer yes, only
        // removes the band.
        Phone.key(Phone.LEFT_SOFT);
        assertFalse(MainCanvas.pause_window);
        assertNotNull(MainCanvas.confirm_txt);
        assertEquals("Yes", Hud.leftSoftLabel);
        // The right soft key answers no, so the MIDlet keeps running.
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(MainCanvas.game_in_progress);

        // in play the game loop takes channel 3; * turns sound off and on, and is saved
        Phone.startGame("Gaps", "Easy");
        Phone.waitFor("game loop", () -> SoundManager.activePlayers[3] == screen.sounds[3]);
        Phone.key(Canvas.KEY_STAR);
        assertFalse(SoundManager.enabled);
        assertFalse(RecordReader.read().enabled);
        Phone.key(Canvas.KEY_STAR);
        assertTrue(SoundManager.enabled);
        assertTrue(RecordReader.read().enabled);
    }
}

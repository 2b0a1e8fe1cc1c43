/*
 * Walks the title-side menus, text page, settings and dialogs through the running MIDlet. One
 * emulator start serves every test, each test opens the main menu with the 5 key, and backToTitle
 * brings the MIDlet back to the title afterwards so the next test starts there. The checks read
 * the canvas's static menu fields (item, item_index_in, item_index_top, the mtext fields) and the
 * saved record.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3 to 6: the menus, the text page, the settings and the dialogs, each from the title. */
public class MenuTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    void openMenu() {
        Phone.key(Canvas.KEY_NUM5);
        Phone.waitFor("menu", () -> MainCanvas.window_id == 100);
    }

    @After
    public void backToTitle() {
        // Up to five right soft presses back out of nested menus or pages; the wait then fails the
        // test if the title is not reached.
        for (int i = 0; i < 5 && MainCanvas.window_id != 1; i++) Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("title", () -> MainCanvas.window_id == 1);
    }

    @Test
    public void menuCursorSkipsScrollsWrapsAndComesBackToItsRow() {
        openMenu();
        assertEquals("Klondike", Phone.row());
        assertEquals(1, MainCanvas.item_index_in);
        // rows for the game only are hidden on the title side
        for (int i = 0; i < MainCanvas.item.length; i++) {
            if (MainCanvas.item[i] == null) continue;
            String title = MainCanvas.item[i].node.getAttribute("title");
            assertFalse(title.equals("Retry") || title.equals("Back to title"));
        }
        // up from the first row wraps past the separator to the last row, scrolled to the end
        Phone.up();
        assertEquals("Close", Phone.row());
        // Wrapping to the last row scrolls the list to its end, with item_index_top reaching
        // item_index_max.
        assertEquals(MainCanvas.item_index_max, MainCanvas.item_index_top);
        assertTrue(MainCanvas.mtext_enable_scrollbar);
        Phone.down();
        assertEquals("Klondike", Phone.row());
        assertEquals(0, MainCanvas.item_index_top);
        Phone.downTo("Settings");
        assertTrue("scrolled down", MainCanvas.item_index_top > 0);
        Phone.keys(Phone.action(Canvas.UP), 3);
        assertEquals("Thirteens", Phone.row());
        // a submenu, its back row, and the right soft key both return to the row that opened it
        Phone.select();
        assertEquals("Thirteens", Phone.menuTitle());
        assertEquals(3, MainCanvas.item[0].n);
        Phone.up();
        assertEquals("Back", Phone.row());
        Phone.select();
        assertEquals("Main menu", Phone.menuTitle());
        assertEquals("Thirteens", Phone.row());
        // Selecting Thirteens again reopens its submenu, so the right soft key can be checked as
        // the other way back.
        Phone.select();
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("Thirteens", Phone.row());
        // close returns to the title with the title's keys
        Phone.downTo("Close");
        Phone.select();
        Phone.waitFor("title", () -> MainCanvas.window_id == 1);
        assertEquals("Menu", Hud.leftSoftLabel);
        // The title's key table is in use again, the same array object.
        assertSame(MainCanvas.KEY_CODE_TBL_1, MainCanvas.key_code_tbl);
    }

    @Test
    public void helpPageIsLaidOutWrappedAndPaged() {
        openMenu();
        Phone.downTo("Help");
        Phone.select();
        assertEquals(1, MainCanvas.mtext_type);
        assertEquals(",Back", MainCanvas.mtitle_bar);
        assertEquals("Keys", MainCanvas.mtext_item[0]);
        assertEquals(0xffcc00, MainCanvas.mtext_col[0]);
        assertTrue("centred", MainCanvas.mtext_x[0] > 20);
        assertEquals("", MainCanvas.mtext_item[1]);
        int widest = 0;
        boolean indented = false;
        for (int i = 0; i < MainCanvas.mtext_index_max; i++) {
            widest = Math.max(widest, Hud.font.stringWidth(MainCanvas.mtext_item[i]));
            indented |= MainCanvas.mtext_x[i] == 9;
        }
        // Every line, measured in Hud.font, fits in the page width less two pixels, and at least
        // one line starts at x 9 as an indent.
        assertTrue("wrapped to the page", widest <= MainCanvas.mtext_width - 2);
        assertTrue(indented);
        assertTrue(MainCanvas.mtext_select_max > 0);
        Phone.down();
        // One down scrolls by mtext_max_char lines. Twenty downs stop at mtext_select_max, and one
        // up goes back by the same amount from there.
        assertEquals(MainCanvas.mtext_max_char, MainCanvas.mtext_index_top);
        Phone.keys(Phone.action(Canvas.DOWN), 20);
        assertEquals(MainCanvas.mtext_select_max, MainCanvas.mtext_index_top);
        Phone.up();
        assertEquals(MainCanvas.mtext_select_max - MainCanvas.mtext_max_char, MainCanvas.mtext_index_top);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("Help", Phone.row());
    }

    @Test
    public void settingsShowTheirValueAtOnceAndAreSaved() throws Exception {
        openMenu();
        Phone.downTo("Settings");
        Phone.select();
        assertEquals("Sound", Phone.row());
        Phone.right();
        // Right on the Sound row switches sound off at once, while the cursor is still on the row.
        assertFalse(SoundManager.enabled);
        assertEquals("Off", MainCanvas.item[MainCanvas.item_index_in].getSelectedItem());
        Phone.down();
        assertEquals("sound type and volume are skipped when sound is off", "Backlight", Phone.row());
        // Each change is written to the record as soon as it is made.
        assertEquals(SoundManager.enabled, RecordReader.read().enabled);
        // Star turns sound back on from the settings page, which brings the sound type and volume
        // rows back.
        Phone.key(Canvas.KEY_STAR);
        assertTrue(SoundManager.enabled);
        Phone.up();
        assertEquals("Volume", Phone.row());
        Phone.right();
        // Volume steps by 20 from the default 60, and the row's selectedIndex is the volume
        // itself. Two more steps stop at 100 rather than reaching 120.
        assertEquals(80, SoundManager.volume);
        assertEquals(80, MainCanvas.item[MainCanvas.item_index_in].selectedIndex);
        Phone.right();
        Phone.right();
        assertEquals(100, SoundManager.volume);
        Phone.up();
        // Up reaches the sound type row, and select moves flags from 2 to 1.
        Phone.select();
        assertEquals(1, SoundManager.flags);
        assertEquals("Effects", MainCanvas.item[MainCanvas.item_index_in].getSelectedItem());
        Phone.down();
        Phone.down();
        // Two downs reach Backlight, and left switches the light off.
        Phone.left();
        assertFalse(Hud.lightsOn);
        assertEquals("Off", MainCanvas.item[MainCanvas.item_index_in].getSelectedItem());
        RecordReader saved = RecordReader.read();
        assertEquals(100, saved.volume);
        assertEquals(1, saved.flags);
        assertFalse(saved.lights);
        // Default settings, answered yes, restores them
        Phone.key(Phone.RIGHT_SOFT);
        Phone.downTo("Default settings");
        Phone.select();
        assertEquals("Restore the default", MainCanvas.confirm_txt[0]);
        // The left soft key is yes on a confirm dialog.
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(60, SoundManager.volume);
        assertEquals(2, SoundManager.flags);
        assertTrue(Hud.lightsOn);
        assertEquals(60, RecordReader.read().volume);
    }

    @Test
    public void resetRecordsAnsweredNoKeepsThemAndYesClearsThem() throws Exception {
        // The count is set directly so that it shows whether a reset ran.
        GameScreen2.played[2][1] = 5;
        openMenu();
        Phone.downTo("Reset records");
        Phone.select();
        assertEquals("Reset all the", MainCanvas.confirm_txt[0]);
        // The right soft key answers no and closes the dialog, leaving the count as it was.
        Phone.key(Phone.RIGHT_SOFT);
        assertNull(MainCanvas.confirm_txt);
        assertEquals(5, GameScreen2.played[2][1]);
        // The cursor is still on Reset records, so select reopens the dialog for a yes.
        Phone.select();
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("title", () -> MainCanvas.window_id == 1);
        assertEquals(0, GameScreen2.played[2][1]);
        assertEquals(0, RecordReader.read().played[2][1]);
    }
}

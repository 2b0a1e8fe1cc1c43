/*
 * Runs a frame-based game framework on a full-screen MIDP canvas. run() sets up the screen, loads
 * saved settings, then loops once per frame: it handles a pending pause, applies a requested mode
 * switch, takes one queued key, calls the current mode's logic, processes sound, and lets
 * frameWait paint and keep the frame rate. Key events arrive on the UI thread through keyPressed
 * and keyReleased and reach the loop through a ring buffer and the key_down bits. paint picks one
 * view in priority order: error, loading, pause, dialog, message or the mode's own drawing. Menus
 * and text pages are laid out from XmlNode trees into shared static arrays. Settings are stored in
 * record 1 of the record store "rec".
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All state is static and shared by every instance; the work runs on the thread that calls run().
 */
class MainCanvas extends FullCanvas implements Runnable {
    /**
     * Mapped key bits for the current frame, produced by mapKeys from the raw values through the
     * active key tables; menu, dialog and pause code tests these.
     */
    static int key_pushed_buffer;
    static int key_down_buffer;
    static int key_state_buffer;
    /**
     * Raw bits as returned by Hud.mapKeyCode for the current frame, before table mapping; gameLoop
     * tests the pushed one for 1024 to toggle sound.
     */
    static int key_pushed_hide;
    static int key_down_hide;
    static int key_state_hide;
    /**
     * Frame counter advanced by frameWait; drawPause uses its bit 2 to blink the pause text.
     */
    static int frm_cnt;
    static MIDlet midlet;
    static Display disp;
    static boolean game_in_progress = false;
    /**
     * Set only by showError; it stops gameLoop and makes paint show the error text.
     */
    private static boolean end_request = false;
    /**
     * Set while paint runs, so a paint requested during another paint returns at once.
     */
    static boolean draw_lock;
    /**
     * When true, the next paint clears the whole screen and passes redraw=true to the drawing
     * method; paint resets it afterwards, so later frames get redraw=false.
     */
    static boolean screen_delete_enable;
    /**
     * Requested mode, set by setNextMode; checkModeChange copies it into window_id at the start of
     * the next frame.
     */
    static int window_switch;
    static int window_id;
    static int window_id_old;
    /**
     * Target frame length in milliseconds used by frameWait.
     */
    static int frm_delay;
    static long frm_start_time;
    static int screen_width;
    static int screen_height;
    static int item_menu_width;
    static int item_menu_height;
    static int default_width;
    static int default_height;
    static int view_offset_x;
    static int view_offset_y;
    /**
     * Size of the clipped view area in pixels; view_offset_x and view_offset_y centre it on the
     * screen.
     */
    static int screen_x;
    static int screen_y;
    /**
     * True when the view is taller than the space above the soft-key bar, or while loading; paint
     * then skips the soft keys.
     */
    static boolean screen_scroll;
    /**
     * Ring buffer of pushed keys: keyPressed writes at key_buffer_cnt, pollKeys reads at
     * key_buffer_max, and equal indices mean it is empty.
     */
    static int[] key_buffer = new int[32];
    static int key_buffer_max = 0;
    static int key_buffer_cnt = 0;
    static int key_hold;
    /**
     * Pushed keys of the last five frames, oldest first, used by pollKeys to hold back auto
     * repeat.
     */
    static int[] key_pushed_block = new int[5];
    static int key_down;
    static int key_pushed;
    static int key_state;
    /**
     * Active tables for mapKeys; set by setKeyTables and swapped by prepareMenu and restoreMenu.
     */
    static int[] key_code_tbl;
    static int[] key_mask_tbl;
    /**
     * Set 1 has eight entries and set 2 has seven, so set 2, used while a menu is shown, never
     * produces bit 256.
     */
    static int[] KEY_CODE_TBL_1 = {1, 2, 4, 8, 16, 32, 64, 256};
    static int[] KEY_MASK_TBL_1 = {589856, 16530, 33352, 4110, 9088, 131072, 262144, 2049};
    static int[] KEY_CODE_TBL_2 = {1, 2, 4, 8, 16, 32, 64};
    static int[] KEY_MASK_TBL_2 = {589856, 16400, 32832, 4100, 8448, 131072, 262144};
    static String mtitle_bar = "";
    static boolean loading_window = false;
    static int wload_progress = 0;
    static int wload_id = 1;
    /**
     * Exists only between startLoading and stopLoading.
     */
    static LoadingScreen wload_back;
    /**
     * Set by showMessage and cleared at the end of every frameWait, so the message stays only
     * until the current frame ends.
     */
    static boolean msgwait_window = false;
    static String txt_loading;
    static XmlNode errorDocument;
    static boolean paused;
    static boolean pause_request = false;
    static boolean pause_window = false;
    static String pause_txt;
    static String pause_lsk;
    /**
     * Dialog texts indexed by the showDialog kind in the order exit, reset, default, title, filled
     * from system.xml; '@' separates lines.
     */
    static String[] confirm = new String[4];
    static String confirm_rsk;
    /**
     * Lines of the open dialog; it is non-null only while showDialog runs, and that is what makes
     * paint draw the dialog.
     */
    static String[] confirm_txt = null;
    /**
     * Menu width and height stored by setMenuSize; showMenuDoc subtracts the title height from
     * item_wh for each document.
     */
    static int item_max;
    static int item_wh;
    static int mtext_width;
    static int mtext_height;
    /**
     * Number of rows that fit the layout height, computed by layoutMenu.
     */
    static int mtext_max_item;
    /**
     * Current view kind: 0 for a menu, 1 for a text page, -1 when the node is neither.
     */
    static int mtext_type;
    static String[] mtext_ttl;
    static int mtext_ttl_height;
    static XmlNode menu;
    static boolean mtext_enable_scrollbar;
    static String lsk_menu;
    static String lsk_text;
    /**
     * Key tables saved by prepareMenu so restoreMenu can put them back.
     */
    static int[] key_code_tbl_org;
    static int[] key_mask_tbl_org;
    static XmlNode menu_xml;
    /**
     * Largest useful top row of the menu; item_index_in is the selected row and item_index_top the
     * first row shown.
     */
    static int item_index_max;
    static int item_index_in;
    static int item_index_top;
    /**
     * item_tmp holds one MenuItem per child node; item holds the visible rows, with null entries
     * after items that span more than one row.
     */
    static MenuItem[] item_tmp;
    static MenuItem[] item;
    /**
     * Palette used by drawBevel, the scrollbar, the arrows and the progress bar; setPalette
     * replaces all eight at once.
     */
    static int setcolor_1 = 16777215;
    static int setcolor_2 = 13421772;
    static int setcolor_3 = 10066329;
    static int setcolor_4 = 6710886;
    static int setcolor_5 = 0;
    static int setcolor_6 = 16711680;
    static int setcolor_7 = 16763904;
    static int setcolor_8 = 10066329;
    /**
     * Scrollbar geometry from setScrollMetrics: pixel height, total and visible row counts, track
     * length between the arrows and thumb length.
     */
    static int scroll_max_y;
    static int current_index_max;
    static int current_disp_max;
    static int scroll_draw_max;
    static int scroll_bar_length_bar;
    /**
     * Arrow height and half width from setArrowSize; drawItem also uses the half width to place a
     * selected value left of the arrow.
     */
    static int scroll_bar_height_arrow;
    static int scroll_arrow_x_center;
    static int pbar_width;
    static int pbar_height;
    /**
     * Text page lines with their colours and x offsets, limited to 256 lines.
     */
    static String[] mtext_item = new String[256];
    static int[] mtext_col = new int[256];
    static int[] mtext_x = new int[256];
    // image id per text line: -1 for plain text, -2 for lines covered by an image above
    static int[] mtext_upd = new int[256];
    /**
     * Count of text lines built; mtext_index_top is the first line shown, mtext_select_max the
     * largest allowed top and mtext_max_char the lines moved per scroll key.
     */
    static int mtext_index_max;
    static int text_col_default = 16777215;
    static int mtext_index_top;
    static int mtext_max_char;
    static int mtext_select_max;

    /**
     * Keeps the MIDlet and its Display in static fields; run later uses the MIDlet for
     * notifyDestroyed.
     */
    public MainCanvas(MIDlet midlet) {
        MainCanvas.midlet = midlet;
        disp = Display.getDisplay(midlet);
    }

    /**
     * Performs the whole lifetime on the calling thread: setup, main loop, error page when needed,
     * save and exit.
     */
    public void run() {
        end_request = false;
        paused = false;
        pause_request = false;
        pause_window = false;
        // Layout depends on the real canvas size, so it is computed before onGameInit runs.
        setScreenSize(getWidth(), getHeight());
        try {
            // A failure in onGameInit shows the error screen, and the loop does not start.
            onGameInit();
        } catch (Exception ex) {
            showError(ex);
        }
        // Frame timing starts after init, so the time init took is not charged to the first frame.
        frm_delay = 100;
        frm_start_time = System.currentTimeMillis();
        frm_cnt = 0;
        // Saved settings are read before the sound and HUD helpers are set up.
        loadRecord();
        SoundManager.init(this);
        Hud.setScreen(this);
        SoundPlayer.setListener(this);
        MenuItem.setScreen(this);

        // Tables must be set before the first pollKeys, because mapKeys reads them and would fail
        // on null.
        setKeyTables(KEY_CODE_TBL_1, KEY_MASK_TBL_1);

        try {
            try {
                Thread.sleep(100L);
            } catch (Exception ignore) {
            }
            draw_lock = false;
            game_in_progress = true;
            // With all three at -1 no mode is open; a mode opens only once setNextMode sets
            // window_switch to another value.
            window_switch = -1;
            window_id = -1;
            window_id_old = -1;
            try {
                gameLoop();
            } catch (Exception ex) {
                throw new WrappedException(ex, "proc");
            }
        } catch (Exception ex) {
            showError(ex);
        }
        // end_request comes only from showError, so this shows the error page until a mapped push
        // of 32, then falls through to save and exit.
        if (end_request) {
            screen_delete_enable = true;
            runLoop();
        }
        // Settings are saved on every path out of run, including after an error.
        saveRecord();
        midlet.notifyDestroyed();
    }

    /**
     * Any exception is wrapped with the mode id and ends the loop through the handler in run.
     */
    void gameLoop() throws Exception {
        while (game_in_progress && !end_request) {
            handlePause();
            checkModeChange();
            pollKeys();
            // Tests the raw bit, before table mapping, so the sound toggle works whatever tables
            // are active; initMenuItems refreshes sound-dependent items of a menu already built.
            if (key_pushed_hide == 1024) {
                SoundManager.enabled = !SoundManager.enabled;
                initMenuItems();
                SoundManager.stopAll();
                saveGame();
                resetKeys();
            }
            try {
                runMode(window_id);
            } catch (Exception ex) {
                throw new WrappedException(ex, "AppMain(" + window_id + ")");
            }
            // runMode may have ended the game, and sound is then not processed.
            if (game_in_progress) {
                SoundManager.process();
            }
            frameWait();
            Thread.yield();
        }
    }

    void onGameInit() throws Exception {
    }

    void runMode(int modeId) throws Exception {
    }

    /**
     * Closes the old mode before opening the new one, and window_id_old keeps the previous id
     * while the new mode opens. Keys are reset so a press meant for the old mode is not seen by
     * the new one, and the full redraw clears what the old mode left on screen.
     */
    void checkModeChange() throws Exception {
        if (window_switch != window_id) {
            try {
                onCloseMode(window_id);
            } catch (Exception ex) {
                throw new WrappedException(ex, "onCloseMode(" + window_id + ")");
            }
            window_id_old = window_id;
            window_id = window_switch;
            try {
                onOpenMode(window_id);
            } catch (Exception ex) {
                throw new WrappedException(ex, "onOpenMode(" + window_id + ")");
            }
            Hud.stopVibration();
            resetKeys();
            screen_delete_enable = true;
        }
    }

    /**
     * Only records the request; the switch happens at the next checkModeChange, so the current
     * frame finishes in the old mode.
     */
    void setNextMode(int newModeId) {
        window_switch = newModeId;
    }

    void onCloseMode(int modeId) throws Exception {
    }

    void onOpenMode(int modeId) throws Exception {
    }

    /**
     * While a switch is pending it returns at once, without painting or sleeping, so the new mode
     * opens in the next pass.
     */
    void frameWait() {
        if (window_switch != window_id) {
            return;
        }
        Hud.initHud();
        repaint();
        serviceRepaints();
        frm_cnt++;
        // Resetting after this limit keeps the counter positive, well before int overflow.
        if (frm_cnt > 1879048192) {
            frm_cnt = 0;
        }
        long elapsedTime = System.currentTimeMillis() - frm_start_time;
        // The sleep tops the frame up to frm_delay ms, measured from the end of the previous wait.
        // For example, a 30 ms frame at 100 sleeps 70 ms. A slower frame does not sleep at all.
        if (elapsedTime < frm_delay) {
            try {
                Thread.sleep(frm_delay - elapsedTime);
            } catch (Exception ignore) {
            }
        }
        // Taken after the sleep, so the next frame is measured from here.
        frm_start_time = System.currentTimeMillis();
        msgwait_window = false;
    }

    /**
     * Any exception goes to showError, which turns later paints into the error view.
     */
    public void paint(Graphics g) {
        if (draw_lock) {
            return;
        }
        // Nothing is drawn while the canvas is hidden; showNotify asks for a full redraw
        // afterwards.
        if (paused) {
            return;
        }
        draw_lock = true;
        g.fillRect(0, 0, 0, 0);
        if (screen_delete_enable) {
            // The clear uses whole-screen coordinates, before applyViewClip moves the origin to
            // the centred view.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, screen_width, screen_height);
            g.setColor(0);
            g.fillRect(0, 0, screen_width, screen_height);
        }
        applyViewClip(g);
        try {
            try {
                if (end_request) {
                    drawError(g, screen_delete_enable);
                } else if (loading_window) {
                    drawLoading(g, screen_delete_enable);
                } else if (pause_window) {
                    drawPause(g, screen_delete_enable);
                } else if (confirm_txt != null) {
                    drawDialog(g, screen_delete_enable);
                } else if (msgwait_window) {
                    drawMessage(g);
                } else {
                    try {
                        drawMode(g, window_id, screen_delete_enable);
                    } catch (Exception ex) {
                        throw new WrappedException(ex, "drawMain(" + window_id + ")");
                    }
                }
                // The soft keys are drawn only when the view leaves room for their bar.
                if (!screen_scroll) {
                    Hud.paintSoftKeys(g, screen_delete_enable);
                }
            } catch (Exception ex) {
                throw new WrappedException(ex, "paint");
            }
        } catch (Exception ex) {
            showError(ex);
        }
        // Cleared after each paint, so only the first paint after a request redraws fully.
        screen_delete_enable = false;
        draw_lock = false;
    }

    public void drawMode(Graphics g, int modeId, boolean redraw) throws Exception {
    }

    /**
     * Caps the view at 176 by 192 pixels and at the space above the soft-key bar, then sizes the
     * view and menu to that. For example, a 240 by 320 screen with a 20 pixel bar gives 176 by
     * 192, while a 128 by 160 screen gives 128 by 140.
     */
    static void setScreenSize(int cWidth, int cHeight) {
        screen_width = cWidth;
        screen_height = cHeight;
        item_menu_width = 176;
        item_menu_height = 192;
        if (item_menu_width > screen_width) {
            item_menu_width = screen_width;
        }
        if (item_menu_height > screen_height - Hud.barHeight) {
            item_menu_height = screen_height - Hud.barHeight;
        }
        default_width = 176;
        default_height = 171;
        setViewSize(item_menu_width, item_menu_height);
        setMenuSize(item_menu_width, item_menu_height);
    }

    /**
     * Centres the view horizontally on the screen and vertically in the space above the bar, or in
     * the whole screen when the view is too tall for that space. For example, a screen 240 wide
     * and a view 176 wide give view_offset_x 32.
     */
    static void setViewSize(int mWidth, int mHeight) {
        screen_scroll = false;
        screen_x = mWidth;
        screen_y = mHeight;
        int height = screen_height - Hud.barHeight;
        if (screen_y > screen_height - Hud.barHeight) {
            screen_scroll = true;
            height = screen_height;
        }
        view_offset_x = (screen_width - screen_x) / 2;
        view_offset_y = (height - screen_y) / 2;
    }

    /**
     * Undoes any earlier translation before moving the origin to the view, so repeated calls never
     * add up; drawing code calls it again after helpers that may change the origin or clip.
     */
    static void applyViewClip(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate(view_offset_x, view_offset_y);
        g.setFont(Hud.font);
        g.setClip(0, 0, screen_x, screen_y);
    }

    // ring buffer of 32 entries; new keys are dropped while it is nearly full
    static void queueKey(int keyCode) {
        // Zero means no mapped key and is not queued, as pollKeys treats 0 as no push.
        if (keyCode == 0) {
            return;
        }
        // The expression is the number of entries waiting, and a key is stored only while fewer
        // than 30 wait. For example, key_buffer_max 5 and key_buffer_cnt 3 give (35 - 5) % 32 =
        // 30, so the key is dropped.
        if (((32 + key_buffer_cnt) - (key_buffer_max & 0x1F)) % 32 < 30) {
            key_buffer[key_buffer_cnt++] = keyCode;
            key_buffer_cnt = key_buffer_cnt % 32;
        }
    }

    /**
     * Takes at most one queued push per frame, so quick presses are spread over frames and not
     * merged.
     */
    static void pollKeys() {
        if (key_buffer_max == key_buffer_cnt) {
            key_pushed = 0;
        } else {
            key_pushed = key_buffer[key_buffer_max++];
            key_buffer_max %= 32;
        }
        // held keys that were not pushed within the last five frames
        key_hold = key_down;
        // Trace for one key held from frame t: key_state has it at t, is clear for t+1 to t+5
        // while that push sits in key_pushed_block, and has it again from t+6 through key_hold.
        for (int i = 0; i < 5; i++) {
            key_hold &= ~key_pushed_block[i];
        }
        for (int i = 0; i < 4; i++) {
            key_pushed_block[i] = key_pushed_block[i + 1];
        }
        key_pushed_block[4] = key_pushed;
        key_state = key_hold | key_pushed;
        // Raw copies are kept before mapping for code that tests untranslated bits.
        key_pushed_hide = key_pushed;
        key_down_hide = key_down;
        key_state_hide = key_state;
        key_pushed_buffer = mapKeys(key_pushed, key_code_tbl, key_mask_tbl);
        key_down_buffer = mapKeys(key_down, key_code_tbl, key_mask_tbl);
        key_state_buffer = mapKeys(key_state, key_code_tbl, key_mask_tbl);
    }

    static void setKeyTables(int[] codeTbl, int[] maskTbl) {
        // mapKeys reads key_code_tbl as output bits and key_mask_tbl as raw masks. Paired tables
        // must have equal length.
        key_code_tbl = codeTbl;
        key_mask_tbl = maskTbl;
    }

    /**
     * The result is the OR of keyCodes[i] for every keyMasks[i] that shares a bit with keyBits.
     * keyCodes must be at least as long as keyMasks. Zero bits map to 0.
     */
    static int mapKeys(int keyBits, int[] keyCodes, int[] keyMasks) {
        int result = 0;
        // Example: masks {3, 12} and codes {1, 2} with keyBits 4 give 2, and keyBits 5 give 3.
        for (int i = 0; i < keyMasks.length; i++) {
            if ((keyMasks[i] & keyBits) != 0) {
                result |= keyCodes[i];
            }
        }
        return result;
    }

    /**
     * Drops all queued keys by moving the read index to the write index and clears every pressed,
     * held and mapped value; key_pushed_block is left as it is.
     */
    static void resetKeys() {
        key_buffer_max = key_buffer_cnt;
        key_down = 0;
        key_pushed = 0;
        key_state = 0;
        key_pushed_hide = 0;
        key_down_hide = 0;
        key_state_hide = 0;
        key_pushed_buffer = 0;
        key_down_buffer = 0;
        key_state_buffer = 0;
    }

    /**
     * Called on the UI thread; keyPressed and keyReleased are synchronized against each other so
     * their updates of key_down do not interleave. Any exception from the mapping is dropped.
     */
    protected synchronized void keyPressed(int key) {
        try {
            int mapped = Hud.mapKeyCode(key);
            key_down |= mapped;
            queueKey(mapped);
        } catch (Exception ignore) {
        }
    }

    protected synchronized void keyReleased(int key) {
        try {
            key_down &= ~Hud.mapKeyCode(key);
        } catch (Exception ignore) {
        }
    }

    /**
     * Updates the soft-key labels only when the title text changes.
     */
    public synchronized void setTitle(String title) {
        if (mtitle_bar.compareTo(title) == 0) {
            return;
        }
        mtitle_bar = title;
        Hud.setSoftKeyLabels(mtitle_bar);
    }

    /**
     * Only a running game is paused; the main thread enters pauseLoop at its next handlePause.
     */
    protected void hideNotify() {
        if (game_in_progress) {
            Hud.stopVibration();
            paused = true;
            pause_request = true;
        }
    }

    /**
     * A full redraw and cleared keys, so nothing pressed while hidden carries over.
     */
    protected void showNotify() {
        paused = false;
        screen_delete_enable = true;
        resetKeys();
    }

    protected void saveOnExit() {
        saveRecord();
    }

    /**
     * Copies attributes of the top-level pause, dialog, menu, text and loading tags of system.xml
     * into the static strings; other tags are ignored and a missing tag leaves the earlier value.
     */
    void loadSystemXml() throws Exception {
        XmlNode sys_menu = new XmlNode(getClass(), "system.xml");
        for (int i = 0; i < sys_menu.children.length; i++) {
            XmlNode p = sys_menu.children[i];
            if (p.isTag("pause")) {
                pause_txt = p.getAttribute("message");
                pause_lsk = p.getAttribute("softkey");
            } else if (p.isTag("dialog")) {
                confirm_rsk = p.getAttribute("softkey");
                for (int j = 0; j < p.children.length; j++) {
                    if (p.children[j].isTag("exit")) {
                        confirm[0] = p.children[j].getAttribute("msg");
                    } else if (p.children[j].isTag("reset")) {
                        confirm[1] = p.children[j].getAttribute("msg");
                    } else if (p.children[j].isTag("default")) {
                        confirm[2] = p.children[j].getAttribute("msg");
                    } else if (p.children[j].isTag("title")) {
                        confirm[3] = p.children[j].getAttribute("msg");
                    }
                }
            } else if (p.isTag("menu")) {
                lsk_menu = p.getAttribute("softkey");
            } else if (p.isTag("text")) {
                lsk_text = p.getAttribute("softkey");
            } else if (p.isTag("loading")) {
                txt_loading = p.getAttribute("message");
            }
        }
    }

    /**
     * Blends each channel linearly with integer division, giving color1 at pos 0 or less and
     * color2 at max or more. For example, red 200 and 100 at pos 1 of 4 give 200 * 3 / 4 + 100 * 1
     * / 4 = 150 + 25 = 175.
     */
    static int blendColor(int color1, int color2, int pos, int max) {
        if (max <= 0) {
            return color1;
        }
        if (pos <= 0) {
            return color1;
        }
        if (pos >= max) {
            return color2;
        }
        int r1 = (color1 & 0xFF0000) >> 16;
        int g1 = (color1 & 0xFF00) >> 8;
        int b1 = color1 & 0xFF;
        int r2 = (color2 & 0xFF0000) >> 16;
        int g2 = (color2 & 0xFF00) >> 8;
        int b2 = color2 & 0xFF;
        int r = (r1 * (max - pos) / max) + (r2 * pos / max);
        int g = (g1 * (max - pos) / max) + (g2 * pos / max);
        int b = (b1 * (max - pos) / max) + (b2 * pos / max);
        return (((r << 16) & 0xFF0000) + ((g << 8) & 0xFF00)) + (b & 0xFF);
    }

    static String[] splitString(String input, String separator) {
        int occurrences = 0;
        int start = 0;
        while (true) {
            int found = input.indexOf(separator, start);
            if (found < 0) {
                break;
            }
            occurrences++;
            start = found + separator.length();
        }

        String[] result = new String[occurrences + 1];

        start = 0;
        for (int i = 0; i < occurrences; i++) {
            int end = input.indexOf(separator, start);
            result[i] = input.substring(start, end);
            start = end + separator.length();
        }
        result[occurrences] = input.substring(start);
        return result;
    }

    /**
     * Intersects the rectangle with the view from 0 to screen_x and 0 to screen_y, and returns
     * false without touching the clip when nothing is left. For example, x -3 with width 10
     * becomes x 0 with width 7.
     */
    static boolean setClipRect(Graphics g, int x, int y, int width, int height) {
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (x + width > screen_x) {
            width = screen_x - x;
        }
        if (y + height > screen_y) {
            height = screen_y - y;
        }
        if (width <= 0) {
            return false;
        }
        if (height <= 0) {
            return false;
        }
        g.setClip(x, y, width, height);
        return true;
    }

    /**
     * Returns the left edge of a box of the given width anchored at x; for example, HCENTER at 100
     * with width 20 gives 90.
     */
    static int alignX(int x, int anchor, int width) {
        // RIGHT wins over HCENTER, and LEFT or TOP leave the value unchanged.
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - width;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - (width / 2);
        }
        return x;
    }

    /**
     * Returns the top edge in the same way, with BOTTOM taking precedence over VCENTER.
     */
    static int alignY(int y, int anchor, int height) {
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - height;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - (height / 2);
        }
        return y;
    }

    /**
     * From the next paint on, the loading view shows ahead of all views but the error view, and
     * screen_scroll hides the soft keys. It also reads system.xml, so the pause, dialog and
     * soft-key strings are set here.
     */
    void startLoading(int stage) throws Exception {
        loading_window = true;
        screen_scroll = true;
        wload_id = stage;
        wload_progress = 0;
        try {
            loadSystemXml();
            wload_back = new LoadingScreen(screen_width, screen_height, midlet);
        } catch (Exception ex) {
            throw new WrappedException(ex, "sysLoadingInitScreen");
        }
        screen_delete_enable = true;
    }

    /**
     * Drops the loading screen and asks the VM to collect it before normal views return.
     */
    void stopLoading() {
        wload_back = null;
        System.gc();
        loading_window = false;
        screen_scroll = false;
    }

    /**
     * Repaints synchronously, so progress shows while the caller keeps the main thread busy
     * loading.
     */
    void tickLoading() {
        wload_progress++;
        repaint();
        serviceRepaints();
    }

    /**
     * Draws over the whole screen, not just the view, by undoing the view translation and clip.
     */
    void drawLoading(Graphics g, boolean redraw) throws Exception {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screen_width, screen_height);
        if (wload_back != null) {
            wload_back.paintProgress(g, wload_progress, wload_id, redraw);
        }
    }

    /**
     * Paints the loading text at once, ahead of a blocking load; the flag is cleared at the end of
     * the next frameWait.
     */
    void showMessage() {
        msgwait_window = true;
        repaint();
        serviceRepaints();
    }

    void drawMessage(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screen_x, screen_y);
        g.setColor(16777215);
        g.drawString(txt_loading, screen_x / 2, screen_y / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Values used when no saved record can be read.
     */
    void setDefaultSettings() {
        SoundManager.enabled = true;
        SoundManager.flags = 2;
        SoundManager.volume = 60;
        SoundManager.volumeAlt = 60;
        SoundManager.resetVolumes();
        Hud.lightsOn = true;
        Hud.vibrationEnabled = true;
    }

    void onFirstRun() {
    }

    void onAfterLoad() {
    }

    /**
     * Reads record 1 of the store "rec": the settings first, then readExtra. Opening without
     * create fails when the store does not exist, so a first start takes the catch, which sets
     * defaults, runs the two hooks and writes a new record. readSettings catches its own errors,
     * so a short record does not reach this catch.
     */
    void loadRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("rec", false);
            ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);
            readSettings(dis);
            readExtra(dis);
            rs.closeRecordStore();
            dis.close();
            bais.close();
        } catch (Exception ex) {
            setDefaultSettings();
            onFirstRun();
            onAfterLoad();
            saveGame();
        }
    }

    void saveGame() {
        saveRecord();
    }

    /**
     * Writes the same layout that loadRecord reads; if the store cannot be opened, nothing is
     * saved.
     */
    void saveRecord() {
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore("rec", true);
        } catch (Exception ignore) {
            return;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            writeSettings(dos);
            writeExtra(dos);
            dos.flush();
            byte[] data = baos.toByteArray();
            // An empty store has next id 1, so the record is added and gets id 1; otherwise record
            // 1 is overwritten.
            if (rs.getNextRecordID() == 1) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
            dos.close();
            baos.close();
        } catch (Exception ignore) {
            // A failed add or set still closes the store.
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Layout: a boolean, three bytes and two booleans, six bytes in all, and writeSettings must
     * keep the same order. readByte is signed, so values above 127 would come back negative; the
     * volume range 0 to 100 fits.
     */
    void readSettings(DataInputStream dis) {
        try {
            SoundManager.enabled = dis.readBoolean();
            SoundManager.flags = dis.readByte();
            SoundManager.volume = dis.readByte();
            SoundManager.volumeAlt = dis.readByte();
            Hud.lightsOn = dis.readBoolean();
            Hud.vibrationEnabled = dis.readBoolean();
        } catch (Exception ignore) {
        }
    }

    /**
     * Empty here; any data read after the settings must match what writeExtra writes, in the same
     * order.
     */
    void readExtra(DataInputStream dis) {
    }

    void writeSettings(DataOutputStream dos) {
        try {
            dos.writeBoolean(SoundManager.enabled);
            dos.writeByte(SoundManager.flags);
            dos.writeByte(SoundManager.volume);
            dos.writeByte(SoundManager.volumeAlt);
            dos.writeBoolean(Hud.lightsOn);
            dos.writeBoolean(Hud.vibrationEnabled);
        } catch (Exception ignore) {
        }
    }

    void writeExtra(DataOutputStream dos) {
    }

    /**
     * Turns the failure into a text page: stops the loop, sets the Exit label and lays out the
     * message with the same text layout that text pages use. Errors inside are dropped, so
     * reporting cannot throw again.
     */
    void showError(Exception ex) {
        try {
            end_request = true;
            game_in_progress = false;
            setTitle("Exit");
            String errorMsg = "Application Error\n" + "Press Exit\n\n" + ex.toString();
            errorDocument = new XmlNode(errorMsg);
            setViewSize(item_menu_width, item_menu_height);
            setTextColor(16777215);
            layoutMenu(item_menu_width, item_menu_height);
            initText(errorDocument);
        } catch (Exception ignore) {
        }
    }

    /**
     * Error-page loop: scrolls on mapped bits 8 and 16 and returns when the mapped push equals 32.
     */
    void runLoop() {
        try {
            while (true) {
                pollKeys();
                if (key_pushed_buffer == 32) {
                    return;
                }
                scrollText(key_state_buffer);
                frameWait();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Fills the menu area and draws the error text at the view origin.
     */
    void drawError(Graphics g, boolean redraw) {
        try {
            g.setColor(0);
            g.fillRect(0, 0, item_menu_width, item_menu_height);
            drawText(g, 0, 0);
        } catch (Exception ignore) {
        }
    }

    /**
     * Called once per frame and from showDialog, so a pause can start while a dialog is open.
     */
    void handlePause() {
        if (pause_request) {
            pauseLoop();
        }
    }

    /**
     * Runs its own frame loop until a mapped push with bit 32 or 64, or until the game ends. While
     * the canvas is hidden it sleeps in 100 ms steps with sound kept stopped, then redraws fully.
     * The previous title is restored on the way out.
     */
    void pauseLoop() {
        String mtitle_tmp = mtitle_bar;
        pause_window = true;
        setTitle(pause_lsk);
        try {
            Thread.sleep(50L);
        } catch (Exception ignore) {
        }
        screen_delete_enable = true;
        resetKeys();
        SoundManager.stopAll();
        Hud.stopVibration();
        while (true) {
            if (end_request || !game_in_progress) {
                break;
            }
            // paused is set by hideNotify and cleared by showNotify on the UI thread.
            if (paused) {
                do {
                    try {
                        Thread.sleep(100L);
                        SoundManager.stopAll();
                    } catch (Exception ignore) {
                    }
                } while (paused);
                resetKeys();
                try {
                    Thread.sleep(50L);
                } catch (Exception ignore) {
                }
                screen_delete_enable = true;
            }
            pollKeys();
            if ((key_pushed_buffer & 96) != 0) {
                break;
            }
            frameWait();
        }
        pause_window = false;
        pause_request = false;
        screen_delete_enable = true;
        resetKeys();
        setTitle(mtitle_tmp);
    }

    /**
     * On a full redraw it first draws the view underneath, then darkens it with black lines on
     * every other column. The band and text are drawn each frame, so the text can blink.
     */
    void drawPause(Graphics g, boolean redraw) throws Exception {
        if (redraw) {
            if (confirm_txt != null) {
                drawDialog(g, true);
            } else {
                try {
                    drawMode(g, window_id, true);
                } catch (Exception e) {
                    throw new WrappedException(e, "drawMain(" + window_id + ")");
                }
            }
            applyViewClip(g);
            g.setColor(0);
            for (int i = 0; i < screen_x; i += 2) {
                g.drawLine(i, 0, i, screen_y - 1);
            }
        }
        g.setColor(16777215);
        g.fillRect(0, (screen_y - (Hud.lineHeight * 3)) / 2, screen_x, Hud.lineHeight * 3);
        g.setColor(0);
        g.drawLine(0, ((screen_y - (Hud.lineHeight * 3)) / 2) + 1, screen_x, ((screen_y - (Hud.lineHeight * 3)) / 2) + 1);
        g.drawLine(0, ((screen_y + (Hud.lineHeight * 3)) / 2) - 2, screen_x, ((screen_y + (Hud.lineHeight * 3)) / 2) - 2);
        // Bit 2 of frm_cnt flips every two frames: frames 0 and 1 draw black text, frames 2 and 3
        // white text, which does not show on the white band.
        if ((frm_cnt & 2) != 0) {
            g.setColor(16777215);
        } else {
            g.setColor(0);
        }
        g.drawString(pause_txt, screen_x / 2, (screen_y - Hud.lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Blocks in its own loop and returns 400 on a push of 64, when the game ends, or for a kind
     * outside 0 to 3; a mapped push equal to 32 returns 401 to 404 for kinds 0 to 3.
     */
    int showDialog(int kind) {
        String mtitle_tmp = mtitle_bar;
        SoundManager.stopAll();
        Hud.stopVibration();
        int result = 400;
        if (kind < 0 || kind >= 4) {
            return 400;
        }
        // Each '@' in the message starts a new dialog line.
        confirm_txt = splitString(confirm[kind], "@");
        setTitle(confirm_rsk);
        resetKeys();
        screen_delete_enable = true;
        while (true) {
            if (end_request || !game_in_progress) {
                break;
            }
            pollKeys();
            handlePause();
            if (key_pushed_buffer == 32) {
                switch (kind) {
                    case 0:
                        result = 401;
                        break;
                    case 1:
                        result = 402;
                        break;
                    case 2:
                        result = 403;
                        break;
                    case 3:
                        result = 404;
                        break;
                }
                break;
            } else {
                if (key_pushed_buffer == 64) {
                    break;
                }
                frameWait();
            }
        }
        screen_delete_enable = true;
        confirm_txt = null;
        resetKeys();
        setTitle(mtitle_tmp);
        return result;
    }

    /**
     * Draws only on a full redraw; otherwise the dialog already on screen stays. The box is 4 px
     * narrower than the view and ends 2 px above its bottom; for example, three lines with line
     * height 16 give a box 54 px high at y screen_y - 56.
     */
    public void drawDialog(Graphics g, boolean redraw) throws Exception {
        if (redraw) {
            try {
                drawMode(g, window_id, true);
            } catch (Exception e) {
                throw new WrappedException(e, "drawMain(" + window_id + ")");
            }
        } else {
            return;
        }
        applyViewClip(g);
        int cuWidth = screen_x - 4;
        int cuHeight = (Hud.lineHeight * confirm_txt.length) + 6;
        int cuX = (screen_x - cuWidth) / 2;
        int cuY = (screen_y - cuHeight) - 2;
        g.setColor(16777215);
        g.fillRect(cuX, cuY, cuWidth, cuHeight);
        g.setColor(0);
        g.drawLine(cuX + 2, cuY + 1, (cuX + cuWidth) - 3, cuY + 1);
        g.drawLine(cuX + 2, (cuY + cuHeight) - 2, (cuX + cuWidth) - 3, (cuY + cuHeight) - 2);
        g.drawLine(cuX + 1, cuY + 2, cuX + 1, (cuY + cuHeight) - 3);
        g.drawLine((cuX + cuWidth) - 2, cuY + 2, (cuX + cuWidth) - 2, (cuY + cuHeight) - 3);
        g.setColor(0);
        for (int i = 0; i < confirm_txt.length; i++) {
            g.drawString(confirm_txt[i], screen_x / 2, (cuY + (Hud.lineHeight * i)) + 3, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Stores the menu size for showMenuDoc, which later subtracts the title height.
     */
    static void setMenuSize(int mnuWidth, int mnuHeight) {
        item_max = mnuWidth;
        item_wh = mnuHeight;
        layoutMenu(item_max, item_wh);
    }

    /**
     * Reserves 7 px on the right for the scrollbar, and fits (height - 5) / lineHeight + 1 rows.
     * For example, width 176, height 192 and line height 16 give 12 rows, progress bars 56 px wide
     * and 4 lines per text scroll step.
     */
    static void layoutMenu(int mWidth, int mHeight) {
        mtext_width = mWidth - 7;
        mtext_height = mHeight;
        mtext_max_item = (mtext_height - 5) / Hud.lineHeight;
        mtext_max_item++;
        setBarSize(mtext_width / 3, Hud.lineHeight / 2);
        mtext_max_char = mtext_max_item / 3;
        if (mtext_max_char < 1) {
            mtext_max_char = 1;
        }
    }

    /**
     * Shows a node without a child to select again.
     */
    boolean showMenu(XmlNode xml) throws Exception {
        return showMenuDoc(xml, null);
    }

    /**
     * Accepts only menu and text tags; null or any other tag returns false before the shown
     * document is replaced. parent, when given, is the child node to select again when going back.
     */
    boolean showMenuDoc(XmlNode xml, XmlNode parent) throws Exception {
        if (xml == null) {
            return false;
        }
        resetKeys();
        Hud.stopVibration();
        mtext_type = -1;
        if (xml.isTag("menu")) {
            mtext_type = 0;
        } else if (xml.isTag("text")) {
            mtext_type = 1;
        }
        if (mtext_type == -1) {
            return false;
        }
        menu = xml;
        if (menu.hasAttribute("title")) {
            // Title lines split on '@' take one line height each plus 4 px, taken from the list
            // height.
            mtext_ttl = splitString(menu.getAttribute("title"), "@");
            mtext_ttl_height = (mtext_ttl.length * Hud.lineHeight) + 4;
        } else {
            mtext_ttl = null;
            mtext_ttl_height = 0;
        }
        layoutMenu(item_max, item_wh - mtext_ttl_height);
        switch (mtext_type) {
            case 0: {
                initMenu(xml, parent);
                break;
            }
            case 1: {
                XmlNode text_data = null;
                // A src attribute loads the text from a resource, with the loading message painted
                // first.
                if (xml.hasAttribute("src")) {
                    showMessage();
                    text_data = new XmlNode(getClass(), xml.getAttribute("src"));
                } else {
                    text_data = xml;
                }
                initText(text_data);
                break;
            }
        }
        return true;
    }

    /**
     * Switches to key table set 2 and sets the label for the view kind; restoreMenu must follow to
     * bring back the previous tables.
     */
    void prepareMenu() {
        key_code_tbl_org = key_code_tbl;
        key_mask_tbl_org = key_mask_tbl;
        setKeyTables(KEY_CODE_TBL_2, KEY_MASK_TBL_2);
        if (mtext_type == 0) {
            setTitle(lsk_menu);
        } else {
            setTitle(lsk_text);
        }
    }

    /**
     * Also drops the item arrays so they can be collected.
     */
    void restoreMenu() {
        setKeyTables(key_code_tbl_org, key_mask_tbl_org);
        key_code_tbl_org = null;
        key_mask_tbl_org = null;
        item_tmp = null;
        item = null;
    }

    /**
     * Returns 1 after going back to the parent node, 0 when there is no parent, otherwise the item
     * or text handler's result, where -1 means nothing changed.
     */
    int handleMenuInput() throws Exception {
        int result = -1;
        if ((key_pushed_buffer & 64) != 0) {
            // Passing the current node as the child lets the parent menu select the entry the user
            // came from.
            if (showMenuDoc(menu.parent, menu)) {
                result = 1;
                if (mtext_type == 0) {
                    setTitle(lsk_menu);
                }
                if (mtext_type == 1) {
                    setTitle(lsk_text);
                }
            } else {
                result = 0;
            }
        } else {
            switch (mtext_type) {
                case 0: {
                    result = processMenuKey(key_pushed_buffer, key_state_buffer);
                    break;
                }
                case 1: {
                    result = scrollText(key_state_buffer);
                    break;
                }
            }
            // Only an item's handleKey can return 100 or 300; they restore the menu or text label.
            if (result == 100) {
                setTitle(lsk_menu);
            }
            if (result == 300) {
                setTitle(lsk_text);
            }
        }
        return result;
    }

    /**
     * Draws the background, then the list or text below the title, and the header last so it
     * covers the top rows; applyViewClip resets origin and clip after the background.
     */
    void drawMenu(Graphics g, int x, int y) throws Exception {
        try {
            drawMenuBg(g, mtext_type, x, y);
        } catch (Exception e) {
            throw new WrappedException(e, "drawCommonMenuBG");
        }
        applyViewClip(g);
        switch (mtext_type) {
            case 0: {
                drawMenuItems(g, x, y + mtext_ttl_height);
                break;
            }
            case 1: {
                drawText(g, x, y + mtext_ttl_height);
                break;
            }
        }
        try {
            drawMenuHeader(g, mtext_ttl, mtext_type, x, y);
        } catch (Exception e) {
            throw new WrappedException(e, "drawCommonMenuHeader");
        }
    }

    void drawMenuBg(Graphics g, int type, int x, int y) throws Exception {
    }

    void drawMenuHeader(Graphics g, String[] ttl, int type, int x, int y) throws Exception {
    }

    /**
     * Builds the rows and selects the first enabled row; when pp is a direct child of this menu,
     * its row is selected instead and scrolled into view. For example, 12 rows shown and pp on row
     * 15 give top 15 - 12 + 2 = 5.
     */
    void initMenu(XmlNode xml, XmlNode pp) throws Exception {
        menu_xml = xml;
        readMenuItems();
        initMenuItems();
        // For example, 20 rows with 12 shown give 9 as the largest top.
        item_index_max = item.length - mtext_max_item + 1;
        if (item_index_max <= 0) {
            item_index_max = 0;
        }
        item_index_in = 0;
        for (int i = 0; i < item.length; i++) {
            if (item[i] != null && item[i].disabled == 0) {
                item_index_in = i;
                break;
            }
        }
        item_index_top = 0;
        // pp.parent equals menu_xml only when pp is a direct child of this menu.
        if (pp != null && pp.parent == menu_xml) {
            for (int i = 0; i < item.length; i++) {
                if (item[i] != null && item[i].node == pp) {
                    item_index_in = i;
                    if ((item_index_top + mtext_max_item) - 1 <= item_index_in) {
                        item_index_top = (item_index_in - mtext_max_item) + 2;
                    }
                    break;
                }
            }
        }
        // The scrollbar compares the row count with mtext_max_item - 1 shown rows, and the arrow
        // size follows the font height.
        mtext_enable_scrollbar = setScrollMetrics(mtext_height, item.length, mtext_max_item - 1);
        setArrowSize(Hud.font.getHeight());
    }

    /**
     * The selected item handles the keys first, and a result other than -1 is returned as is. Bit
     * 16 moves to the next enabled row and bit 8 to the previous one, skipping null and disabled
     * rows; both return 111 or 110 even when only the view moved.
     */
    int processMenuKey(int key_pushed, int key_pushed_buf) throws Exception {
        int old_item_index_in = item_index_in;
        int old_item_index_top = item_index_top;
        int res = item[item_index_in].handleKey(key_pushed, key_pushed_buf);
        if (res != -1) {
            return res;
        }
        if ((key_pushed_buf & 16) != 0) {
            try {
                do {
                    item_index_in++;
                    // Past the end: if the view is not yet at the bottom, it only scrolls there
                    // and keeps the selection; otherwise the selection wraps to row 0.
                    if (item_index_in >= item.length) {
                        if (old_item_index_top != item_index_max) {
                            item_index_in = old_item_index_in;
                            item_index_top = item_index_max;
                            return 111;
                        }
                        item_index_in = 0;
                        item_index_top = 0;
                    }
                } while (item[item_index_in] == null || item[item_index_in].disabled != 0);

                // Keeps every row of the selected item on screen. For example, 12 rows shown, item
                // n of 1, selection 12 and top 0: 0 + 12 - 1 <= 12, so top becomes 2.
                if (item_index_top + mtext_max_item - item[item_index_in].n <= item_index_in) {
                    item_index_top = (item_index_in - mtext_max_item) + 1 + item[item_index_in].n;
                }
                return 111;
            } catch (Exception e) {
                throw new WrappedException(e, "procMenu:Down");
            }
        }

        if ((key_pushed_buf & 8) != 0) {
            try {
                do {
                    item_index_in--;
                    // Before the start: it first scrolls to the top, and only then wraps to the
                    // last row with the view at the bottom.
                    if (item_index_in < 0) {
                        if (old_item_index_top != 0) {
                            item_index_in = old_item_index_in;
                            item_index_top = 0;
                            return 110;
                        }
                        item_index_in = item.length - 1;
                        item_index_top = item_index_max;
                    }
                } while (item[item_index_in] == null || item[item_index_in].disabled != 0);

                if (item_index_top > item_index_in) {
                    item_index_top = item_index_in;
                }
                return 110;
            } catch (Exception e) {
                throw new WrappedException(e, "procMenu:Up");
            }
        }

        return -1;
    }

    /**
     * start can go negative, drawing an item above y so its lower rows show. Rows sit 5 px below
     * y, one line height apart, and applyViewClip runs after each item in case its drawing moved
     * the origin or clip.
     */
    void drawMenuItems(Graphics g, int x, int y) throws Exception {
        // step back to the first row of an item spanning several rows
        int start = 0;
        do {
            if (item[item_index_top + start] != null) {
                break;
            } else {
                start--;
            }
        } while (true);

        for (int i = start; i < mtext_max_item; i++) {
            if (item_index_top + i >= item.length) {
                break;
            }
            if (item[item_index_top + i] != null) {
                try {
                    drawItemBase(g, item[item_index_top + i],
                            x, y + 5 + (i * Hud.lineHeight),
                            item_index_in == item_index_top + i);
                } catch (Exception e) {
                    throw new WrappedException(e, "drawMenuItem(" + (item_index_top + i) + ")");
                }
                applyViewClip(g);
            }
        }

        if (mtext_enable_scrollbar) {
            drawScrollbar(g, x + item_max - 7, y, item_index_top);
        }
    }

    /**
     * Creates one MenuItem per child node; an exception is wrapped with the child index.
     */
    void readMenuItems() throws Exception {
        if (menu_xml == null) {
            return;
        }
        item_tmp = new MenuItem[menu_xml.children.length];
        int i = 0;
        while (i < menu_xml.children.length) {
            try {
                item_tmp[i] = new MenuItem(menu_xml.children[i]);
                i++;
            } catch (Exception e) {
                throw new WrappedException(e, "readMenuItems(" + i + ")");
            }
        }
    }

    /**
     * Applies current settings to each item, then rebuilds the rows; the sound toggle in gameLoop
     * reuses item_tmp from the last menu built.
     */
    void initMenuItems() throws Exception {
        if (item_tmp == null) {
            return;
        }
        int i = 0;
        while (i < item_tmp.length) {
            try {
                initMenuItem(item_tmp[i]);
                filterMenuItem(item_tmp[i]);
                i++;
            } catch (Exception e) {
                throw new WrappedException(e, "initMenuItems(" + i + ")");
            }
        }
        buildMenuRows();
    }

    void filterMenuItem(MenuItem p) throws Exception {
    }

    /**
     * Sets type, selection and disabled state by id from the current settings. disabled 2 removes
     * the item from the rows in buildMenuRows, while disabled 1 keeps the row but navigation skips
     * it. Items that depend on sound are disabled while sound is off.
     */
    void initMenuItem(MenuItem p) throws Exception {
        if (p.type == 9) {
            p.disabled = 1;
        }
        switch (p.id) {
            case 536870928:
                p.disabled = 2;
                break;
            case 1073741824:
                p.type = 5;
                if (!SoundManager.enabled) {
                    p.selectedIndex = 0;
                } else {
                    p.selectedIndex = 1;
                }
                break;
            case 1073741825:
                p.type = 5;
                if (SoundManager.flags == 2) {
                    p.selectedIndex = 1;
                } else {
                    p.selectedIndex = 0;
                }
                if (!SoundManager.enabled) {
                    p.disabled = 1;
                } else {
                    p.disabled = 0;
                }
                break;
            case 1073741826:
                p.type = 4;
                p.min = 0;
                p.max = 100;
                p.selectedIndex = SoundManager.volume;
                if (!SoundManager.enabled) {
                    p.disabled = 1;
                } else {
                    p.disabled = 0;
                }
                break;
            case 1073741827:
                p.disabled = 2;
                break;
            case 1073741828:
                p.disabled = 2;
                break;
            case 1073741840:
                p.disabled = 2;
                break;
            case 1073741856:
                p.type = 5;
                if (Hud.lightsOn) {
                    p.selectedIndex = 1;
                    break;
                } else {
                    p.selectedIndex = 0;
                    break;
                }
            default:
                break;
        }
    }

    // builds the row list; an item spanning several rows is followed by null entries
    void buildMenuRows() throws Exception {
        // computeRows runs first because the counts below read each item's n.
        for (int i = 0; i < item_tmp.length; i++) {
            item_tmp[i].computeRows();
        }
        // For example, items A, B and C with n 1, 2 and 1 and none at disabled 2 give the rows A,
        // B, null, C.
        int count = 0;
        for (int i = 0; i < item_tmp.length; i++) {
            if (item_tmp[i].disabled != 2) {
                count += item_tmp[i].n;
            }
        }

        item = new MenuItem[count];
        int index = 0;
        for (int i = 0; i < item_tmp.length; i++) {
            if (item_tmp[i].disabled != 2) {
                item[index] = item_tmp[i];
                index++;
                for (int j = 1; j < item_tmp[i].n; j++) {
                    item[index] = null;
                    index++;
                }
            }
        }
    }

    void onItemPress(MenuItem p, int ic) throws Exception {
    }

    /**
     * Applies the change for known ids, and every call ends with saveGame, unknown ids included.
     */
    void activateItem(MenuItem p, int ic) throws Exception {
        switch (p.id) {
            case 1073741824:
                SoundManager.enabled = !SoundManager.enabled;
                SoundManager.stopAll();
                break;
            case 1073741825:
                if (SoundManager.flags == 2) {
                    SoundManager.flags = 1;
                } else {
                    SoundManager.flags = 2;
                }
                SoundManager.stopAll();
                break;
            case 1073741826:
                // Moves the volume in steps of 20 and copies it to volumeAlt.
                SoundManager.volume = adjustValue(SoundManager.volume, p, ic, 20);
                SoundManager.volumeAlt = SoundManager.volume;
                SoundManager.resetVolumes();
                SoundManager.stopAll();
                break;
            case 1073741827:
                SoundManager.volume = adjustValue(SoundManager.volume, p, ic, 20);
                SoundManager.resetVolumes();
                SoundManager.stopAll();
                break;
            case 1073741828:
                SoundManager.volumeAlt = adjustValue(SoundManager.volumeAlt, p, ic, 20);
                SoundManager.resetVolumes();
                SoundManager.stopAll();
                break;
            case 1073741840:
                Hud.setVibrationEnabled(!Hud.vibrationEnabled);
                Hud.vibrate(3);
                break;
            case 1073741856:
                Hud.setLights(!Hud.lightsOn);
                break;
        }
        saveGame();
    }

    /**
     * ic 210 adds chg and any other value subtracts it. Types 4 and 6 clamp to min and max, type 5
     * wraps around its items. For example, volume 90 plus 20 with max 100 gives 100, and index 0
     * minus 20 on type 5 gives the last index.
     */
    int adjustValue(int value, MenuItem p, int ic, int chg) {
        int adjusted_value;
        if (ic == 210) {
            adjusted_value = value + chg;
        } else {
            adjusted_value = value - chg;
        }

        switch (p.type) {
            case 4:
                if (adjusted_value > p.max) {
                    adjusted_value = p.max;
                }
                if (adjusted_value < p.min) {
                    adjusted_value = p.min;
                }
                return adjusted_value;
            case 5:
                if (adjusted_value >= p.items.length) {
                    adjusted_value = 0;
                }
                if (adjusted_value < 0) {
                    adjusted_value = p.items.length - 1;
                }
                return adjusted_value;
            case 6:
                if (adjusted_value > p.max) {
                    adjusted_value = p.max;
                }
                if (adjusted_value < p.min) {
                    adjusted_value = p.min;
                }
                return adjusted_value;
            default:
                return adjusted_value;
        }
    }

    void drawItemBase(Graphics g, MenuItem p, int x, int y, boolean highlight) throws Exception {
    }

    /**
     * x is the right edge. Type 4 draws a progress bar ending at x; types 5 and 6 draw the
     * selected text left of the arrow slot and, for a highlighted enabled item, arrows on both
     * sides. Type 5 shows both arrows, while type 6 hides the one at a limit it has reached unless
     * that limit is negative.
     */
    void drawItem(Graphics g, MenuItem p, int x, int y, boolean highlight) throws Exception {
        switch (p.type) {
            case 4:
                drawProgressBar(g, x, y, Graphics.TOP | Graphics.RIGHT, p.min, p.max, p.selectedIndex, p.disabled == 1);
                break;
            case 5:
            case 6:
                g.drawString(p.getSelectedItem(), (x - scroll_arrow_x_center) - 3, y, Graphics.TOP | Graphics.RIGHT);
                if (highlight && p.disabled == 0) {
                    int szi = Hud.font.stringWidth(p.getSelectedItem());
                    if (p.max < 0 || p.selectedIndex < p.max || p.type == 5) {
                        drawArrowDown(g, x, y, Graphics.TOP | Graphics.RIGHT);
                    }
                    if (p.min < 0 || p.selectedIndex > p.min || p.type == 5) {
                        drawArrowUp(g, (x - scroll_arrow_x_center) - szi - 6, y, Graphics.TOP | Graphics.RIGHT);
                    }
                    break;
                }
                break;
        }
    }

    static void setPalette(int sc1, int sc2, int sc3, int sc4, int sc5, int sc6, int sc7, int sc8) {
        setcolor_1 = sc1;
        setcolor_2 = sc2;
        setcolor_3 = sc3;
        setcolor_4 = sc4;
        setcolor_5 = sc5;
        setcolor_6 = sc6;
        setcolor_7 = sc7;
        setcolor_8 = sc8;
    }

    /**
     * Fills the inside with setcolor_2 and draws the left and top edges in setcolor_1 and the
     * right and bottom edges in setcolor_4.
     */
    static void drawBevel(Graphics g, int x, int y, int width, int height) {
        g.setColor(setcolor_2);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(setcolor_1);
        g.fillRect(x, y + 1, 1, height - 2);
        g.fillRect(x, y, width, 1);
        g.setColor(setcolor_4);
        g.fillRect((x + width) - 1, y + 1, 1, height - 2);
        g.fillRect(x, (y + height) - 1, width, 1);
    }

    /**
     * Stores the metrics for drawScrollbar and returns whether a bar is needed, which is when
     * there are more rows than shown.
     */
    static boolean setScrollMetrics(int dispHeight, int indexMax, int dispMax) {
        scroll_max_y = dispHeight;
        current_index_max = indexMax;
        current_disp_max = dispMax;
        scroll_draw_max = scroll_max_y - 14;
        if (current_index_max <= current_disp_max) {
            return false;
        }
        // The track is the pixel height less the two 7 px arrow boxes. The thumb is proportional
        // to the visible share, with a minimum of 6 px. For example, height 192 with 20 rows and
        // 11 shown gives 178 * 11 / 20 = 97.
        scroll_bar_length_bar = (scroll_draw_max * current_disp_max) / current_index_max;
        if (scroll_bar_length_bar < 6) {
            scroll_bar_length_bar = 6;
        }
        return true;
    }

    /**
     * The bar is 7 px wide: an arrow box at each end and the track between. The thumb starts
     * (track - thumb) * indexDef / (rows - shown) into the track; for example, track 178, thumb
     * 97, 20 rows, 11 shown and top 9 give 81 * 9 / 9 = 81. Each arrow uses setcolor_6 when
     * scrolling that way is possible and setcolor_3 otherwise.
     */
    static void drawScrollbar(Graphics g, int x, int y, int indexDef) {
        g.setColor(setcolor_2);
        g.fillRect(x, y, 7, 7);
        g.fillRect(x, y + 7 + scroll_draw_max, 7, 7);
        g.setColor(setcolor_3);
        g.fillRect(x, y + 7, 7, scroll_draw_max);

        if (current_index_max > current_disp_max) {
            drawBevel(g, x + 1, (((scroll_draw_max - scroll_bar_length_bar) * indexDef) / (current_index_max - current_disp_max)) + y + 7 + 1, 5, scroll_bar_length_bar - 2);
        }

        if (current_index_max > current_disp_max) {
            if (indexDef == 0) {
                g.setColor(setcolor_3);
            } else {
                g.setColor(setcolor_6);
            }
        } else {
            g.setColor(setcolor_3);
        }
        g.fillRect(x + 1 + 2, y + 1, 1, 2);
        g.fillRect(x + 1 + 1, y + 1 + 2, 3, 2);
        g.fillRect(x + 1, y + 1 + 4, 5, 1);

        if (current_index_max > current_disp_max) {
            if (indexDef + current_disp_max >= current_index_max) {
                g.setColor(setcolor_3);
            } else {
                g.setColor(setcolor_6);
            }
        }

        g.fillRect(x + 1, y + 1 + 6 + scroll_draw_max + 1, 5, 1);
        g.fillRect(x + 1 + 1, y + 1 + 6 + scroll_draw_max + 2, 3, 2);
        g.fillRect(x + 1 + 2, y + 1 + 6 + scroll_draw_max + 4, 1, 2);
    }

    /**
     * The half width rounds up; for example, a font 15 px high gives 8.
     */
    static void setArrowSize(int size) {
        scroll_bar_height_arrow = size;
        scroll_arrow_x_center = (size + 1) / 2;
    }

    /**
     * Draws scroll_arrow_x_center vertical lines whose length changes by one pixel per column,
     * forming a triangle in the arrow box.
     */
    static void drawArrowUp(Graphics g, int x, int y, int anchor) {
        int x2 = alignX(x, anchor, scroll_arrow_x_center);
        int y2 = alignY(y, anchor, scroll_bar_height_arrow);
        g.setColor(setcolor_6);
        for (int i = 0; i < scroll_arrow_x_center; i++) {
            g.drawLine(x2 + i, (y2 + scroll_arrow_x_center) - 1 - i, x2 + i, y2 + (scroll_bar_height_arrow / 2) + i);
        }
    }

    static void drawArrowDown(Graphics g, int x, int y, int anchor) {
        int x2 = alignX(x, anchor, scroll_arrow_x_center);
        int y2 = alignY(y, anchor, scroll_bar_height_arrow);
        g.setColor(setcolor_6);
        for (int i = 0; i < scroll_arrow_x_center; i++) {
            g.drawLine(x2 + i, y2 + i, x2 + i, (y2 + scroll_bar_height_arrow) - 1 - i);
        }
    }

    static void setBarSize(int width, int height) {
        pbar_width = width;
        pbar_height = height;
    }

    /**
     * The fill is (pbar_width - 5) * (pos - min) / (max - min) wide, leaving room for the 3 px
     * bevel knob drawn at its end. For example, width 56, range 0 to 100 and pos 60 give 51 * 60 /
     * 100 = 30. The fill blends from setcolor_7 to setcolor_6 with the position, or is setcolor_8
     * when disabled.
     */
    static void drawProgressBar(Graphics g, int x, int y, int anchor, int paramMin, int paramMax, int progressPos, boolean disabled) {
        int bar_draw_width;
        int x2 = alignX(x, anchor, pbar_width);
        int y2 = alignY(y, anchor, pbar_height);
        if (paramMax - paramMin <= 0) {
            bar_draw_width = 0;
        } else {
            bar_draw_width = ((pbar_width - 2) - 3) * (progressPos - paramMin) / (paramMax - paramMin);
        }
        // The clamp runs after the fill width is computed, so it only affects the blend colour.
        if (progressPos < paramMin) {
            progressPos = paramMin;
        }
        if (progressPos > paramMax) {
            progressPos = paramMax;
        }
        g.setColor(setcolor_5);
        g.fillRect(x2, y2, pbar_width, pbar_height);
        if (disabled) {
            g.setColor(setcolor_8);
        } else {
            g.setColor(blendColor(setcolor_7, setcolor_6, progressPos - paramMin, paramMax - paramMin));
        }
        g.fillRect(x2 + 1, y2 + 1, bar_draw_width, pbar_height - 2);
        drawBevel(g, x2 + 1 + bar_draw_width, y2 + 1, 3, pbar_height - 2);
    }

    static void setTextColor(int color) throws Exception {
        text_col_default = color;
    }

    /**
     * Clears all 256 line slots, lays out the node or each of its children, then sets the scroll
     * range. For example, 30 lines with 12 shown give a largest top of 19.
     */
    static void initText(XmlNode xml) throws Exception {
        try {
            for (int i = 0; i < mtext_item.length; i++) {
                mtext_item[i] = "";
                mtext_upd[i] = -1;
            }
            mtext_index_max = 0;
            // A node without children is laid out as itself.
            if (xml.children == null) {
                initTextWindow(xml, text_col_default, 1, 0, mtext_width - 2);
            } else {
                for (int i = 0; i < xml.children.length; i++) {
                    initTextWindow(xml.children[i], text_col_default, 1, 0, mtext_width - 2);
                }
            }
            mtext_index_top = 0;
            if (mtext_max_item == 0) {
                mtext_max_item = 1;
            }
            mtext_select_max = (mtext_index_max - mtext_max_item) + 1;
            if (mtext_select_max < 0) {
                mtext_select_max = 0;
            }
            mtext_enable_scrollbar = setScrollMetrics(mtext_height, mtext_index_max, mtext_max_item - 1);
        } catch (Exception e) {
            throw new WrappedException(e, "initTextWindow");
        }
    }

    // mode: 0 keeps x, 1 aligns right, 2 centers within width
    static void initTextWindow(XmlNode text_data, int col, int x, int mode, int width) throws Exception {
        // Type 2 nodes supply text: each newline piece is trimmed, wrapped to width and stored one
        // line per slot.
        if (text_data.type == 2) {
            String[] str_arr = splitString(text_data.getText(), "\n");
            for (int i = 0; i < str_arr.length; i++) {
                String[] arr_msg = wrapText(str_arr[i].trim(), width);
                for (int j = 0; j < arr_msg.length; j++) {
                    mtext_item[mtext_index_max] = arr_msg[j];
                    mtext_col[mtext_index_max] = col;
                    if (mode == 0) {
                        mtext_x[mtext_index_max] = x;
                    } else {
                        // Dividing the free width by mode gives both alignments: width 160 and
                        // text 100 px wide give x + 60 for right and x + 30 for centre.
                        mtext_x[mtext_index_max] = x + ((width - Hud.font.stringWidth(mtext_item[mtext_index_max])) / mode);
                    }
                    mtext_index_max++;
                }
            }
        } else if (text_data.isTag("br")) {
            // A blank line, since initText has already set the slot to an empty string.
            mtext_index_max++;
        } else if (text_data.isTag("div")) {
            int text_col = col;
            int current_x = x;
            int current_width = width;
            int align = mode;
            // A result of -1 is treated as not set; an indent also narrows the width for every
            // child.
            int color = text_data.getIntAttribute("color");
            if (color != -1) {
                text_col = color;
            }
            int indent = text_data.getIntAttribute("indent");
            if (indent != -1) {
                current_x = x + indent;
                current_width = width - indent;
            }
            if (text_data.hasAttribute("align")) {
                String value = text_data.getAttribute("align");
                if (value.compareTo("left") == 0) {
                    align = 0;
                }
                if (value.compareTo("right") == 0) {
                    align = 1;
                }
                if (value.compareTo("center") == 0) {
                    align = 2;
                }
            }
            if (text_data.children != null) {
                for (int i = 0; i < text_data.children.length; i++) {
                    initTextWindow(text_data.children[i], text_col, current_x, align, current_width);
                }
            }
        } else if (text_data.isTag("img")) {
            // The first slot holds the image id and the others are marked -2. For example, height
            // 10 becomes 30 px, which at line height 16 takes (29 / 16) + 1 = 2 lines, plus any
            // line attribute; the loop starts at 1 because the first slot is already taken.
            int lines = 0;
            mtext_upd[mtext_index_max] = text_data.getIntAttribute("id");
            mtext_index_max++;
            int img_height = text_data.getIntAttribute("height") * 3;
            if (img_height > 0) {
                lines += ((img_height - 1) / Hud.lineHeight) + 1;
            }
            int extra_lines = text_data.getIntAttribute("line");
            if (extra_lines > 0) {
                lines += extra_lines;
            }

            for (int i = 1; i < lines; i++) {
                mtext_upd[mtext_index_max] = -2;
                mtext_index_max++;
            }
        }
    }

    /**
     * Greedy wrap by pixel width: each word keeps its trailing space and is appended while the
     * line still fits. A word that does not fit starts a new line, and a word wider than a whole
     * line is cut into pieces by measuring prefixes, starting from its length divided by the
     * number of widths it needs.
     */
    static String[] wrapText(String str, int width) throws Exception {
        String[] buf = new String[256];
        String res = "";
        boolean spc_flag = true;
        int line_cnt = 0;
        int idx = 0;
        while (spc_flag) {
            int spc_idx = str.indexOf(' ', idx);
            String sc;
            if (spc_idx < 0) {
                sc = str.substring(idx);
                spc_flag = false;
            } else {
                sc = str.substring(idx, spc_idx + 1);
            }
            idx = spc_idx + 1;
            if (Hud.font.stringWidth(res + sc) <= width) {
                res = res + sc;
                continue;
            }
            if (res != "") {
                buf[line_cnt] = res;
                line_cnt++;
                res = sc;
            }
            // a single word wider than the line is cut into pieces
            if (Hud.font.stringWidth(sc) > width) {
                res = "";
                int chr_cnt = Hud.font.stringWidth(sc) / width + 1;
                int pos = sc.length() / chr_cnt;
                while (sc.length() > 0) {
                    int j = pos;
                    while (j < sc.length()) {
                        if (Hud.font.stringWidth(sc.substring(0, j + 1)) <= width) {
                            j++;
                            continue;
                        }
                        // When the character that would overflow is one of these punctuation
                        // marks, the cut moves one character earlier, so the mark does not begin
                        // the next piece alone.
                        if ("、。．，､｡.,".indexOf(sc.charAt(j)) >= 0) {
                            j--;
                        }
                        buf[line_cnt] = sc.substring(0, j);
                        line_cnt++;
                        sc = sc.substring(j);
                        break;
                    }
                    // The rest fits, so it becomes the last piece.
                    if (j >= sc.length() && j > 0) {
                        buf[line_cnt] = sc;
                        line_cnt++;
                        break;
                    }
                }
            }
        }
        // Whatever remains in res is the last line.
        if (res != "") {
            buf[line_cnt] = res;
            line_cnt++;
        }
        String[] result = new String[line_cnt];
        for (int i = 0; i < line_cnt; i++) {
            result[i] = buf[i];
        }
        return result;
    }

    /**
     * Bit 8 moves back and bit 16 forward by mtext_max_char lines, clamped to 0 and
     * mtext_select_max. It returns 310 or 311 only when the top line changed, otherwise -1; with
     * both bits set, the result is 311.
     */
    static int scrollText(int ipb) throws Exception {
        int index = mtext_index_top;
        int res = -1;
        if ((ipb & 8) != 0) {
            index -= mtext_max_char;
            if (index < 0) {
                index = 0;
            }
            res = 310;
        }
        if ((ipb & 16) != 0) {
            index += mtext_max_char;
            if (index > mtext_select_max) {
                index = mtext_select_max;
            }
            res = 311;
        }
        if (mtext_index_top != index) {
            mtext_index_top = index;
            return res;
        }
        return -1;
    }

    /**
     * Draws lines from the top index down, putting an image where a line holds an id, then the
     * scrollbar; applyViewClip after each image restores origin and clip.
     */
    void drawText(Graphics g, int x, int y) throws Exception {
        // step back to the line where a partly visible image starts
        int start = 0;
        do {
            if (mtext_upd[mtext_index_top + start] != -2) {
                break;
            } else {
                start--;
            }
        } while (true);
        for (int i = start; i < mtext_index_max && mtext_index_top + i < mtext_index_max; i++) {
            if (mtext_upd[mtext_index_top + i] >= 0) {
                try {
                    drawTextImage(g, mtext_upd[mtext_index_top + i], x, y + (i * Hud.lineHeight) + 5);
                } catch (Exception e) {
                    throw new WrappedException(e, "drawTextImageBlock(" + mtext_upd[mtext_index_top + i] + ")");
                }
                applyViewClip(g);
            } else {
                g.setColor(mtext_col[mtext_index_top + i]);
                // The 5 px offset matches the margin assumed in layoutMenu.
                g.drawString(mtext_item[mtext_index_top + i], x + mtext_x[mtext_index_top + i], y + (i * Hud.lineHeight) + 5, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (mtext_enable_scrollbar) {
            drawScrollbar(g, x + item_max - 7, y, mtext_index_top);
        }
    }

    /**
     * Empty here; it receives the id from an img tag and the position of its first line.
     */
    void drawTextImage(Graphics g, int i, int x, int y) throws Exception {
    }
}

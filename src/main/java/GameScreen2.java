/*
 * Runs a card-game collection as a set of numbered screen modes. Mode -1 loads the menu, strings,
 * images and sounds, then moves to the title (1). From there the player reaches the menu (100 from
 * the title, 101 from a game), the running game (2) and the win and loss screens (3 and 4).
 * runMode dispatches per-frame key handling by mode, onOpenMode and onCloseMode set titles and
 * sound channels on each transition, and drawMode paints the current mode. Choosing a level in the
 * menu sets the shared static level, levelType and levelIndex, which input, painting and the
 * per-level played/won counters then use; readExtra and writeExtra save those counters.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class GameScreen2 extends MainCanvas implements ResourcePaths {
	GameScreen2(MIDlet midlet) {
		super(midlet);
	}

	static XmlNode menu;

	static String titleMessage;

	static String titleSoftkey;

	static String[] games;

	static String correctMessage;

	static String correctSoftkey;

	static String incorrectMessage;

	static String incorrectSoftkey;

	/**
	 * Fixed roles by index: 0-2 are title art, 3 is the header and message box, 4 is the menu
	 * corner, 5 is the cursor strip, 6 is the icon strip and 7 is the game background.
	 */
	static Image[] images = new Image[8];

	/**
	 * Filled in order from the first 11 children of the sound XML. Roles by index: 0 startup, 1
	 * title loop, 2 menu loop, 3 in-game loop, 4 win, 5 loss, 6 new deal, 7 level event, and 8-10
	 * menu feedback.
	 */
	SoundPlayer[] sounds = new SoundPlayer[11];

	/**
	 * Indexed [levelType][levelIndex]: 10 level types by 3 variants, the same shape as levelTable.
	 * recordPlay caps each count at 99999999.
	 */
	static final int[][] played = new int[10][3];

	static final int[][] won = new int[10][3];

	static String playedLabel;

	static String wonLabel;

	void onGameInit() throws Exception {

		// 22 ticks in total: this one, then in loadResources 1 for the menu, 1 for the strings, 8
		// for the images and 11 for the sounds.
		startLoading(22);
		tickLoading();
	}

	void runMode(int mode) throws Exception {
		switch (mode) {
		case -1:
			loadResources();
			setNextMode(1);
			break;
		case 1:
			handleInput();
			break;
		case 2:
			// Control: joystick actions of the main game
			handleGameKeys();
			break;
		case 3:
			handleWinKeys();
			break;
		case 4:
			handleLossKeys();
			break;
		// Both menu modes share one handler; they differ only in which items filterMenuItem
		// disables and in the mode that act 0 returns to.
		case 100:
		case 101:
			handleGameStep();
			break;
		}
	}

	void loadResources() throws Exception {
		menu = new XmlNode(getClass(), "menu.xml");
		tickLoading();
		// Load string resources
		try {
			XmlNode n = new XmlNode(getClass(), "string.xml");
			// Each recognised tag overwrites its fields, so if a tag repeats, the last one wins.
			for (int i = 0; i < n.children.length; i++) {
				XmlNode c = n.children[i];
				if (c.isTag("title")) {
					titleMessage = c.getAttribute("message");
					titleSoftkey = c.getAttribute("softkey");
				}
				if (c.isTag("game")) {
					// Indexed later by GameScreen.pickedX to set the in-game title.
					games = new String[c.children.length];
					for (int j = 0; j < c.children.length; j++) {
						games[j] = c.children[j].getAttribute("label");
					}
				}
				if (c.isTag("correct")) {
					correctMessage = c.getAttribute("message");
					correctSoftkey = c.getAttribute("softkey");
				}
				if (c.isTag("incorrect")) {
					incorrectMessage = c.getAttribute("message");
					incorrectSoftkey = c.getAttribute("softkey");
				}
				if (c.isTag("score")) {
					playedLabel = c.getAttribute("play");
					wonLabel = c.getAttribute("win");
				}
			}
		} catch (Exception e) {
			throw new WrappedException(e, "loadString");
		}
		tickLoading();
		// Load image resources
		try {
			for (int i = 0; i < images.length; i++) {
				images[i] = Image.createImage(imagePaths[i]);
				tickLoading();
			}
		} catch (Exception e) {
			throw new WrappedException(e, "loadImage");
		}
		// Load sound resources
		XmlNode n = new XmlNode(getClass(), SoundPlayer.isAvailable() ? "resSound.xml"
				: "resSound2.xml");
		for (int i = 0; i < sounds.length; i++) {
			sounds[i] = new SoundPlayer(n.children[i]);
			tickLoading();
		}
		// Initialize configurations
		GameScreen.loadResources(item_menu_width, item_menu_height);
		setTextColor(0xffffff);
		setPalette(0xccccff, 0x999999, 0x663300, 0x333333, 0x663333, 0xff6600, 0xcc6600, 0x330000);
		// Startup sound effect
		SoundManager.setChannel0(sounds[0]);
		SoundManager.process();
		try {
			Thread.sleep(2000);
		} catch (Exception e) {
		}
		SoundManager.stopAll();
		System.gc();
		// paintGame composes the static game layers into this buffer and copies it to the screen
		// each frame.
		backBuffer = Image.createImage(item_menu_width, item_menu_height);
		backBufferGraphics = backBuffer.getGraphics();
		stopLoading();
	}

	void handleInput() throws Exception {
		// On the title, the 0x40 key opens dialog 0, and any answer other than 400 clears
		// game_in_progress. Any other key opens the menu in mode 100.
		if ((key_pushed_buffer & 0x40) != 0) {
			if (showDialog(0) != 400) {
				game_in_progress = false;
			}
		} else if (key_pushed_buffer != 0) {
			showMenu(menu);
			setNextMode(100);
		}
	}

	void handleGameStep() throws Exception {
		// The act codes choose a feedback sound: 0 and 1 play sound 8; 2, 100 and 300 play sound
		// 10; the 110/111, 210/211 and 310/311 codes play sound 9.
		int act = handleMenuInput();
		switch (act) {
		case 0:
		case 1:
			SoundManager.setChannel2(sounds[8]);
			break;
		case 2:
		case 100:
		case 300:
			SoundManager.setChannel2(sounds[10]);
			break;
		case 110:
		case 111:
		case 210:
		case 211:
		case 310:
		case 311:
			SoundManager.setChannel2(sounds[9]);
			break;
		}
		// Act 0 leaves the menu and returns to the mode held in window_id_old.
		if (act == 0) {
			setNextMode(window_id_old);
			return;
		}
		// 401 ends the program loop. 402 clears all counters, saves and returns to the title. 403
		// restores default settings, saves and reopens the menu. 404 returns to the title.
		switch (act) {
		case 401:
			SoundManager.setChannel1(null);
			SoundManager.setChannel3(null);
			game_in_progress = false;
			break;
		case 402:
			onFirstRun();
			SoundManager.stopAll();
			SoundManager.setChannel1(null);
			SoundManager.setChannel3(null);
			saveGame();
			setNextMode(1);
			break;
		case 403:
			setDefaultSettings();
			SoundManager.stopAll();
			Hud.setLights(Hud.lightsOn);
			saveGame();
			showMenu(menu);
			break;
		case 404:
			SoundManager.setChannel1(null);
			SoundManager.setChannel3(null);
			setNextMode(1);
			break;
		}
		if (act == 2) {
			MenuItem item = MainCanvas.item[item_index_in];
			// Item id flags; for a new level bits 4-7 hold the type and bits 0-3 the index
			if ((item.id & 0x200) != 0) {
				level.resetState();
			} else if ((item.id & 0x400) != 0) {
				level.resetAll();
			} else if ((item.id & 0x100) != 0) {
				levelType = (item.id & 0x00F0) >> 4;
				levelIndex = item.id & 0x000F;
				// levelType must be 0-9 and levelIndex 0-2, because both index levelTable and the
				// counter arrays.
				switch (levelType) {
				case 0:
					level = new GameBoard();
					break;
				case 1:
					level = new BoardScreen();
					break;
				case 2:
					level = new TableauView();
					break;
				case 3:
					level = new FoundationView();
					break;
				case 4:
					level = new SolitaireScreen();
					break;
				case 5:
					level = new PairGridScreen();
					break;
				case 6:
					level = new MatchGame();
					break;
				case 7:
					level = new SlotPairScreen();
					break;
				case 8:
					level = new RingScreen();
					break;
				case 9:
					level = new SlotTileScreen();
					break;
				}
				level.setMode(levelTable[levelType][levelIndex]);
				level.resetAll();
			}
			// levelStarted makes onOpenMode(2) play the new-deal sound. recordPlay counts and
			// saves the play before the game screen opens.
			levelStarted = true;
			recordPlay();
			setNextMode(2);
			return;
		}
	}

	/**
	 * Key 32 or 1 goes back to the title. Key 64 replays with resetState (handleWinKeys uses
	 * resetAll) and counts a new play. Each test is an equality, so at most one branch runs.
	 */
	void handleLossKeys() {
		if (key_pushed_buffer == 32 || key_pushed_buffer == 1) {
			SoundManager.stopAll();
			SoundManager.setChannel1(null);
			SoundManager.setChannel3(null);
			setNextMode(1);
		}
		if (key_pushed_buffer == 64) {
			SoundManager.stopAll();
			SoundManager.setChannel1(null);
			SoundManager.setChannel3(null);
			level.resetState();
			levelStarted = true;
			recordPlay();
			setNextMode(2);
		}
	}

	void handleWinKeys() {
		if (key_pushed_buffer == 32 || key_pushed_buffer == 1) {
			SoundManager.stopAll();
			SoundManager.setChannel1(null);
			SoundManager.setChannel3(null);
			setNextMode(1);
		}
		if (key_pushed_buffer == 64) {
			SoundManager.stopAll();
			SoundManager.setChannel1(null);
			SoundManager.setChannel3(null);
			level.resetAll();
			levelStarted = true;
			recordPlay();
			setNextMode(2);
		}
	}

	void onCloseMode(int mode) throws Exception {
		switch (mode) {
		case 100:
		case 101:
			// Waits for a frame before restoreMenu when either menu mode closes.
			frameWait();
			restoreMenu();
			break;
		}
	}

	void onOpenMode(int mode) throws Exception {
		switch (mode) {
		case 1:
			setTitle(titleSoftkey);
			SoundManager.setChannel1(sounds[1]);
			SoundManager.setChannel3(null);
			break;
		case 2:
			// games must hold an entry at GameScreen.pickedX, or this lookup throws.
			setTitle(games[GameScreen.pickedX]);
			redrawRequested = true;
			SoundManager.setChannel1(null);
			SoundManager.setChannel3(sounds[3]);
			// Clearing the flag makes the game start sound play once per new deal, not on every
			// return to mode 2.
			if (levelStarted) {
				SoundManager.setChannel0(sounds[6]);
				levelStarted = false;
			}
			break;
		case 3:
			setTitle(correctSoftkey);
			SoundManager.setChannel1(null);
			SoundManager.setChannel3(null);
			SoundManager.setChannel0(sounds[4]);
			break;
		case 4:
			setTitle(incorrectSoftkey);
			SoundManager.setChannel1(null);
			SoundManager.setChannel3(null);
			SoundManager.setChannel0(sounds[5]);
			break;
		case 100:
		case 101:
			SoundManager.setChannel1(sounds[2]);
			SoundManager.setChannel3(null);
			prepareMenu();
			break;
		}
	}

	/**
	 * Set only when a menu item builds a new level; they select the counters that recordPlay and
	 * recordWin update.
	 */
	static int levelType, levelIndex;

	static GameScreen level;

	void drawMenuBg(Graphics g, int type, int x, int y) throws Exception {
		g.setColor(0);
		g.fillRect(0, 0, screen_x, screen_y);
		g.drawImage(images[4], screen_x - images[4].getWidth(), screen_y - images[4].getHeight(),
				Graphics.LEFT | Graphics.TOP);
	}

	void drawMenuHeader(Graphics g, String[] lines, int type, int x, int y)
			throws Exception {
		// The header image sits so that its bottom edge lies at mtext_ttl_height. The lines are
		// then drawn in black, one Hud.lineHeight apart.
		g.drawImage(images[3], screen_x / 2, mtext_ttl_height - images[3].getHeight(), Graphics.HCENTER | Graphics.TOP);
		g.setColor(0);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], x + 2, y + 2, Graphics.LEFT | Graphics.TOP);
			y += Hud.lineHeight;
		}
	}

	void drawItemBase(Graphics g, MenuItem item, int x, int y, boolean highlight)
			throws Exception {
		// Type 9 is a separator: its text is drawn in brown, then a 1-pixel rule runs from 4 px
		// past the widest line to 4 px before mtext_width. The rule sits at y + n * lineHeight /
		// 2; for example, at y + 8 when n = 1 and lineHeight = 16.
		if (item.type == 9) {
			int textWidth = 0;
			g.setColor(0x996600);
			for (int i = 0; i < item.t.length; i++) {
				g.drawString(item.t[i], x + 2, y + i * Hud.lineHeight, Graphics.TOP | Graphics.LEFT);
				if (textWidth < Hud.font.stringWidth(item.t[i])) {
					textWidth = Hud.font.stringWidth(item.t[i]);
				}
			}
			g.fillRect(x + textWidth + 4, y + item.n * Hud.lineHeight / 2, mtext_width
					- (textWidth + 4) - 4, 1);
			return;
		}
		if (highlight) {
			g.setColor(0x666699);
			g.fillRect(x, y, mtext_width, item.n * Hud.lineHeight);
			// The cursor strip holds 4 frames. The clip limits drawing to one 14x14 cell, and the
			// image is shifted left by frame * 14; for frame 2 it is drawn at cursorX - 28.
			int frame = frm_cnt % 4;
			int cursorX = x + 2;
			int cursorY = y + Hud.lineHeight - 14;
			// Animated cursor: 14x14 frames side by side in one image
			setClipRect(g, cursorX, cursorY + (14 - Hud.lineHeight) / 2, 14, 14);
			g.drawImage(images[5], cursorX - frame * 14, cursorY
					+ (14 - Hud.lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
			applyViewClip(g);
			g.setColor(0xffcc00);
		} else {
			g.setColor(0x9999cc);
		}
		if (item.disabled == 1) {
			g.setColor(0x666666);
		}
		// The 0x1000 class bit adds an icon whose frame number is the low 4 bits of cls, cut from
		// the 11 px icon strip the same way as the cursor. The item text then moves 12 px right.
		if ((item.cls & 0x1000) != 0) {
			int image = item.cls & 0x000F;
			int imageX = x + 20;
			x += 12;
			int imageY = y;
			// Item icon: 11x11 frames side by side in one image
			setClipRect(g, imageX, imageY + Hud.lineHeight / 2 - 5, 11, 11);
			g.drawImage(images[6], imageX - image * 11, imageY + Hud.lineHeight / 2, Graphics.VCENTER | Graphics.LEFT);
			applyViewClip(g);
		}
		for (int i = 0; i < item.t.length; i++) {
			g.drawString(item.t[i], x + 20, y + i * Hud.lineHeight, Graphics.TOP | Graphics.LEFT);
		}
		// The 0x2000 class bit shows this level's played and won counts on the item's second and
		// third lines. The id is decoded exactly as handleGameStep decodes it.
		if ((item.cls & 0x2000) != 0) {
			int levelType = (item.id & 0x00F0) >> 4;
			int levelIndex = item.id & 0x000F;
			g.drawString(playedLabel, x + 40, y + 1 * Hud.lineHeight, Graphics.TOP | Graphics.LEFT);
			g.drawString("" + played[levelType][levelIndex], mtext_width - 2, y + 1 * Hud.lineHeight,
					Graphics.TOP | Graphics.RIGHT);
			g.drawString(wonLabel, x + 40, y + 2 * Hud.lineHeight, Graphics.TOP | Graphics.LEFT);
			g.drawString("" + won[levelType][levelIndex], mtext_width - 2, y + 2
					* Hud.lineHeight, Graphics.TOP | Graphics.RIGHT);
		}
		// The item's trailing part is drawn right-aligned on its last text line.
		drawItem(g, item, mtext_width - 2, y + (item.n - 1) * Hud.lineHeight, highlight);
	}

	static boolean redrawRequested = false;

	static Image backBuffer;

	static Graphics backBufferGraphics;

	static boolean levelStarted = false;

	// Mode passed to setMode for each level type and index
	final static int[][] levelTable = { { 1, 2, 3 },
			{ 0, 1, 2 },
			{ 1, 2, 3 },
			{ 1, 2, 2 },
			{ 1, 2, 2 },
			{ 0, 1, 2 },
			{ 1, 2, 2 },
			{ 1, 2, 3 },
			{ 0, 1, 2 },
			{ 0, 1, 2 },
	};

	public void drawMode(Graphics g, int mode, boolean redraw) throws Exception {
		switch (mode) {
		case 1:
			paintTitle(g, redraw);
			break;
		case 2:
			paintGame(g, redraw);
			break;
		case 3:
			// The win and loss screens draw only when redraw is set, so they stay static between
			// full repaints.
			if (redraw) {
				g.drawImage(images[7], screen_x / 2, (screen_y - images[7].getHeight()) / 2,
						Graphics.HCENTER | Graphics.TOP);
				level.paintFront(g);
				level.paintBackground(g);
				applyViewClip(g);
				paintMessage(g, correctMessage);
			}
			break;
		case 4:
			if (redraw) {
				g.drawImage(images[7], screen_x / 2, (screen_y - images[7].getHeight()) / 2,
						Graphics.HCENTER | Graphics.TOP);
				level.paintFront(g);
				level.paintBackground(g);
				applyViewClip(g);
				paintMessage(g, incorrectMessage);
			}
			break;
		case 100:
		case 101:
			drawMenu(g, 0, 0);
			break;
		}
	}

	void paintTitle(Graphics g, boolean redraw) throws Exception {
		g.drawImage(images[0], screen_x / 2, (screen_y - images[0].getHeight()) / 2, Graphics.HCENTER
				| Graphics.TOP);
		g.drawImage(images[1], screen_x / 2, 3, Graphics.HCENTER | Graphics.TOP);
		g.drawImage(images[2], screen_x / 2, screen_y - images[2].getHeight() - 1, Graphics.HCENTER
				| Graphics.TOP);
		// The title message blinks: with frm_cnt & 2, it shows for two frames and hides for the
		// next two.
		if ((frm_cnt & 2) == 0) {
			drawOutlinedText(g, titleMessage, screen_x / 2, screen_y * 3 / 4, Graphics.TOP | Graphics.HCENTER,
					0xffffff, 0x000000);
		}
	}

	void paintMessage(Graphics g, String message) {
		g.drawImage(images[3], screen_x / 2, (screen_y - images[3].getHeight()) / 2, Graphics.HCENTER
				| Graphics.TOP);
		drawOutlinedText(g, message, screen_x / 2, (screen_y - Hud.lineHeight) / 2, Graphics.TOP | Graphics.HCENTER,
				0xffffff, 0x000000);
	}

	void recordPlay() {
		played[levelType][levelIndex]++;
		// The cap keeps the printed count to at most 8 digits.
		if (played[levelType][levelIndex] > 99999999) {
			played[levelType][levelIndex] = 99999999;
		}
		saveGame();
	}

	void recordWin() {
		won[levelType][levelIndex]++;
		if (won[levelType][levelIndex] > 99999999) {
			won[levelType][levelIndex] = 99999999;
		}
		saveGame();
	}

	void onFirstRun() {
		for (int i = 0; i < played.length; i++) {
			// Both arrays are 10x3, so played[0].length also serves as the column count for won.
			for (int j = 0; j < played[0].length; j++) {
				played[i][j] = 0;
				won[i][j] = 0;
			}
		}
	}

	/**
	 * Reads cells in the same order as writeExtra. If the stream ends or fails part way through,
	 * the exception is swallowed and the cells not yet read keep their previous values.
	 */
	void readExtra(DataInputStream in) {
		try {
			for (int i = 0; i < played.length; i++) {
				for (int j = 0; j < played[0].length; j++) {
					played[i][j] = in.readInt();
					won[i][j] = in.readInt();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The layout is played then won per cell, row by row: 10x3x2 = 60 ints. readExtra must read
	 * in the same order, and resizing the arrays changes the saved format.
	 */
	void writeExtra(DataOutputStream out) {
		try {
			for (int i = 0; i < played.length; i++) {
				for (int j = 0; j < played[0].length; j++) {
					out.writeInt(played[i][j]);
					out.writeInt(won[i][j]);
				}
			}
		} catch (Exception e) {
		}
	}

	void filterMenuItem(MenuItem item) throws Exception {
		// Disables items (disabled = 2) based on the current window. The title menus (1 and 100)
		// hide items with bit 0x20000000, and the in-game menus (2 and 101) hide items with bit
		// 0x10000000.
		switch (window_id) {
		case 1:
		case 100:
			if ((item.cls & 0x20000000) != 0) {
				item.disabled = 2;
			}
			break;
		case 2:
		case 101:
			if ((item.cls & 0x10000000) != 0) {
				item.disabled = 2;
			}
			break;
		}
	}

	// Control: joystick actions of the main game
	void handleGameKeys() throws Exception {
		// Key 32 pauses into menu mode 101 and silences the game sounds. Every other key state
		// goes to the level.
		if (key_pushed_buffer == 32) {
			showMenu(menu);
			SoundManager.stopAll();
			SoundManager.setChannel1(null);
			SoundManager.setChannel3(null);
			setNextMode(101);
		} else {
			// The level returns bit flags. 1 refreshes the title, 2 requests a redraw, and 4 plays
			// sound 7 and also requests a redraw.
			int result = level.processInput(key_pushed_buffer, key_down_buffer, key_state_buffer);
			if ((result & 1) != 0) {
				setTitle(games[GameScreen.pickedX]);
			}
			if ((result & 2) != 0) {
				redrawRequested = true;
			}
			if ((result & 4) != 0) {
				SoundManager.setChannel2(sounds[7]);
				redrawRequested = true;
			}
			// The 0x40000000 bit leads to mode 4 with no counter change. The 0x20000000 bit
			// records a win and leads to mode 3.
			if ((result & 0x40000000) != 0) {
				redrawRequested = true;
				setNextMode(4);
			}
			if ((result & 0x20000000) != 0) {
				redrawRequested = true;
				recordWin();
				setNextMode(3);
			}
		}
	}

	// Repaint the level content
	void paintGame(Graphics g, boolean redraw) throws Exception {
		// The background and the level's static layers are rebuilt in the back buffer only on
		// request. Each frame copies that buffer, then level.paint draws the changing parts on
		// top.
		if (redrawRequested) {
			backBufferGraphics.setClip(0, 0, screen_x, screen_y);
			backBufferGraphics.drawImage(images[7], screen_x / 2, (screen_y - images[7].getHeight())
					/ 2, Graphics.HCENTER | Graphics.TOP);
			level.paintFront(backBufferGraphics);
			level.paintBackground(backBufferGraphics);
			redrawRequested = false;
		}
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		level.paint(g);
	}

	/**
	 * Draws the text in the background colour at four 1-pixel offsets, then in the foreground
	 * colour at the centre, which gives a 1-pixel outline.
	 */
	void drawOutlinedText(Graphics g, String text, int x, int y, int align,
			int foreground, int background) {
		g.setColor(background);
		g.drawString(text, x - 1, y, align);
		g.drawString(text, x + 1, y, align);
		g.drawString(text, x, y - 1, align);
		g.drawString(text, x, y + 1, align);
		g.setColor(foreground);
		g.drawString(text, x, y, align);
	}

}

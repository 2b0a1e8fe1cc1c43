/*
 * Keeps the soft-key labels and the light and vibration state in static fields, and turns raw key
 * codes into single-bit masks. setScreen must come before mapKeyCode and paintSoftKeys, because
 * both read the shared screen field. setSoftKeyLabels only records labels and raises flags; the
 * next paintSoftKeys call draws the bar and clears softKeysChanged, so it repaints only after a
 * change or when reset is passed.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Lights, vibra, and soft keys.
 */
class Hud {
	static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
		Font.SIZE_MEDIUM);
	/**
	 * One pixel more than the font height; MenuItem divides by this to turn a height attribute
	 * into rows.
	 */
	static final int lineHeight = font.getHeight() + 1;
	/**
	 * Labels are drawn one pixel below the top of this bar, which leaves a pixel of margin on each
	 * side.
	 */
	static final int barHeight = font.getHeight() + 2;
	static MainCanvas screen;
	static boolean lightsOn;
	static boolean vibrationEnabled;
	static int vibrationLevel = 0;
	static String leftSoftLabel = " ", rightSoftLabel = " ";
	/**
	 * setSoftKeyLabels raises both flags, but paintSoftKeys clears only softKeysChanged.
	 */
	static boolean labelsChanged = false, softKeysChanged = false;

	Hud() throws Exception {
	}

	static void setScreen(MainCanvas canvas) {
		screen = canvas;
		// Reapplies the stored light state to the device whenever a new canvas is attached.
		setLights(lightsOn);
	}

	static void initHud() {
	}

	static void setLights(boolean on) {
		lightsOn = on;
		// Sets light 0 to full (100) or off (0).
		DeviceControl.setLights(0, lightsOn ? 100 : 0);
	}

	static void setVibrationEnabled(boolean enabled) {
		vibrationEnabled = enabled;
	}

	static void vibrate(int type) {
		if (!vibrationEnabled) return;
		// The level is recorded before the call, so it changes even if startVibra throws.
		vibrationLevel = type;
		try {
			// The duration is 100 ms per unit of type, so type 3 runs for 300 ms; any exception is
			// swallowed.
			DeviceControl.startVibra(100/*frequency*/, 100 * type/*ms*/);
		} catch (Exception e) {
		}
	}

	static void stopVibration() {
		vibrationLevel = 0;
		try {
			DeviceControl.stopVibra();
		} catch (Exception e) {
		}
	}

	/**
	 * Digits 0–9 map to bits 0–9, star and pound to bits 10 and 11, the directions to bits 12–15,
	 * fire and -10 to bit 16, the soft keys to bits 17 and 18, and select to bit 19. Unmapped keys
	 * give 0.
	 */
	static int mapKeyCode(int keyCode) {
		int gameAction = 0;
		switch (keyCode) {
			case Canvas.KEY_NUM0: return 1;
			case Canvas.KEY_NUM1: return 2;
			case Canvas.KEY_NUM2: return 4;
			case Canvas.KEY_NUM3: return 8;
			case Canvas.KEY_NUM4: return 16;
			case Canvas.KEY_NUM5: return 32;
			case Canvas.KEY_NUM6: return 64;
			case Canvas.KEY_NUM7: return 128;
			case Canvas.KEY_NUM8: return 256;
			case Canvas.KEY_NUM9: return 512;
			case Canvas.KEY_STAR: return 1024;
			case Canvas.KEY_POUND: return 2048;
			case -6: return 131072; // left soft key
			case -7: return 262144; // right soft key
			case -5: return 524288; // select key
			case -10: return 65536;
			default:
				gameAction = screen.getGameAction(keyCode);
				switch (gameAction) {
					case Canvas.UP: return 4096;
					case Canvas.RIGHT: return 32768;
					case Canvas.DOWN: return 8192;
					case Canvas.LEFT: return 16384;
					case Canvas.FIRE: return 65536;
					default: return 0;
				}
		}
	}

	/**
	 * For "OK,Back", left becomes "OK" and right "Back". An empty or missing part becomes a single
	 * space. If the split returns null, the old labels stay but the flags are still raised.
	 */
	static void setSoftKeyLabels(String labelExpression) {
		String[] labels;
		labels = MainCanvas.splitString(labelExpression, ",");
		if (labels != null) {
			// left softkey
			if (labels.length >= 1) {
				if (labels[0].length() == 0) labels[0] = " ";
				if (leftSoftLabel.compareTo(labels[0]) != 0) {
					leftSoftLabel = labels[0];
				}
			} else {
				leftSoftLabel = " ";
			}
			// right softkey
			if (labels.length >= 2) {
				if (labels[1].length() == 0) labels[1] = " ";
				if (rightSoftLabel.compareTo(labels[1]) != 0) {
					rightSoftLabel = labels[1];
				}
			} else {
				rightSoftLabel = " ";
			}
		}
		labelsChanged = true;
		softKeysChanged = true;
	}

	static void paintSoftKeys(Graphics g, boolean reset) {
		if (!softKeysChanged && !reset) return;
		// clip
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, screen.screen_width, screen.screen_height);
		// background
		g.setColor(0x00ffffff);
		g.fillRect(0, screen.screen_height - barHeight, screen.screen_width, barHeight);
		// text
		g.setColor(0x00000000);
		g.drawString(leftSoftLabel,
			1,
			screen.screen_height - barHeight + 1,
			Graphics.TOP | Graphics.LEFT
		);
		g.drawString(rightSoftLabel,
			screen.screen_width - 1,
			screen.screen_height - barHeight + 1,
			Graphics.TOP | Graphics.RIGHT
		);
		softKeysChanged = false;
	}

	
}

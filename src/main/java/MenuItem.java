/**
 * Widget in a menu.
 */
class MenuItem {
	static MainCanvas screen;
	XmlNode node;
	// title lines, split at '@'
	String[] t;
	/**
	 * n is the total row count from computeRows, and tn is the number of title lines. type is 1–9
	 * by tag, or stays 0 when no tag below matches.
	 */
	int n, tn, minRows, type, disabled, id, cls, img, min, max;
	String[] items;
	int selectedIndex;

	static void setScreen(MainCanvas canvas) {
		screen = canvas;
	}

	/**
	 * minRows is the ceiling of height*3/lineHeight. For example, height 10 with lineHeight 15
	 * gives (29/15)+1 = 2. A missing height reads as -1, which gives (-4/15)+1 = 1.
	 */
	MenuItem(XmlNode menuItemNode) {
		node = menuItemNode;
		// initialize attributes
		type = 0;
		disabled = 0;
		selectedIndex = 0;
		min = -1;
		max = -1;
		items = null;
		// read attributes
		t = MainCanvas.splitString(node.getAttribute("title"), "@");
		tn = t.length;
		// compute minRows
		minRows = (((node.getIntAttribute("height") * 3) - 1) / Hud.lineHeight) + 1;
		// optional attributes
		id = 0;
		cls = 0;
		img = 0;
		if (node.hasAttribute("id")) {
			id = node.getIntAttribute("id");
		}
		if (node.hasAttribute("class")) {
			cls = node.getIntAttribute("class");
		}
		if (node.hasAttribute("img")) {
			img = node.getIntAttribute("img");
		}
		// what type
		if (node.isTag("menu")) {
			type = 1;
		} else if (node.isTag("text")) {
			type = 2;
		} else if (node.isTag("dialog")) {
			type = 3;
		} else if (node.isTag("slider")) {
			type = 4;
		} else if (node.isTag("switch")) {
			type = 5;
		} else if (node.isTag("nrswitch")) {
			type = 6;
		} else if (node.isTag("back")) {
			type = 7;
		} else if (node.isTag("close")) {
			type = 8;
		} else if (node.isTag("hr")) {
			type = 9;
		}
		// Rows depend on the type, so they are counted once it is known.
		computeRows();
		// optional flavor
		if (node.hasAttribute("item")) {
			items = MainCanvas.splitString(node.getAttribute("item"), ",");
			// For nrswitch, items fix the range to their indices: "off,on" gives min 0 and max 1.
			if (type == 6) {
				min = 0;
				max = items.length - 1;
			}
		}
		if (node.hasAttribute("range")) {
			// A range attribute overrides the item range. A value with fewer than two comma parts
			// throws.
			String[] range = MainCanvas.splitString(node.getAttribute("range"), ",");
			min = Integer.parseInt(range[0]);
			max = Integer.parseInt(range[1]);
		}
		// This tests the tag name, so it applies only to a "disable" element, which matched none
		// of the type tags and so keeps type 0.
		if (node.isTag("disable")) {
			disabled = 1;
		}
	}

	/**
	 * n is the larger of tn and minRows, plus one extra row for slider, switch and nrswitch. For
	 * example, tn 1 and minRows 2 on a slider give 3.
	 */
	void computeRows() {
		// base rows
		n = tn;
		// minRows
		if (n < minRows) n = minRows;
		// slider rows
		if (type == 4) {
			n++;
		}
		// switch
		if (type == 5) {
			n++;
		}
		// number range switch
		if (type == 6) {
			n++;
		}
	}
	
	/**
	 * Returns -1 for no action. Otherwise it returns 0 to close, 1 or 0 for back depending on
	 * showMenuDoc, 100 for a submenu, 300 for text, 2 for a plain item, or the dialog result.
	 * keyCode bits 0x21 activate items. On steppers, keyGameAction bit 4 gives 210 and bit 2 gives
	 * 211; switches also accept bits 1 and 32 for 210.
	 */
	int handleKey(int keyCode, int keyGameAction) throws Exception {
		if (disabled == 1) return -1;
		switch (type) {
			case 7: // back
				if ((keyCode & 0x21) != 0) {
					if (screen.showMenuDoc(node.parent.parent, node.parent)) {
						return 1;
					} else {
						return 0;
					}
				}
				break;
			case 8: // close
				if ((keyCode & 0x21) != 0) {
					return 0;
				}
				break;
			case 1: // menu
				if ((keyCode & 0x21) != 0) {
					screen.showMenu(node);
					return 100;
				}
				break;
			case 3: // dialog
				if ((keyCode & 0x21) != 0) {
					return screen.showDialog(
						node.getIntAttribute("dlgid")
					);
				}
				break;
			case 2: // text
				if ((keyCode & 0x21) != 0) {
					screen.showMenu(node);
					return 300;
				}
				break;
			case 9: break;
			case 6: // nrswitch
			case 4: // slider
				if ((keyGameAction & 4) != 0) {
					// Stepping always calls activateItem, then onItemPress, then initMenuItems,
					// and then returns the same code.
					screen.activateItem(this, 210);
					screen.onItemPress(this, 210);
					screen.initMenuItems();
					return 210;
				} else if ((keyGameAction & 2)
						!= 0) {
					screen.activateItem(this, 211);
					screen.onItemPress(this, 211);
					screen.initMenuItems();
					return 211;
				}
				break;
			case 5: // switch
				if ((keyGameAction & 0x25) != 0) {
					screen.activateItem(this, 210);
					screen.onItemPress(this, 210);
					screen.initMenuItems();
					return 210;
				} else if ((keyGameAction & 2) != 0) {
					screen.activateItem(this, 211);
					screen.onItemPress(this, 211);
					screen.initMenuItems();
					return 211;
				}
				break;
			case 0:
				if ((keyCode & 0x21) != 0) {
					return 2;
				}
				break;
		}
		return -1;
	}

	String getSelectedItem() throws Exception {
		// Only switch and nrswitch have a selection; other types return "". An out-of-range index
		// is rethrown with the index in the message.
		if ((type == 5) ||
			(type == 6))
		try {
			return items[selectedIndex];
		} catch (Exception e) {
			throw new WrappedException(e,
				"menuItem:getSwitchString(" + selectedIndex + ")");
		}
		return "";
	}

	
}

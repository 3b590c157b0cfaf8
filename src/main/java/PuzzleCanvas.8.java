import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends Canvas implements Runnable {
	private int lineHeight = 16;
	private int tileWidth = 16;
	private int tileHeight = 16;
	private int halfTileWidth = 8;
	private int halfTileHeight = 8;
	private int marginX = 5;
	private int marginY = 5;
	private int paddingX = 4;
	private int paddingY = 4;
	private int spacing = 4;
	public String[] strings = null;
	public String currentText = null;
	public byte mode;
	private int screenWidth;
	private int screenHeight;
	private int panelHeight;
	private int phase;
	private String language = "EN";
	public boolean started = false;
	public boolean stopped = false;
	private byte[] codeDigits = new byte[6];
	private boolean upPressed;
	private boolean downPressed;
	private boolean fireHeld;
	private boolean backPending;
	private boolean backPressed;
	private int score;
	private int bonus;
	public int boardX;
	public int boardY;
	public int boardWidth;
	public int boardHeight;
	public byte gameState;
	public boolean gameOver;
	public short moveCount;
	private int checkCount;
	private long lastTime;
	private Image fontImage;
	private Image arrowImage;
	private Image digitImage;
	private Graphics backBuffer;
	private int delayTicks;
	private byte fadeStep;
	private byte fadeDirection;
	private boolean busyFlag = false;
	private boolean needsRedraw = false;
	private String[] menuItems;
	private byte[] menuActions;
	private byte menuFocus;
	private byte menuSelected;
	private byte itemCount2;
	private byte menuVisibleRows;
	private byte columnWidth;
	private byte blinkTimer;
	private int menuTop;
	private int itemWidth;
	private String statusText;
	private int boxWidth;
	private int boxHeight;
	private int savedState;
	private int dialogTop;
	private int messageStep;
	private int maxScroll;
	private int listOffset;
	private boolean savedRedraw;
	private String dialogText;
	private int textTop;
	private byte[] boardData;
	private byte cursorRow;
	private byte cursorCol2;
	private byte cursorPos;
	private int mouseX;
	private int mouseY;
	private int charX;
	private int charY;
	private boolean blinkOn;

	private final boolean processMenuAction() {
		boolean result = false;
		int action = 0;
		byte action2 = menuActions[menuSelected];
		if (menuFocus != 2) {
			switch (action2) {
				case 14:
					forceRepaint();
					loadGameData();
					enterLevel(true, 1);
					action = 1;
					break;
				case 0:
				case 13:
					forceRepaint();
					if (mode == 1) {
						stopSound();
					}
					enterLevel(false, action2 != 13 ? 1 : 0);
					phase = 1;
					action = 1;
					break;
				case 1:
					forceRepaint();
					if (mode == 1) {
						stopSound();
					}
					loadGameData();
					enterLevel(true, 1);
					phase = 1;
					action = 1;
					break;
				case 8:
					if (checkCount != 0) {
						// Returns without closing the menu, so the menu state stays in place for
						// screen mode 0.
						setScreenMode((byte) 0);
						return true;
					} else {
						resetToTitle();
						action = 1;
						break;
					}
				case 12:
					showMenu((byte) 2);
					result = true;
					break;
				case 11:
					{
						if (phase == 3) {
							if (mode == 1) {
								stopSound();
							} else {
								playSound("/title.mid", 1, true);
							}
						} else if (mode == 1) {
							stopSound();
						} else {
							playLevelMusic();
						}
						// mode is flipped after the music call, and the menu label is rewritten to
						// match the new value.
						if (mode == 1) {
							mode = 0;
						} else {
							mode = 1;
						}
						saveSettings();
						menuItems[menuSelected] = strings[mode == 1 ? 3 : 4];
						result = true;
						break;
					}
				case 9:
				case 3:
					showDialog(action2 == 3 ? strings[49] : buildScoreTable(), 0);
					// showDialog has already saved needsRedraw, so clearing it here only affects
					// the time the dialog is shown.
					needsRedraw = false;
					result = true;
					break;
				case 10:
					showMenuItem();
					needsRedraw = false;
					result = true;
					break;
				case 4:
					setScreenMode((byte) 1);
					return true;
				case 6:
					forceRepaint();
					setupLevel(false, true);
					action = 1;
					break;
				case 5:
					busyFlag = !busyFlag;
					action = 1;
					break;
				case 7:
					saveProgress(false);
					showMessage((byte) 75, strings[33], (byte) 1);
					action = 1;
					break;
			}
		} else {
			// the action value is the start offset of the language code in this table
			String langs = "ENGLISH=EN;DEUTSCH=DE;FRAN\u00c7AIS=FR;ITALIANO=IT;ESPA\u00d1OL=SP;PORTUGU\u00caS=PG;";
			// The offset must point just after an '=', so 8 yields "EN" and the substring stops at
			// the next ';'.
			String lang = langs.substring(action2, langs.indexOf(';', action2));
			// The language is reloaded and saved only when it actually changes.
			if (lang.compareTo(language) != 0) {
				language = lang;
				loadLanguage(language + ".dat");
				saveSettings();
			}
			if (phase != 12) {
				showMenu((byte) 0);
			} else {
				closeMenu();
				resetToTitle();
			}
			result = true;
		}
		// Any action that set action closes the menu; the other cases leave it open.
		if (action != 0) {
			closeMenu();
			result = true;
		}
		return result;
	}

	private final boolean handleBackKey() {
		boolean result = false;
		boolean key = false;
		// The language submenu (focus 2) returns to the main menu; any other menu closes, so this
		// always returns true.
		if (menuFocus == 2) {
			showMenu((byte) 0);
			result = true;
		} else {
			key = true;
		}
		if (key) {
			closeMenu();
			result = true;
		}
		return result;
	}

	private final void closeMenu() {
		needsRedraw = false;
		setMenuActive(true);
		menuItems = null;
		menuActions = null;
		// While busyFlag is set (toggled by action 5), closing the menu does not resume the clock.
		if (!busyFlag) {
			resumeClock();
		}
	}

	private final void drawMenu(Graphics g) {
		int i = columnWidth;
		int y = menuTop - scaleTransition(screenHeight);
		int delta = 25 - scaleTransition(25);
		if (columnWidth > 0) {
			drawRegion(g, arrowImage, 0, 0, 13, 7, (screenWidth - 13) >> 1, y - 7 - 2);
		}
		// columnWidth is the index of the first visible item, and the arrows show when items are
		// hidden above or below.
		for (int j = 0; j < menuVisibleRows && i < itemCount2; i++, j++) {
			drawBox(g, (screenWidth - itemWidth) >> 1, y, itemWidth, 22, i == menuSelected ? 15900928 : 12615680, 9461760);
			drawCenteredText(menuItems[i], g, screenWidth - (menuItems[i].length() - 1) * 9 - 8 >> 1, y + 3 + 2, false);
			y += delta;
		}
		if (columnWidth + menuVisibleRows < itemCount2) {
			drawRegion(g, arrowImage, 0, 7, 13, 7, (screenWidth - 13) >> 1, y + 2);
		}
		drawTitleBar(g, strings[20], phase != 12 ? strings[18] : null);
	}

	// with a null Graphics only the box size is measured
	private final void drawMessageBox(Graphics g) {
		int maxWidth = 0;
		int left = 0;
		int top = 0;
		int lineStart = 0;
		int count = statusText.length();
		int shadow = 0;
		if (g != null) {
			left = (screenWidth - boxWidth) >> 1;
			top = (panelHeight - boxHeight) >> 1;
			drawBox(g, left, top, boxWidth, boxHeight, 12615680, 9461760);
			top += 6;
		}
		for (int i = 0; i < count; i++) {
			char c = statusText.charAt(i);
			// '#' ends a line; the last char is included in the final line by moving i one step
			// past it.
			if (c == '#' || i == count - 1) {
				if (c != '#') {
					i++;
				}
				int w = i - lineStart;
				if (w > maxWidth) {
					maxWidth = w;
				}
				if (g != null) {
					int x = ((screenWidth - w * 9) >> 1);
					for (int n = lineStart; n < i; n++) {
						drawChar(g, x, top, statusText.charAt(n));
						x += 9;
					}
					top += lineHeight;
				}
				lineStart = i + 1;
				shadow++;
			}
		}
		if (g == null) {
			// Must run with a null Graphics before drawing, since drawing uses the boxWidth and
			// boxHeight stored here.
			boxWidth = maxWidth * 9 + 16;
			boxHeight = shadow * lineHeight + 10;
		}
	}

	private final void drawBox(Graphics g, int x, int y, int w, int h, int fill, int outline) {
		// The clip is left at the box bounds, so later drawing must set its own clip.
		g.setClip(x, y, w, h);
		g.setColor(outline);
		// The two overlapping outline rects leave the corner pixels out, giving rounded corners.
		g.fillRect(x, y + 1, w, h - 2);
		g.fillRect(x + 1, y, w - 2, h);
		g.setColor(fill);
		g.fillRect(x + 3, y + 2, w - 6, h - 4);
		g.drawLine(x + 2, y + 3, x + 2, y + h - 4);
		g.drawLine((x + w) - 3, y + 3, (x + w) - 3, y + h - 4);
	}

	private final void drawTitledBox(Graphics g, String s, byte pos, int y) {
		int w = s.length() * 9 + 16;
		int h = lineHeight + 10;
		int x = (screenWidth - w) >> 1;
		if (pos != 3) {
			if (pos == 0) {
				y = (panelHeight - h) >> 1;
			} else if (pos == 1) {
				y = 5;
			} else {
				y = (panelHeight - h) - 5;
			}
		}
		drawBox(g, x, y, w, h, 12615680, 9461760);
		drawCenteredText(s, g, screenWidth >> 1, y + 6, true);
	}

	private final int drawCenteredText(String s, Graphics g, int x, int y, boolean isCentered) {
		int size = s.length();
		// Ten chars span 9 * 9 + 8 = 89 px, since the last glyph is 8 wide, not 9.
		int w = (size - 1) * 9 + 8;
		if (isCentered) {
			x -= w >> 1;
		}
		int x0 = x;
		for (int i = 0; i < size; i++) {
			drawChar(g, x, y, s.charAt(i));
			x += 9;
		}
		return x0;
	}

	private final void drawNumber(int n, Graphics g, int x, int y, boolean isCentered) {
		String s = String.valueOf(n);
		int size = s.length();
		if (!isCentered) {
			// Without centring, x is the right edge: "123" at x = 100 starts at 80. Digits are 6
			// px cells advanced by 7.
			x -= size * 7 - 1;
		}
		for (int i = 0; i < size; i++) {
			char c = s.charAt(i);
			g.setClip(x, y, 6, 9);
			g.drawImage(digitImage, x - (c - 48) * 6, y, 20);
			x += 7;
		}
	}

	private final void drawChar(Graphics g, int x, int y, char c) {
		int num = -1;
		int accent = -1;
		g.setClip(x, y, 8, 12);
		if (c >= '0' && c <= '9') {
			num = c - 48;
		} else if (c >= 'A' && c <= 'Z') {
			num = (10 + c) - 65;
		} else {
			switch (c) {
				case '!':
					num = 40;
					break;
				case '-':
					num = 38;
					break;
				case ':':
					num = 39;
					break;
				case '.':
					num = 36;
					break;
				case ',':
					num = 37;
					break;
				case '\'':
					num = 43;
					break;
				case '?':
					num = 41;
					break;
				case '*':
					num = 42;
					break;
				case '@':
					num = 45;
					break;
				case '\u00a9':
					num = 44;
					break;
				case '\u00c7':
					num = 12;
					accent = 5;
					break;
				case '\u00c0':
					num = 46;
					accent = 0;
					break;
				case '\u00c1':
					num = 46;
					accent = 4;
					break;
				case '\u00c2':
					num = 46;
					accent = 2;
					break;
				case '\u00c3':
					num = 46;
					accent = 3;
					break;
				case '\u00c4':
					num = 46;
					accent = 1;
					break;
				case '\u00c8':
					num = 47;
					accent = 0;
					break;
				case '\u00c9':
					num = 47;
					accent = 4;
					break;
				case '\u00ca':
					num = 47;
					accent = 2;
					break;
				case '\u00cb':
					num = 47;
					accent = 1;
					break;
				case '\u00cc':
					num = 48;
					accent = 0;
					break;
				case '\u00cd':
					num = 48;
					accent = 4;
					break;
				case '\u00ce':
					num = 48;
					accent = 2;
					break;
				case '\u00cf':
					num = 48;
					accent = 1;
					break;
				case '\u00d1':
					num = 51;
					accent = 3;
					break;
				case '\u00d2':
					num = 49;
					accent = 0;
					break;
				case '\u00d3':
					num = 49;
					accent = 4;
					break;
				case '\u00d4':
					num = 49;
					accent = 2;
					break;
				case '\u00d6':
					num = 49;
					accent = 1;
					break;
				case '\u00d9':
					num = 50;
					accent = 0;
					break;
				case '\u00da':
					num = 50;
					accent = 4;
					break;
				case '\u00db':
					num = 50;
					accent = 2;
					break;
				case '\u00dc':
					num = 50;
					accent = 1;
					break;
			}
		}
		// Chars not in the font are skipped without drawing, but callers still advance by 9.
		if (num == -1) {
			return;
		}
		// The font sheet has 18 glyphs per row in 8x12 cells, so 'Z' (35) sits in row 1, column
		// 17.
		int dx = num / 18;
		int sx = num % 18;
		g.drawImage(fontImage, x - sx * 8, y - dx * 12, 20);
		if (accent != -1) {
			// accent marks go above the glyph, the cedilla (5) below it
			g.setClip(x, y + (accent != 5 ? -3 : 12), 8, 3);
			// Accent strips are 8x3 cells, two per row, starting at (128, 24); the cedilla (5)
			// comes from (136, 30).
			dx = accent / 2;
			sx = accent % 2;
			g.drawImage(fontImage, x - (128 + sx * 8), y + (accent != 5 ? -3 : 12) - (24 + dx * 3), 20);
		}
	}

	private final void showDialog(String s, int top) {
		savedRedraw = needsRedraw;
		dialogText = s;
		messageStep = 0;
		dialogTop = top;
		listOffset = screenWidth;
		// The layout pass runs before the phase switch so maxScroll and textTop are set before the
		// first paint.
		paintDialogText(null, 0, 0, true);
		savedState = phase;
		phase = 4;
		startTransition(true, -1);
	}

	private final boolean updateScroll() {
		boolean result = false;
		// While a fade runs, keys are ignored and only delayTicks counts down; a finished fade-out
		// with direction 0 leaves the dialog.
		if (fadeStep == 0) {
			if (upPressed) {
				upPressed = false;
				if (messageStep > 0) {
					// Scrolling moves two lines per key press and is clamped to 0..maxScroll.
					messageStep -= 2;
					if (messageStep < 0) {
						messageStep = 0;
					}
					result = true;
				}
			} else if (downPressed) {
				downPressed = false;
				if (messageStep < maxScroll) {
					messageStep += 2;
					if (messageStep > maxScroll) {
						messageStep = maxScroll;
					}
					result = true;
				}
			} else if (backPending || backPressed || fireHeld) {
				fireHeld = false;
				backPressed = false;
				backPending = false;
				startTransition(false, 0);
			}
		} else {
			delayTicks--;
			if (delayTicks < 0) {
				delayTicks = 0;
				if (fadeStep == 2) {
					fadeStep = 0;
					switch (fadeDirection) {
						case 0:
							returnFromDialog();
							break;
					}
				} else {
					fadeStep = 0;
				}
			}
			result = true;
		}
		return result;
	}

	private final void returnFromDialog() {
		phase = savedState;
		needsRedraw = savedRedraw;
		// Phase 6 is the name-entry screen, which goes back to the title instead of being
		// restored.
		if (phase == 6) {
			resetToTitle();
		} else {
			setPhase(true);
			startTransition(true, -1);
		}
	}

	// with a null Graphics the text is only laid out to find the scroll range
	private final void paintDialogText(Graphics g, int col1, int col2, boolean drawBox) {
		int boxHeight = 0;
		int y = 0;
		int currentLine = panelHeight - dialogTop;
		if (g != null && drawBox) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int w = screenWidth - scaleTransition(screenWidth);
			boxHeight = currentLine - scaleTransition(currentLine);
			drawBox(g, (screenWidth - w) >> 1, dialogTop + ((panelHeight - dialogTop - boxHeight) >> 1), w, boxHeight, col1, col2);
		}
		// Chars per line come from the width stored in listOffset: a width of 176 gives (176 - 7)
		// / 9 = 18.
		int lineCount = (listOffset - 7) / 9;
		int maxLines = (currentLine - (drawBox ? 17 : 7)) / lineHeight;
		int topLine = messageStep + maxLines;
		int textLength = dialogText.length();
		int lineLength = 0;
		int lineIndex = 0;
		int linestart = 0;
		int spacePos = -1;
		if (g != null) {
			y = 5 + dialogTop + ((currentLine - (drawBox ? 17 : 7) - maxLines * lineHeight) >> 1);
			// A negative maxScroll means the text is shorter than the window, so y moves down by
			// half the unused lines to centre it.
			if (maxScroll < 0) {
				y -= maxScroll * lineHeight >> 1;
			}
		}
		for (int index = linestart; index < textLength; index++) {
			char c = dialogText.charAt(index);
			lineLength++;
			if (c == ' ' || c == '.' || c == ',' || c == '-' || c == ':' || c == ':' || c == '#') {
				spacePos = index;
			}
			// A line ends when it reaches lineCount chars, at '#', or at the last char; it breaks
			// after the last space or punctuation seen, or splits hard at index if there was none.
			if (lineLength >= lineCount || c == '#' || index >= textLength - 1) {
				if (spacePos == -1 || index >= textLength - 1) {
					spacePos = index;
				}
				if (g != null && lineIndex >= messageStep) {
					if (fadeStep == 0) {
						int x;
						char c2 = dialogText.charAt(spacePos);
						if (c2 == ' ' || c2 == '#') {
							x = screenWidth - (spacePos - (index - lineLength + 1)) * 9 >> 1;
						} else {
							x = screenWidth - (spacePos - (index - lineLength + 1) + 1) * 9 >> 1;
						}
						for (int idx = index - lineLength + 1; idx <= spacePos; idx++) {
							drawChar(g, x, y, dialogText.charAt(idx));
							x += 9;
						}
					}
					y += lineHeight;
				}
				// Chars read past the break point carry over and start the next line's count.
				lineLength = index - spacePos;
				// One space right after a break is skipped so the next line does not start with a
				// blank.
				if (spacePos + 1 < textLength && dialogText.charAt(spacePos + 1) == ' ') {
					index++;
				}
				spacePos = -1;
				lineIndex++;
				if (g != null && lineIndex >= topLine) {
					break;
				}
			}
		}
		if (g != null) {
			if (drawBox && fadeStep == 0) {
				if (messageStep > 0) {
					drawRegion(g, arrowImage, 0, 0, 13, 7, (screenWidth >> 1) - 13 + 1, panelHeight - 7 - 4);
				}
				if (messageStep < maxScroll) {
					drawRegion(g, arrowImage, 0, 7, 13, 7, (screenWidth >> 1) - 1, panelHeight - 7 - 4);
				}
			}
		} else {
			// A last partial line with no break char still counts toward maxScroll.
			if (lineLength > 0) {
				lineIndex++;
			}
			maxScroll = lineIndex - maxLines;
			int top = 5 + dialogTop + ((currentLine - (drawBox ? 17 : 7) - maxLines * lineHeight) >> 1);
			if (maxScroll <= 0) {
				top -= maxScroll * lineHeight >> 1;
			}
			textTop = top;
		}
	}

	// each of the 10 records is 11 bytes: score (4), name (6), level (1)
	private final String buildScoreTable() {
		int offset = 0;
		byte[] table = readRecord(2);
		StringBuffer sb = new StringBuffer();
		sb.append(strings[26]);
		sb.append('#');
		sb.append('#');
		char c0 = 48;
		for (int i = 0; i < 10; i++, offset += 11) {
			int sc = readInt(table, offset);
			String scoreStr = "" + sc;
			if (i < 9) {
				sb.append(c0);
			}
			sb.append(i + 1);
			sb.append('.');
			sb.append(' ');
			sb.append(readString(table, offset + 4, 6));
			sb.append(' ');
			byte lvl = table[offset + 4 + 6];
			// Levels above 30 show as "**"; ranks and levels are padded to two digits and scores
			// right-aligned to five.
			if (lvl > 30) {
				sb.append('*');
				sb.append('*');
			} else {
				if (lvl <= 9) {
					sb.append(c0);
				}
				sb.append(lvl);
			}
			sb.append(' ');
			for (int j = scoreStr.length(); j < 5; j++) {
				sb.append(' ');
			}
			sb.append(scoreStr);
			sb.append('#');
		}
		return sb.toString();
	}

	private final int writeString(byte[] buf, int offset, String s) {
		int len = s.length();
		for (int i = 0; i < len; i++) {
			// Each char is stored as one byte with no bounds check; the caller must leave room for
			// s.length() bytes.
			buf[offset++] = (byte) s.charAt(i);
		}
		return len;
	}

	private final String readString(byte[] buf, int offs, int len) {
		char[] c = new char[len];
		for (int i = 0; i < len; i++) {
			// Bytes are signed, so only chars 0..127 read back unchanged.
			c[i] = (char) buf[offs++];
		}
		return new String(c);
	}

	private final void showNameEntry() {
		setMenuActive(false);
		resetLevelData();
		blinkTimer = 0;
		int i = 0;
		int offs = 0;
		boardData = readRecord(2);
		cursorRow = -1;
		for (; i < 10; i++, offs += 11) {
			int test = readInt(boardData, offs);
			// The comparison is strict, so a score equal to an entry does not displace it.
			if (score > test) {
				cursorRow = (byte) i;
				break;
			}
		}
		if (cursorRow == -1) {
			boardData = null;
			resetToTitle();
			return;
		}
		cursorCol2 = 5;
		// Codes 32 are blanks; the cursor backs up over pairs of trailing blanks and stops on the
		// first blank after the name. For "AB" padded to six it ends at 2, and at 0 for an
		// all-blank name.
		while (cursorCol2 > 0 && codeDigits[cursorCol2] == 32 && codeDigits[cursorCol2 - 1] == 32) {
			cursorCol2--;
		}
		cursorPos = 0;
		backBuffer.setClip(0, 0, screenWidth, screenHeight);
		backBuffer.setColor(0);
		backBuffer.fillRect(0, 0, screenWidth, screenHeight);
		drawBox(backBuffer, 0, 0, screenWidth, panelHeight, 12615680, 9461760);
		int centerX = screenWidth >> 1;
		// Nine lines of lineHeight are centred here: three single lines, two double steps and the
		// last row.
		int currentY = (panelHeight - 9 * lineHeight) >> 1;
		drawCenteredText(strings[41], backBuffer, centerX, currentY, true);
		currentY += lineHeight << 1;
		drawCenteredText(strings[42] + score, backBuffer, centerX, currentY, true);
		currentY += lineHeight;
		// The return value is the left edge of the text, so adding the prefix length times 9 gives
		// the x of the first name char.
		mouseX = drawCenteredText(strings[43] + readString(codeDigits, 0, 6), backBuffer, centerX, currentY, true) + strings[43].length() * 9;
		mouseY = currentY;
		currentY += lineHeight << 1;
		charX = centerX = drawCenteredText("0123456789", backBuffer, centerX, currentY, true);
		charY = currentY;
		currentY += lineHeight;
		// The later rows are drawn left-aligned at the first row's x so the 10x4 grid lines up
		// with cursorPos % 10 and / 10.
		drawCenteredText("ABCDEFGHIJ", backBuffer, centerX, currentY, false);
		currentY += lineHeight;
		drawCenteredText("KLMNOPQRST", backBuffer, centerX, currentY, false);
		currentY += lineHeight;
		drawCenteredText("UVWXYZ!-. ", backBuffer, centerX, currentY, false);
		drawTitleBar(backBuffer, strings[21], strings[19]);
		phase = 6;
	}

	private final void drawNameCursor(Graphics g) {
		g.setColor(blinkOn ? 4161535 : 12615680);
		int x = mouseX + cursorCol2 * 9;
		int y = mouseY;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(x - 1, y - 1, 9 + 1, 12 + 2);
		drawChar(g, x, y, (char) codeDigits[cursorCol2]);
		g.setColor(4161535);
		// Grid index 23 is row 2, column 3, which currentNameChar maps to 'N'.
		x = charX + (cursorPos % 10) * 9;
		y = charY + (cursorPos / 10) * lineHeight;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(x - 1, y - 1, 9 + 1, 12 + 2);
		drawChar(g, x, y, currentNameChar());
	}

	private final char currentNameChar() {
		char c;
		if (cursorPos < 10) {
			c = (char) (48 + cursorPos);
		} else if (cursorPos < 10 + 26) {
			c = (char) (65 + (cursorPos - 10));
		} else if (cursorPos == 10 + 26) {
			c = '!';
		} else if (cursorPos == 10 + 26 + 1) {
			c = '-';
		} else if (cursorPos == 10 + 26 + 2) {
			c = '.';
		} else {
			c = ' ';
		}
		return c;
	}

	private final void drawNameField() {
		backBuffer.setColor(12615680);
		backBuffer.setClip(0, 0, screenWidth, screenHeight);
		// 53 is the width of six glyphs: (6 - 1) * 9 + 8.
		backBuffer.fillRect(mouseX, mouseY, 53, lineHeight);
		drawCenteredText(readString(codeDigits, 0, 6), backBuffer, mouseX, mouseY, false);
	}

}

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class PuzzleCanvas extends Canvas implements Runnable {	 

	private int lineHeight = 16;

	// --- Tile geometry ---
	private int tileWidth = 32;
	private int tileHeight = 32;

	private int cellWidth = 16;
	private int cellHeight = 16;

	private int hitOffsetX = 8;
	private int hitOffsetY = 8;

	// fixed-point shift for sub-pixel positions
	private int tileShift = 4;

	// strings
	public String[] strings = null;
	public String title = null;

	public byte mode;

	private int screenWidth;
	private int screenHeight;

	private int panelHeight;
	private int phase;

	public boolean paused = false;
	public boolean exitRequested = false;

	private boolean upPressed;
	private boolean downPressed;
	private boolean leftHeld;
	private boolean fireReleased;
	private boolean fireHeld;

	private boolean backPending;
	private boolean backPressed;
	
	// Soft key codes
	private int softKey1Code;
	private int softKey2Code;

	// --- Game States ---
	private int playerX, playerY, anchorX, anchorY, pixelX, pixelY;
	private int levelNumber, moveDy, animFrame, goalTime, bestScore, animationTick;

	private int animTick;
	private boolean blinkState, hasBoots, facingRight;
	
	private boolean blocked2;
	private boolean lastPushMode;
	private int climbTicks, score, lives;
	private byte[] itemCounts = new byte[10];
	private byte cursorCol, animFrame2;
	private boolean dragging2, announceArrival;
	private int dragStartX, dragStartY;
	private int effectX, bestMoves;
	private byte direction2, effectVX, effectVY, frameIndex;
	
	private int bonusPoints, bonusSeconds, penaltyPoints, bonusCount;
	private byte exitOpen, animFrame3;
	private int lastTileB, bonusCarry, comboCarry, portalExtraY;
	private byte blinkToggle;
	private boolean completed;
	private int barrierX, barrierY;
	private byte difficulty;
	private byte[] barrierSides = new byte[4];
	
	private boolean gridReady;
	public int boardX, boardWidth, boardHeight, cellSize, cellOffsetX, cellOffsetY;
	public short cursorSlot;
	private byte hintCol;
	private int idleTicks, introTimer, frameCount;
	private int[] cellX = new int[5];
	private int[] cellY = new int[5];
	private short[] cellType = new short[5];
	private byte[] bonusTimers = new byte[5];
	private boolean bonusPending;
	private byte bonusTimer;
	private short cursorX, cursorY;
	private int cameraX, cameraY;
	
	private int checkCount, lastCheckpoint;
	private int facing;
	private boolean loadingNext;
	private long elapsedMs2;
	private boolean dirtyFlag;
	private int fadeLevel;
	private byte nextScreen;

	// --- Sprite Sheets ---
	private Image arrowImage;
	private Image backgroundImage;
	private Image boardImage;
	private Image enemyImage;
	private Image iconImage;
	private Image buttonImage;
	private Image hudBuffer;
	private Image barImage;
	private Graphics bufferGraphics;
	private Image[] frameImages = new Image[2];
	private Image flashImage;
	private int spriteCount;
	private byte[] blockTypes;
	private byte[] blockKinds;
	private byte[] blockVariants;
	private byte[] cellCol;
	private byte[] cellFlags;
	private int[] blockX;
	private int[] blockY;
	private byte[] drawOrder;
	private byte[] activeIds;
	private int dirtyCount;
	private int activeCount;
	private int itemCount;
	private byte[] boxTypes;
	private byte[] boxFrames;
	private byte[] boxDx;
	private byte[] boxDy;
	private byte[] boxStates;
	private short[] boxFlags;
	private int[] itemX;
	private int[] itemY;
	private int enemyCount;
	private byte[] enemyKind;
	private int[] enemyX;
	private int[] enemyY;
	private byte[] activeIds2;
	private int activeCount2;
	private byte[] markerOrder;
	private int markerCount;
	private int exitCol;
	private int exitStep;
	private short checksumShort;
	private byte gameFlags;
	private int[] bestTimes = new int[8];
	private int[] bestScores = new int[8];
	// Double buffering
	private Image buffer;
	private Graphics backBuffer;

	private Image background;
	private boolean busyFlag = false;
	private boolean cameraFrozen = false;
	private boolean needsRedraw = false;
	private boolean commandPending = false;
	private byte blinkTimer;
	private byte hintSub;
	private String currentLevelName;
	private int maxScroll;
	private int listOffset;
	private int selectionCount;

	// --- RMS Utilities ---	
	
	private final void loadGameData() {
        // Cleared first, so fields this reader skips keep their reset values instead of values
        // left over from the session in progress.
        resetLevelData();
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        try {
			byteStream = new ByteArrayInputStream(readRecord(3));
			dataStream = new DataInputStream(byteStream);
			loadingNext = dataStream.readBoolean();
			checkCount = dataStream.readByte();
			climbTicks = dataStream.readByte();
			facing = dataStream.readByte();
			score = dataStream.readInt();
			lastCheckpoint = dataStream.readInt();
			// Stored as a 4-byte int and widened to long, so the saved value must fit in an int.
			elapsedMs2 = dataStream.readInt();
			dirtyFlag = dataStream.readBoolean();
			playerX = dataStream.readInt();
			playerY = dataStream.readInt();
			anchorX = dataStream.readInt();
			anchorY = dataStream.readInt();
			pixelX = dataStream.readInt();
			pixelY = dataStream.readInt();
			levelNumber = dataStream.readByte();
			moveDy = dataStream.readByte();
			animFrame = dataStream.readInt();
			goalTime = dataStream.readInt();
			bestScore = dataStream.readInt();
			animationTick = dataStream.readInt();
			animTick = dataStream.readByte();
			lastPushMode = dataStream.readBoolean();
			blinkState = dataStream.readBoolean();
			hasBoots = dataStream.readBoolean();
			facingRight = dataStream.readBoolean();
			blocked2 = dataStream.readBoolean();
			idleTicks = dataStream.readInt();
			introTimer = dataStream.readInt();
			frameCount = dataStream.readInt();
			cursorCol = dataStream.readByte();
			animFrame2 = dataStream.readByte();
			lives = dataStream.readByte();
			for (int i = 0; i < 10; ++i) {
			        itemCounts[i] = dataStream.readByte();
			}
			direction2 = dataStream.readByte();
			effectX = dataStream.readInt();
			bestMoves = dataStream.readInt();
			effectVX = dataStream.readByte();
			effectVY = dataStream.readByte();
			exitOpen = dataStream.readByte();
			bonusPoints = dataStream.readInt();
			bonusSeconds = dataStream.readInt();
			penaltyPoints = dataStream.readInt();
			bonusCount = dataStream.readInt();
			lastTileB = dataStream.readInt();
			bonusCarry = dataStream.readInt();
			comboCarry = dataStream.readInt();
			portalExtraY = dataStream.readInt();
			completed = dataStream.readBoolean();
			barrierX = dataStream.readInt();
			barrierY = dataStream.readInt();
			difficulty = dataStream.readByte();
			for (int i = 0; i < 4; ++i) {
			        barrierSides[i] = dataStream.readByte();
			}
			gridReady = dataStream.readBoolean();
			bestTimes[0] = dataStream.readInt();
			bestScores[0] = dataStream.readInt();
			bestTimes[1] = dataStream.readInt();
			bestScores[1] = dataStream.readInt();
			// Capacities are read before any contents because each array must exist before its
			// loop fills it.
			drawOrder = new byte[dataStream.readInt()];
			activeIds2 = new byte[dataStream.readInt()];
			markerOrder = new byte[dataStream.readInt()];
			activeIds = new byte[dataStream.readInt()];
			int blockCount = dataStream.readInt();
			blockTypes = new byte[blockCount];
			blockKinds = new byte[blockCount];
			blockVariants = new byte[blockCount];
			cellCol = new byte[blockCount];
			cellFlags = new byte[blockCount];
			blockX = new int[blockCount];
			blockY = new int[blockCount];
			int itemCapacity = dataStream.readInt();
			boxTypes = new byte[itemCapacity];
			boxFlags = new short[itemCapacity];
			boxFrames = new byte[itemCapacity];
			boxDx = new byte[itemCapacity];
			boxDy = new byte[itemCapacity];
			boxStates = new byte[itemCapacity];
			itemX = new int[itemCapacity];
			itemY = new int[itemCapacity];
			int enemyCapacity = dataStream.readInt();
			enemyKind = new byte[enemyCapacity];
			enemyX = new int[enemyCapacity];
			enemyY = new int[enemyCapacity];
			exitCol = dataStream.readInt();
			exitStep = dataStream.readInt();
			checksumShort = dataStream.readShort();
			spriteCount = dataStream.readInt();
			// spriteCount, activeCount, itemCount and enemyCount must not exceed the capacities
			// read above. A larger count throws out of bounds and is treated like a corrupt save.
			for (int i = 0; i < spriteCount; ++i) {
			        blockTypes[i] = dataStream.readByte();
			        blockKinds[i] = dataStream.readByte();
			        blockVariants[i] = dataStream.readByte();
			        cellCol[i] = dataStream.readByte();
			        cellFlags[i] = dataStream.readByte();
			        blockX[i] = dataStream.readInt();
			        blockY[i] = dataStream.readInt();
			}
			activeCount = dataStream.readInt();
			for (int i = 0; i < activeCount; ++i) {
			        activeIds[i] = dataStream.readByte();
			}
			itemCount = dataStream.readInt();
			for (int i = 0; i < itemCount; ++i) {
			        boxTypes[i] = dataStream.readByte();
			        boxFlags[i] = dataStream.readShort();
			        boxFrames[i] = dataStream.readByte();
			        boxDx[i] = dataStream.readByte();
			        boxDy[i] = dataStream.readByte();
			        boxStates[i] = dataStream.readByte();
			        itemX[i] = dataStream.readInt();
			        itemY[i] = dataStream.readInt();
			}
			enemyCount = dataStream.readInt();
			for (int i = 0; i < enemyCount; ++i) {
			        enemyKind[i] = dataStream.readByte();
			        enemyX[i] = dataStream.readInt();
			        enemyY[i] = dataStream.readInt();
			}
		} catch (Exception ex) {
			showErrorAndExit();
		} finally {
            if (dataStream != null) {
                try { dataStream.close(); } catch (Exception ignored) {}
                dataStream = null;
            }
            if (byteStream != null) {
                try { byteStream.close(); } catch (Exception ignored) {}
                byteStream = null;
            }
        }
	}
	
	/**
	 * A record of one byte or less means no save, because resetSaveRecord writes a single zero
	 * byte rather than deleting the record.
	 */
	private final boolean hasSaveRecord() {
		boolean result = false;
		try {
			// The store is opened without creating it, so a missing store throws. Any failure here
			// deletes the whole store before exiting.
			RecordStore rs = RecordStore.openRecordStore("PW2Data", false);
			int size = rs.getRecordSize(3);
			result = (size > 1);
			rs.closeRecordStore();
		} catch (Exception e) {
			try { RecordStore.deleteRecordStore("PW2Data"); } catch (Exception ignored) {}
			showErrorAndExit();
		}
		return result;
	}
        
	/**
	 * The record is shrunk instead of deleted, so record ID 3 still exists for a later setRecord,
	 * which only replaces existing records.
	 */
	private final void resetSaveRecord() {
	        byte[] dummy = new byte[1];
	        dummy[0] = 0;
	        writeRecord(3, dummy);
	}
	private final byte[] readRecord(int recordId) {
	        byte[] data = null;
	        try {
			RecordStore rs = RecordStore.openRecordStore("PW2Data", false);
			data = rs.getRecord(recordId);
			rs.closeRecordStore();
		} catch (Exception e) {
			try { RecordStore.deleteRecordStore("PW2Data"); } catch (Exception ignored) {}
			showErrorAndExit();
		}
		return data;
	}
	/**
	 * Replaces the contents of an existing record. On failure the whole store is deleted, so every
	 * saved record is lost, not just this one.
	 */
	private final void writeRecord(int recordId, byte[] data) {
	        try {
			RecordStore rs = RecordStore.openRecordStore("PW2Data", false);
			rs.setRecord(recordId, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			try { RecordStore.deleteRecordStore("PW2Data"); } catch (Exception ignored) {}
			showErrorAndExit();
		}
	}
	
	/**
	 * Shows the phase 5 message over black at once. serviceRepaints blocks until that paint is
	 * done, so restoring the phase afterwards cannot be seen on screen. Swapping the last two
	 * steps would let the message flash with the wrong phase.
	 */
	private final void forceRepaint() {
        int savedPhase = this.phase;
        this.phase = 5;
        repaint();
        serviceRepaints();
        this.phase = savedPhase;
    }

	// --- Navigation ---
	public final void keyPressed(int keyCode) {
		// A key code of 0 carries no key and is ignored.
		if (keyCode == 0) {
			return;
		}
		// Soft keys are tested before anything else so a device that also maps them to a game
		// action never moves the cursor with them.
		if (keyCode == softKey1Code) {
			backPending = true;
			return;
		}
		if (keyCode == softKey2Code) {
			backPressed = true;
			return;
		}
		// Number keys are matched directly before getGameAction, so 2/8/4/6/5 always steer even
		// where the device maps them to no action.
		if (keyCode == Canvas.KEY_NUM2) {
			upPressed = true;
		} else if (keyCode == Canvas.KEY_NUM8) {
			downPressed = true;
		} else if (keyCode == Canvas.KEY_NUM4) {
			leftHeld = true;
		} else if (keyCode == Canvas.KEY_NUM6) {
			fireReleased = true;
		} else if (keyCode == Canvas.KEY_NUM5) {
			fireHeld = true;
		} else {
		        int gameAction = getGameAction(keyCode);
		        if (gameAction == Canvas.UP) {
		                upPressed = true;
		        } else if (gameAction == Canvas.DOWN) {
		                downPressed = true;
		        } else if (gameAction == Canvas.LEFT) {
		                leftHeld = true;
		        } else if (gameAction == Canvas.RIGHT) {
		                fireReleased = true;
		        } else if (gameAction == Canvas.FIRE) {
		                fireHeld = true;
		        }
		}
	}
	/**
	 * Mirrors keyPressed exactly, so each flag stays true only while its key is held.
	 */
	public final void keyReleased(int keyCode) {
		if (keyCode == 0) {
			return;
		}
		if (keyCode == softKey1Code) {
			backPending = false;
			return;
		}
		if (keyCode == softKey2Code) {
			backPressed = false;
			return;
		}
		if (keyCode == Canvas.KEY_NUM2) {
			upPressed = false;
		} else if (keyCode == Canvas.KEY_NUM8) {
			downPressed = false;
		} else if (keyCode == Canvas.KEY_NUM4) {
			leftHeld = false;
		} else if (keyCode == Canvas.KEY_NUM6) {
			fireReleased = false;
		} else if (keyCode == Canvas.KEY_NUM5) {
			fireHeld = false;
		} else {
		        int gameAction = getGameAction(keyCode);
		        if (gameAction == Canvas.UP) {
		                upPressed = false;
		        } else if (gameAction == Canvas.DOWN) {
		                downPressed = false;
		        } else if (gameAction == Canvas.LEFT) {
		                leftHeld = false;
		        } else if (gameAction == Canvas.RIGHT) {
		                fireReleased = false;
		        } else if (gameAction == Canvas.FIRE) {
		                fireHeld = false;
		        }
		}
	}

	private final void drawGameScreen(Graphics g) {
		drawWrappedBuffer(g, cameraX, cameraY);
		for (int i = 0; i < gameFlags; ++i) {
			// 0xFFFFFFFF is -1 and marks an empty slot. Slots come in pairs (i >> 1), and the pair
			// equal to hintCol is drawn with the button image instead.
			if (bestTimes[i] != 0xFFFFFFFF) {
			        if (i >> 1 != hintCol) {
			                drawRegion(g, enemyImage, 352, 128 + (i >> 1) * tileHeight, tileWidth, tileHeight, bestTimes[i] - cameraX, bestScores[i] - cameraY);
			        } else {
			                drawRegion(g, buttonImage, 38, 0, tileWidth, tileHeight, bestTimes[i] - cameraX, bestScores[i] - cameraY);
			        }
			}
		}
		drawItems(g, cameraX, cameraY);
		drawMarkers(g, cameraX, cameraY);
		// Bit 2 of animationTick makes the player blink: drawn for 4 ticks, hidden for 4.
		if (!announceArrival && (animationTick & 4) == 0) {
		        drawPlayer(g, cameraX, cameraY);
		}
		drawObjects(g, cameraX, cameraY);
		drawPickups(g, cameraX, cameraY);
		for (int i = 0; i < 5; ++i) {
		        if (bonusTimers[i] > 0) {
		                // The number rises as its timer runs down: at 40 it sits at cellY, and at
		                // 10 it is 15 px higher.
		                drawNumber(cellType[i], g, cellX[i] - cameraX, cellY[i] - (40 - bonusTimers[i]) / 2 - cameraY, true);
		        }
		}
		if (nextScreen > 0) {
		        drawScreenWipe(g);
		}
		// drawRegion leaves the clip set to its last region, so the clip is reset to the full
		// screen before the HUD is drawn.
		g.setClip(0, 0, screenWidth, screenHeight);
		// The HUD strip is 34 px tall, the same height drawToolbar clips its buffer to.
		g.drawImage(hudBuffer, 0, screenHeight - 34, Graphics.TOP | Graphics.LEFT);
		if ((bonusTimer & 4) != 0) {
		        drawRegion(g, iconImage, 242, 0, 22, 22, cursorX, cursorY);
		}
		if (busyFlag) {
		        drawTitledBox(g, strings[27], (byte)0, 0);
		} else if (!needsRedraw && blinkTimer > 0) {
		        drawTitledBox(g, currentLevelName, hintSub, 0);
		}
		if (bonusPending) {
			// The box height is the number of visible lines plus maxScroll, times lineHeight, plus
			// 9 px of padding.
			int itemHeight = ((panelHeight - 7) / lineHeight + maxScroll) * lineHeight + 9;
			drawBox(g, (screenWidth - listOffset) >> 1, selectionCount - 5, listOffset, itemHeight, 0xC08000, 0x906000);
			paintDialogText(g, 0, 0, false);
		}
	}

	public final void paint(Graphics g) {
			int rowY;
			switch (phase) {
					case 1:
							drawGameScreen(g);
							break;
					case 3:
							drawWrappedBuffer(g, 0, 0);
							if (nextScreen > 0) {
							        drawScreenWipe(g);
							}
							break;
					case 4:
					        paintDialogText(g, 0xC08000, 0x906000, true);
					        drawTitleBar(g, null, strings[18]);
					        break;
					case 5:
							g.setClip(0, 0, screenWidth, screenHeight);
							g.setColor(0x000000);
							g.fillRect(0, 0, screenWidth, screenHeight);
							drawTitledBox(g, strings[28], (byte)0, 0);
							// Returns early so neither the menu nor the arrow is drawn over this
							// message.
							return;
					case 6:
							g.setClip(0, 0, screenWidth, screenHeight);
							g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
							drawNameCursor(g);
							break;
					case 7:
							if (nextScreen > 0) {
							        drawGameScreen(g);
							} else {
							        g.setColor(0x000000);
							        g.fillRect(0, 0, screenWidth, screenHeight);
							        g.setClip(0, 0, screenWidth, screenHeight);
							        g.drawImage(hudBuffer, 0, screenHeight - 34, Graphics.TOP | Graphics.LEFT);
							}
							drawMessageBox(g);
							break;
					case 8:
							g.setClip(0, 0, screenWidth, screenHeight);
							g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
							drawPlayer(g, 0, 0);
							drawPickups(g, 0, 0);
							break;
					case 9:
							drawMenu2(g);
							break;
					case 10:
							paintDialogText(g, 0xC08000, 0x906000, true);
							drawTitleBar(g, strings[23], strings[24]);
							break;
					case 11:
							g.setColor(fadeLevel, fadeLevel, fadeLevel);
							g.fillRect(0, 0, screenWidth, screenHeight);
							g.drawImage(background, screenWidth >> 1, screenHeight >> 1,
							                Graphics.HCENTER | Graphics.VCENTER);
							break;
					case 12:
							g.setColor(0x000000);
							g.fillRect(0, 0, screenWidth, screenHeight);
							break;
			}
			if (needsRedraw) {
			        drawMenu(g);
			}
			// In phase 3 the arrow blinks with blinkState. It is hidden while a wipe is running.
			if (commandPending && nextScreen == 0 && (phase != 3 || !blinkState)) {
			        rowY = screenHeight - 7 - 2;
			        drawRegion(g, arrowImage, 0, 7, 13, 7, screenWidth - 13 - 1, rowY);
			}
	}

	// --- Drawing ---
	private final void drawScreenWipe(Graphics g) {
			int offset = fadeLevel;
			// This is a ceiling division. For a 320 px screen with 32 px tiles it gives 10 rows.
			int rowCount = (screenHeight + tileHeight - 1) / tileHeight;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x000000);
			int i;

			switch (nextScreen) {
			case 1:
			        int rowY = (rowCount - 1) * tileHeight;
			        for (i = 0; i < rowCount; i++) {
			                g.fillRect(0, rowY, screenWidth, tileHeight - offset);
			                offset = offset - 2;
			                if (offset < 0) {
			                        offset = 0;
			                }
			                rowY = rowY - tileHeight;
			        }
			        // After the loop, offset equals fadeLevel minus 2 per row, clamped at 0. With
			        // 10 rows and 32 px tiles, the wipe ends once fadeLevel reaches 52.
			        if (offset >= tileHeight) {
			                nextScreen = 0;
			        }
			        break;
			case 2:
			        rowY = 0;
			        for (i = 0; i < rowCount; i++) {
			                g.fillRect(0, rowY, screenWidth, offset);
			                offset = offset - 2;
			                if (offset < 0) {
			                        offset = 0;
			                }
			                rowY = rowY + tileHeight;
			        }
			        if (offset >= tileHeight) {
			                nextScreen = 0;
			        }
			        break;
			}
	}
	private final void advanceWipe() {
			// Each call moves the wipe on by 2 px, which matches the per-row lag in
			// drawScreenWipe.
			fadeLevel = fadeLevel + 2;
	}
	private final void drawPlayer(Graphics g, int cameraX, int cameraY) {
		drawRegion(g, boardImage, goalTime, bestScore, tileWidth, tileHeight, playerX - cameraX, playerY - cameraY);
	}

	private final void drawPickups(Graphics g, int cameraX, int cameraY) {
		int side;
		int sourceX;
		int sourceY;
		// -1 in lastTileB, bonusPoints or barrierX means that object is absent.
		if (lastTileB != -1) {
			sourceX = completed ? 176 : 176;
			sourceY = (completed ? 256 : 224) + blinkToggle * cellHeight;
			// Positions are fixed-point with tileShift 4. For example, 800 >> 4 draws at pixel 50.
			drawRegion(g, boardImage, sourceX, sourceY, cellWidth, cellHeight, (lastTileB >> tileShift) - cameraX,
					(bonusCarry >> tileShift) - cameraY);
		}
		if (direction2 > 0) {
			drawRegion(g, boardImage, 160, 224 + frameIndex * cellHeight, cellWidth, cellHeight, effectX - cameraX, bestMoves - cameraY);
		}
		if (bonusPoints != -1) {
			if (exitOpen == 0) {
				drawRegion(g, boardImage, 176, 256 + animFrame3 * cellHeight, cellWidth, cellHeight,
						(bonusPoints >> tileShift) - cameraX, (bonusSeconds >> tileShift) - cameraY);
			} else {
				drawRegion(g, boardImage, 160, 224 + animFrame3 * cellHeight, cellWidth, cellHeight,
						(bonusPoints >> tileShift) - cameraX, (bonusSeconds >> tileShift) - cameraY);
			}
		}
		if (barrierX != -1) {
			// The four barrier pieces sit side by side, cellWidth apart. A negative piece leaves
			// its gap empty.
			for (side = 0; side < 4; ++side) {
				byte piece = barrierSides[side];
				if (piece >= 0) {
					drawRegion(g, boardImage, 128 + piece * cellWidth, 288, cellWidth, tileHeight,
							barrierX + side * cellWidth - cameraX, barrierY - cameraY);
				}
			}
		}
	}

	private final void drawItems(Graphics g, int cameraX, int cameraY) {
		for (int i = 0; i < dirtyCount; ++i) {
			byte block = drawOrder[i];
			// Types up to 9 come from backgroundImage, one column per type starting at type 1.
			// Types 20 to 27 map to a tile index in enemyImage. Any other type falls back to tile
			// 0.
			if (blockTypes[block] <= 9) {
				drawRegion(g, backgroundImage, (blockTypes[block] - 1) * tileWidth,
						blockVariants[block] * tileHeight, tileWidth, tileHeight, blockX[block] - cameraX,
						blockY[block] - cameraY);
			} else {
				int tileIndex = 0;
				switch (blockTypes[block]) {
				case 20:
					tileIndex += 0;
					break;
				case 21:
					tileIndex += 7;
					break;
				case 22:
					tileIndex += 40;
					break;
				case 23:
					tileIndex += 46;
					break;
				case 24:
					tileIndex += 35;
					break;
				case 25:
					tileIndex += 54;
					break;
				case 26:
					tileIndex += 64;
					break;
				case 27:
					tileIndex += 74;
					break;
				}
				drawTile(blockX[block], blockY[block], (byte) tileIndex, g, cameraX, cameraY);
				
				drawRegion(g, boardImage, 128, 224, tileWidth, tileHeight, blockX[block] - cameraX, blockY[block] - cameraY);
				// The sparkle is randomly jittered around the block each frame. It is suppressed
				// while any overlay or drag freezes play.
				if (!cameraFrozen && !dragging2 && !busyFlag && !needsRedraw) {
					byte kind = blockKinds[block];
					if (kind == 6 || kind == 7 || kind == 8) {
						drawRegion(g, boardImage, 160, 224 + frameIndex * cellHeight, cellWidth, cellHeight,
								blockX[block] - hitOffsetX + randomInt(tileWidth) - cameraX,
								blockY[block] - hitOffsetY + randomInt(tileHeight) - cameraY);
					}
				}
				
			}
		}
	}

	private final void drawMarkers(Graphics g, int cameraX, int cameraY) {
		for (int i = 0; i < markerCount; ++i) {
			byte marker = markerOrder[i];
			// Marker kinds start at 30. The 22 px icon is offset 4 px so it is centred in the 30
			// px frame (4 + 22 + 4).
			drawRegion(g, iconImage, 22 + (enemyKind[marker] - 30) * 22, 0, 22, 22,
					(enemyX[marker] >> tileShift) - cameraX + 4, (enemyY[marker] >> tileShift) - cameraY + 4);
			drawRegion(g, boardImage, 128, 256, 30, 30, (enemyX[marker] >> tileShift) - cameraX,
					(enemyY[marker] >> tileShift) - cameraY);
		}
	}
	/**
	 * Renders the 34 px HUD into bufferGraphics. paint copies this image rather than redrawing the
	 * HUD each frame.
	 */
	private final void drawToolbar(byte selected) {
		bufferGraphics.setClip(0, 0, screenWidth, 34);
		// The bar image is tiled every 64 px across the width.
		for (int x = 0; x < screenWidth; x += 64) {
		        bufferGraphics.drawImage(barImage, x, 0, Graphics.TOP | Graphics.LEFT);
		}
		int slotX = 2;
		for (int i = 0; i < 10; ++i) {
		        // Slots 7 and 9 get no HUD slot, so eight slots are laid out 25 px apart from x =
		        // 2.
		        if (i != 7 && i != 9) {
		                drawRegion(bufferGraphics, iconImage, 22 + i * 22, 0, 22, 22, slotX, 6);
		                if (i == lives) {
		                        drawRegion(bufferGraphics, buttonImage, 0, 0, 26, 26, slotX - 2, 4);
		                }
		                // Selecting a slot starts the cursor blink and places it 22 px above the
		                // slot's icon, just over the toolbar.
		                if (i == selected) {
		                        bonusTimer = 75;
		                        cursorX = (short)slotX;
		                        cursorY = (short)(screenHeight - 34 + 6 - 22);
		                }
		                if (itemCounts[i] <= 0) {
		                        drawRegion(bufferGraphics, iconImage, 0, 0, 22, 22, slotX, 6);
		                }
		                slotX += 25;
		        }
		}
		drawRegion(bufferGraphics, buttonImage, 26, 0, 12, 12, screenWidth - 3 - 21 - 12, 18);
		// Capped at 9 so the value stays a single digit in its space.
		drawNumber(climbTicks > 9 ? 9 : climbTicks, bufferGraphics, screenWidth - 3 - 14, 19, false);
		drawNumber(score, bufferGraphics, screenWidth - 3, 6, false);
	}

	private final void drawObjects(Graphics g, int cameraX, int cameraY) {
		for (int i = 0; i < activeCount2; ++i) {
			byte obj = activeIds2[i];
			byte kind = boxFrames[obj];
			drawTile(itemX[obj] >> tileShift, itemY[obj] >> tileShift, kind, g, cameraX, cameraY);
			if ((boxFlags[obj] & 7) == 4 && !cameraFrozen && !dragging2 && !busyFlag && !needsRedraw) {
				drawRegion(g, boardImage, 160, 224 + frameIndex * cellHeight, cellWidth, cellHeight,
						(itemX[obj] >> tileShift) - hitOffsetX + randomInt(tileWidth) - cameraX,
						(itemY[obj] >> tileShift) - hitOffsetY + randomInt(tileHeight) - cameraY);
			}
		}
	}

	/**
	 * Tile index to sheet cell: column is tile >> 3 and row is tile & 7. For example, tile 46 is
	 * column 5, row 6.
	 */
	private final void drawTile(int x, int y, byte tile, Graphics g, int cameraX, int cameraY) {
		// eight tiles stacked per column
		int tileCol = tile >> 3;
		int tileRow = tile - (tileCol << 3);
		drawRegion(g, enemyImage, tileCol * tileWidth, tileRow * tileHeight, tileWidth, tileHeight, x - cameraX, y - cameraY);
	}

	/**
	 * Draws one cell of a sprite sheet. The clip restricts output to the destination rectangle,
	 * and the whole sheet is shifted so (sourceX, sourceY) lands at (targetX, targetY). The clip
	 * is left set afterwards.
	 */
	private final void drawRegion(Graphics targetGraphics, Image sourceImage, int sourceX, int sourceY, int width, int height, int targetX, int targetY) {
			targetGraphics.setClip(targetX, targetY, width, height);
			targetGraphics.drawImage(sourceImage, targetX - sourceX, targetY - sourceY, Graphics.TOP | Graphics.LEFT);
	}

	// --- Sprite Drawing ---
	private final void drawFrame(int x, int y, int frame) {
		int tileRow = frame >> 2;
		int tileY = tileRow * tileHeight;
		int tileX = (frame - (tileRow << 2)) * tileWidth;
		backBuffer.drawImage(flashImage, x - tileX, y - tileY, Graphics.TOP | Graphics.LEFT);
	}

	private final void drawGlyph(short glyph, int x, int y) {
			backBuffer.setClip(x, y, tileWidth, tileHeight);

			// Glyphs 60, 5 and 83 are replaced by animation frames while their counters are
			// non-zero.
			if (glyph == 60 && dragStartX != 0) {
				drawFrame(x, y, dragStartX - 1);
			} else if (glyph == 5 && dragStartY != 0) {
				drawFrame(x, y, 1 + dragStartY);
			} else if (glyph == 83 && dragStartY != 0) {
				drawFrame(x, y, 4 + dragStartY);
			} else {
					// 48 glyphs per sheet, 16 per row
					int sheetIndex = glyph / 48;
					glyph -= sheetIndex * 48;
					int tileRow = glyph >> 4;
					int tileY = tileRow * tileHeight;
					int tileX = (glyph - (tileRow << 4)) * tileWidth;
					backBuffer.drawImage(frameImages[sheetIndex], x - tileX, y - tileY,
							Graphics.TOP | Graphics.LEFT);
			}
	}

}

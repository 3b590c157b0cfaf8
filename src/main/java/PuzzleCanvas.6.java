import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends Canvas implements Runnable {

	// --- Tile geometry (in pixels) and fixed-point shift ---------------
	private int TILE_W = 32;
	private int TILE_H = 32;
	private int COL_W = 16;
	private int ROW_H = 16;
	private int HIT_X = 8;
	private int HIT_Y = 8;
	private int TS = 4;

	// --- Public state shared with the rest of the game -----------------
	public String[] strings = null;
	public String title = null;
	public byte mode;
	private int surfaceH;
	public boolean exitRequested = false;

	// --- Private game state --------------------------------------------
	private int cullMarginX;
	private int cullMarginY;
	private int probeX;
	private int probeY;
	private int idleTicks;
	private int posX;
	private int posY;
	private int anchorX;
	private int anchorY;
	private int worldRight;
	private int worldBottom;
	private int pixelX;
	private int pixelY;
	private int moveDx;
	private int moveDy;
	private int moveTimer;
	private int invulnTicks;
	private int animTick;
	private boolean jumping;
	private boolean falling;
	private boolean facingRight;
	private boolean climbing;
	private boolean lastPushMode;
	private int lives;
	private int score;
	private int selectedItem;
	private byte[] itemCounts = new byte[10];
	private byte activePortal;
	private byte entryPortal;
	private boolean cameraPanning;
	private boolean sparkOnArrival;
	private int mapIndex;
	private int sceneIndex;
	private byte playerDir;
	private int shotRange;
	private int jumpState;
	private int idleDelay;
	private int playerState;
	public int gameState;
	public int nextState;
	public int menuItem;
	public int menuTop;
	public int keyStates;
	public int pressedKeys;
	public byte soundVolume;
	public byte difficulty;
	public byte language;
	public boolean soundEnabled;
	public boolean vibrationEnabled;
	public boolean paused;
	public boolean running;
	public boolean keyUp;
	public boolean keyDown;
	public boolean keyLeft;
	public boolean keyRight;
	public boolean keyFire;
	public boolean keyLeftSoft;
	public boolean keyRightSoft;
	public boolean repaintNeeded;
	public short levelReached;
	public long lastFrameTime;
	private int bonusCount;
	private int bossActive;
	private byte[] bonusSlots = new byte[5];
	private boolean dialogOpen;
	private byte bonusTimer;
	private byte[] pushChain = new byte[3];
	private int cameraX;
	private int cameraY;
	private int cameraMaxX;
	private int cameraMaxY;
	private int cameraOffX;
	private int targetX;
	private int targetY;
	private int cameraVelX;
	private int cameraVelY;
	private int cameraAccX;
	private int cameraAccY;
	private int level;
	private int backupScore;
	private int backupLives;
	private boolean newGame;
	private long levelTime;
	private boolean dirtyFlag;
	private Image blocksImage;
	private Image enemiesImage;
	private Image miscImage;
	private Image barImage;
	private Image[] tileSets = new Image[2];
	private Image tileAnim;
	private byte[][] cellGrid;
	private long[] occupancy;
	private int blockCount;
	private byte[] blockTypes;
	private byte[] blockStates;
	private byte[] blockMoving;
	private byte[] blockMoveTicks;
	private byte[] blockFlags;
	private int[] blockX;
	private int[] blockY;
	private byte[] visibleBlocks;
	private byte[] activeBlocks;
	private int visibleBlockCount;
	private int activeBlockCount;
	private int triggerCount;
	private byte[] triggerTypes;
	private byte[] triggerArgs;
	private int[] triggerX;
	private int[] triggerY;
	private int enemyCount;
	private byte[] enemyTypes;
	private byte[] enemyStates;
	private byte[] enemyDirs;
	private byte[] enemyFrames;
	private byte[] enemyFlags;
	private short[] enemyTimers;
	private int[] enemyX;
	private int[] enemyY;
	private int itemCount;
	private byte[] itemTypes;
	private int[] itemX;
	private int[] itemY;
	private byte[] visibleEnemies;
	private int visibleEnemyCount;
	private byte[] visibleItems;
	private int visibleItemCount;
	private int startX;
	private int startY;
	private boolean endingShown;
	private long timeLimitMs;
	private int cachedTheme = -1;
	private int themeColor;
	private short pushTicks;
	private byte portalCount;
	private int[] portalX = new int[8];
	private int[] portalY = new int[8];
	private int mapCols;
	private int mapRows;
	private int viewWidth;
	private int viewHeight;
	private boolean busyFlag = false;
	private boolean fastCamera = false;
	private byte messageTimer;
	private byte messageStyle;
	private String messageText;
	private int dialogTop;
	private int messageStep;
	private int dialogBottom;
	private String dialogText;

	/** Puts the player back on the nearest free spot around the anchor.
	 *  Fails while blocks are still moving. */
	private final boolean findClearSpot() {
		// Refused while any block is moving, so the occupancy checked by the probes is settled.
		if (activeBlockCount != 0)
			return false;

		moveDx = 0;
		moveDy = 0;
		moveTimer = 0;
		jumping = false;
		falling = false;
		climbing = false;
		animTick = 0;
		invulnTicks = 128;
		entryPortal = -1;
		activePortal = -1;
		int off = 0;
		idleTicks = 0;

		// Try left, right and above the anchor at growing distances until a free spot is found.
		while (true) {
			// Probes are in fixed-point units (shift TS = 4). Each round widens the offset by 16
			// pixels, which is 256 units. The loop ends only when a probe is free.
			probeX = (anchorX << TS) - off;
			probeY = anchorY << TS;
			if (!isBlockedAtTry())
				break;
			probeX = (anchorX << TS) + off;
			probeY = anchorY << TS;
			if (!isBlockedAtTry())
				break;
			probeX = anchorX << TS;
			probeY = (anchorY << TS) - off;
			if (!isBlockedAtTry())
				break;
			off += (COL_W << TS);
		}

		pixelX = probeX;
		pixelY = probeY;
		posX = pixelX >> TS;
		posY = pixelY >> TS;
		updateAnimation(posX, posY);
		startCameraFollow(true);
		return true;
	}

	/**
	 * A block already listed is skipped, so each moving block appears once.
	 */
	private final void addActiveBlock(byte b) {
		for (int i = 0; i < activeBlockCount; i++) {
			if (activeBlocks[i] == b)
				return;
		}
		activeBlocks[activeBlockCount++] = b;
	}

	private final void addVisibleBlock(byte b) {
		for (int i = 0; i < visibleBlockCount; i++) {
			if (visibleBlocks[i] == b)
				return;
		}
		visibleBlocks[visibleBlockCount++] = b;
	}

	/** Reacts to a trigger object under the player's centre; a type 15
	 *  trigger opens its text once and is then removed. */
	private final void checkTriggers() {
		int bi = 0;
		int px = posX + COL_W;
		int py = posY + ROW_H;
		boolean found2 = false;
		while (!found2 && bi < triggerCount) {
			int ix = triggerX[bi], iy = triggerY[bi];
			// Trigger areas are one tile. Type 15 also reaches two tiles (64 pixels) above, so it
			// is met before the player lands on it.
			if (px >= ix && px <= ix + TILE_W - 1
					&& py >= iy - (triggerTypes[bi] != 15 ? 0 : (TILE_H << 1))
					&& py <= iy + TILE_H - 1)
				found2 = true;
			else
				bi++;
		}
		if (!found2)
			return;

		byte it = triggerTypes[bi];
		if (it == 13) {
			buildStatusText(triggerArgs[bi]);
		} else if (it == 15) {
			// Setting the type to -1 stops this text from ever opening again.
			triggerTypes[bi] = -1;
			messageStep = 0;
			dialogText = strings[77 + triggerArgs[bi]];
			dialogTop = 0;
			dialogBottom = surfaceH - 18;
			dialogOpen = true;
			paintDialogText(null, 0, 0, false);
		}
	}

	/** Picks up an item the player touches, if it may be carried. */
	private final void checkPickups() {
		int i = 0;
		byte b = -1;
		boolean hit = false;
		while (!hit && i < visibleItemCount) {
			b = visibleItems[i];
			int px = posX + HIT_X, py = posY;
			int ix = (itemX[b] >> TS) + HIT_X;
			int iy = (itemY[b] >> TS) + HIT_Y;
			if (rectsOverlap(px, py, COL_W, TILE_H, ix, iy, COL_W, ROW_H))
				hit = true;
			else
				i++;
		}
		if (!hit)
			return;

		// Item types start at 30, and b2 indexes itemCounts and strings 66 onward. Type 7 adds a
		// life and type 9 adds 250 points without being stored. Types 6 and 8 are always taken.
		// Types 0 and 3 can be held up to twice, and any other type only once. A refused item
		// stays on the map.
		byte b2 = (byte) (itemTypes[b] - 30);
		if (b2 == 7) {
			lives++;
		} else if (b2 == 9) {
			addScore(250, itemX[b] >> TS, itemY[b] >> TS);
		} else if (b2 != 6 && b2 != 8 && (b2 != 0 || itemCounts[0] >= 2)
				&& (b2 != 3 || itemCounts[3] >= 2) && itemCounts[b2] >= 1) {
			hit = false;
		} else {
			itemCounts[b2]++;
			if (selectedItem == -1)
				selectNextItem();
		}

		if (hit) {
			showMessage((byte) 75, strings[66 + b2], (byte) 1);
			bonusTimer = 0;
			drawToolbar(b2);
			// The item is swap-removed: the last item moves into slot b. Any visible entry that
			// still points at the old last index is redirected to b.
			visibleItems[i] = visibleItems[--visibleItemCount];
			itemCount--;
			itemTypes[b] = itemTypes[itemCount];
			itemX[b] = itemX[itemCount];
			itemY[b] = itemY[itemCount];
			for (int j = 0; j < visibleItemCount; j++) {
				if (itemCount == visibleItems[j]) {
					visibleItems[j] = b;
					return;
				}
			}
		}
	}

	// =====================================================================
	// Portals come in pairs; standing on one end moves the player to the other.
	// =====================================================================
	private final void checkPortals() {
		if (animTick > 0 || moveDy < 0)
			return;
		int k = 0;
		boolean found = false;
		while (!found && k < portalCount) {
			// The test compares only the bottom 8 pixels of the player and portal, so only the
			// feet count.
			if (portalX[k] != -1
					&& rectsOverlap(posX + HIT_X, posY + ROW_H + HIT_Y, COL_W, HIT_Y,
							portalX[k] + HIT_X, portalY[k] + ROW_H + HIT_Y, COL_W,
							HIT_Y)) {
				found = true;
			} else
				k++;
		}
		if (!found) {
			activePortal = -1;
			return;
		}

		if (!isCellFree(k)) {
			activePortal = -1;
			return;
		}
		// activePortal holds the pair index, so arriving on the far end does not send the player
		// straight back while they stay on it.
		if (activePortal == (k >> 1))
			return;

		// Portals pair as 2n and 2n+1, and m is the partner of k. An x of -1 marks an unused end.
		int m = (k % 2 == 0) ? (k + 1) : (k - 1);
		if (portalX[m] == -1) {
			activePortal = -1;
			return;
		}
		if (!isCellFree(m)) {
			activePortal = -1;
			showMessage((byte) 75, strings[35], (byte) 1);
			return;
		}

		activePortal = (byte) (k >> 1);

		// entryPortal keeps the first portal used. Standing on it again does not teleport.
		if (entryPortal == k)
			return;

		if (entryPortal == -1)
			entryPortal = (byte) k;
		moveDx = 0;
		moveDy = 0;
		moveTimer = 0;
		falling = false;
		climbing = false;
		invulnTicks = 64;
		posX = portalX[m];
		posY = portalY[m];
		pixelX = posX << TS;
		pixelY = posY << TS;
		anchorX = posX;
		anchorY = posY;
		updateAnimation(posX, posY);
		startCameraFollow(true);
	}

	// =====================================================================
	// Side-scroller camera + visible-entity culling
	// =====================================================================
	private final void startCameraFollow(boolean sparkOnArrival) {
		cameraOffX = 0;
		computeCameraTarget();
		cameraVelY = 0;
		cameraVelX = 0;
		cameraAccY = 0;
		cameraAccX = 0;
		cameraPanning = true;
		this.sparkOnArrival = sparkOnArrival;
		moveCameraTowardTarget();
	}

	/**
	 * Collects a row of resting blocks beside the player and starts moving
	 * them; returns false when nothing can move.
	 */
	private final boolean tryPushChain(boolean toRight, boolean singleOnly, boolean forceChain) {
		// Each item 0 held lets one more block join the chain. Pickups here never raise
		// itemCounts[0] above 2, so the limit stays within the three slots of pushChain.
		int limit = itemCounts[0] + 1;
		int targetCell;
		int step;
		if (toRight) {
			targetCell = posX / COL_W + 2;
			step = 2;
		} else {
			targetCell = posX / COL_W - 1;
			step = -2;
		}
		int sy = posY / ROW_H;

		// Finds the nearest resting block on this row at or beyond targetCell in the push
		// direction, even across a gap. The start value lies just outside the map on that side.
		if (forceChain) {
			int startCell = toRight ? mapCols << 1 : -1;
			boolean foundStart = false;
			for (int i2 = 0; i2 < visibleBlockCount; i2++) {
				byte b = visibleBlocks[i2];
				byte tb = blockStates[b];
				if ((tb == 0 || tb == 1) && blockY[b] / ROW_H == sy) {
					int cx = blockX[b] / COL_W;
					if (toRight && cx >= targetCell && cx <= startCell) {
						startCell = cx;
						foundStart = true;
					} else if (!toRight && cx <= targetCell && cx >= startCell) {
						startCell = cx;
						foundStart = true;
					}
				}
			}
			if (!foundStart)
				return false;
			targetCell = startCell;
		}
		if (singleOnly)
			limit = 1;

		int collected = 0;
		int k = 0;
		// visibleBlocks is unordered, so the scan restarts from zero after each match to find the
		// block in the next cell. Blocks are two cells wide, which is why step is ±2.
		while (k < visibleBlockCount && collected < limit) {
			byte b = visibleBlocks[k];
			byte tb = blockStates[b];
			if ((tb == 0 || tb == 1) && blockX[b] / COL_W == targetCell
					&& blockY[b] / ROW_H == sy) {
				pushChain[collected++] = b;
				targetCell += step;
				k = 0;
			} else {
				k++;
			}
		}
		if (collected == 0)
			return false;

		// With singleOnly the block moves toward the player, the opposite way to toRight.
		// targetCell is moved back to the cell between block and player, and the move is refused
		// when the player overlaps that cell. For example, a block at cell 10 pulled rightward
		// checks cell 12.
		if (singleOnly) {
			if (!toRight) {
				targetCell += 4;
				if (targetCell * COL_W + COL_W - 1 >= posX)
					return false;
			} else {
				targetCell -= 3;
				if (targetCell * COL_W <= posX + TILE_W - 1)
					return false;
			}
		} else if (!toRight) {
			// After collection targetCell is one step past the last block. For a leftward chain
			// this moves it onto the single free cell just left of that block. That cell is what
			// the occupancy bits reserve.
			targetCell++;
		}

		if (targetCell < 0 || targetCell >= (mapCols << 1))
			return false;
		// Occupancy holds one long per half-tile column, with one bit per half-tile row. A block
		// is two rows tall, so the bits for rows sy and sy+1 are reserved together. Rows past bit
		// 63 cannot be represented.
		long mask = 3L << sy;
		if ((occupancy[targetCell] & mask) != 0)
			return false;
		occupancy[targetCell] |= mask;

		for (int i = 0; i < collected; i++) {
			addActiveBlock(pushChain[i]);
			// The chain moves the same way as toRight, but a singleOnly move is reversed.
			boolean right = (toRight && !singleOnly) || (!toRight && singleOnly);
			blockStates[pushChain[i]] = right ? (byte) 2 : (byte) 3;
			blockMoving[pushChain[i]] = 1;
			if (i == 0) {
				// The lead block moves for 72 ticks and followers for 8.
				blockMoveTicks[pushChain[i]] = (byte) 72;
				if (forceChain) {
					spawnSpark((byte) 8, blockX[pushChain[i]]
							+ (toRight ? -6 : TILE_W - 6),
							blockY[pushChain[i]] - 6, (byte) (right ? 2 : -2),
							(byte) 0);
				}
			} else {
				blockMoveTicks[pushChain[i]] = 8;
			}
		}
		// animTick is 9 instead of 8 for a forced push.
		animTick = 8 + (forceChain ? 1 : 0);
		lastPushMode = forceChain;
		pushTicks = 0;
		return true;
	}

	private final void computeCameraTarget() {
		// Centres the 32-pixel player in the view, then clamps so the camera never shows past the
		// map.
		targetX = posX + COL_W - (viewWidth >> 1) + cameraOffX;
		targetY = posY + ROW_H - (viewHeight >> 1);
		clampCameraTarget();
	}

	private final void clampCameraTarget() {
		if (targetX < 0)
			targetX = 0;
		else if (targetX > cameraMaxX)
			targetX = cameraMaxX;
		if (targetY < 0)
			targetY = 0;
		else if (targetY > cameraMaxY)
			targetY = cameraMaxY;
	}

	private final void moveCameraTowardTarget() {
		int dx = targetX - cameraX;
		int dy = targetY - cameraY;
		int signX = 1;
		int signY = 1;

		if (dx < 0) {
			dx = -dx;
			signX = 0;
		}
		if (dy < 0) {
			dy = -dy;
			signY = 0;
		}

		if (dx != 0) {
			// cameraAccX is the sum of speeds 1..vel, which is the distance needed to brake to a
			// stop. For example, speed 3 gives 6. Speed rises while the gap exceeds that distance
			// plus one more step, and falls when it is shorter. The cap is 16 while panning or in
			// fast mode, otherwise 8.
			if (dx > cameraAccX + cameraVelX) {
				if (cameraVelX < (cameraPanning || fastCamera ? 16 : 8)) {
					cameraVelX++;
					cameraAccX += cameraVelX;
				}
			} else if (dx < cameraAccX + cameraVelX && cameraVelX > 1) {
				cameraAccX -= cameraVelX;
				cameraVelX--;
			}
		} else {
			cameraAccX = 0;
			cameraVelX = 0;
		}

		if (dy != 0) {
			if (dy > cameraAccY + cameraVelY) {
				if (cameraVelY < (cameraPanning || fastCamera ? 16 : 8)) {
					cameraVelY++;
					cameraAccY += cameraVelY;
				}
			} else if (dy < cameraAccY + cameraVelY && cameraVelY > 1) {
				cameraAccY -= cameraVelY;
				cameraVelY--;
			}
		} else {
			cameraAccY = 0;
			cameraVelY = 0;
		}

		// Clamping speed to the remaining gap stops overshoot, so cameraX reaches targetX exactly.
		// The arrival test below depends on that.
		if (dx - cameraVelX < 0)
			cameraVelX = dx;
		if (dy - cameraVelY < 0)
			cameraVelY = dy;

		int oldX = cameraX;
		int oldY = cameraY;
		cameraX += signX != 0 ? cameraVelX : -cameraVelX;
		cameraY += signY != 0 ? cameraVelY : -cameraVelY;

		updateCamera(oldX, oldY);

		// Panning ends only on exact arrival on both axes. The spark is spawned once, only when
		// the pan was started with sparkOnArrival.
		if (cameraPanning && targetX == cameraX && targetY == cameraY) {
			cameraPanning = false;
			if (sparkOnArrival) {
				spawnSpark((byte) 24, posX, posY - 6, (byte) 0, (byte) 0);
				sparkOnArrival = false;
			}
		}
	}

	private final void collectVisibleEntities() {
		int minX = cameraX - TILE_W - COL_W + 1;
		int maxX = cameraX + viewWidth + TILE_W;
		// A view narrower than 128 pixels is widened by half the shortfall on each side. For
		// example, a width of 96 adds 16 on each side.
		if (viewWidth < 128) {
			int pad = (128 - viewWidth) >> 1;
			minX -= pad;
			maxX += pad;
		}
		int minY = cameraY - TILE_H - ROW_H + 1;
		int maxY = cameraY + viewHeight + TILE_H;
		if (viewHeight < 128) {
			int pad = (128 - viewHeight) >> 1;
			minY -= pad;
			maxY += pad;
		}

		visibleBlockCount = 0;
		for (int i = 0; i < blockCount; i++) {
			// Block positions here are in pixels, while enemy and item positions are shifted by
			// TS.
			int wx = blockX[i];
			if (wx < minX || wx > maxX)
				continue;
			int wy = blockY[i];
			if (wy < minY || wy > maxY)
				continue;
			// Indices are stored as bytes, so only indices up to 127 keep their value.
			visibleBlocks[visibleBlockCount++] = (byte) i;
		}
	}

	private final void collectNearbyEnemies() {
		int minX = cameraX - cullMarginX;
		int minY = cameraY - cullMarginY;
		int maxX = cameraX + viewWidth + cullMarginX;
		int maxY = cameraY + viewHeight + cullMarginY;

		visibleEnemyCount = 0;
		for (int i = 0; i < enemyCount; i++) {
			int tx = enemyX[i] >> TS;
			if (tx < minX || tx > maxX)
				continue;
			int ty = enemyY[i] >> TS;
			if (ty < minY || ty > maxY)
				continue;
			visibleEnemies[visibleEnemyCount++] = (byte) i;
		}
	}

	/** Collect item indices visible on screen (with a generous side margin). */
	private final void collectNearbyItems() {
		int minX = cameraX - TILE_W - COL_W + 1;
		int maxX = cameraX + viewWidth + TILE_W;
		int minY = cameraY - TILE_H - ROW_H + 1;
		int maxY = cameraY + viewHeight + TILE_H;

		visibleItemCount = 0;
		for (int i = 0; i < itemCount; i++) {
			int tx = itemX[i] >> TS;
			if (tx < minX || tx > maxX)
				continue;
			int ty = itemY[i] >> TS;
			if (ty < minY || ty > maxY)
				continue;
			visibleItems[visibleItemCount++] = (byte) i;
		}
	}

	/** Fills {@code img} with the given colour, one 32x32 square at a time. */
	private final void tintImage(Image img, int theme) {
		int iw = img.getWidth();
		int ih = img.getHeight();
		Image tile = Image.createImage(32, 32);
		Graphics tg = tile.getGraphics();
		Graphics dst = img.getGraphics();
		tg.setColor(theme);
		tg.fillRect(0, 0, 32, 32);
		// Anchor 20 is TOP|LEFT. Squares at the right and bottom edges are clipped.
		for (int y = 0; y < ih; y += 32) {
			for (int x = 0; x < iw; x += 32)
				dst.drawImage(tile, x, y, 20);
		}
		tile = null;
		tg = null;
		dst = null;
	}

	/** Load an image from resources and draw it over a background of the theme colour. */
	private final Image loadTintedImage(String resName, int theme) {
		Image tile = null;
		Image loaded = loadImageIfNull(tile, resName);
		// The picture is drawn over an opaque fill, so its transparent pixels show the theme
		// colour.
		Image img2 = Image.createImage(loaded.getWidth(), loaded.getHeight());
		tintImage(img2, theme);
		img2.getGraphics().drawImage(loaded, 0, 0, 20);
		loaded = null;
		tile = null;
		return img2;
	}

	/** Load the core sprite sheets (enemies, blocks, misc, bar). */
	private final void loadTileImages() {
		enemiesImage = loadImageIfNull(enemiesImage, "/enemies.png");
		blocksImage = loadImageIfNull(blocksImage, "/blocks.png");
		miscImage = loadImageIfNull(miscImage, "/misc.png");
		barImage = loadImageIfNull(barImage, "/bar.png");
		System.gc();
	}

	/** Free the tile sets drawn over the theme colour. */
	private final void unloadTileImages() {
		for (int i = 0; i < 2; i++)
			tileSets[i] = null;
		tileAnim = null;
		// Setting cachedTheme to -1 makes the next setupLevel rebuild the tinted sets.
		cachedTheme = -1;
		System.gc();
	}

	/** Free every sprite sheet. */
	private final void releaseImages() {
		unloadTileImages();
		enemiesImage = null;
		blocksImage = null;
		miscImage = null;
		barImage = null;
	}

	/** Start the given level; unless the state is kept, a new game with three lives begins. */
	private final void enterLevel(boolean keepState, int level) {
		System.gc();
		loadTileImages();
		if (!keepState) {
			newGame = true;
			lives = 3;
			score = 0;
			this.level = level;
		}
		setupLevel(keepState, false);
	}

	/** Load the current level and its tile sets, then place the player. */
	private final void setupLevel(boolean keepState, boolean restart) {
		setPhase(true);
		if (!keepState) {
			// A restart restores the lives and score saved on the last fresh entry, so losses
			// during the attempt are undone.
			if (restart) {
				lives = backupLives;
				score = backupScore;
			} else {
				backupLives = lives;
				backupScore = score;
			}
			for (int i = 0; i < 10; i++)
				itemCounts[i] = 0;
			bonusCount = 0;
			invulnTicks = 0;
			sceneIndex = 0;
			mapIndex = 0;
			resetLevelData();
		}
		loadLevel(level, keepState);
		// The tinted sets are rebuilt only when themeColor differs from the colour they were built
		// with, or after they were freed.
		if (cachedTheme != themeColor || tileSets[0] == null) {
			unloadTileImages();
			cachedTheme = themeColor;
			for (int i = 0; i < 2; i++)
				tileSets[i] = loadTintedImage("/ts" + (i + 1) + ".png", cachedTheme);
			tileAnim = loadTintedImage("/ta.png", cachedTheme);
		}
		if (!keepState) {
			startLevel(false);
			selectNextItem();
			levelTime = 0L;
		} else {
			startLevel(true);
		}
		if (level != 0) {
			showMessage((byte) 75, strings[29] + level, (byte) 0);
		} else {
			messageTimer = 0;
		}
		drawToolbar((byte) -1);
		if (!restart && mode == 1) {
			playLevelMusic();
		}
		resumeClock();
		// Progress is saved only on a fresh entry to a level above 1.
		if (!keepState && !restart && level > 1)
			saveProgress(true);
	}

	/** Play the level's music; levels alternate between two tunes. */
	private final void playLevelMusic() {
		// Even levels play 0.mid and odd ones 1.mid. A negative level falls back to 0 because %
		// keeps the sign.
		playSound("/" + (level >= 0 ? (level % 2) : 0) + ".mid", 1, true);
	}

	/** Show a message for the given number of ticks. */
	private final void showMessage(byte timer, String text, byte style) {
		messageTimer = timer;
		messageText = text;
		messageStyle = style;
	}

	private final Image loadImageIfNull(Image prev, String resName) {
		if (prev != null)
			return prev;
		// Throwable is caught, so errors such as running out of memory also end in
		// showErrorAndExit.
		try {
			return Image.createImage(resName);
		} catch (Throwable t) {
			showErrorAndExit();
			return null;
		}
	}

	/** Clear every per-level data array at the start of a new level. */
	private final void resetLevelData() {
		mapCols = 0;
		mapRows = 0;
		cellGrid = (byte[][]) null;
		occupancy = null;
		blockCount = 0;
		blockTypes = null;
		blockStates = null;
		blockMoving = null;
		blockMoveTicks = null;
		blockFlags = null;
		blockX = null;
		blockY = null;
		visibleBlocks = null;
		visibleBlockCount = 0;
		activeBlocks = null;
		activeBlockCount = 0;
		triggerCount = 0;
		triggerTypes = null;
		triggerArgs = null;
		triggerX = null;
		triggerY = null;
		enemyCount = 0;
		enemyTypes = null;
		enemyTimers = null;
		enemyStates = null;
		enemyDirs = null;
		enemyFrames = null;
		enemyFlags = null;
		enemyX = null;
		enemyY = null;
		itemCount = 0;
		itemTypes = null;
		itemX = null;
		itemY = null;
		visibleEnemies = null;
		visibleEnemyCount = 0;
		visibleItems = null;
		visibleItemCount = 0;
		startX = 0;
		startY = 0;
		endingShown = false;
		timeLimitMs = 0L;
		pushTicks = 0;
		dirtyFlag = false;
		bonusTimer = 0;
		for (int i = 0; i < 5; i++)
			bonusSlots[i] = -1;
		dialogOpen = false;
		System.gc();
	}

	/** Compute camera bounds and reset camera state at level start / recovery. */
	private final void startLevel(boolean fromRestart) {
		// The camera bounds must be set before computeCameraTarget, because clamping reads them. A
		// map smaller than the view pins the camera at 0.
		worldRight = mapCols * TILE_W - 1;
		worldBottom = mapRows * TILE_H - 1;
		cameraMaxX = worldRight - viewWidth;
		cameraMaxY = worldBottom - viewHeight;
		if (cameraMaxX < 0)
			cameraMaxX = 0;
		if (cameraMaxY < 0)
			cameraMaxY = 0;

		if (!fromRestart) {
			playerDir = 0;
			shotRange = -1;
			jumpState = -1;
			playerState = -1;
			moveDx = 0;
			moveDy = 0;
			facingRight = true;
			moveTimer = 0;
			jumping = false;
			falling = false;
			climbing = false;
			animTick = 0;
			bossActive = 0;
			posX = startX;
			posY = startY;
			pixelX = posX << TS;
			pixelY = posY << TS;
			anchorX = startX;
			anchorY = startY;
			entryPortal = -1;
			activePortal = -1;
			updateAnimation(posX, posY);
		}
		invulnTicks = 64;
		idleDelay = 200 + randomInt(120);
		fastCamera = false;
		cameraPanning = false;
		sparkOnArrival = false;
		cameraOffX = 0;
		computeCameraTarget();
		// At level start the camera jumps to its target instead of panning. Redrawing and culling
		// then use this position.
		cameraX = targetX;
		cameraY = targetY;
		clearBuffer();
		redrawArea(cameraX, cameraY);
		collectVisibleEntities();
		collectNearbyEnemies();
		collectNearbyItems();
		checkWin();
		spawnSpark((byte) 24, posX, posY - 6, (byte) 0, (byte) 0);
		busyFlag = false;
	}
}

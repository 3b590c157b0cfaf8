import com.samsung.util.AudioClip;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/** Main game canvas: holds the game state and runs the per-frame update, movement and collision code. */
public final class PuzzleCanvas extends Canvas implements Runnable {
    /** Map tile size in pixels. */
    private int tileWidth = 32;
    private int tileHeight = 32;
    /** Collision cell size in pixels. */
    private int cellWidth = 16;
    private int cellHeight = 16;
    private int hitOffsetX = 8;
    private int hitOffsetY = 8;
    /** Fixed-point shift between sub-pixel and pixel coordinates. */
    private int tileShift = 4;
    public String[] strings = null;
    public String title = null;
    private AudioClip audioClip = null;
    public byte mode;
    private PuzzleWorld main;
    private int w;
    private int h;
    private int phase;
    public boolean paused = false;
    public boolean exitRequested = false;
    private int boardOffsetX;
    private int boardOffsetY;
    private boolean upPressed;
    private boolean downPressed;
    private boolean leftHeld;
    private boolean fireReleased;
    private boolean fireHeld;
    private boolean backPending;
    private boolean backPressed;
    private int playerScore;
    private int playerLevel;
    private int playerLives;
    private int bonusScore;
    private int stepCount;
    private int playerX;
    private int playerY;
    private int anchorX;
    private int anchorY;
    private int bottomLimit;
    private int pixelX;
    private int pixelY;
    private int levelNumber;
    private int moveDy;
    private int animFrame;
    private int goalTime;
    private int bestScore;
    private int animationTick;
    private int animTick;
    private boolean blinkState;
    private boolean hasBoots;
    private boolean facingRight;
    private boolean blocked2;
    private boolean lastPushMode;
    private int climbTicks;
    private int lives;
    private byte[] itemCounts = new byte[10];
    private byte animFrame2;
    private boolean dragging2;
    private int dragStartX;
    private int dragStartY;
    private int dragDelta;
    private boolean selecting;
    private int effectX;
    private int bestMoves;
    private byte direction2;
    private byte effectVX;
    private byte effectVY;
    private byte frameIndex;
    private byte enemyTick;
    private int bonusPoints;
    private int bonusSeconds;
    private int penaltyPoints;
    private int bonusCount;
    private byte exitOpen;
    private byte animFrame3;
    private byte shotTick;
    private int lastTileB;
    private int bonusCarry;
    private int comboCarry;
    private int portalExtraY;
    private byte blinkToggle;
    private byte blinkTick;
    private int barrierX;
    private int barrierY;
    private byte difficulty;
    private byte[] barrierSides = new byte[4];
    private boolean gridReady;
    public int boardX;
    public int level;
    public int boardHeight;
    public int cellSize;
    public int cellOffsetY;
    public int cellY2;
    public int marginTop;
    public int bombs;
    public int health;
    public int ammo;
    public int animGroup;
    public byte difficulty2;
    public byte mouseRow;
    public byte motionPhase;
    public byte difficulty3;
    public byte dirLeft;
    public byte destRow;
    public byte controlScheme;
    public byte mapIndex;
    public boolean facingLeft;
    public boolean airborne;
    public boolean fullScreen;
    public boolean canJump;
    public boolean canWalk;
    public boolean canStand;
    public boolean debugDraw;
    public boolean blocked;
    private boolean mapDirty;
    private int spawnCountdown;
    private byte hintCol;
    private byte hintRow;
    private int idleTicks;
    private int introTimer;
    private int frameCount;
    private byte[] bonusTimers = new byte[5];
    private boolean bonusPending;
    private byte bonusTimer;
    private int cameraX;
    private int cameraY;
    private int cameraOffX;
    private int shakeTime;
    private int bannerY;
    private long elapsedMs2;
    private long pauseMillis;
    private long lastTickMillis;
    private boolean dirtyFlag;
    private int fadeLevel;
    private byte nextScreen;
    private byte[][] cellGrid;
    private long[] occupancy;
    private byte[] blockTypes;
    private byte[] blockKinds;
    private int[] blockX;
    private int[] blockY;
    private byte[] drawOrder;
    private byte[] activeIds;
    private int dirtyCount;
    private int activeCount;
    private long timeLimitMs;
    private byte gameFlags;
    private int mapCols;
    private int mapRows;
    private int viewWidth;
    private int viewHeight;
    private Image background;
    private boolean busyFlag = false;
    private boolean cameraFrozen = false;
    private boolean needsRedraw = false;
    private boolean commandPending = false;
    private byte blinkTimer;

    /**
     * Folds the running interval into elapsedMs2. pauseMillis is left unchanged, so resumeClock
     * must run before the next interval is counted.
     */
    private final void pauseClock() {
        this.elapsedMs2 += System.currentTimeMillis() - this.pauseMillis;
    }

    private final void resumeClock() {
        this.pauseMillis = System.currentTimeMillis();
    }

    /**
     * Returns true when this tick changed state, and false when waiting or exiting. Any Throwable
     * ends in showErrorAndExit and false.
     */
    public final boolean tick() {
        // Lets other threads run before this frame's work.
        Thread.yield();
        try {
            if (this.nextScreen > 0) {
                advanceWipe();
            }
            // While needsRedraw is set only the menu runs; game time and the player are frozen.
            if (this.needsRedraw) {
                return updateMenu() || this.nextScreen > 0;
            }
            switch (this.phase) {
                case 0:
                    startGame2();
                    return true;
                case 1:
                    if (this.bonusPending) {
                        // The pending bonus screen waits for back or fire and swallows that key.
                        // It returns false on idle ticks.
                        if (this.backPending || this.backPressed || this.fireHeld) {
                            this.fireHeld = false;
                            this.backPressed = false;
                            this.backPending = false;
                            this.bonusPending = false;
                            return true;
                        }
                        return false;
                    }
                    // The menu opens only when no wipe is running.
                    if (this.commandPending && this.backPressed && this.nextScreen == 0) {
                        this.backPressed = false;
                        showMenu((byte) 1);
                        return true;
                    }
                    if (this.busyFlag) {
                        if (this.fireHeld || this.backPending) {
                            this.backPending = false;
                            this.backPressed = false;
                            this.fireHeld = false;
                            this.leftHeld = false;
                            this.fireReleased = false;
                            this.upPressed = false;
                            this.downPressed = false;
                            this.busyFlag = false;
                            // The busy screen was dismissed, so a fresh clock interval starts
                            // here.
                            resumeClock();
                            return true;
                        }
                        return this.nextScreen > 0;
                    }
                    if (this.blinkTimer > 0) {
                        this.blinkTimer = (byte)(this.blinkTimer - 1);
                    }
                    if (this.bonusTimer > 0) {
                        this.bonusTimer = (byte)(this.bonusTimer - 1);
                    }
                    // Unfrozen, only back toggles the frozen camera; frozen, back or fire release
                    // it. Nothing toggles while dragging2 is set.
                    if (!this.dragging2 && (
                            (!this.cameraFrozen && this.backPending) || (
                                    this.cameraFrozen && (this.backPending || this.fireHeld)))) {
                        this.fireHeld = false;
                        this.backPending = false;
                        this.cameraFrozen = !this.cameraFrozen;
                        if (!this.cameraFrozen) {
                            startCameraFollow(false);
                        }
                        showMessage((byte)75, new StringBuffer().append(this.strings[30]).append(this.cameraFrozen ? this.strings[31] : this.strings[32]).toString(), (byte)1);
                    }
                    if (!this.cameraFrozen && !this.dragging2) {
                        updateBobbing();
                        updateSprites2();
                        updateEffects();
                        updatePlayer();
                        this.lastTickMillis = System.currentTimeMillis();
                        // The elapsed time is the folded intervals plus the running one since
                        // pauseMillis. dirtyFlag stays set once the limit is reached.
                        if (!this.dirtyFlag &&
                                this.lastTickMillis - this.pauseMillis + this.elapsedMs2 >= this.timeLimitMs)
                            this.dirtyFlag = true;
                        updateSprites();
                        for (int i = 0; i < 5; i++) {
                            if (this.bonusTimers[i] > 0)
                                this.bonusTimers[i] = (byte)(this.bonusTimers[i] - 1);
                        }
                    } else if (this.cameraFrozen) {
                        // Frozen mode pans the camera target 16 px per tick with the direction
                        // keys, then clamps it.
                        if (this.leftHeld) {
                            this.shakeTime -= 16;
                        } else if (this.fireReleased) {
                            this.shakeTime += 16;
                        } else if (this.upPressed) {
                            this.bannerY -= 16;
                        } else if (this.downPressed) {
                            this.bannerY += 16;
                        }
                        clampCameraTarget();
                    }
                    if (this.shakeTime == this.cameraX && this.bannerY == this.cameraY) {
                        return true;
                    }
                    moveCameraTowardTarget();
                    return true;
                case 3:
                    return tickTitle() || this.nextScreen > 0;
                case 2:
                    this.main.destroyApp(true);
                    return false;
                case 4:
                    return updateScroll();
                case 6:
                    return handleInputTick();
                case 7:
                    return handleActionPress() || this.nextScreen > 0;
                case 8:
                    return advanceAnimation();
                case 9:
                    return handleMenuNav();
                case 10:
                    return updateTransition();
                case 11:
                    // Fade out, hold, then fade back in and release the background image
                    if (this.nextScreen == -1) {
                        // Fading from 0 to 255 in steps of 5 takes 51 ticks, followed by a 40-tick
                        // hold and a 51-tick fade back.
                        this.fadeLevel += 5;
                        if (this.fadeLevel >= 255) {
                            this.nextScreen = -2;
                            this.fadeLevel = 255;
                            this.animationTick = 0;
                        }
                    } else if (this.nextScreen == -2) {
                        this.animationTick++;
                        if (this.animationTick >= 40)
                            this.nextScreen = -3;
                    } else {
                        this.fadeLevel -= 5;
                        if (this.fadeLevel <= 0) {
                            this.nextScreen = 0;
                            this.fadeLevel = 0;
                            this.background = null;
                            this.phase = 0;
                            // The break leaves the switch, so the tick that finishes the fade
                            // returns false with phase 0.
                            break;
                        }
                    }
                    return true;
            }
        } catch (Throwable t) {
            showErrorAndExit();
        }
        return false;
    }

    /** Tests the moved position and, if it is blocked, tries backing out the X step, then the Y step, then both. The accepted position and velocity are left in the try slots {@code playerScore/playerLevel/playerLives/bonusScore}; returns true when the move had to be adjusted. */
    private final boolean tryMove(int nx, int ny, int mx, int my) {
        this.playerScore = nx;
        this.playerLevel = ny;
        this.playerLives = mx;
        this.bonusScore = my;

        if (!isBlockedAtTry()) {
            return false; // full move is free
        }

        // Undo the X step
        if (mx != 0) {
            this.playerScore -= mx;
            if (!isBlockedAtTry()) {
                // Only the X step is undone here, so horizontal speed is zeroed and vertical speed
                // is kept.
                this.playerLives = 0;
                return true;
            }
            this.playerScore = nx;
        }

        // Undo the Y step
        if (my != 0) {
            if (my < 0) {
                // Moving up: align Y to the next cell boundary
                int aboveTileY = ny >> this.tileShift;
                if (aboveTileY / this.cellHeight * this.cellHeight != aboveTileY) {
                    // Snaps Y down to the next cell boundary, just under the ceiling. Example: ny
                    // 600 is 37 px; 37/16*16 = 32 is not 37, so Y becomes 48 px, which is 768
                    // sub-pixels. The multiply binds tighter than the shift.
                    this.playerLevel = ((aboveTileY / this.cellHeight) + 1) * this.cellHeight << this.tileShift;
                }
                // Vertical speed is dropped for the aligned try. If that try is blocked too, the
                // original speed and Y are restored before the plain Y undo.
                this.bonusScore = 0;
                if (!isBlockedAtTry()) {
                    return true;
                }
                this.bonusScore = my;
                this.playerLevel = ny;
            }
            this.playerLevel -= my;
            if (!isBlockedAtTry()) {
                this.bonusScore = 0;
                return true;
            }
            this.playerLevel = ny;
        }

        // Undo both steps
        this.playerScore -= mx;
        this.playerLevel -= my;
        if (!isBlockedAtTry()) {
            this.bonusScore = 0;
            this.playerLives = 0;
            return true;
        }
        // Every fallback was blocked, so the attempted position is restored and false is returned.
        // The caller then keeps the full, unadjusted move.
        this.playerScore = nx;
        this.playerLevel = ny;
        return false;
    }

    /** Collision test at the try position against the occupancy bit columns under the player. Moving up checks several multi-cell patterns; otherwise only the floor bits. */
    private final boolean isBlockedAtTry() {
        boolean found = false;
        int k = 0;
        // The hit box starts hitOffsetX pixels into the sprite, and the two cell columns cellX and
        // cellX+1 are tested. occupancy must therefore hold index cellX+1.
        int cellX = ((this.playerScore >> this.tileShift) + this.hitOffsetX) / this.cellWidth;
        // Rounds the pixel Y up to a row and subtracts one. Sub-pixel 768 (48 px) gives row 2 and
        // 784 (49 px) gives row 3; anything at or above 0 px gives -1.
        int cellY = (((this.playerLevel >> this.tileShift) + this.cellHeight) - 1) / this.cellHeight - 1;
        if (this.bonusScore < 0) { // rising
            long mask = 15L << cellY;
            long maskB = 3L << cellY;
            long maskC = 6L << cellY;
            long maskD = 12L << cellY;
            long maskE = 7L << cellY;
            long maskF = 14L << cellY;
            long maskG = 11L << cellY;
            do {
                long bits = this.occupancy[cellX + k] & mask;
                // The four-row window blocks only on these exact bit patterns. A lone occupied row
                // (1, 2, 4 or 8) and the patterns 5, 9, 10 and 13 let a rising player through.
                if (bits == mask || bits == maskB || bits == maskC || bits == maskD || bits == maskE || bits == maskF || bits == maskG) {
                    return true;
                }
            } while (++k < 2);
            return found;
        } else { // falling or standing
            // Blocked when rows cellY+1 and cellY+2 are both set, or when only cellY+2 is set. Row
            // cellY+1 alone does not stop the move.
            long mask = 6L << cellY;
            long maskB = 4L << cellY;
            // Java masks a long shift count to its low 6 bits. A cellY of -1 therefore shifts by
            // 63, which pushes both patterns out to zero; they then fall back to testing bit 0.
            if (mask == 0) {
                mask = 1;
            }
            if (maskB == 0) {
                maskB = 1;
            }
            do {
                long bits = this.occupancy[cellX + k] & mask;
                if (bits == mask || bits == maskB) {
                    found = true;
                    break;
                }
            } while (++k < 2);
        }
        return found;
    }

    /** True when {@code py} lies on a cell row boundary and one of the two cells under the player has a floor bit set. */
    private final boolean isGroundAt(int px, int py) {
        int row = py / this.cellHeight;
        // Ground only counts on an exact row boundary, so a player part-way through a cell is
        // treated as airborne.
        if (row * this.cellHeight != py) {
            return false;
        }
        int cellX = (px + this.hitOffsetX) / this.cellWidth;
        // The sprite is two 16-px rows tall, so bit row+2 is the row under its feet. Example: py
        // 48 gives row 3 and tests bit 5 (pixels 80..95), just below the bottom edge at 79.
        long mask = 4L << row;
        if ((this.occupancy[cellX] & mask) != 0) {
            return true; // left foot on ground
        }
        if ((this.occupancy[cellX + 1] & mask) != 0) {
            return true; // right foot on ground
        }
        return false;
    }

    /** Picks the player's animation row and frame for the air, ground and pushing states, then updates the frame offset and the sub-frame counter. */
    private final void updateAnimation(int x, int y) {
        if (!this.blocked2) {
            // In the air: frame follows the vertical direction
            if (this.stepCount == 0 && y != this.playerY) {
                if (y > this.playerY) {
                    this.animFrame++;
                    if (this.animFrame > 1)
                        this.animFrame = 1;
                } else {
                    if (this.animFrame < 2) {
                        this.animFrame = 2;
                    } else {
                        this.animFrame++;
                    }
                    if (this.animFrame > 2)
                        this.animFrame = 2;
                }
            } else if (this.animFrame > 2) {
                this.animFrame = 2;
            }
            // The right-facing goalTime is always 32 more than the left-facing one for the same
            // state.
            if (this.facingRight) {
                this.goalTime = 224;
            } else {
                this.goalTime = 192;
            }
        } else if (this.animTick <= 0) {
            if (this.levelNumber == 0) {
                if (this.hasBoots) {
                    // Landing animation, then back to standing
                    if (this.stepCount == 0) {
                        this.animFrame++;
                        if (this.animFrame > 3) {
                            this.hasBoots = false;
                            this.animFrame = 0;
                            if (this.facingRight) {
                                this.goalTime = 32;
                            } else {
                                this.goalTime = 0;
                            }
                        }
                    } else if (this.facingRight) {
                        this.goalTime = 224;
                    } else {
                        this.goalTime = 192;
                    }
                } else {
                    this.animFrame = 0;
                    if (this.facingRight) {
                        this.goalTime = 32;
                    } else {
                        this.goalTime = 0;
                    }
                }
            } else {
                if (this.hasBoots) {
                    this.animFrame = 0;
                    this.hasBoots = false;
                }
                if (this.stepCount == 0 && x != this.playerX) {
                    this.animFrame++;
                }
                // Speeds up to 48 use the seven-frame walk at 0/32. Faster speeds use the
                // six-frame cycle at 64/96.
                if (Math.abs(this.levelNumber) <= 48) {
                    if (this.animFrame > 6) {
                        this.animFrame = 0;
                    }
                    if (this.facingRight) {
                        this.goalTime = 32;
                    } else {
                        this.goalTime = 0;
                    }
                } else {
                    if (this.animFrame > 5) {
                        this.animFrame = 0;
                    }
                    if (this.facingRight) {
                        this.goalTime = 96;
                    } else {
                        this.goalTime = 64;
                    }
                }
            }
        } else if (!this.lastPushMode) {
            if (this.stepCount == 0 && x != this.playerX) {
                this.animFrame++;
            }
            if (this.animFrame > 5) {
                this.animFrame = 0;
            }
            if (this.facingRight) {
                this.goalTime = 160;
            } else {
                this.goalTime = 128;
            }
        }
        this.bestScore = this.animFrame * this.tileHeight;
        // stepCount cycles 0, 1, 2, so frames advance on one tick in three.
        this.stepCount++;
        if (this.stepCount > 2) {
            this.stepCount = 0;
        }
    }

    /** Starts the item-use pose: sets the idle counters, shows frame 7 for the current facing and stops horizontal motion. */
    private final void resetPose() {
        // idleTicks 2 routes the next frames through updateIntro. levelNumber 0 stops horizontal
        // motion.
        this.idleTicks = 2;
        this.introTimer = 0;
        this.frameCount = 0;
        this.animFrame = 7;
        if (this.facingRight) {
            this.goalTime = 96;
        } else {
            this.goalTime = 64;
        }
        this.bestScore = this.animFrame * this.tileHeight;
        this.levelNumber = 0;
    }

    /** Per-frame player step: input, velocity and collision, gravity, animation and the follow-up checks after the player moved. */
    private final void updatePlayer() {
        // The camera leads toward the facing side by 4 px per tick, up to a quarter of the view
        // width.
        if (this.facingRight) {
            if (this.cameraOffX < this.viewWidth >> 2)
                this.cameraOffX += 4;
        } else if (this.cameraOffX > -(this.viewWidth >> 2)) {
            this.cameraOffX -= 4;
        }
        if (this.animationTick > 0) {
            this.animationTick--;
        }
        // While idleTicks is non-zero (set by resetPose), input and movement are skipped.
        if (this.idleTicks != 0) {
            updateIntro();
            computeCameraTarget();
            return;
        }
        if (this.blinkState) {
            if (this.climbTicks > 0) {
                findClearSpot();
            } else {
                buildStatusText(-1);
            }
            return;
        }
        int oldX = this.playerX;
        int oldY = this.playerY;
        int oldGoal = this.goalTime;
        int oldBest = this.bestScore;
        boolean applyFriction = true;
        boolean blockedMove = false;
        boolean reset = false;
        if (this.animTick <= 0) {
            if (this.upPressed) {
                if (this.blocked2) {
                    this.animFrame = 0;
                    // -96 sub-pixels is 6 px per tick upward. It is applied only while on the
                    // ground.
                    this.moveDy = -96;
                }
            } else if (this.fireReleased) {
                this.facingRight = true;
                applyFriction = false;
                // Starting from rest, or reversing, jumps straight to 16, then adds 4 up to 64.
                // Example: 16, 20, … reaches 64 after 13 ticks.
                if (this.levelNumber <= 0) {
                    this.levelNumber += 16;
                } else if (this.levelNumber < 64) {
                    this.levelNumber += 4;
                }
            } else if (this.leftHeld) {
                this.facingRight = false;
                applyFriction = false;
                if (this.levelNumber >= 0) {
                    this.levelNumber -= 16;
                } else if (this.levelNumber > -64) {
                    this.levelNumber -= 4;
                }
            } else if (this.downPressed) {
                this.downPressed = false;
                selectNextItem();
                reset = true;
            } else if (this.fireHeld) {
                if (this.blocked2 && this.lives != -1 && this.itemCounts[this.lives] > 0) {
                    boolean canUse = true;
                    // Items 3, 4 and 5 cannot be used while the projectile is live (bonusPoints
                    // not -1). Item 8 is refused while any active block has kind 7 or 8.
                    if (this.bonusPoints != -1 && (this.lives == 3 || this.lives == 4 || this.lives == 5)) {
                        canUse = false;
                    } else if (this.lives == 8) {
                        int slot = 0;
                        while (canUse && slot < this.activeCount) {
                            byte kind = this.blockKinds[this.activeIds[slot]];
                            if (kind == 7 || kind == 8) {
                                canUse = false;
                            }
                            slot++;
                        }
                    }
                    if (canUse) {
                        resetPose();
                        return;
                    }
                }
                this.fireHeld = false;
            }
            if (this.levelNumber != 0 || this.moveDy != 0) {
                // Samples the tile under the sprite's centre. Both the column and the row are
                // range-checked before indexing cellGrid.
                int col = (this.playerX + this.cellWidth) / this.tileWidth;
                int row = (this.playerY + this.cellHeight) / this.tileHeight;
                if (col >= 0 && col < this.mapCols && row >= 0 && row < this.mapRows &&
                        this.cellGrid[row][col] == 4) {
                    // tile type 4 limits speed
                    if (this.levelNumber > 48) {
                        this.levelNumber = 48;
                    } else if (this.levelNumber < -48) {
                        this.levelNumber = -48;
                    }
                    // Only upward speed faster than -96 is limited; the normal jump is already
                    // -96.
                    if (this.moveDy < -96) {
                        this.moveDy = -96;
                    }
                }
                int speedX = this.levelNumber;
                this.pixelX += this.levelNumber;
                this.pixelY += this.moveDy;
                // On true the try slots hold the corrected position and speeds; on false the full
                // move stands as already added to pixelX and pixelY.
                if (tryMove(this.pixelX, this.pixelY, this.levelNumber, this.moveDy)) {
                    this.pixelX = this.playerScore;
                    this.pixelY = this.playerLevel;
                    this.levelNumber = this.playerLives;
                    this.moveDy = this.bonusScore;
                    blockedMove = true;
                }
                // Sub-pixel values are 16 per pixel (tileShift 4). For example, a speed of 16
                // moves one pixel per tick.
                this.playerX = this.pixelX >> this.tileShift;
                this.playerY = this.pixelY >> this.tileShift;
                boolean wasBlocked = this.blocked2;
                this.blocked2 = isGroundAt(this.playerX, this.playerY);
                // Landing clears horizontal speed and the held jump, so a new jump needs a fresh
                // press. Frame 3 with hasBoots starts the landing pose.
                if (!wasBlocked && this.blocked2) {
                    this.levelNumber = 0;
                    this.upPressed = false;
                    this.hasBoots = true;
                    this.animFrame = 3;
                    this.animFrame2 = -1;
                }
                // Ground friction removes 8 per tick without direction input, so full speed 64
                // stops in 8 ticks.
                if (applyFriction && this.blocked2) {
                    if (this.levelNumber > 0) {
                        this.levelNumber -= 8;
                        if (this.levelNumber < 0)
                            this.levelNumber = 0;
                    } else if (this.levelNumber < 0) {
                        this.levelNumber += 8;
                        if (this.levelNumber > 0)
                            this.levelNumber = 0;
                    }
                }
                // A blocked X step zeroes the speed, so holding a direction against a wall gives
                // exactly ±16 every tick. A run into the wall at higher speed starts no push on
                // that tick.
                if ((this.leftHeld || this.fireReleased) && blockedMove && this.blocked2 &&
                        Math.abs(speedX) == 16) {
                    // pushing against a wall
                    tryPushChain(this.facingRight, false, false);
                }
            }
            updateAnimation(oldX, oldY);
        } else {
            if (!this.lastPushMode) {
                // The non-push action slides the player 2 px per tick in the facing direction
                // without a collision test.
                int step = this.facingRight ? (2 << this.tileShift) : (-2 << this.tileShift);
                this.pixelX += step;
                this.playerX = this.pixelX >> this.tileShift;
                updateAnimation(oldX, oldY);
            }
            this.animTick--;
            // In push mode the selected item is applied on the last push tick, and only if fire is
            // still held.
            if (this.lastPushMode && this.animTick == 0 && this.fireHeld) {
                applyAction(this.lives);
            }
        }
        if (!this.blocked2) {
            // Gravity is added only while moveDy is below 64. From a -96 jump with +8 steps that
            // is 20 ticks.
            if (this.moveDy < 64) {
                if (!this.upPressed) {
                    this.moveDy += 8;
                } else {
                    // Holding up halves gravity and keeps adding air speed toward the facing side,
                    // up to ±64.
                    this.moveDy += 4; // holding jump: lighter gravity and air control
                    if (this.facingRight) {
                        if (this.levelNumber < 64)
                            this.levelNumber += 4;
                    } else if (this.levelNumber > -64) {
                        this.levelNumber -= 4;
                    }
                }
            }
        } else {
            // Keeps the last pixel position where the player stood on ground.
            this.anchorX = this.playerX;
            this.anchorY = this.playerY;
        }
        if (this.playerY > this.bottomLimit) {
            triggerAlarm();
            reset = true;
        }
        computeCameraTarget();
        // The follow-up checks run only if the position itself changed; a pose change alone skips
        // them.
        if (reset || this.playerX != oldX || this.playerY != oldY || this.goalTime != oldGoal || this.bestScore != oldBest) {
            if (this.playerX != oldX || this.playerY != oldY) {
                checkEnemyCollision();
                collectItemUnderPlayer();
                stepToNeighbor();
            }
        }
    }

    /** Redraws the border tiles for the current camera and refreshes the visible entity lists when the camera has crossed a cell. */
    private final void updateCamera(int x, int y) {
        redrawBorderTiles(this.cameraX, this.cameraY);
        // The entity lists are rebuilt only when the camera crosses a cell boundary; the border
        // tiles are redrawn every time.
        if (this.cameraX / this.cellWidth != x / this.cellWidth ||
                this.cameraY / this.cellHeight != y / this.cellHeight) {
            collectVisibleEntities();
            collectNearbyEnemies();
            collectNearbyItems();
        }
    }

    /** Selects the next owned item after the current one, skipping slots 0, 7 and 9; selects none when no other item is owned. */
    private final void selectNextItem() {
        if (this.lives == -1) {
            for (int i = 0; i < 10; i++) {
                if (i != 0 && i != 7 && i != 9 && this.itemCounts[i] > 0) {
                    this.lives = i;
                    drawToolbar((byte) -1);
                    return;
                }
            }
        } else {
            int next = this.lives;
            // The tenth step lands back on the current slot, so a sole owned item stays selected.
            // The selection becomes -1 only when none of slots 1–6 and 8 has a count.
            for (int i = 0; i < 10; i++) {
                if (++next >= 10)
                    next = 0;
                if (next != 0 && next != 7 && next != 9 && this.itemCounts[next] > 0) {
                    this.lives = next;
                    drawToolbar((byte) -1);
                    return;
                }
            }
            this.lives = -1;
            drawToolbar((byte) -1);
        }
    }

    /** Every sixth frame advances the ping-pong and four-step animation counters and repaints tile types 60, 5 and 83. */
    private final void updateBobbing() {
        // Runs once per 6 frames. dragStartX ping-pongs 2, 1, 0, 1 and dragStartY cycles 0..3.
        if (this.dragDelta == 0) {
            if (this.selecting) {
                this.dragStartX++;
                if (this.dragStartX > 2) {
                    this.dragStartX = 1;
                    this.selecting = false;
                }
            } else {
                this.dragStartX--;
                if (this.dragStartX < 0) {
                    this.dragStartX = 1;
                    this.selecting = true;
                }
            }
            this.dragStartY++;
            if (this.dragStartY > 3)
                this.dragStartY = 0;
            repaintTileType((short) 60);
            repaintTileType((short) 5);
            repaintTileType((short) 83);
        }
        this.dragDelta++;
        if (this.dragDelta >= 6)
            this.dragDelta = 0;
    }

    /** Axis-aligned rectangle overlap test. */
    private final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are inclusive, so rectangles that only touch side by side do not overlap.
        int right1 = x1 + w1 - 1;
        int right2 = x2 + w2 - 1;
        int bottom1 = y1 + h1 - 1;
        int bottom2 = y2 + h2 - 1;
        if (bottom1 < y2)
            return false;
        if (y1 > bottom2)
            return false;
        if (right1 < x2)
            return false;
        return x1 <= right2;
    }

    /** True when the map tile under the given pixel position is of type 4 or 5. */
    private final boolean isHazardAt(int x, int y) {
        // Unlike tileAt, there is no range check here. The position must lie inside the map.
        int col = (x + this.cellWidth - 1) / this.tileWidth;
        int row = (y + this.cellHeight - 1) / this.tileHeight;
        byte cell = this.cellGrid[row][col];
        return (cell == 5 || cell == 4);
    }

    /** Returns the tile at the given column and row, or -1 outside the map. */
    private final short tileAt(int col, int row) {
        if (col >= 0 && col < this.mapCols && row >= 0 && row < this.mapRows) {
            return this.cellGrid[row][col];
        }
        return -1;
    }

    /** Starts the four-cell probe effect at the given position if the first cell is free, on ground and not of tile type 4 or 5. */
    private final boolean beginProbe(int x, int probeY, boolean rightward) {
        this.difficulty = -1;
        this.gridReady = rightward;
        // Leftward, the four cells end at x instead of starting there. Only the cell at x is
        // tested on start.
        this.barrierX = rightward ? x : x - 3 * this.cellWidth;
        this.barrierY = probeY;
        for (int k = 0; k < 4; k++) {
            this.barrierSides[k] = -1;
        }
        if (!isWalkable(x, this.barrierY) || !isGroundAt(x, this.barrierY) || isHazardAt(x, this.barrierY)) {
            this.barrierX = -1;
            return false;
        }
        return true;
    }

    /** Starts the projectile with the given kind, sub-pixel position and velocity. */
    private final void spawnProjectile(byte kind, int startX, int startY, int stepX, int stepY) {
        this.animFrame3 = 0;
        this.exitOpen = kind;
        this.bonusPoints = startX;
        this.bonusSeconds = startY;
        this.penaltyPoints = stepX;
        this.bonusCount = stepY;
    }

    /** Starts the spark effect with the given duration, position and per-frame motion. */
    private final void spawnSpark(byte kind, int x, int y, byte vx, byte vy) {
        this.direction2 = kind;
        this.effectX = x;
        this.bestMoves = y;
        this.effectVX = vx;
        this.effectVY = vy;
    }

    /** Per-frame update of the hint timer, animation counters, the enemy shot, the spark, the player's projectile and the probe effect. */
    private final void updateEffects() {
        if (this.hintRow > 0) {
            this.hintRow--;
        } else {
            this.hintCol = -1;
        }
        this.spawnCountdown--;
        // The next hint comes 50 + randomInt(150) ticks later and stays for 5 ticks.
        if (this.spawnCountdown <= 0) {
            this.spawnCountdown = 50 + randomInt(150);
            this.hintCol = (byte)(randomInt(this.gameFlags) >> 1);
            this.hintRow = 5;
        }
        // blinkTick cycles 0..6, so blinkToggle flips every 7 frames.
        if (this.blinkTick == 0) {
            this.blinkToggle = (byte)((this.blinkToggle + 1) % 2);
        }
        this.blinkTick++;
        if (this.blinkTick > 6) {
            this.blinkTick = 0;
        }
        if (this.lastTileB != -1) {
            this.lastTileB += this.comboCarry;
            this.bonusCarry += this.portalExtraY;
            int px = this.lastTileB >> this.tileShift;
            int py = this.bonusCarry >> this.tileShift;
            // The enemy shot hurts only outside the blinkState and animationTick periods.
            if (!this.blinkState && this.animationTick <= 0 && rectsOverlap(this.playerX + this.hitOffsetX, this.playerY, this.cellWidth, this.tileHeight, px, py, this.cellWidth, this.cellHeight)) {
                this.lastTileB = -1;
                triggerAlarm();
            } else if (px >= this.cameraX - this.cellWidth && px <= this.cameraX + this.viewWidth && py >= this.cameraY - this.cellHeight && py <= this.cameraY + this.viewHeight) {
                int col = px / this.cellWidth;
                int row = py / this.cellHeight;
                long mask = 3L << row;
                // occupancy has two cell columns per map column (32-px tiles, 16-px cells), hence
                // the mapCols << 1 limit.
                if (col < 0 || col >= this.mapCols << 1 || (this.occupancy[col] & mask) != 0) {
                    this.lastTileB = -1;
                }
            } else {
                this.lastTileB = -1;
            }
        }
        // enemyTick cycles 0..3. This frame step and the probe step below both run on one tick in
        // four.
        if (this.enemyTick == 0) {
            this.frameIndex = (byte)((this.frameIndex + 1) % 4);
        }
        this.enemyTick++;
        if (this.enemyTick > 3) {
            this.enemyTick = 0;
        }
        if (this.direction2 > 0) {
            this.effectX += this.effectVX;
            this.bestMoves += this.effectVY;
            this.direction2--;
            // A moving spark that runs out stops where it is and holds for 12 more frames.
            if (this.direction2 <= 0 && (this.effectVX != 0 || this.effectVY != 0)) {
                this.effectVY = 0;
                this.effectVX = 0;
                this.direction2 = 12;
            }
        }
        if (this.bonusPoints != -1) {
            // Kind 0 alternates 2 frames every 7 ticks; other kinds cycle 4 frames every 4 ticks.
            if (this.shotTick == 0) {
                this.animFrame3 = (byte)((this.animFrame3 + 1) % (this.exitOpen == 0 ? 2 : 4));
            }
            this.shotTick++;
            if (this.shotTick > (this.exitOpen == 0 ? 6 : 3)) {
                this.shotTick = 0;
            }
            this.bonusPoints += this.penaltyPoints;
            this.bonusSeconds += this.bonusCount;
            // Only kind 0 falls, gaining 8 per tick up to 96.
            if (this.exitOpen == 0 && this.bonusCount < 96) {
                this.bonusCount += 8;
            }
            int px = this.bonusPoints >> this.tileShift;
            int py = this.bonusSeconds >> this.tileShift;
            if (px >= (this.cameraX - this.boardOffsetX) + this.tileWidth && px <= (this.cameraX + this.viewWidth) + this.boardOffsetX - this.tileWidth && py >= this.cameraY - this.boardOffsetY && py <= this.cameraY + this.viewHeight + this.boardOffsetY) {
                int col = px / this.cellWidth;
                long mask = 3L << (py / this.cellHeight);
                if (col >= 0 && col < this.mapCols << 1) {
                    if ((this.occupancy[col] & mask) != 0) {
                        if (this.exitOpen == 0) {
                            // A leftward shot is shifted back by hitOffsetX. The row above the hit
                            // is aligned to a cell boundary before probing.
                            if (this.itemCounts[3] < 2 || !beginProbe(px - (this.penaltyPoints >= 0 ? 0 : this.hitOffsetX), (py - this.cellHeight) / this.cellHeight * this.cellHeight, this.penaltyPoints >= 0)) {
                                spawnSpark((byte) 12, px, py, (byte) 0, (byte) 0);
                            }
                        } else {
                            spawnSpark((byte) 12, px, py, (byte) 0, (byte) 0);
                            // Kind 2 remaps only the first overlapping block of type above 9 in
                            // drawOrder, then marks the map dirty.
                            if (this.exitOpen == 2) {
                                for (int k = 0; k < this.dirtyCount; k++) {
                                    byte id = this.drawOrder[k];
                                    if (this.blockTypes[id] > 9 && rectsOverlap(this.blockX[id], this.blockY[id], this.tileWidth, this.tileHeight, px, py, this.cellWidth, this.cellHeight)) {
                                        this.blockTypes[id] = (byte)remapIndex((int) this.blockTypes[id]);
                                        this.mapDirty = true;
                                        break;
                                    }
                                }
                            }
                        }
                        this.bonusPoints = -1;
                    }
                } else {
                    this.bonusPoints = -1;
                }
            } else {
                this.bonusPoints = -1;
            }
        }
        if (this.enemyTick == 0) {
            if (this.barrierX != -1) {
                // difficulty starts at -1, so the first step shows 0. The probe ends when it
                // reaches 10.
                this.difficulty++;
                if (this.difficulty >= 10) {
                    this.barrierX = -1;
                } else {
                    int hits = 0;
                    boolean blockedFlag = false;
                    // Cells after the first unusable one stay off
                    for (int slot = 0; slot < 4; slot++) {
                        // The wave spreads from the starting cell in the direction of travel.
                        int index = this.gridReady ? slot : (3 - slot);
                        int probeX = this.barrierX + index * this.cellWidth;
                        byte value;
                        // Once one cell fails, every later cell stays -1 for this step.
                        if (blockedFlag || !isWalkable(probeX, this.barrierY) || !isGroundAt(probeX, this.barrierY) || isHazardAt(probeX, this.barrierY)) {
                            value = -1;
                            blockedFlag = true;
                        } else if ((value = (byte)(this.difficulty - slot)) > 3) {
                            // The value rises by one per step and then falls back. Example: at
                            // difficulty 5, slots 0..3 give 1, 2, 3, 2. Slots the wave has not
                            // reached yet get negative values.
                            value = (byte)(6 - value);
                        }
                        this.barrierSides[index] = value;
                    }
                }
            }
        }
    }

    /** True when the cell column is inside the map and the two occupancy bits at the given pixel row are clear. */
    private final boolean isWalkable(int x, int y) {
        // Only the column is range-checked. The row shift is masked to 6 bits.
        int col = x / this.cellWidth;
        long mask = 3L << (y / this.cellHeight);
        return (col >= 0 && col < this.mapCols << 1 && (this.occupancy[col] & mask) == 0);
    }
}

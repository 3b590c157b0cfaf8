/*
 * Runs a tile-based block-pushing platform game on a full-screen MIDP canvas. A worker thread
 * executes run, which calls tick to advance whichever phase is current and repaints when tick
 * reports a change: splash fade, title, play, menus, dialogs, name entry or results. paint then
 * draws the matching screen from shared fields. During play the player, enemies, blocks, pickups,
 * triggers and portals live in parallel arrays. A per-column bit mask (occupancy) records solid
 * 16-pixel cells, and movement, pushing, falling, portals and shots all read and update it. Key
 * callbacks only set flags that tick consumes, and settings, high scores and one saved game
 * persist in a three-record store.
 */
import com.samsung.util.AudioClip;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;

public final class PuzzleCanvas extends Canvas implements Runnable {
    /**
     * Height in pixels of one text line. Dialog layout, the name-entry screen and the message
     * boxes all step by this amount.
     */
    private int lineHeight = 16;
    /**
     * A tile is 32x32 pixels and a cell is 16x16. The occupancy grid works in cells, so each map
     * tile covers two cell columns and two cell rows.
     */
    private int tileWidth = 32;
    private int tileHeight = 32;
    private int cellWidth = 16;
    private int cellHeight = 16;
    /**
     * Half a cell. Added to a sprite's left edge, it gives the start of the 16-pixel-wide body
     * column used for collisions. It also serves as a half-cell nudge in several probes.
     */
    private int hitOffsetX = 8;
    private int hitOffsetY = 8;
    private int borderWidth = 5;
    private int borderHeight = 5;
    private int paddingX = 4;
    private int paddingY = 4;
    /**
     * Positions held in sub-pixels are the pixel value shifted left by 4, so 16 sub-units make one
     * pixel and a speed of 16 moves one pixel per tick.
     */
    private int subPixelShift = 4;
    /**
     * String table loaded from the language resource. Menus, messages, dialogs and help all index
     * it by fixed numbers.
     */
    public String[] texts = null;
    /**
     * Name of the clip last started successfully, or null. loadSound compares against it so that a
     * looping track is not restarted.
     */
    public String currentSound = null;
    private AudioClip audioClip = null;
    /**
     * 1 when sound is on, 0 when off. It is stored as byte 0 of settings record 1.
     */
    public byte soundMode;
    private PuzzleWorld world;
    private Random random;
    private int screenWidth;
    private int screenHeight;
    private int panelHeight;
    /**
     * Current screen state, switched on in tick and paint: 0 initialise, 1 play, 2 exit, 3 title,
     * 4 text dialog, 5 the temporary screen forceRepaint shows, 6 name entry, 7 level result, 8
     * intermission, 9 help, 10 confirmation, 11 splash, 12 blank background under the first-run
     * language menu.
     */
    private int phase;
    private String language = "EN";
    public boolean canvasShown = false;
    public boolean exitRequested = false;
    /**
     * Distance beyond the view within which enemies are collected and updated and player shots
     * stay alive. initialize derives it from a 768x640 area, with a floor of four tiles across and
     * two tiles down.
     */
    private int cullMarginX;
    private int cullMarginY;
    /**
     * Six single-byte characters of the high-score name, padded with spaces. They are kept in
     * bytes 1–6 of settings record 1.
     */
    private byte[] playerName = new byte[6];
    /**
     * Key state flags set by keyPressed and cleared by keyReleased. Game code also clears a flag
     * once it consumes a press, so a held key acts only once where that matters.
     */
    private boolean upPressed;
    private boolean downPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean firePressed;
    private boolean softLeftPressed;
    private boolean softRightPressed;
    /**
     * Key codes treated as the left and right soft keys, read from application properties in the
     * constructor.
     */
    private int leftSoftKey;
    private int rightSoftKey;
    /**
     * Output slots of tryMove. isBlockedAtTry reads tryX, tryY and tryVY as the position and
     * vertical direction under test, and findClearSpot sets them directly.
     */
    private int tryX;
    private int tryY;
    private int tryVX;
    private int tryVY;
    /**
     * Counts 0, 1, 2 so the player's animation frame advances only on one tick in three.
     */
    private int animSubTick;
    /**
     * Player top-left in pixels. subPixelX and subPixelY hold the same position in sub-units and
     * are the values movement works on.
     */
    private int posX;
    private int posY;
    /**
     * Last position where the player stood on ground. findClearSpot searches around it for a
     * respawn spot.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Last pixel column and row of the map, set by startLevel. Falling below worldBottom costs a
     * life or removes a sprite or block.
     */
    private int worldRight;
    private int worldBottom;
    private int subPixelX;
    private int subPixelY;
    /**
     * Player speed in sub-units per tick. Horizontal walking reaches at most 64, and a jump starts
     * at -96.
     */
    private int velocityX;
    private int velocityY;
    private int animFrame;
    /**
     * Top-left of the current player frame in merlinImage. Columns choose the pose and facing, and
     * rows the frame.
     */
    private int playerSrcX;
    private int playerSrcY;
    /**
     * Ticks of protection left after a respawn, portal jump or level start, during which the
     * player blinks and cannot be hurt. The title and splash screens borrow it as a plain counter.
     */
    private int invulnTicks;
    /**
     * Ticks left in a push. While positive, normal input is ignored and updatePlayer runs the push
     * branch instead.
     */
    private int pushTicks;
    private boolean lifeLost;
    private boolean landing;
    private boolean facingRight;
    private boolean onGround;
    private boolean forcedPush;
    private int lives;
    private int score;
    /**
     * Index into itemCounts of the item that fire uses, or -1 when none is selected.
     */
    private int selectedItem;
    private byte[] itemCounts = new byte[10];
    /**
     * Pair index of the portal the player stands on, or -1. It stops a second jump while the
     * player stays on the destination.
     */
    private byte activePortal;
    /**
     * First portal used since the player last landed. checkPortals refuses it until landing resets
     * this to -1.
     */
    private byte entryPortal;
    /**
     * Set while the camera travels to a new target after a respawn or portal jump. tick skips all
     * play updates until it arrives.
     */
    private boolean cameraPanning;
    /**
     * When set, a spark appears at the player once the camera pan ends, and the player is hidden
     * until then.
     */
    private boolean sparkOnArrival;
    /**
     * Frame counters of the animated map tiles, advanced by animateTiles and read by drawMapTile.
     */
    private int bobFrame;
    private int cycleFrame;
    private int bobTick;
    private boolean bobRising;
    /**
     * Single spark effect: pixel position, ticks left and per-tick motion. sparkTicks of 0 means
     * none is shown.
     */
    private int sparkX;
    private int sparkY;
    private byte sparkTicks;
    private byte sparkVX;
    private byte sparkVY;
    /**
     * Shared sparkle frame 0–3 used by the spark, shot kinds 1 and 2, and the glitter on blocks
     * and dying enemies.
     */
    private byte sparkleFrame;
    private byte sparkleTick;
    /**
     * Player projectile in sub-units, with shotX of -1 meaning none. Kind 0 flies in a falling
     * arc, while kinds 1 and 2 fly straight.
     */
    private int shotX;
    private int shotY;
    private int shotVX;
    private int shotVY;
    private byte shotKind;
    private byte shotFrame;
    private byte shotTick;
    /**
     * The single enemy projectile in sub-units, with enemyShotX of -1 meaning none. enemyShotAlt
     * chooses the second sprite row.
     */
    private int enemyShotX;
    private int enemyShotY;
    private int enemyShotVX;
    private int enemyShotVY;
    /**
     * Ticks before any on-screen shooting enemy may fire again. One counter is shared by all
     * enemies.
     */
    private int fireDelay;
    private byte enemyShotFrame;
    private byte enemyShotTick;
    private boolean enemyShotAlt;
    /**
     * Ground wave: pixel position of its leftmost cell, its step counter and four piece values,
     * with -1 for an empty piece.
     */
    private int waveX;
    private int waveY;
    private byte waveStep;
    private byte[] wavePieces = new byte[4];
    private boolean waveRightward;
    /**
     * One row each for enemy kinds 21, 26 and 27, selected by animRow. updateEnemies reads pairs
     * of columns as the first and last frame of each animation.
     */
    private final byte[][] tileTable = {{6, 9, 10, 13, 18, 19, 20, 21, 22, 23, 24, 25, 14, 15, 16, 17},
            {64, 68, 69, 73, 66, 66, 71, 71, 64, 65, 69, 70, 67, 68, 72, 73},
            {74, 76, 77, 79, 87, 87, 90, 90, 86, 87, 89, 90, -1, -1, -1, -1}};
    /**
     * Scratch state for updateEnemies. The sprite being processed is unpacked into these fields
     * and written back when its turn ends.
     */
    public int nearbyIndex;
    public int spritePxX;
    public int prevPxX;
    public int spritePxY;
    public int spriteSubX;
    public int spriteSubY;
    public int spriteCol;
    public int spriteRow;
    public int aheadOff;
    public int leadOff;
    public int landOff;
    public int rearOff;
    public int animRow;
    public byte spriteKind;
    public byte spriteSlot;
    public byte spritePhase;
    public byte spriteFlags;
    public byte spriteVX;
    public byte spriteVY;
    public byte spriteFrame;
    public byte turnedFlags;
    public byte stepCounter;
    public byte spriteTimer;
    public boolean facingLeft;
    public boolean tallHitbox;
    public boolean turned;
    public boolean canClimb;
    public boolean canLeap;
    public boolean canStepDown;
    public boolean chasesPlayer;
    public boolean specialMove;
    public boolean turnedLastTick;
    public boolean onScreen;
    public boolean frameDue;
    public boolean groundedOrKilled;
    /**
     * enemyFlags of the current sprite before it is split into phase, direction bits and step
     * counter.
     */
    public short packedFlags;
    /**
     * Occupancy masks used by updateEnemies. They are later reused to carry a speed value in the
     * block-push check.
     */
    public long rowMask;
    public long rowLimit;
    /**
     * Second result of stepPatrol: the direction flags after a possible reversal.
     */
    private byte patrolFlags;
    /**
     * Ticks until updateBlocks next picks a random visible block for an idle animation.
     */
    private int idleBlockCountdown;
    /**
     * Requests the gravity and match passes on the next updateBlocks, for changes made outside
     * that method.
     */
    private boolean mapDirty;
    /**
     * Ticks until the next portal flash, and the flash's pair and remaining duration. A pair of -1
     * means no flash.
     */
    private int portalFlashCountdown;
    private byte flashPortalPair;
    private byte portalFlashTicks;
    /**
     * 0 for no pose, 1 for the life-lost pose started by loseLife, 2 for the item-use pose started
     * by startItemUse. updatePose runs either.
     */
    private int poseMode;
    private int poseStep;
    private int poseTicks;
    /**
     * Five floating score labels. A timer above 0 shows the label, and addScore takes the slot
     * with the lowest timer.
     */
    private int[] popupX = new int[5];
    private int[] popupY = new int[5];
    private short[] popupValue = new short[5];
    private byte[] popupTimers = new byte[5];
    /**
     * True while a trigger's text box is shown over play. tick then waits for a key before play
     * continues.
     */
    private boolean textDialogOpen;
    /**
     * Blink countdown and screen position of the highlight drawn over a newly collected item's
     * toolbar slot.
     */
    private byte toolbarCursorTimer;
    private short toolbarCursorX;
    private short toolbarCursorY;
    /**
     * Block ids gathered by tryPushChain, with room for three.
     */
    private byte[] pushChain = new byte[3];
    /**
     * Camera top-left in pixels, and its largest allowed values for the current map.
     */
    private int cameraX;
    private int cameraY;
    private int cameraMaxX;
    private int cameraMaxY;
    /**
     * Horizontal look-ahead added to the camera target. It drifts 4 pixels per tick toward the
     * facing side, up to a quarter of the view width.
     */
    private int cameraLeadX;
    /**
     * Where the camera is heading. moveCameraTowardTarget approaches it with an accelerating,
     * braking speed per axis.
     */
    private int cameraTargetX;
    private int cameraTargetY;
    private int cameraVelX;
    private int cameraVelY;
    private int cameraBrakeX;
    private int cameraBrakeY;
    /**
     * Current level number. Level 0 is handled apart: no number message, no save or load entries,
     * and its result always returns to the title.
     */
    private int currentLevel;
    /**
     * Score and lives when the current level began. A restart returns to these values.
     */
    private int levelStartScore;
    private int levelStartLives;
    /**
     * Mirrors the first byte of the save record. While it is false the in-game menu offers the
     * load entry.
     */
    private boolean hasSavedGame;
    /**
     * Play time folded in by pauseClock, and the moment the running interval began.
     */
    private long elapsedMs;
    private long clockStartMs;
    private long lastTickMillis;
    /**
     * Set once the level's time limit passes. Sleeping kind 23 enemies wake at their next turn
     * once it is set.
     */
    private boolean timeUp;
    /**
     * Background grey level 0–255 in the splash phase, and the wipe's progress in pixels while
     * transitionMode is 1 or 2.
     */
    private int fadeLevel;
    /**
     * -1, -2 and -3 are the splash stages: brighten, hold and darken. 1 and 2 are the two wipe
     * directions, and 0 means no transition.
     */
    private byte transitionMode;
    private Image fontImage;
    private Image arrowImage;
    private Image blocksImage;
    private Image merlinImage;
    private Image enemiesImage;
    private Image itemsImage;
    private Image miscImage;
    private Image statusBarImage;
    private Image barImage;
    /**
     * Graphics of statusBarImage. drawToolbar renders the HUD through it only when something
     * changes.
     */
    private Graphics statusBarGraphics;
    /**
     * The two 48-tile map sheets, tinted with the level's theme colour by setupLevel.
     */
    private Image[] tileSets = new Image[2];
    private Image animTileImage;
    private Image numbersImage;
    /**
     * Map tile ids by row, then column, one per 32x32 tile.
     */
    private byte[][] tileMap;
    /**
     * One long per 16-pixel column, with bit n set when cell row n is solid. Each map column owns
     * two entries, and a long has room for 64 cell rows.
     */
    private long[] occupancy;
    /**
     * Parallel block arrays indexed by block id below blockCount. blockX and blockY are in pixels.
     */
    private int blockCount;
    private byte[] blockTypes;
    private byte[] blockStates;
    private byte[] blockFrames;
    private byte[] blockTimers;
    private byte[] blockEntryPortals;
    private int[] blockX;
    private int[] blockY;
    /**
     * Ids of blocks near the view, rebuilt by collectVisibleBlocks and patched when blocks move or
     * are removed.
     */
    private byte[] visibleBlocks;
    /**
     * Ids of blocks whose state needs work every tick: idle timers, slides, falls, matches and
     * teleports.
     */
    private byte[] activeBlocks;
    private int visibleBlockCount;
    private int activeBlockCount;
    /**
     * Level triggers with type, argument and position. Type 14 keeps raw tile coordinates, while
     * the other types are in pixels.
     */
    private int triggerCount;
    private byte[] triggerTypes;
    private byte[] triggerArgs;
    private int[] triggerX;
    private int[] triggerY;
    /**
     * Parallel enemy arrays, with positions in sub-units. enemyFlags packs phase, direction bits
     * and a step counter.
     */
    private int enemyCount;
    private byte[] enemyKinds;
    private byte[] enemyFrames;
    private byte[] enemyVX;
    private byte[] enemyVY;
    private byte[] enemyTimers;
    private short[] enemyFlags;
    private int[] enemyX;
    private int[] enemyY;
    /**
     * Pickups with kinds from 30 up and positions in sub-units.
     */
    private int pickupCount;
    private byte[] pickupKinds;
    private int[] pickupX;
    private int[] pickupY;
    /**
     * Ids of enemies within the cull margins, the only ones updateEnemies processes.
     */
    private byte[] nearbyEnemies;
    private int nearbyEnemyCount;
    private byte[] visiblePickups;
    private int visiblePickupCount;
    /**
     * Player start position in pixels, read from the level.
     */
    private int startX;
    private int startY;
    /**
     * Set once checkWin has run its level-clear change, so that change happens at most once.
     */
    private boolean exitOpened;
    /**
     * Level time limit in milliseconds, read as whole seconds from the level data.
     */
    private long timeLimitMs;
    /**
     * Theme colour the current tile sets were tinted with. -1 forces setupLevel to rebuild them.
     */
    private int cachedTheme = -1;
    private int themeColor;
    /**
     * Bonus added for each block removed in a chain. It doubles per removal and is reset to 0 by
     * pushes and some item actions.
     */
    private short chainBonus;
    /**
     * Number of portal slots in use. Slots 0 and 1 are the pair the player places, and the others
     * come from the level.
     */
    private byte portalCount;
    private int[] portalX = new int[8];
    private int[] portalY = new int[8];
    /**
     * Map size in tiles.
     */
    private int mapCols;
    private int mapRows;
    /**
     * Play view size in pixels, and the number of tiles needed to cover it.
     */
    private int viewWidth;
    private int viewHeight;
    private int viewTilesX;
    private int viewTilesY;
    /**
     * Size of the tile ring buffer in tiles and pixels.
     */
    private int bufferWidth;
    private int bufferHeight;
    private int bufferTilesX;
    private int bufferTilesY;
    /**
     * When true, the buffer is one tile larger than the view in each direction instead of three,
     * and redraws use no extra margin.
     */
    private boolean tightBuffer;
    /**
     * Map tile id drawn in each buffer slot, or -1 when empty. updateBufferTile uses it to skip
     * slots that already hold the right tile.
     */
    private byte[][] bufferTileIds;
    /**
     * Ring buffer of map tiles. Map tile (c, r) is drawn in slot (c mod bufferTilesX, r mod
     * bufferTilesY).
     */
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Logo shown in the splash phase, and briefly the title picture before it is copied into the
     * buffer.
     */
    private Image splashImage;
    /**
     * Slide animation for menus and dialogs. slideMode 0 is idle, 1 slides in and 2 slides out.
     * slideAction tells what runs when a slide-out ends.
     */
    private int slideTick;
    private byte slideMode;
    private byte slideAction;
    /**
     * Slide factors in 256ths, indexed by slideTick 0–18. scaleSlide multiplies a size by one and
     * shifts right by 8.
     */
    private final short[] easingTable = {0, 0, 1, 3, 5, 8, 12, 17, 23, 31, 41, 53, 70, 91, 118, 153, 198, 256, 256};
    private boolean gamePaused = false;
    /**
     * Free look lets the direction keys pan the camera while play is frozen.
     */
    private boolean freeLook = false;
    private boolean menuVisible = false;
    /**
     * Lets the right soft key open the menu, and shows the arrow in the lower right corner.
     */
    private boolean menuEnabled = false;
    /**
     * Labels and action codes of the open menu, built by showMenu.
     */
    private String[] menuItems;
    private byte[] menuActions;
    private byte menuType;
    private byte menuSelected;
    private byte menuItemCount;
    private byte menuVisibleRows;
    private byte menuScroll;
    /**
     * Ticks left for the message box, its placement code and its text.
     */
    private byte messageTimer;
    private byte messagePos;
    private String messageText;
    /**
     * Top y of the menu's first row, and the menu box width.
     */
    private int menuTopY;
    private int menuWidth;
    /**
     * Level result text, with '#' separating lines. drawMessageBox measures it into boxWidth and
     * boxHeight.
     */
    private String resultText;
    private int boxWidth;
    private int boxHeight;
    /**
     * Phase to return to when the text dialog closes, the dialog's top, its scroll line and its
     * largest scroll line.
     */
    private int dialogReturnPhase;
    private int dialogTop;
    private int dialogScroll;
    private int maxScroll;
    /**
     * Pixel width available for dialog text.
     */
    private int textWidth;
    /**
     * menuVisible as it was when a dialog opened, restored on return.
     */
    private boolean savedMenuVisible;
    private String dialogText;
    /**
     * Y of the first dialog line, found by the measuring pass of paintDialogText.
     */
    private int dialogTextTop;
    /**
     * Copy of the high-score record during name entry, and the rank the new score takes.
     */
    private byte[] highScoreData;
    private byte highScoreSlot;
    /**
     * Name position being edited (0–5), and the selected character in the 40-entry grid.
     */
    private byte nameCursor;
    private byte charIndex;
    /**
     * Screen positions of the name field and the character grid, recorded when showNameEntry draws
     * them.
     */
    private int nameFieldX;
    private int nameFieldY;
    private int charGridX;
    private int charGridY;
    private boolean cursorVisible;
    /**
     * Result chosen by showLevelResult: a positive value is the next level, and -1 ends the game.
     */
    private int nextLevel;
    private byte helpPage = 0;
    /**
     * Help pages: the string id of each page and, per page, an item icon index, or -1 for a page
     * with a title instead.
     */
    private short[] helpTextIds = {57, 54, 55, 56, 58, 59, 60, 61, 62, 63, 64, 65};
    private byte[] helpIconIds = {-1, -1, -1, -1, 0, 1, 2, 3, 4, 5, 6, 8};
    /**
     * 0 confirms returning to the title, 1 confirms ending the application.
     */
    private byte confirmType;

    /**
     * Reads a string table resource: a short count followed by that many UTF strings. texts is
     * cleared first, so a failed load leaves it null or with null entries when showErrorAndExit
     * runs.
     */
    public final void loadStrings(String filename) {
        DataInputStream stream = null;
        this.texts = null;

        try {
            // For a missing resource getResourceAsStream returns null, so the first read throws
            // and the catch shows the error.
            stream = new DataInputStream(this.getClass().getResourceAsStream(filename));
            short count = stream.readShort();
            this.texts = new String[count];

            for (int index = 0; index < count; ++index) {
                this.texts[index] = stream.readUTF();
            }

        } catch (Exception e) {
            this.showErrorAndExit();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * Plays a clip by resource name. A looping request for the clip already playing returns at
     * once. A one-shot clears currentSound first, so a later loop request of any name starts
     * afresh. Failures are ignored and leave no clip.
     */
    private final void loadSound(String filename, int volume, boolean loop) {
        if (loop) {
            // The looping track is already playing
            if (this.currentSound != null && this.currentSound.compareTo(filename) == 0) {
                return;
            }
        } else {
            this.currentSound = null;
        }

        this.stopMidi();

        try {
            // The first play argument is 0 for looping requests and 1 otherwise. currentSound is
            // recorded only after play returns without an exception.
            this.audioClip = new AudioClip(3, filename);
            this.audioClip.play(loop ? 0 : 1, volume);
            this.currentSound = filename;
        } catch (Exception e) {
        }

    }

    /**
     * Stops and drops the current clip, ignoring errors, and always clears currentSound.
     */
    private final void stopMidi() {
        if (this.audioClip != null) {
            try {
                this.audioClip.stop();
            } catch (Exception e) {
            }

            this.audioClip = null;
        }

        this.currentSound = null;
    }

    /**
     * Loads the default English string table before settings are read, then sizes the screen,
     * viewport and splash image. The heavier setup in initialize runs from tick once the splash
     * phase (11) ends.
     */
    public PuzzleCanvas(PuzzleWorld world) {
        this.world = world;
        this.loadStrings(new StringBuffer().append(this.language).append(".dat").toString());

        try {
            // A missing or non-numeric property makes parseInt throw, and the catch falls back to
            // -6 and -7.
            this.leftSoftKey = Integer.parseInt(world.getAppProperty("X-SoftKey1"));
            this.rightSoftKey = Integer.parseInt(world.getAppProperty("X-SoftKey2"));
        } catch (Exception e) {
            this.leftSoftKey = -6;
            this.rightSoftKey = -7;
        }

        this.soundMode = 1;
        this.random = new Random(System.currentTimeMillis());
        this.setFullScreenMode(true);
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        // panelHeight is the screen height less 20. For example, 208 gives 188.
        this.panelHeight = this.screenHeight - 2 - 12 - 6;
        // The play view leaves out the 34-pixel status bar at the bottom of the screen.
        this.setViewport(this.screenWidth, this.screenHeight - 34, true);
        this.splashImage = this.loadImageIfNull(this.splashImage, "/logo.png");
        this.fadeLevel = 0;
        this.transitionMode = -1;
        // The splash starts with transitionMode -1 and fadeLevel 0, so tick brightens the
        // background first.
        this.phase = 11;
    }

    private final void showErrorAndExit() {
        // A failed string table load leaves texts null or short; the alert then has no text.
        Alert alert = new Alert("Error", this.texts != null && this.texts.length > 48 ? this.texts[48] : null, null, AlertType.ERROR);
        // The alert stays until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        // setCurrent with the canvas as second argument brings the canvas back when the alert is
        // dismissed.
        this.world.display.setCurrent(alert, this);

        // This blocks the calling thread until firePressed is set by key handling, or the phone ends
        // the program, and only then ends the application.
        while (!this.firePressed && !this.exitRequested) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }

        this.world.destroyApp(true);
    }

    /**
     * Called by the platform when the canvas leaves the screen.
     */
    public void hideNotify() {
        // When the canvas is hidden while soundMode is 1, the music stops and soundMode is
        // switched to 0. showNotify then updates the sound menu label to match.
        if (this.canvasShown) {
            this.canvasShown = false;
            if (this.soundMode == 1) {
                this.stopMidi();
                this.soundMode = 0;
            }
        }

        // gamePaused makes pauseClock run only once, however many times the canvas is hidden.
        if (!this.gamePaused) {
            this.gamePaused = true;
            this.pauseClock();
        }

    }

    public void showNotify() {
        if (!this.canvasShown && this.menuItems != null) {
            // Refresh the sound on/off entry, the sound may have been switched off while hidden
            for (int index = 0; index < this.menuItemCount; ++index) {
                // Entry id 11 is the sound toggle. Its label is texts[3] when soundMode is 1 and
                // texts[4] otherwise.
                if (this.menuActions[index] == 11) {
                    this.menuItems[index] = this.texts[this.soundMode == 1 ? 3 : 4];
                }
            }
        }

        this.canvasShown = true;
    }


    /**
     * Game loop of the worker thread. It ends once exitRequested is set, stops the music if sound
     * was on, and reports the application as destroyed.
     */
    public void run() {
        boolean needsRepaint = true;

        while (!this.exitRequested) {
            long frameStart = System.currentTimeMillis();
            // tick runs twice per loop, before and after the repaint, so the game advances two
            // steps for every frame it draws.
            boolean changed = needsRepaint | this.tick();
            // Drawing happens only while canvasShown is true. showNotify sets it when the canvas is
            // shown and hideNotify clears it.
            if (this.canvasShown && changed) {
                changed = false;
                this.repaint();
                this.serviceRepaints();
            }

            needsRepaint = changed | this.tick();
            // Adding 10 ms means the sleep is 52 ms minus the loop's work. For example, 12 ms of
            // work sleeps 40 ms, and the loop takes at least 52 ms in all.
            long elapsed = System.currentTimeMillis() - frameStart + 10L;
            if (elapsed < 62L) {
                try {
                    Thread.sleep(62L - elapsed);
                } catch (Exception e) {
                }
            }
        }

        if (this.soundMode == 1) {
            this.stopMidi();
        }

        this.world.notifyDestroyed();
    }

    /**
     * Runs once from phase 0. It loads the font and sprite sheets, prepares the record store and
     * settings, and builds the tile buffer. It then plays 500 warm-up frames of the map at index
     * -1 on placeholder images before showing the title or the language menu.
     */
    private final void initialize() {
        // Menu rows are 25 pixels high after 22 pixels of frame. For example, panelHeight 188 gives
        // (188 - 22) / 25 = 6 visible lines.
        this.menuVisibleRows = (byte) ((this.panelHeight - 22) / 25);
        this.fontImage = this.loadImageIfNull(this.fontImage, "/font.png");
        this.loadSpriteSheets();
        // initSaveData returns true when the store was rebuilt, for example on first run. The
        // language menu is then shown instead of the title.
        boolean created = this.initSaveData();
        String previousLanguage = this.language;
        this.loadSettings();
        // Settings may name another language than the English table loaded in the constructor.
        if (previousLanguage.compareTo(this.language) != 0) {
            this.loadStrings(new StringBuffer().append(this.language).append(".dat").toString());
        }

        this.numbersImage = this.loadImageIfNull(this.numbersImage, "/numbers.png");
        this.arrowImage = this.loadImageIfNull(this.arrowImage, "/arrows.png");
        this.merlinImage = this.loadImageIfNull(this.merlinImage, "/merlin.png");
        this.itemsImage = this.loadImageIfNull(this.itemsImage, "/items.png");
        this.statusBarImage = Image.createImage(this.screenWidth, 34);
        this.statusBarGraphics = this.statusBarImage.getGraphics();
        this.createBuffer();
        // Half of what the view falls short of 768 pixels. For example, a 176-pixel view gives
        // (768 - 176) >> 1 = 296, above the 128-pixel floor.
        this.cullMarginX = 768 - this.viewWidth >> 1;
        this.cullMarginY = 640 - this.viewHeight >> 1;
        if (this.cullMarginX < this.tileWidth << 2) {
            this.cullMarginX = this.tileWidth << 2;
        }

        if (this.cullMarginY < this.tileHeight << 1) {
            this.cullMarginY = this.tileHeight << 1;
        }

        this.resetLevelData();

        // 1x1 placeholders give the warm-up's drawing calls, such as tile repaints from
        // animateTiles, an image to use without loading the real sheets.
        for (int index = 0; index < 2; ++index) {
            this.tileSets[index] = Image.createImage(1, 1);
        }

        this.animTileImage = Image.createImage(1, 1);
        this.blocksImage = Image.createImage(1, 1);
        this.enemiesImage = Image.createImage(1, 1);
        this.miscImage = Image.createImage(1, 1);
        this.barImage = Image.createImage(1, 1);
        // Index -1 reads the map from /hs.dat rather than the level pack, and startLevel places
        // the player there.
        this.loadLevel(-1, false);
        this.startLevel(false);
        // The warm-up starts with fixed lives, item count and selected item, which are then cleared by
        // the second resetLevelData.
        this.lives = 99;
        this.itemCounts[3] = 2;
        this.selectedItem = 3;
        this.firePressed = true;

        // Run 500 frames of play on placeholder images before the first screen
        for (int frame = 0; frame < 500; ++frame) {
            this.animateTiles();
            this.updateBlocks();
            this.updateEffects();
            this.downPressed = false;
            this.upPressed = false;
            this.leftPressed = false;
            // On the first frame fire is pressed and right is released. From then on fire stays
            // released and right is held.
            this.rightPressed = !this.firePressed;
            this.updatePlayer();
            this.firePressed = false;
            this.updateEnemies();
            this.updatePopups();
        }

        // All warm-up level state is discarded. Only loaded images, settings and the buffer
        // remain.
        this.resetLevelData();

        for (int index = 0; index < 2; ++index) {
            this.tileSets[index] = null;
        }

        this.animTileImage = null;
        this.blocksImage = null;
        this.enemiesImage = null;
        this.miscImage = null;
        this.barImage = null;
        this.messageTimer = 0;
        this.firePressed = false;
        this.upPressed = false;
        this.rightPressed = false;
        this.leftPressed = false;
        // A first run shows the language menu over the blank phase 12 screen. Otherwise the title
        // appears.
        if (!created) {
            this.showTitle();
        } else {
            this.firePressed = false;
            this.softRightPressed = false;
            this.softLeftPressed = false;
            this.phase = 12;
            this.showMenu((byte) 2);
        }
    }

    /**
     * Makes sure the store PW2Data holds exactly three records: 1 settings, 2 high-score table, 3
     * saved game. Any other count deletes the store and rebuilds it with defaults. An open failure
     * leaves recordCount at -1, which also forces a rebuild.
     */
    private final boolean initSaveData() {
        boolean created = false;

        try {
            RecordStore store = null;
            int recordCount = -1;

            try {
                store = RecordStore.openRecordStore("PW2Data", true);
                recordCount = store.getNumRecords();
            } catch (Exception e) {
            }

            // Recreate the store unless it holds exactly the settings, score and save records
            if (recordCount != 3) {
                created = true;
                // A new empty store can be filled directly. Otherwise it is deleted and recreated,
                // so the added records get ids 1, 2 and 3 again.
                if (recordCount != 0) {
                    if (store != null) {
                        store.closeRecordStore();
                    }

                    RecordStore.deleteRecordStore("PW2Data");
                    store = RecordStore.openRecordStore("PW2Data", true);
                }

                // The buffer is shared by all three records. Record 1 takes bytes 0 to 8: soundMode,
                // the 6-byte name and the 2-byte language. loadSettings reads the same layout
                // back.
                byte[] data = new byte[110];
                data[0] = this.soundMode;
                this.writeString(data, 1, "XYZ   ");
                this.writeString(data, 7, this.language);
                store.addRecord(data, 0, 9);

                int offset = 0;

                // Ten default entries of 11 bytes each: score 1000 down to 100 in steps of 100,
                // the placeholder name, and level 1. Ten entries fill the 110-byte record.
                for (int rank = 0; rank < 10; ++rank) {
                    int nameOffset = offset + this.writeInt(data, offset, (10 - rank) * 100);
                    offset = nameOffset + this.writeString(data, nameOffset, "XYZ   ");
                    data[offset++] = 1;
                }

                store.addRecord(data, 0, 110);
                // Record 3 starts as a single 0 byte, which hasSaveRecord reads as no saved game.
                data[0] = 0;
                store.addRecord(data, 0, 1);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            this.showErrorAndExit();
        }

        return created;
    }

    /**
     * Stores value big-endian in four bytes at offset and returns 4, the number of bytes written.
     * Callers add it to their running offset.
     */
    private int writeInt(byte[] data, int offset, int value) {
        int shift = 24;

        for (int index = 0; index < 4; ++index) {
            data[offset + index] = (byte) (0xff & value >>> shift);
            shift -= 8;
        }

        return 4;
    }

    /**
     * Rebuilds a big-endian int. Masking each shifted byte with 255 shifted the same amount drops
     * the sign bits a negative byte carries. For example, bytes 0, 0, 3, -24 give 768 + 232 =
     * 1000.
     */
    private int readInt(byte[] data, int offset) {
        int shift = 24;
        int value = 0;
        int mask = 255;

        for (int index = 0; index < 4; ++index) {
            value |= mask << shift & data[offset + index] << shift;
            shift -= 8;
        }

        return value;
    }

    /**
     * Reads record 1 as laid out by initSaveData and saveSettings: byte 0 sound mode, bytes 1–6
     * name, bytes 7–8 language code.
     */
    private final void loadSettings() {
        byte[] data = this.readRecord(1);
        this.soundMode = data[0];
        System.arraycopy(data, 1, this.playerName, 0, 6);
        this.language = this.readString(data, 7, 2);
    }

    /**
     * Writes an 11-byte buffer in which bytes 9 and 10 stay zero. loadSettings reads only the
     * first nine.
     */
    private final void saveSettings() {
        byte[] data = new byte[11];
        data[0] = this.soundMode;
        System.arraycopy(this.playerName, 0, data, 1, 6);
        this.writeString(data, 7, this.language);
        this.writeRecord(1, data);
    }

    /**
     * The write order below is the save record format. Anything that reads it back must read the
     * same fields in the same order and widths. writeByte keeps only the low 8 bits of each int,
     * and elapsedMs is cut to an int.
     */
    private final void saveProgress(boolean hasSavedGame) {
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;
        // The flag is kept in memory and written as the first byte. loadGameData reads it back,
        // and showMenu uses it to decide whether to offer the load entry.
        this.hasSavedGame = hasSavedGame;

        try {
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            out.writeBoolean(hasSavedGame);
            out.writeByte(this.currentLevel);
            out.writeByte(this.lives);
            out.writeByte(this.levelStartLives);
            out.writeInt(this.score);
            out.writeInt(this.levelStartScore);
            out.writeInt((int) this.elapsedMs);
            out.writeBoolean(this.timeUp);
            out.writeInt(this.posX);
            out.writeInt(this.posY);
            out.writeInt(this.anchorX);
            out.writeInt(this.anchorY);
            out.writeInt(this.subPixelX);
            out.writeInt(this.subPixelY);
            out.writeByte(this.velocityX);
            out.writeByte(this.velocityY);
            out.writeInt(this.animFrame);
            out.writeInt(this.playerSrcX);
            out.writeInt(this.playerSrcY);
            out.writeInt(this.invulnTicks);
            out.writeByte(this.pushTicks);
            out.writeBoolean(this.forcedPush);
            out.writeBoolean(this.lifeLost);
            out.writeBoolean(this.landing);
            out.writeBoolean(this.facingRight);
            out.writeBoolean(this.onGround);
            out.writeInt(this.poseMode);
            out.writeInt(this.poseStep);
            out.writeInt(this.poseTicks);
            out.writeByte(this.activePortal);
            out.writeByte(this.entryPortal);
            out.writeByte(this.selectedItem);

            for (int index = 0; index < 10; ++index) {
                out.writeByte(this.itemCounts[index]);
            }

            out.writeByte(this.sparkTicks);
            out.writeInt(this.sparkX);
            out.writeInt(this.sparkY);
            out.writeByte(this.sparkVX);
            out.writeByte(this.sparkVY);
            out.writeByte(this.shotKind);
            out.writeInt(this.shotX);
            out.writeInt(this.shotY);
            out.writeInt(this.shotVX);
            out.writeInt(this.shotVY);
            out.writeInt(this.enemyShotX);
            out.writeInt(this.enemyShotY);
            out.writeInt(this.enemyShotVX);
            out.writeInt(this.enemyShotVY);
            out.writeBoolean(this.enemyShotAlt);
            out.writeInt(this.waveX);
            out.writeInt(this.waveY);
            out.writeByte(this.waveStep);

            for (int index = 0; index < 4; ++index) {
                out.writeByte(this.wavePieces[index]);
            }

            out.writeBoolean(this.waveRightward);
            out.writeInt(this.portalX[0]);
            out.writeInt(this.portalY[0]);
            out.writeInt(this.portalX[1]);
            out.writeInt(this.portalY[1]);
            // Array capacities go before the counts, so loadGameData can allocate arrays of the
            // same sizes before filling them.
            out.writeInt(this.visibleBlocks.length);
            out.writeInt(this.nearbyEnemies.length);
            out.writeInt(this.visiblePickups.length);
            out.writeInt(this.activeBlocks.length);
            out.writeInt(this.blockTypes.length);
            out.writeInt(this.enemyKinds.length);
            out.writeInt(this.pickupKinds.length);
            out.writeInt(this.startX);
            out.writeInt(this.startY);
            out.writeShort(this.chainBonus);
            // Each count is written just before the entries it covers. Only the first blockCount,
            // activeBlockCount, enemyCount or pickupCount entries are stored, not the full arrays.
            out.writeInt(this.blockCount);

            for (int index = 0; index < this.blockCount; ++index) {
                out.writeByte(this.blockTypes[index]);
                out.writeByte(this.blockStates[index]);
                out.writeByte(this.blockFrames[index]);
                out.writeByte(this.blockTimers[index]);
                out.writeByte(this.blockEntryPortals[index]);
                out.writeInt(this.blockX[index]);
                out.writeInt(this.blockY[index]);
            }

            out.writeInt(this.activeBlockCount);

            for (int index = 0; index < this.activeBlockCount; ++index) {
                out.writeByte(this.activeBlocks[index]);
            }

            out.writeInt(this.enemyCount);

            for (int index = 0; index < this.enemyCount; ++index) {
                out.writeByte(this.enemyKinds[index]);
                out.writeShort(this.enemyFlags[index]);
                out.writeByte(this.enemyFrames[index]);
                out.writeByte(this.enemyVX[index]);
                out.writeByte(this.enemyVY[index]);
                out.writeByte(this.enemyTimers[index]);
                out.writeInt(this.enemyX[index]);
                out.writeInt(this.enemyY[index]);
            }

            out.writeInt(this.pickupCount);

            for (int index = 0; index < this.pickupCount; ++index) {
                out.writeByte(this.pickupKinds[index]);
                out.writeInt(this.pickupX[index]);
                out.writeInt(this.pickupY[index]);
            }

            // Record 3 is replaced as a whole, so the save is either the new bytes or, if
            // setRecord throws, the store is deleted by writeRecord's error path.
            this.writeRecord(3, bytes.toByteArray());
        } catch (Exception e) {
            this.showErrorAndExit();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }

            if (bytes != null) {
                try {
                    bytes.close();
                } catch (Exception e) {
                }
            }
        }
    }

	/**
	 * Restores what saveProgress wrote to record 3, reading each field in the same order and
	 * width. Level data is cleared first and the arrays are reallocated at the saved capacities.
	 * Tile map, occupancy, triggers and level portals are not in the record, so the callers go on
	 * to enterLevel in keep-state mode, which reloads them with loadLevel.
	 */
	private final void loadGameData() {
        resetLevelData();
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        try {
			byteStream = new ByteArrayInputStream(readRecord(3));
			dataStream = new DataInputStream(byteStream);
			hasSavedGame = dataStream.readBoolean();
			// readByte returns a signed value, so any byte field written above 127 comes back
			// negative.
			currentLevel = dataStream.readByte();
			lives = dataStream.readByte();
			levelStartLives = dataStream.readByte();
			score = dataStream.readInt();
			levelStartScore = dataStream.readInt();
			// elapsedMs was written as a 32-bit int and widens back to long here.
			elapsedMs = dataStream.readInt();
			timeUp = dataStream.readBoolean();
			posX = dataStream.readInt();
			posY = dataStream.readInt();
			anchorX = dataStream.readInt();
			anchorY = dataStream.readInt();
			subPixelX = dataStream.readInt();
			subPixelY = dataStream.readInt();
			velocityX = dataStream.readByte();
			velocityY = dataStream.readByte();
			animFrame = dataStream.readInt();
			playerSrcX = dataStream.readInt();
			playerSrcY = dataStream.readInt();
			invulnTicks = dataStream.readInt();
			pushTicks = dataStream.readByte();
			forcedPush = dataStream.readBoolean();
			lifeLost = dataStream.readBoolean();
			landing = dataStream.readBoolean();
			facingRight = dataStream.readBoolean();
			onGround = dataStream.readBoolean();
			poseMode = dataStream.readInt();
			poseStep = dataStream.readInt();
			poseTicks = dataStream.readInt();
			activePortal = dataStream.readByte();
			entryPortal = dataStream.readByte();
			selectedItem = dataStream.readByte();
			for (int i = 0; i < 10; ++i) {
			        itemCounts[i] = dataStream.readByte();
			}
			sparkTicks = dataStream.readByte();
			sparkX = dataStream.readInt();
			sparkY = dataStream.readInt();
			sparkVX = dataStream.readByte();
			sparkVY = dataStream.readByte();
			shotKind = dataStream.readByte();
			shotX = dataStream.readInt();
			shotY = dataStream.readInt();
			shotVX = dataStream.readInt();
			shotVY = dataStream.readInt();
			enemyShotX = dataStream.readInt();
			enemyShotY = dataStream.readInt();
			enemyShotVX = dataStream.readInt();
			enemyShotVY = dataStream.readInt();
			enemyShotAlt = dataStream.readBoolean();
			waveX = dataStream.readInt();
			waveY = dataStream.readInt();
			waveStep = dataStream.readByte();
			for (int i = 0; i < 4; ++i) {
			        wavePieces[i] = dataStream.readByte();
			}
			waveRightward = dataStream.readBoolean();
			portalX[0] = dataStream.readInt();
			portalY[0] = dataStream.readInt();
			portalX[1] = dataStream.readInt();
			portalY[1] = dataStream.readInt();
			// Capacities come first, then the counts and entries, matching the order saveProgress
			// used.
			visibleBlocks = new byte[dataStream.readInt()];
			nearbyEnemies = new byte[dataStream.readInt()];
			visiblePickups = new byte[dataStream.readInt()];
			activeBlocks = new byte[dataStream.readInt()];
			int blockCapacity = dataStream.readInt();
			blockTypes = new byte[blockCapacity];
			blockStates = new byte[blockCapacity];
			blockFrames = new byte[blockCapacity];
			blockTimers = new byte[blockCapacity];
			blockEntryPortals = new byte[blockCapacity];
			blockX = new int[blockCapacity];
			blockY = new int[blockCapacity];
			int enemyCapacity = dataStream.readInt();
			enemyKinds = new byte[enemyCapacity];
			enemyFlags = new short[enemyCapacity];
			enemyFrames = new byte[enemyCapacity];
			enemyVX = new byte[enemyCapacity];
			enemyVY = new byte[enemyCapacity];
			enemyTimers = new byte[enemyCapacity];
			enemyX = new int[enemyCapacity];
			enemyY = new int[enemyCapacity];
			int pickupCapacity = dataStream.readInt();
			pickupKinds = new byte[pickupCapacity];
			pickupX = new int[pickupCapacity];
			pickupY = new int[pickupCapacity];
			startX = dataStream.readInt();
			startY = dataStream.readInt();
			chainBonus = dataStream.readShort();
			blockCount = dataStream.readInt();
			// blockCount, activeBlockCount, enemyCount and pickupCount must not exceed the capacities
			// read above. A larger count throws out of bounds and is treated like a corrupt save.
			for (int i = 0; i < blockCount; ++i) {
			        blockTypes[i] = dataStream.readByte();
			        blockStates[i] = dataStream.readByte();
			        blockFrames[i] = dataStream.readByte();
			        blockTimers[i] = dataStream.readByte();
			        blockEntryPortals[i] = dataStream.readByte();
			        blockX[i] = dataStream.readInt();
			        blockY[i] = dataStream.readInt();
			}
			activeBlockCount = dataStream.readInt();
			for (int i = 0; i < activeBlockCount; ++i) {
			        activeBlocks[i] = dataStream.readByte();
			}
			enemyCount = dataStream.readInt();
			for (int i = 0; i < enemyCount; ++i) {
			        enemyKinds[i] = dataStream.readByte();
			        enemyFlags[i] = dataStream.readShort();
			        enemyFrames[i] = dataStream.readByte();
			        enemyVX[i] = dataStream.readByte();
			        enemyVY[i] = dataStream.readByte();
			        enemyTimers[i] = dataStream.readByte();
			        enemyX[i] = dataStream.readInt();
			        enemyY[i] = dataStream.readInt();
			}
			pickupCount = dataStream.readInt();
			for (int i = 0; i < pickupCount; ++i) {
			        pickupKinds[i] = dataStream.readByte();
			        pickupX[i] = dataStream.readInt();
			        pickupY[i] = dataStream.readInt();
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
	 * A saved game exists when record 3 is longer than one byte. The initial store and
	 * resetSaveRecord both leave it at exactly one. Any store error deletes the whole store and
	 * shows the blocking error.
	 */
	private final boolean hasSaveRecord() {
		boolean result = false;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("PW2Data", false);
			result = rs.getRecordSize(3) > 1;
			rs.closeRecordStore();
		} catch (Exception e) {
			// An open store cannot be deleted, so it is closed first.
			try { rs.closeRecordStore(); } catch (Exception ignored) {}
			try { RecordStore.deleteRecordStore("PW2Data"); } catch (Exception ignored) {}
			showErrorAndExit();
		}
		return result;
	}

	/**
	 * A single zero byte marks the save slot as empty for hasSaveRecord.
	 */
	private final void resetSaveRecord() {
	        writeRecord(3, new byte[1]);
	}

	/**
	 * Opens and closes the store on every call. On an error the store is deleted, the blocking
	 * error is shown, and null is returned if the wait ever ends.
	 */
	private final byte[] readRecord(int recordId) {
	        byte[] data = null;
	        RecordStore rs = null;
	        try {
			rs = RecordStore.openRecordStore("PW2Data", false);
			data = rs.getRecord(recordId);
			rs.closeRecordStore();
		} catch (Exception e) {
			try { rs.closeRecordStore(); } catch (Exception ignored) {}
			try { RecordStore.deleteRecordStore("PW2Data"); } catch (Exception ignored) {}
			showErrorAndExit();
		}
		return data;
	}

	/**
	 * Replaces record recordId with the whole array. Errors are handled like readRecord's: delete
	 * the store and show the error.
	 */
	private final void writeRecord(int recordId, byte[] data) {
	        RecordStore rs = null;
	        try {
			rs = RecordStore.openRecordStore("PW2Data", false);
			rs.setRecord(recordId, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			try { rs.closeRecordStore(); } catch (Exception ignored) {}
			try { RecordStore.deleteRecordStore("PW2Data"); } catch (Exception ignored) {}
			showErrorAndExit();
		}
	}

	/**
	 * Paints the phase 5 screen at once before slow work such as level loading, then restores the
	 * phase so tick goes on as before.
	 */
	private final void forceRepaint() {
        int savedPhase = this.phase;
        this.phase = 5;
        repaint();
        serviceRepaints();
        this.phase = savedPhase;
    }

	/**
	 * Keypad 2, 8, 4, 6 and 5 map straight to the direction and fire flags, and other keys go
	 * through getGameAction. Soft keys are checked first, so their codes never reach
	 * getGameAction.
	 */
	public final void keyPressed(int keyCode) {
		if (keyCode == 0) {
			return;
		}
		if (keyCode == leftSoftKey) {
			softLeftPressed = true;
			return;
		}
		if (keyCode == rightSoftKey) {
			softRightPressed = true;
			return;
		}
		if (keyCode == Canvas.KEY_NUM2) {
			upPressed = true;
		} else if (keyCode == Canvas.KEY_NUM8) {
			downPressed = true;
		} else if (keyCode == Canvas.KEY_NUM4) {
			leftPressed = true;
		} else if (keyCode == Canvas.KEY_NUM6) {
			rightPressed = true;
		} else if (keyCode == Canvas.KEY_NUM5) {
			firePressed = true;
		} else {
		        int gameAction = getGameAction(keyCode);
		        if (gameAction == Canvas.UP) {
		                upPressed = true;
		        } else if (gameAction == Canvas.DOWN) {
		                downPressed = true;
		        } else if (gameAction == Canvas.LEFT) {
		                leftPressed = true;
		        } else if (gameAction == Canvas.RIGHT) {
		                rightPressed = true;
		        } else if (gameAction == Canvas.FIRE) {
		                firePressed = true;
		        }
		}
	}

	/**
	 * Mirrors keyPressed, clearing the flag the key set. If game code already consumed the press,
	 * the release changes nothing.
	 */
	public final void keyReleased(int keyCode) {
		if (keyCode == 0) {
			return;
		}
		if (keyCode == leftSoftKey) {
			softLeftPressed = false;
			return;
		}
		if (keyCode == rightSoftKey) {
			softRightPressed = false;
			return;
		}
		if (keyCode == Canvas.KEY_NUM2) {
			upPressed = false;
		} else if (keyCode == Canvas.KEY_NUM8) {
			downPressed = false;
		} else if (keyCode == Canvas.KEY_NUM4) {
			leftPressed = false;
		} else if (keyCode == Canvas.KEY_NUM6) {
			rightPressed = false;
		} else if (keyCode == Canvas.KEY_NUM5) {
			firePressed = false;
		} else {
		        int gameAction = getGameAction(keyCode);
		        if (gameAction == Canvas.UP) {
		                upPressed = false;
		        } else if (gameAction == Canvas.DOWN) {
		                downPressed = false;
		        } else if (gameAction == Canvas.LEFT) {
		                leftPressed = false;
		        } else if (gameAction == Canvas.RIGHT) {
		                rightPressed = false;
		        } else if (gameAction == Canvas.FIRE) {
		                firePressed = false;
		        }
		}
	}

	/**
	 * Paints play from back to front: tile buffer, portals, blocks, pickups, player, enemies,
	 * effects and score popups. The wipe and the HUD image come next, then the pause, message and
	 * trigger text boxes on top.
	 */
	private final void drawGameScreen(Graphics g) {
		drawWrappedBuffer(g, cameraX, cameraY);
		for (int i = 0; i < portalCount; ++i) {
			// 0xFFFFFFFF is -1 and marks an empty slot. Slots come in pairs (i >> 1), and the pair
			// equal to flashPortalPair is drawn with the flashing portal from miscImage instead.
			if (portalX[i] != 0xFFFFFFFF) {
			        if (i >> 1 != flashPortalPair) {
			                drawRegion(g, enemiesImage, 352, 128 + (i >> 1) * tileHeight, tileWidth, tileHeight, portalX[i] - cameraX, portalY[i] - cameraY);
			        } else {
			                drawRegion(g, miscImage, 38, 0, tileWidth, tileHeight, portalX[i] - cameraX, portalY[i] - cameraY);
			        }
			}
		}
		drawBlocks(g, cameraX, cameraY);
		drawPickups(g, cameraX, cameraY);
		// Bit 2 of invulnTicks makes the player blink: drawn for 4 ticks, hidden for 4.
		if (!sparkOnArrival && (invulnTicks & 4) == 0) {
		        drawPlayer(g, cameraX, cameraY);
		}
		drawEnemies(g, cameraX, cameraY);
		drawEffects(g, cameraX, cameraY);
		for (int i = 0; i < 5; ++i) {
		        if (popupTimers[i] > 0) {
		                // The number rises as its timer runs down: at 40 it sits at popupY, and at
		                // 10 it is 15 px higher.
		                drawNumber(popupValue[i], g, popupX[i] - cameraX, popupY[i] - (40 - popupTimers[i]) / 2 - cameraY, true);
		        }
		}
		if (transitionMode > 0) {
		        drawScreenWipe(g);
		}
		// Earlier draws leave small clips set, so the full-screen clip is restored before the HUD
		// is copied.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(statusBarImage, 0, screenHeight - 34, Graphics.TOP | Graphics.LEFT);
		// Bit 2 of the countdown blinks the new item's highlight: 4 ticks shown, 4 hidden.
		if ((toolbarCursorTimer & 4) != 0) {
		        drawRegion(g, itemsImage, 242, 0, 22, 22, toolbarCursorX, toolbarCursorY);
		}
		if (gamePaused) {
		        drawTitledBox(g, texts[27], (byte)0, 0);
		} else if (!menuVisible && messageTimer > 0) {
		        drawTitledBox(g, messageText, messagePos, 0);
		}
		if (textDialogOpen) {
			// The height fits the laid-out line count plus 9 pixels, since maxScroll is lines
			// minus one page. For example, 4 lines give 4 × 16 + 9 = 73.
			int dialogHeight = ((panelHeight - 7) / lineHeight + maxScroll) * lineHeight + 9;
			drawBox(g, (screenWidth - textWidth) >> 1, dialogTextTop - 5, textWidth, dialogHeight, 0xC08000, 0x906000);
			paintDialogText(g, 0, 0, false);
		}
	}

	/**
	 * Draws the screen for the current phase, then the menu overlay and the corner arrow. Phase 5
	 * returns early, so neither overlay covers that screen.
	 */
	public final void paint(Graphics g) {
			switch (phase) {
					case 1:
							drawGameScreen(g);
							break;
					case 3:
							drawWrappedBuffer(g, 0, 0);
							if (transitionMode > 0) {
							        drawScreenWipe(g);
							}
							break;
					case 4:
					        // The dialog's right soft key label is texts[18]. The left side stays
					        // empty.
					        paintDialogText(g, 0xC08000, 0x906000, true);
					        drawSoftKeys(g, null, texts[18]);
					        break;
					case 5:
							g.setClip(0, 0, screenWidth, screenHeight);
							g.setColor(0x000000);
							g.fillRect(0, 0, screenWidth, screenHeight);
							drawTitledBox(g, texts[28], (byte)0, 0);
							return;
					case 6:
							g.setClip(0, 0, screenWidth, screenHeight);
							g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
							drawNameCursor(g);
							break;
					// On the result screen the game picture stays behind the box only while the
					// wipe runs. After that the background is black with just the HUD.
					case 7:
							if (transitionMode > 0) {
							        drawGameScreen(g);
							} else {
							        g.setColor(0x000000);
							        g.fillRect(0, 0, screenWidth, screenHeight);
							        g.setClip(0, 0, screenWidth, screenHeight);
							        g.drawImage(statusBarImage, 0, screenHeight - 34, Graphics.TOP | Graphics.LEFT);
							}
							drawMessageBox(g);
							break;
					case 8:
							g.setClip(0, 0, screenWidth, screenHeight);
							g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
							drawPlayer(g, 0, 0);
							drawEffects(g, 0, 0);
							break;
					case 9:
							drawHelp(g);
							break;
					case 10:
							paintDialogText(g, 0xC08000, 0x906000, true);
							drawSoftKeys(g, texts[23], texts[24]);
							break;
					case 11:
							// The splash background is a grey of equal red, green and blue set by
							// fadeLevel, behind the centred logo.
							g.setColor(fadeLevel, fadeLevel, fadeLevel);
							g.fillRect(0, 0, screenWidth, screenHeight);
							g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1,
							                Graphics.HCENTER | Graphics.VCENTER);
							break;
					case 12:
							g.setColor(0x000000);
							g.fillRect(0, 0, screenWidth, screenHeight);
							break;
			}
			if (menuVisible) {
			        drawMenu(g);
			}
			// The title screen (phase 3) reuses lifeLost to blink the arrow. It is hidden while a wipe
			// is running.
			if (menuEnabled && transitionMode == 0 && (phase != 3 || !lifeLost)) {
			        drawRegion(g, arrowImage, 0, 7, 13, 7, screenWidth - 13 - 1, screenHeight - 7 - 2);
			}
	}

	/**
	 * Covers the screen with black bands, one per tile row, each band's size 2 pixels behind its
	 * neighbour. Mode 1 opens the bands starting with the bottom row, revealing the screen. Mode 2
	 * grows them starting with the top row, blackening it. The mode is cleared here, during
	 * painting.
	 */
	private final void drawScreenWipe(Graphics g) {
			int offset = fadeLevel;
			int rowCount = (screenHeight + tileHeight - 1) / tileHeight;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x000000);
			int i;

			switch (transitionMode) {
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
			        // After the loop offset is fadeLevel less twice the band count. The wipe ends
			        // when that reaches a tile height. For example, 7 bands end at fadeLevel 46.
			        if (offset >= tileHeight) {
			                transitionMode = 0;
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
			                transitionMode = 0;
			        }
			        break;
			}
	}

	private final void advanceWipe() {
			// Two pixels per tick, called from tick while a wipe runs.
			fadeLevel = fadeLevel + 2;
	}

	/**
	 * The player frame is one tile drawn at its pixel position less the camera.
	 */
	private final void drawPlayer(Graphics g, int cameraX, int cameraY) {
		drawRegion(g, merlinImage, playerSrcX, playerSrcY, tileWidth, tileHeight, posX - cameraX, posY - cameraY);
	}

	/**
	 * Draws the enemy shot, the spark, the player's projectile and the ground wave, with positions
	 * converted from sub-units where needed.
	 */
	private final void drawEffects(Graphics g, int cameraX, int cameraY) {
		int side;
		int sourceX;
		int sourceY;
		// -1 in enemyShotX, shotX or waveX means that object is absent.
		if (enemyShotX != -1) {
			sourceX = 176;
			sourceY = (enemyShotAlt ? 256 : 224) + enemyShotFrame * cellHeight;
			// Positions are fixed-point with subPixelShift 4. For example, 800 >> 4 draws at pixel 50.
			drawRegion(g, merlinImage, sourceX, sourceY, cellWidth, cellHeight, (enemyShotX >> subPixelShift) - cameraX,
					(enemyShotY >> subPixelShift) - cameraY);
		}
		// Spark positions are already in pixels, unlike the two projectiles.
		if (sparkTicks > 0) {
			drawRegion(g, merlinImage, 160, 224 + sparkleFrame * cellHeight, cellWidth, cellHeight, sparkX - cameraX, sparkY - cameraY);
		}
		if (shotX != -1) {
			if (shotKind == 0) {
				drawRegion(g, merlinImage, 176, 256 + shotFrame * cellHeight, cellWidth, cellHeight,
						(shotX >> subPixelShift) - cameraX, (shotY >> subPixelShift) - cameraY);
			} else {
				drawRegion(g, merlinImage, 160, 224 + shotFrame * cellHeight, cellWidth, cellHeight,
						(shotX >> subPixelShift) - cameraX, (shotY >> subPixelShift) - cameraY);
			}
		}
		if (waveX != -1) {
			// The four wave pieces sit side by side, cellWidth apart. A negative piece leaves
			// its gap empty.
			for (side = 0; side < 4; ++side) {
				byte piece = wavePieces[side];
				if (piece >= 0) {
					// A piece value of 0–3 picks one of four columns of the wave strip at x 128.
					drawRegion(g, merlinImage, 128 + piece * cellWidth, 288, cellWidth, tileHeight,
							waveX + side * cellWidth - cameraX, waveY - cameraY);
				}
			}
		}
	}

	private final void drawBlocks(Graphics g, int cameraX, int cameraY) {
		for (int i = 0; i < visibleBlockCount; ++i) {
			byte block = visibleBlocks[i];
			// Types up to 9 come from blocksImage, one column per type starting at type 1.
			// Types 20 to 27 map to a tile index in enemiesImage. Any other type falls back to tile
			// 0.
			if (blockTypes[block] <= 9) {
				drawRegion(g, blocksImage, (blockTypes[block] - 1) * tileWidth,
						blockFrames[block] * tileHeight, tileWidth, tileHeight, blockX[block] - cameraX,
						blockY[block] - cameraY);
			} else {
				int tileIndex = 0;
				switch (blockTypes[block]) {
				case 20:
					tileIndex = 0;
					break;
				case 21:
					tileIndex = 7;
					break;
				case 22:
					tileIndex = 40;
					break;
				case 23:
					tileIndex = 46;
					break;
				case 24:
					tileIndex = 35;
					break;
				case 25:
					tileIndex = 54;
					break;
				case 26:
					tileIndex = 64;
					break;
				case 27:
					tileIndex = 74;
					break;
				}
				// Types 20–27 are enemies turned into blocks, so the enemy's tile is drawn first
				// and the overlay from merlinImage goes on top.
				drawTile(blockX[block], blockY[block], (byte) tileIndex, g, cameraX, cameraY);
				
				drawRegion(g, merlinImage, 128, 224, tileWidth, tileHeight, blockX[block] - cameraX, blockY[block] - cameraY);
				// The sparkle is randomly jittered around the block each frame. It is suppressed
				// while free look, camera panning, the pause or the menu stops play.
				if (!freeLook && !cameraPanning && !gamePaused && !menuVisible) {
					byte state = blockStates[block];
					// States 6, 7 and 8 are the removal countdown and the two teleport stages.
					if (state == 6 || state == 7 || state == 8) {
						drawRegion(g, merlinImage, 160, 224 + sparkleFrame * cellHeight, cellWidth, cellHeight,
								blockX[block] - hitOffsetX + randomInt(tileWidth) - cameraX,
								blockY[block] - hitOffsetY + randomInt(tileHeight) - cameraY);
					}
				}
				
			}
		}
	}

	private final void drawPickups(Graphics g, int cameraX, int cameraY) {
		for (int i = 0; i < visiblePickupCount; ++i) {
			byte pickup = visiblePickups[i];
			// Pickup kinds start at 30. The 22 px icon is offset 4 px so it is centred in the 30
			// px frame (4 + 22 + 4).
			drawRegion(g, itemsImage, 22 + (pickupKinds[pickup] - 30) * 22, 0, 22, 22,
					(pickupX[pickup] >> subPixelShift) - cameraX + 4, (pickupY[pickup] >> subPixelShift) - cameraY + 4);
			drawRegion(g, merlinImage, 128, 256, 30, 30, (pickupX[pickup] >> subPixelShift) - cameraX,
					(pickupY[pickup] >> subPixelShift) - cameraY);
		}
	}

	/**
	 * Renders the 34 px HUD into statusBarGraphics. paint copies this image rather than redrawing the
	 * HUD each frame.
	 */
	private final void drawToolbar(byte selected) {
		// The HUD is drawn into its own 34-pixel image, so the clip is that image's full area.
		statusBarGraphics.setClip(0, 0, screenWidth, 34);
		for (int x = 0; x < screenWidth; x += 64) {
		        statusBarGraphics.drawImage(barImage, x, 0, Graphics.TOP | Graphics.LEFT);
		}
		int slotX = 2;
		for (int i = 0; i < 10; ++i) {
		        // Slots 7 and 9 have no toolbar cell, so the other eight are packed at 25-pixel
		        // spacing.
		        if (i != 7 && i != 9) {
		                drawRegion(statusBarGraphics, itemsImage, 22 + i * 22, 0, 22, 22, slotX, 6);
		                if (i == selectedItem) {
		                        drawRegion(statusBarGraphics, miscImage, 0, 0, 26, 26, slotX - 2, 4);
		                }
		                // selected is the index of a just-collected item, or -1. A match arms a
		                // 75-tick blinking highlight just above that slot.
		                if (i == selected) {
		                        toolbarCursorTimer = 75;
		                        toolbarCursorX = (short)slotX;
		                        toolbarCursorY = (short)(screenHeight - 34 + 6 - 22);
		                }
		                // An empty slot gets the greyed overlay from the first icon cell.
		                if (itemCounts[i] <= 0) {
		                        drawRegion(statusBarGraphics, itemsImage, 0, 0, 22, 22, slotX, 6);
		                }
		                slotX += 25;
		        }
		}
		drawRegion(statusBarGraphics, miscImage, 26, 0, 12, 12, screenWidth - 3 - 21 - 12, 18);
		// Lives above 9 show as 9, since the space holds one digit.
		drawNumber(lives > 9 ? 9 : lives, statusBarGraphics, screenWidth - 3 - 14, 19, false);
		drawNumber(score, statusBarGraphics, screenWidth - 3, 6, false);
	}

	/**
	 * Draws the enemies in the nearby list with their current frame, adding random glitter over
	 * those in phase 4.
	 */
	private final void drawEnemies(Graphics g, int cameraX, int cameraY) {
		for (int i = 0; i < nearbyEnemyCount; ++i) {
			byte obj = nearbyEnemies[i];
			byte frame = enemyFrames[obj];
			drawTile(enemyX[obj] >> subPixelShift, enemyY[obj] >> subPixelShift, frame, g, cameraX, cameraY);
			if ((enemyFlags[obj] & 7) == 4 && !freeLook && !cameraPanning && !gamePaused && !menuVisible) {
				drawRegion(g, merlinImage, 160, 224 + sparkleFrame * cellHeight, cellWidth, cellHeight,
						(enemyX[obj] >> subPixelShift) - hitOffsetX + randomInt(tileWidth) - cameraX,
						(enemyY[obj] >> subPixelShift) - hitOffsetY + randomInt(tileHeight) - cameraY);
			}
		}
	}

	/**
	 * Tile ids of the enemies sheet run down columns. For example, tile 46 is column 5, row 6.
	 */
	private final void drawTile(int x, int y, byte tile, Graphics g, int cameraX, int cameraY) {
		// eight tiles stacked per column
		int tileCol = tile >> 3;
		int tileRow = tile - (tileCol << 3);
		drawRegion(g, enemiesImage, tileCol * tileWidth, tileRow * tileHeight, tileWidth, tileHeight, x - cameraX, y - cameraY);
	}

	/**
	 * Copies a width × height rectangle from sourceImage at (sourceX, sourceY) to (targetX,
	 * targetY). It clips to the target rectangle and draws the whole image shifted. The clip stays
	 * set afterwards.
	 */
	private final void drawRegion(Graphics targetGraphics, Image sourceImage, int sourceX, int sourceY, int width, int height, int targetX, int targetY) {
			targetGraphics.setClip(targetX, targetY, width, height);
			targetGraphics.drawImage(sourceImage, targetX - sourceX, targetY - sourceY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws frame number frame of the animated tile sheet, four frames per row, into the buffer.
	 * The clip must already be set to the target tile, as drawMapTile does.
	 */
	private final void drawFrame(int x, int y, int frame) {
		int tileRow = frame >> 2;
		int tileY = tileRow * tileHeight;
		int tileX = (frame - (tileRow << 2)) * tileWidth;
		bufferGraphics.drawImage(animTileImage, x - tileX, y - tileY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws one map tile into the buffer at (x, y). Tile 60 takes frames 0–1 from bobFrame, tile 5
	 * frames 2–4 and tile 83 frames 5–7 from cycleFrame, when the counter is non-zero. Any other
	 * id comes from the tile sheets.
	 */
	private final void drawMapTile(short glyph, int x, int y) {
			bufferGraphics.setClip(x, y, tileWidth, tileHeight);

			if (glyph == 60 && bobFrame != 0) {
				drawFrame(x, y, bobFrame - 1);
			} else if (glyph == 5 && cycleFrame != 0) {
				drawFrame(x, y, 1 + cycleFrame);
			} else if (glyph == 83 && cycleFrame != 0) {
				drawFrame(x, y, 4 + cycleFrame);
			} else {
					// 48 glyphs per sheet, 16 per row
					int sheetIndex = glyph / 48;
					glyph -= sheetIndex * 48;
					int tileRow = glyph >> 4;
					int tileY = tileRow * tileHeight;
					int tileX = (glyph - (tileRow << 4)) * tileWidth;
					bufferGraphics.drawImage(tileSets[sheetIndex], x - tileX, y - tileY,
							Graphics.TOP | Graphics.LEFT);
			}
	}

    /**
     * Folds the running interval into elapsedMs. clockStartMs is left unchanged, so resumeClock
     * must run before the next interval is counted.
     */
    private final void pauseClock() {
        this.elapsedMs += System.currentTimeMillis() - this.clockStartMs;
    }

    /**
     * Starts a new running interval. pauseClock must fold it in before the clock is read as paused
     * again.
     */
    private final void resumeClock() {
        this.clockStartMs = System.currentTimeMillis();
    }

    /**
     * Advances one step of the current phase and returns true when the screen should be repainted.
     * Any Throwable raised inside turns into the blocking error alert.
     */
    public final boolean tick() {
        Thread.yield();
        try {
            // The wipe moves on every tick, even while a menu is open.
            if (this.transitionMode > 0) {
                advanceWipe();
            }
            // While menuVisible is set only the menu runs; game time and the player are frozen.
            if (this.menuVisible) {
                return updateMenu() || this.transitionMode > 0;
            }
            switch (this.phase) {
                case 0:
                    // initialize is slow. Returning true repaints once it finishes.
                    initialize();
                    return true;
                case 1:
                    if (this.textDialogOpen) {
                        // The open text dialog waits for a soft key or fire and swallows that key.
                        // It returns false on idle ticks.
                        if (this.softLeftPressed || this.softRightPressed || this.firePressed) {
                            this.firePressed = false;
                            this.softRightPressed = false;
                            this.softLeftPressed = false;
                            this.textDialogOpen = false;
                            return true;
                        }
                        return false;
                    }
                    // The right soft key opens the in-game menu only once a wipe has ended.
                    if (this.menuEnabled && this.softRightPressed && this.transitionMode == 0) {
                        this.softRightPressed = false;
                        showMenu((byte) 1);
                        return true;
                    }
                    if (this.gamePaused) {
                        if (this.firePressed || this.softLeftPressed) {
                            this.softLeftPressed = false;
                            this.softRightPressed = false;
                            this.firePressed = false;
                            this.leftPressed = false;
                            this.rightPressed = false;
                            this.upPressed = false;
                            this.downPressed = false;
                            this.gamePaused = false;
                            // The pause was dismissed, so a fresh clock interval starts
                            // here.
                            resumeClock();
                            return true;
                        }
                        return this.transitionMode > 0;
                    }
                    if (this.messageTimer > 0) {
                        // The message and item highlight timers count down only on unpaused play
                        // ticks.
                        this.messageTimer = (byte)(this.messageTimer - 1);
                    }
                    if (this.toolbarCursorTimer > 0) {
                        this.toolbarCursorTimer = (byte)(this.toolbarCursorTimer - 1);
                    }
                    // Outside free look the left soft key turns it on; in free look the left soft key
                    // or fire turns it off. Nothing toggles while cameraPanning is set.
                    if (!this.cameraPanning && (
                            (!this.freeLook && this.softLeftPressed) || (
                                    this.freeLook && (this.softLeftPressed || this.firePressed)))) {
                        this.firePressed = false;
                        this.softLeftPressed = false;
                        this.freeLook = !this.freeLook;
                        if (!this.freeLook) {
                            startCameraFollow(false);
                        }
                        showMessage((byte)75, new StringBuffer().append(this.texts[30]).append(this.freeLook ? this.texts[31] : this.texts[32]).toString(), (byte)1);
                    }
                    // Normal play order: tiles, blocks and effects first, then the player, the
                    // time limit check, enemies and popups, so enemies see the player's new
                    // position.
                    if (!this.freeLook && !this.cameraPanning) {
                        animateTiles();
                        updateBlocks();
                        updateEffects();
                        updatePlayer();
                        this.lastTickMillis = System.currentTimeMillis();
                        // The elapsed time is the folded intervals plus the running one since
                        // clockStartMs. timeUp stays set once the limit is reached.
                        if (!this.timeUp &&
                                this.lastTickMillis - this.clockStartMs + this.elapsedMs >= this.timeLimitMs)
                            this.timeUp = true;
                        updateEnemies();
                        updatePopups();
                    } else if (this.freeLook) {
                        // Free look pans the camera target 16 px per tick with the direction
                        // keys, then clamps it.
                        if (this.leftPressed) {
                            this.cameraTargetX -= 16;
                        } else if (this.rightPressed) {
                            this.cameraTargetX += 16;
                        } else if (this.upPressed) {
                            this.cameraTargetY -= 16;
                        } else if (this.downPressed) {
                            this.cameraTargetY += 16;
                        }
                        clampCameraTarget();
                    }
                    // Play ticks always report a change. The camera moves only while it is off
                    // target.
                    if (this.cameraTargetX == this.cameraX && this.cameraTargetY == this.cameraY) {
                        return true;
                    }
                    moveCameraTowardTarget();
                    return true;
                case 3:
                    return tickTitle() || this.transitionMode > 0;
                case 2:
                    // Phase 2 is reached by confirming the quit, and ends the application.
                    this.world.destroyApp(true);
                    return false;
                case 4:
                    return updateScroll();
                case 6:
                    return updateNameEntry();
                case 7:
                    return handleResultKeys() || this.transitionMode > 0;
                case 8:
                    return updateIntermission();
                case 9:
                    return updateHelp();
                case 10:
                    return updateConfirm();
                case 11:
                    // Fade out, hold, then fade back in and release the background image
                    if (this.transitionMode == -1) {
                        // Five per tick takes 51 ticks to reach 255.
                        this.fadeLevel += 5;
                        if (this.fadeLevel >= 255) {
                            this.transitionMode = -2;
                            this.fadeLevel = 255;
                            this.invulnTicks = 0;
                        }
                    } else if (this.transitionMode == -2) {
                        // The logo reuses invulnTicks to count the hold.
                        this.invulnTicks++;
                        if (this.invulnTicks >= 40)
                            this.transitionMode = -3;
                    } else {
                        this.fadeLevel -= 5;
                        if (this.fadeLevel <= 0) {
                            this.transitionMode = 0;
                            this.fadeLevel = 0;
                            // Dropping the logo frees its memory before initialize loads the game
                            // images.
                            this.splashImage = null;
                            this.phase = 0;
                            // The break skips return true, so this tick reports no change and the
                            // next one runs initialize.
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

    // The five score popups count down once per play tick.
    private final void updatePopups() {
        for (int i = 0; i < 5; i++) {
            if (this.popupTimers[i] > 0)
                this.popupTimers[i] = (byte)(this.popupTimers[i] - 1);
        }
    }

    /** Tests the moved position and, if it is blocked, tries backing out the X step, then the Y step, then both. The accepted position and velocity are left in the try slots {@code tryX/tryY/tryVX/tryVY}; returns true when the move had to be adjusted. */
    private final boolean tryMove(int nx, int ny, int mx, int my) {
        this.tryX = nx;
        this.tryY = ny;
        this.tryVX = mx;
        this.tryVY = my;

        if (!isBlockedAtTry()) {
            return false; // full move is free
        }

        // Undo the X step
        if (mx != 0) {
            this.tryX -= mx;
            if (!isBlockedAtTry()) {
                this.tryVX = 0;
                return true;
            }
            this.tryX = nx;
        }

        // Undo the Y step
        if (my != 0) {
            if (my < 0) {
                // Moving up: align Y to the next cell boundary
                int topPixelY = ny >> this.subPixelShift;
                // Rounds the top edge up to the next cell boundary when it is not on one. For
                // example, pixel 37 becomes 48, and the rounded value goes back into sub-units.
                if (topPixelY / this.cellHeight * this.cellHeight != topPixelY) {
                    this.tryY = ((topPixelY / this.cellHeight) + 1) * this.cellHeight << this.subPixelShift;
                }
                this.tryVY = 0;
                if (!isBlockedAtTry()) {
                    return true;
                }
                this.tryVY = my;
                this.tryY = ny;
            }
            this.tryY -= my;
            if (!isBlockedAtTry()) {
                this.tryVY = 0;
                return true;
            }
            this.tryY = ny;
        }

        // Undo both steps
        this.tryX -= mx;
        this.tryY -= my;
        if (!isBlockedAtTry()) {
            this.tryVY = 0;
            this.tryVX = 0;
            return true;
        }
        // Restores the full move and returns false, so callers keep the unadjusted position.
        this.tryX = nx;
        this.tryY = ny;
        return false;
    }

    /** Collision test at the try position against the occupancy bit columns under the mover. Moving up checks several multi-cell patterns; otherwise only the floor bits. */
    private final boolean isBlockedAtTry() {
        boolean found = false;
        int k = 0;
        // cellX is the cell column under the left half of the 16-pixel body, and columns cellX and
        // cellX+1 are tested.
        int cellX = ((this.tryX >> this.subPixelShift) + this.hitOffsetX) / this.cellWidth;
        // Rounds the pixel Y up to a row and subtracts one. Sub-pixel 768 (48 px) gives row 2 and
        // 784 (49 px) gives row 3; 0 px gives -1.
        int cellY = (((this.tryY >> this.subPixelShift) + this.cellHeight) - 1) / this.cellHeight - 1;
        if (this.tryVY < 0) { // rising
            // Rising movers look at four rows from cellY. They are blocked only by these exact
            // patterns: all four rows, the pairs 3, 6 and 12, the triples 7 and 14, or 11 (rows 0,
            // 1 and 3). A single bit, or 5 (rows 0 and 2), lets them pass.
            long mask = 15L << cellY;
            long maskB = 3L << cellY;
            long maskC = 6L << cellY;
            long maskD = 12L << cellY;
            long maskE = 7L << cellY;
            long maskF = 14L << cellY;
            long maskG = 11L << cellY;
            do {
                long bits = this.occupancy[cellX + k] & mask;
                if (bits == mask || bits == maskB || bits == maskC || bits == maskD || bits == maskE || bits == maskF || bits == maskG) {
                    return true;
                }
            } while (++k < 2);
            return found;
        } else { // falling or standing
            // Falling or standing movers test rows cellY+1 and cellY+2. Both set (6) or just the
            // lower one (4) blocks, and only the upper one does not.
            long mask = 6L << cellY;
            long maskB = 4L << cellY;
            // A cellY of -1 (pixel y 0) makes Java shift by 63, which pushes these patterns out to
            // 0. They are then replaced by bit 0.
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

    /** True when {@code py} lies on a cell row boundary and one of the two cells under the mover has a floor bit set. */
    private final boolean isGroundAt(int px, int py) {
        int row = py / this.cellHeight;
        if (row * this.cellHeight != py) {
            return false;
        }
        int cellX = (px + this.hitOffsetX) / this.cellWidth;
        // Bit row+2 is the cell just under a 32-pixel body whose top is at row. For example, y 48
        // is row 3, so bit 5 is tested.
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
        if (!this.onGround) {
            // In the air: frame follows the vertical direction
            if (this.animSubTick == 0 && y != this.posY) {
                if (y > this.posY) {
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
            // The right-facing playerSrcX is always 32 more than the left-facing one for the same
            // state.
            if (this.facingRight) {
                this.playerSrcX = 224;
            } else {
                this.playerSrcX = 192;
            }
        } else if (this.pushTicks <= 0) {
            if (this.velocityX == 0) {
                if (this.landing) {
                    // Landing animation, then back to standing
                    if (this.animSubTick == 0) {
                        this.animFrame++;
                        if (this.animFrame > 3) {
                            this.landing = false;
                            this.animFrame = 0;
                            if (this.facingRight) {
                                this.playerSrcX = 32;
                            } else {
                                this.playerSrcX = 0;
                            }
                        }
                    } else if (this.facingRight) {
                        this.playerSrcX = 224;
                    } else {
                        this.playerSrcX = 192;
                    }
                } else {
                    this.animFrame = 0;
                    if (this.facingRight) {
                        this.playerSrcX = 32;
                    } else {
                        this.playerSrcX = 0;
                    }
                }
            } else {
                if (this.landing) {
                    this.animFrame = 0;
                    this.landing = false;
                }
                if (this.animSubTick == 0 && x != this.posX) {
                    this.animFrame++;
                }
                // Speeds up to 48 use the seven-frame strip at columns 0 and 32. Faster speeds use
                // the six-frame strip at columns 64 and 96.
                if (Math.abs(this.velocityX) <= 48) {
                    if (this.animFrame > 6) {
                        this.animFrame = 0;
                    }
                    if (this.facingRight) {
                        this.playerSrcX = 32;
                    } else {
                        this.playerSrcX = 0;
                    }
                } else {
                    if (this.animFrame > 5) {
                        this.animFrame = 0;
                    }
                    if (this.facingRight) {
                        this.playerSrcX = 96;
                    } else {
                        this.playerSrcX = 64;
                    }
                }
            }
        } else if (!this.forcedPush) {
            if (this.animSubTick == 0 && x != this.posX) {
                this.animFrame++;
            }
            if (this.animFrame > 5) {
                this.animFrame = 0;
            }
            if (this.facingRight) {
                this.playerSrcX = 160;
            } else {
                this.playerSrcX = 128;
            }
        }
        this.playerSrcY = this.animFrame * this.tileHeight;
        // animSubTick cycles 0, 1, 2, so frames advance on one tick in three.
        this.animSubTick++;
        if (this.animSubTick > 2) {
            this.animSubTick = 0;
        }
    }

    /** Starts the item-use pose: sets poseMode 2, shows frame 7 for the current facing and stops horizontal motion. */
    private final void startItemUse() {
        // poseMode 2 routes the next frames through updatePose. velocityX 0 stops horizontal
        // motion.
        this.poseMode = 2;
        this.poseStep = 0;
        this.poseTicks = 0;
        this.animFrame = 7;
        if (this.facingRight) {
            this.playerSrcX = 96;
        } else {
            this.playerSrcX = 64;
        }
        this.playerSrcY = this.animFrame * this.tileHeight;
        this.velocityX = 0;
    }

    /** Per-frame player step: input, velocity and collision, gravity, animation and the follow-up checks after the player moved. */
    private final void updatePlayer() {
        // The look-ahead moves 4 pixels per tick toward the facing side, up to a quarter of the
        // view width either way.
        if (this.facingRight) {
            if (this.cameraLeadX < this.viewWidth >> 2)
                this.cameraLeadX += 4;
        } else if (this.cameraLeadX > -(this.viewWidth >> 2)) {
            this.cameraLeadX -= 4;
        }
        if (this.invulnTicks > 0) {
            this.invulnTicks--;
        }
        // While poseMode is non-zero (set by startItemUse or loseLife), input and movement are
        // skipped.
        if (this.poseMode != 0) {
            updatePose();
            computeCameraTarget();
            return;
        }
        // With a life lost and the pose over, the player reappears once findClearSpot succeeds,
        // which waits until no block is active. With no lives left the game-over result is shown.
        if (this.lifeLost) {
            if (this.lives > 0) {
                findClearSpot();
            } else {
                showLevelResult(-1);
            }
            return;
        }
        int oldX = this.posX;
        int oldY = this.posY;
        int oldSrcX = this.playerSrcX;
        int oldSrcY = this.playerSrcY;
        boolean applyFriction = true;
        boolean blockedMove = false;
        boolean reset = false;
        if (this.pushTicks <= 0) {
            // Only one key acts per tick, checked in the order up, right, left, down, fire.
            if (this.upPressed) {
                if (this.onGround) {
                    this.animFrame = 0;
                    // A jump starts only on ground, at -96, which is 6 pixels per tick upward.
                    this.velocityY = -96;
                }
            } else if (this.rightPressed) {
                this.facingRight = true;
                applyFriction = false;
                // From rest or moving back, each tick adds 16 until the speed is positive, then 4
                // up to 64.
                // Example: 16, 20, … reaches 64 after 13 ticks.
                if (this.velocityX <= 0) {
                    this.velocityX += 16;
                } else if (this.velocityX < 64) {
                    this.velocityX += 4;
                }
            } else if (this.leftPressed) {
                this.facingRight = false;
                applyFriction = false;
                if (this.velocityX >= 0) {
                    this.velocityX -= 16;
                } else if (this.velocityX > -64) {
                    this.velocityX -= 4;
                }
            } else if (this.downPressed) {
                // Down is consumed at once, so holding it selects only one next item.
                this.downPressed = false;
                selectNextItem();
                reset = true;
            } else if (this.firePressed) {
                // Fire uses an item only on ground with a stocked item selected. Otherwise the
                // press is dropped below.
                if (this.onGround && this.selectedItem != -1 && this.itemCounts[this.selectedItem] > 0) {
                    boolean canUse = true;
                    // Items 3, 4 and 5 cannot be used while the projectile is live (shotX
                    // not -1). Item 8 is refused while any active block is in state 7 or 8.
                    if (this.shotX != -1 && (this.selectedItem == 3 || this.selectedItem == 4 || this.selectedItem == 5)) {
                        canUse = false;
                    } else if (this.selectedItem == 8) {
                        int slot = 0;
                        while (canUse && slot < this.activeBlockCount) {
                            byte state = this.blockStates[this.activeBlocks[slot]];
                            if (state == 7 || state == 8) {
                                canUse = false;
                            }
                            slot++;
                        }
                    }
                    if (canUse) {
                        // startItemUse ends the tick here, so no movement or gravity is applied
                        // this tick.
                        startItemUse();
                        return;
                    }
                }
                this.firePressed = false;
            }
            if (this.velocityX != 0 || this.velocityY != 0) {
                // Samples the tile under the sprite's centre. Both the column and the row are
                // range-checked before indexing tileMap.
                int col = (this.posX + this.cellWidth) / this.tileWidth;
                int row = (this.posY + this.cellHeight) / this.tileHeight;
                if (col >= 0 && col < this.mapCols && row >= 0 && row < this.mapRows &&
                        this.tileMap[row][col] == 4) {
                    // tile type 4 limits speed
                    if (this.velocityX > 48) {
                        this.velocityX = 48;
                    } else if (this.velocityX < -48) {
                        this.velocityX = -48;
                    }
                    if (this.velocityY < -96) {
                        this.velocityY = -96;
                    }
                }
                int speedX = this.velocityX;
                this.subPixelX += this.velocityX;
                this.subPixelY += this.velocityY;
                // On true the try slots hold the corrected position and speeds; on false the full
                // move stands as already added to subPixelX and subPixelY.
                if (tryMove(this.subPixelX, this.subPixelY, this.velocityX, this.velocityY)) {
                    this.subPixelX = this.tryX;
                    this.subPixelY = this.tryY;
                    this.velocityX = this.tryVX;
                    this.velocityY = this.tryVY;
                    blockedMove = true;
                }
                // Sub-pixel values are 16 per pixel (subPixelShift 4). For example, a speed of 16
                // moves one pixel per tick.
                this.posX = this.subPixelX >> this.subPixelShift;
                this.posY = this.subPixelY >> this.subPixelShift;
                // wasBlocked is the ground state from before this move, used to detect the landing
                // tick.
                boolean wasBlocked = this.onGround;
                this.onGround = isGroundAt(this.posX, this.posY);
                // Landing clears horizontal speed and the held jump, so a new jump needs a fresh
                // press. Frame 3 with landing starts the landing pose.
                if (!wasBlocked && this.onGround) {
                    this.velocityX = 0;
                    this.upPressed = false;
                    this.landing = true;
                    this.animFrame = 3;
                    this.entryPortal = -1;
                }
                // Friction applies only on ground with neither left nor right held, 8 sub-units
                // per tick toward 0.
                if (applyFriction && this.onGround) {
                    if (this.velocityX > 0) {
                        this.velocityX -= 8;
                        if (this.velocityX < 0)
                            this.velocityX = 0;
                    } else if (this.velocityX < 0) {
                        this.velocityX += 8;
                        if (this.velocityX > 0)
                            this.velocityX = 0;
                    }
                }
                // After a blocked move zeroes the speed, the next press tick gives exactly 16
                // again. So holding toward a wall retries the push every tick until one starts.
                if ((this.leftPressed || this.rightPressed) && blockedMove && this.onGround &&
                        Math.abs(speedX) == 16) {
                    // pushing against a wall
                    tryPushChain(this.facingRight, false, false);
                }
            }
            // The previous pixel position lets updateAnimation decide whether the player moved.
            updateAnimation(oldX, oldY);
        } else {
            if (!this.forcedPush) {
                // An ordinary push slides the player 2 px per tick in the facing direction
                // without a collision test.
                int step = this.facingRight ? (2 << this.subPixelShift) : (-2 << this.subPixelShift);
                this.subPixelX += step;
                this.posX = this.subPixelX >> this.subPixelShift;
                updateAnimation(oldX, oldY);
            }
            this.pushTicks--;
            // After a forced push the selected item is applied again on the last push tick, and
            // only if fire is still held.
            if (this.forcedPush && this.pushTicks == 0 && this.firePressed) {
                // Applying the item again chains a further push while fire is held.
                applyAction(this.selectedItem);
            }
        }
        if (!this.onGround) {
            // Gravity is added only while velocityY is below 64. From a -96 jump with +8 steps that
            // is 20 ticks.
            if (this.velocityY < 64) {
                if (!this.upPressed) {
                    this.velocityY += 8;
                } else {
                    this.velocityY += 4; // holding jump: lighter gravity and air control
                    if (this.facingRight) {
                        if (this.velocityX < 64)
                            this.velocityX += 4;
                    } else if (this.velocityX > -64) {
                        this.velocityX -= 4;
                    }
                }
            }
        } else {
            // Standing positions become the respawn anchor.
            this.anchorX = this.posX;
            this.anchorY = this.posY;
        }
        // Falling below the map's last pixel row costs a life.
        if (this.posY > this.worldBottom) {
            loseLife();
            reset = true;
        }
        computeCameraTarget();
        // Trigger, pickup and portal checks need an actual change of position. A changed frame
        // alone only counts as a change.
        if (reset || this.posX != oldX || this.posY != oldY || this.playerSrcX != oldSrcX || this.playerSrcY != oldSrcY) {
            if (this.posX != oldX || this.posY != oldY) {
                checkTriggers();
                checkPickups();
                checkPortals();
            }
        }
    }

    /** Redraws the border tiles for the current camera and refreshes the visible entity lists when the camera has crossed a cell. */
    private final void updateCamera(int x, int y) {
        redrawBorderTiles(this.cameraX, this.cameraY);
        if (this.cameraX / this.cellWidth != x / this.cellWidth ||
                this.cameraY / this.cellHeight != y / this.cellHeight) {
            collectVisibleBlocks();
            collectNearbyEnemies();
            collectNearbyPickups();
        }
    }

    /** Selects the next owned item after the current one, skipping slots 0, 7 and 9; selects none when no item in slots 1–6 or 8 is owned. */
    private final void selectNextItem() {
        if (this.selectedItem == -1) {
            for (int i = 0; i < 10; i++) {
                if (i != 0 && i != 7 && i != 9 && this.itemCounts[i] > 0) {
                    this.selectedItem = i;
                    drawToolbar((byte) -1);
                    return;
                }
            }
        } else {
            int next = this.selectedItem;
            // The search starts after the current item and wraps, visiting every slot once and the
            // current one last.
            for (int i = 0; i < 10; i++) {
                if (++next >= 10)
                    next = 0;
                if (next != 0 && next != 7 && next != 9 && this.itemCounts[next] > 0) {
                    this.selectedItem = next;
                    drawToolbar((byte) -1);
                    return;
                }
            }
            this.selectedItem = -1;
            drawToolbar((byte) -1);
        }
    }

    /** Every sixth frame advances the ping-pong and four-step animation counters and repaints tile types 60, 5 and 83. */
    private final void animateTiles() {
        // Runs once per 6 frames. bobFrame ping-pongs 2, 1, 0, 1 and cycleFrame cycles 0..3.
        if (this.bobTick == 0) {
            if (this.bobRising) {
                this.bobFrame++;
                if (this.bobFrame > 2) {
                    this.bobFrame = 1;
                    this.bobRising = false;
                }
            } else {
                this.bobFrame--;
                if (this.bobFrame < 0) {
                    this.bobFrame = 1;
                    this.bobRising = true;
                }
            }
            this.cycleFrame++;
            if (this.cycleFrame > 3)
                this.cycleFrame = 0;
            repaintTileType((short) 60);
            repaintTileType((short) 5);
            repaintTileType((short) 83);
        }
        this.bobTick++;
        if (this.bobTick >= 6)
            this.bobTick = 0;
    }

    /** Axis-aligned rectangle overlap test. */
    private final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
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
        int col = (x + this.cellWidth - 1) / this.tileWidth;
        int row = (y + this.cellHeight - 1) / this.tileHeight;
        byte cell = this.tileMap[row][col];
        return (cell == 5 || cell == 4);
    }

    /** Returns the tile at the given column and row, or -1 outside the map. */
    private final short tileAt(int col, int row) {
        if (col >= 0 && col < this.mapCols && row >= 0 && row < this.mapRows) {
            return this.tileMap[row][col];
        }
        return -1;
    }

    /** Starts the four-cell ground wave at the given position if the first cell is free, on ground and not of tile type 4 or 5. */
    private final boolean beginWave(int x, int probeY, boolean rightward) {
        this.waveStep = -1;
        this.waveRightward = rightward;
        this.waveX = rightward ? x : x - 3 * this.cellWidth;
        this.waveY = probeY;
        for (int k = 0; k < 4; k++) {
            this.wavePieces[k] = -1;
        }
        if (!isWalkable(x, this.waveY) || !isGroundAt(x, this.waveY) || isHazardAt(x, this.waveY)) {
            this.waveX = -1;
            return false;
        }
        return true;
    }

    /** Starts the projectile with the given kind, sub-pixel position and velocity. */
    private final void spawnProjectile(byte kind, int startX, int startY, int stepX, int stepY) {
        this.shotFrame = 0;
        this.shotKind = kind;
        this.shotX = startX;
        this.shotY = startY;
        this.shotVX = stepX;
        this.shotVY = stepY;
    }

    /** Starts the spark effect with the given duration, position and per-frame motion. */
    private final void spawnSpark(byte ticks, int x, int y, byte vx, byte vy) {
        this.sparkTicks = ticks;
        this.sparkX = x;
        this.sparkY = y;
        this.sparkVX = vx;
        this.sparkVY = vy;
    }

    /** Per-frame update of the portal flash, animation counters, the enemy shot, the spark, the player's projectile and the ground wave. */
    private final void updateEffects() {
        if (this.portalFlashTicks > 0) {
            this.portalFlashTicks--;
        } else {
            this.flashPortalPair = -1;
        }
        this.portalFlashCountdown--;
        // The next portal flash comes 50 + randomInt(150) ticks later and stays for 5 ticks.
        if (this.portalFlashCountdown <= 0) {
            this.portalFlashCountdown = 50 + randomInt(150);
            // randomInt(portalCount) >> 1 picks a pair. For example, 5 slots give 0–4, so pairs 0
            // to 2.
            this.flashPortalPair = (byte)(randomInt(this.portalCount) >> 1);
            this.portalFlashTicks = 5;
        }
        // enemyShotTick cycles 0..6, so enemyShotFrame flips every 7 frames.
        if (this.enemyShotTick == 0) {
            this.enemyShotFrame = (byte)((this.enemyShotFrame + 1) % 2);
        }
        this.enemyShotTick++;
        if (this.enemyShotTick > 6) {
            this.enemyShotTick = 0;
        }
        if (this.enemyShotX != -1) {
            this.enemyShotX += this.enemyShotVX;
            this.enemyShotY += this.enemyShotVY;
            int px = this.enemyShotX >> this.subPixelShift;
            int py = this.enemyShotY >> this.subPixelShift;
            // The enemy shot hurts only outside the lifeLost and invulnTicks periods.
            if (!this.lifeLost && this.invulnTicks <= 0 && rectsOverlap(this.posX + this.hitOffsetX, this.posY, this.cellWidth, this.tileHeight, px, py, this.cellWidth, this.cellHeight)) {
                this.enemyShotX = -1;
                loseLife();
            } else if (px >= this.cameraX - this.cellWidth && px <= this.cameraX + this.viewWidth && py >= this.cameraY - this.cellHeight && py <= this.cameraY + this.viewHeight) {
                int col = px / this.cellWidth;
                int row = py / this.cellHeight;
                long mask = 3L << row;
                if (col < 0 || col >= this.mapCols << 1 || (this.occupancy[col] & mask) != 0) {
                    this.enemyShotX = -1;
                }
            } else {
                this.enemyShotX = -1;
            }
        }
        // sparkleTick cycles 0..3. This frame step and the wave step below both run on one tick in
        // four.
        if (this.sparkleTick == 0) {
            this.sparkleFrame = (byte)((this.sparkleFrame + 1) % 4);
        }
        this.sparkleTick++;
        if (this.sparkleTick > 3) {
            this.sparkleTick = 0;
        }
        if (this.sparkTicks > 0) {
            this.sparkX += this.sparkVX;
            this.sparkY += this.sparkVY;
            this.sparkTicks--;
            if (this.sparkTicks <= 0 && (this.sparkVX != 0 || this.sparkVY != 0)) {
                this.sparkVY = 0;
                this.sparkVX = 0;
                this.sparkTicks = 12;
            }
        }
        if (this.shotX != -1) {
            if (this.shotTick == 0) {
                // Kind 0 alternates two frames every 7 ticks. Other kinds cycle four frames every
                // 4 ticks.
                this.shotFrame = (byte)((this.shotFrame + 1) % (this.shotKind == 0 ? 2 : 4));
            }
            this.shotTick++;
            if (this.shotTick > (this.shotKind == 0 ? 6 : 3)) {
                this.shotTick = 0;
            }
            this.shotX += this.shotVX;
            this.shotY += this.shotVY;
            // The arcing kind gains 8 per tick of downward speed, up to 96.
            if (this.shotKind == 0 && this.shotVY < 96) {
                this.shotVY += 8;
            }
            int px = this.shotX >> this.subPixelShift;
            int py = this.shotY >> this.subPixelShift;
            // The projectile lives only inside the cull margins less a tile. Leaving them, or the
            // map's columns, ends it without a spark.
            if (px >= (this.cameraX - this.cullMarginX) + this.tileWidth && px <= (this.cameraX + this.viewWidth) + this.cullMarginX - this.tileWidth && py >= this.cameraY - this.cullMarginY && py <= this.cameraY + this.viewHeight + this.cullMarginY) {
                int col = px / this.cellWidth;
                long mask = 3L << (py / this.cellHeight);
                if (col >= 0 && col < this.mapCols << 1) {
                    if ((this.occupancy[col] & mask) != 0) {
                        if (this.shotKind == 0) {
                            // A kind 0 shot that hits something solid starts a wave when item 3 is
                            // held twice and beginWave accepts the spot. Otherwise it only sparks.
                            // A rightward shot probes at its own x and a leftward one half a cell
                            // left, on the cell boundary above the impact.
                            if (this.itemCounts[3] < 2 || !beginWave(px - (this.shotVX >= 0 ? 0 : this.hitOffsetX), (py - this.cellHeight) / this.cellHeight * this.cellHeight, this.shotVX >= 0)) {
                                spawnSpark((byte) 12, px, py, (byte) 0, (byte) 0);
                            }
                        } else {
                            spawnSpark((byte) 12, px, py, (byte) 0, (byte) 0);
                            // Kind 2 remaps only the first overlapping block of type above 9 in
                            // visibleBlocks, then marks the map dirty.
                            if (this.shotKind == 2) {
                                for (int k = 0; k < this.visibleBlockCount; k++) {
                                    byte id = this.visibleBlocks[k];
                                    if (this.blockTypes[id] > 9 && rectsOverlap(this.blockX[id], this.blockY[id], this.tileWidth, this.tileHeight, px, py, this.cellWidth, this.cellHeight)) {
                                        this.blockTypes[id] = (byte)remapIndex(this.blockTypes[id]);
                                        this.mapDirty = true;
                                        break;
                                    }
                                }
                            }
                        }
                        this.shotX = -1;
                    }
                } else {
                    this.shotX = -1;
                }
            } else {
                this.shotX = -1;
            }
        }
        if (this.sparkleTick == 0) {
            if (this.waveX != -1) {
                // waveStep starts at -1, so the first step shows 0. The wave ends when it
                // reaches 10.
                this.waveStep++;
                if (this.waveStep >= 10) {
                    this.waveX = -1;
                } else {
                    boolean blockedFlag = false;
                    // Cells after the first unusable one stay off
                    for (int slot = 0; slot < 4; slot++) {
                        int index = this.waveRightward ? slot : (3 - slot);
                        int probeX = this.waveX + index * this.cellWidth;
                        byte value;
                        if (blockedFlag || !isWalkable(probeX, this.waveY) || !isGroundAt(probeX, this.waveY) || isHazardAt(probeX, this.waveY)) {
                            value = -1;
                            blockedFlag = true;
                        } else if ((value = (byte)(this.waveStep - slot)) > 3) {
                            // The value rises by one per step and then falls back. Example: at
                            // waveStep 5, slots 0..3 give 1, 2, 3, 2. Slots the wave has not
                            // reached yet get negative values.
                            value = (byte)(6 - value);
                        }
                        this.wavePieces[index] = value;
                    }
                }
            }
        }
    }

    /** True when the cell column is inside the map and the two occupancy bits at the given pixel row are clear. */
    private final boolean isWalkable(int x, int y) {
        int col = x / this.cellWidth;
        long mask = 3L << (y / this.cellHeight);
        return (col >= 0 && col < this.mapCols << 1 && (this.occupancy[col] & mask) == 0);
    }

   // Moves, animates and resolves collisions for every active sprite.
   private final void updateEnemies() {
      // nearbyIndex is a field, so removal code inside the loop can step it back.
      nearbyIndex = 0;

      while(nearbyIndex < nearbyEnemyCount) {
         spriteSlot = nearbyEnemies[nearbyIndex];
         spriteKind = enemyKinds[spriteSlot];
         packedFlags = enemyFlags[spriteSlot];
         // Bits 16, 32 and 64 are direction flags. 32 means facing or moving left, 16 steers the
         // flyers' vertical drift and 64 the patrol frame direction.
         spriteFlags = (byte)(packedFlags & 112);
         spritePhase = (byte)(packedFlags & 7);
         stepCounter = (byte)((packedFlags & 1792) >> 8);
         if (spritePhase == 4) {
            // dying: count down, then award points and remove the sprite
            spriteVX = (byte)(enemyVX[spriteSlot] - 4);
            if (spriteVX <= 0) {
               // Kinds 20, 21 and 25 give 50 points. The others give 30.
               if (spriteKind != 20 && spriteKind != 21 && spriteKind != 25) {
                  addScore(30, enemyX[spriteSlot] >> subPixelShift, enemyY[spriteSlot] >> subPixelShift);
               } else {
                  addScore(50, enemyX[spriteSlot] >> subPixelShift, enemyY[spriteSlot] >> subPixelShift);
               }

               // Swap-remove: the last live id fills this position. nearbyIndex is stepped back so
               // the loop end revisits it. nearbyEnemies[0..nearbyEnemyCount) must hold only live slots.
               nearbyEnemies[nearbyIndex] = nearbyEnemies[--nearbyEnemyCount];
               removeEnemy(spriteSlot);
               --nearbyIndex;
            } else {
               enemyVX[spriteSlot] = spriteVX;
            }
         } else {
            spriteSubX = enemyX[spriteSlot];
            spriteSubY = enemyY[spriteSlot];
            spriteVX = enemyVX[spriteSlot];
            spriteVY = enemyVY[spriteSlot];
            spriteTimer = enemyTimers[spriteSlot];
            // Bit 64 of enemyTimers carries last tick's turn. It is removed here so spriteTimer
            // holds just the timer.
            if ((spriteTimer & 64) != 0) {
               spriteTimer = (byte)(spriteTimer - 64);
               turnedLastTick = true;
            } else {
               turnedLastTick = false;
            }

            // From here spritePxX and spritePxY hold the sprite's pixel position. Positions and
            // speeds are in 1/16-pixel sub-units.
            spritePxX = spriteSubX >> subPixelShift;
            this.spritePxY = spriteSubY >> subPixelShift;
            tallHitbox = false;
            specialMove = false;
            turned = false;
            // Kinds 20 and 25 fly and take the branch at the end. The rest walk.
            if (spriteKind != 20 && spriteKind != 25) {
               chasesPlayer = false;
               spriteFrame = enemyFrames[spriteSlot];
               onScreen = false;
               groundedOrKilled = true;
               switch (spriteKind) {
                  case 21:
                  case 26:
                     canStepDown = true;
                     canLeap = true;
                     canClimb = true;
                     tallHitbox = true;
                     if (spriteTimer > 0) {
                        specialMove = true;
                     }

                     // The shared fireDelay counts down only while such a sprite is on screen.
                     if (spritePxX >= cameraX && spritePxX < cameraX + viewWidth && this.spritePxY >= cameraY && this.spritePxY < cameraY + viewHeight) {
                        onScreen = true;
                        if (fireDelay > 0) {
                           --fireDelay;
                        }
                     }
                     break;
                  case 22:
                     canStepDown = false;
                     canLeap = false;
                     canClimb = false;
                     break;
                  case 23:
                     canStepDown = true;
                     if (spritePhase == 1) {
                        canLeap = true;
                        canClimb = true;
                        chasesPlayer = true;
                     } else {
                        canLeap = false;
                        canClimb = false;
                     }
                     break;
                  case 27:
                     canStepDown = true;
                     canClimb = true;
                     canLeap = false;
                     // Kind 27 standing on tile 4 sets specialMove, whose branch moves it upward.
                     if (tileAt(spritePxX / tileWidth, (this.spritePxY + tileHeight - 1) / tileHeight) == 4) {
                        specialMove = true;
                     }
                     break;
                  default:
                     canStepDown = false;
                     canLeap = false;
                     canClimb = false;
                     // Sprites of other kinds showing frames 32–39 use the full-tile hitbox.
                     if (spriteFrame >= 32 && spriteFrame <= 35 || spriteFrame >= 36 && spriteFrame <= 39) {
                        tallHitbox = true;
                     }
               }

               if (!specialMove) {
                  prevPxX = spritePxX;
                  // groundedOrKilled is assigned only when the first test fails; for kind 27 in phase 1
                  // it keeps the true set above. From here on it means "on the ground", which
                  // gates the walking frames below.
                  if (spriteKind == 27 && spritePhase == 1 || (groundedOrKilled = isGroundAt(spritePxX, this.spritePxY))) {
                     // An on-screen kind 21 or 26, with fireDelay expired and no enemy shot live,
                     // starts a 24-tick fire sequence instead of walking. The next tick plays it
                     // through specialMove.
                     if ((spriteKind == 21 || spriteKind == 26) && onScreen && fireDelay == 0 && enemyShotX == -1) {
                        spriteTimer = 24;
                        fireDelay = 200 + randomInt(120);
                     } else {
                        // Chasers turn toward the player once past the player's body.
                        if (chasesPlayer) {
                           if ((spriteFlags & 32) != 0) {
                              if (spritePxX < posX) {
                                 spriteFlags = (byte)(spriteFlags - 32);
                                 turned = true;
                              }
                           } else if (spritePxX > posX + cellWidth - 1) {
                              spriteFlags = (byte)(spriteFlags + 32);
                              turned = true;
                           }
                        }

                        if ((spriteFlags & 32) != 0) {
                           // Walkers also turn once they are more than cullMarginX beyond the
                           // camera edge, less one tile, so they stay near the view.
                           if (spritePxX <= cameraX - cullMarginX + tileWidth) {
                              spriteFlags = (byte)(spriteFlags - 32);
                              turned = true;
                           }
                        } else if (spritePxX >= cameraX + viewWidth + cullMarginX - tileWidth) {
                           spriteFlags = (byte)(spriteFlags + 32);
                           turned = true;
                        }

                        spriteCol = (spritePxX + hitOffsetX) / cellWidth;
                        spriteRow = this.spritePxY / cellHeight;
                        // Column offsets for the cell ahead (aheadOff), the leading body column
                        // (leadOff), the far side of a gap (landOff) and the headroom check (rearOff).
                        // These scratch fields and rowMask are reused with other meanings further
                        // down.
                        if ((spriteFlags & 32) != 0) {
                           aheadOff = -1;
                           leadOff = 0;
                           landOff = -3;
                           rearOff = 1;
                           facingLeft = true;
                           turnedFlags = (byte)(spriteFlags - 32);
                        } else {
                           aheadOff = 2;
                           leadOff = 1;
                           landOff = 4;
                           rearOff = 0;
                           facingLeft = false;
                           turnedFlags = (byte)(spriteFlags + 32);
                        }

                        // A column ahead outside the map turns the sprite.
                        if (spriteCol + aheadOff >= 0 && spriteCol + aheadOff < mapCols << 1) {
                           // Each occupancy entry is one half-tile column, with one bit per
                           // half-tile row. The mask covers the sprite's two rows. (bits & mask) <
                           // limit holds exactly when bit spriteRow+1 is clear. Example: spriteRow 5
                           // gives mask 0x60 and limit 0x40.
                           rowMask = 3L << spriteRow;
                           rowLimit = 2L << spriteRow;
                           if ((occupancy[spriteCol + aheadOff] & rowMask) < rowLimit && (occupancy[spriteCol + leadOff] & rowMask) < rowLimit) {
                              // The lead column has nothing in rows spriteRow+1 and +2, so the
                              // sprite stands at an edge. Kind 27 makes this check only in phase
                              // 0.
                              if ((spriteKind != 27 || spritePhase == 0) && (occupancy[spriteCol + leadOff] & 3L << spriteRow + 1) == 0L) {
                                 // Leapers jump a gap when the column landOff ahead is clear at
                                 // body height and has floor below. The jump takes speed 24 and
                                 // -96 upward.
                                 if (canLeap && spriteCol + landOff >= 0 && spriteCol + landOff < mapCols << 1 && (occupancy[spriteCol + landOff] & 3L << spriteRow) == 0L && (occupancy[spriteCol + landOff] & 3L << spriteRow + 1) != 0L) {
                                    spriteVX = (byte)(facingLeft ? -24 : 24);
                                    spriteVY = -96;
                                 } else if ((occupancy[spriteCol + leadOff] & 3L << spriteRow + 3) == 0L) {
                                    if (spriteKind != 27 || tileAt(spriteCol + leadOff >> 1, spriteRow + 2 >> 1) != 5) {
                                       if (Math.abs(spritePxX - (spriteCol + aheadOff) * cellWidth) < (facingLeft ? cellWidth : tileWidth)) {
                                          spriteVX = 0;
                                       }

                                       spriteFlags = turnedFlags;
                                       turned = true;
                                    }
                                 } else if (!canStepDown || spriteKind != 27 && tileAt(spriteCol + leadOff >> 1, spriteRow + 2 >> 1) == 5) {
                                    if (Math.abs(spritePxX - (spriteCol + aheadOff) * cellWidth) < (facingLeft ? cellWidth : tileWidth)) {
                                       spriteVX = 0;
                                    }

                                    spriteFlags = turnedFlags;
                                    turned = true;
                                 }
                              }
                           } else {
                              // Blocked ahead, so the check moves two rows up. Climbers jump when
                              // both forward columns and the rear column's headroom are clear
                              // there. Kind 27 also falls back to phase 0.
                              rowMask = 3L << spriteRow - 2;
                              rowLimit = 2L << spriteRow - 2;
                              if (canClimb && (occupancy[spriteCol + aheadOff] & rowMask) == 0L && (occupancy[spriteCol + leadOff] & rowMask) == 0L && (occupancy[spriteCol + rearOff] & rowLimit) == 0L) {
                                 spriteVY = -96;
                                 if (spriteKind == 27) {
                                    spritePhase = 0;
                                    spriteTimer = 0;
                                 }
                              } else {
                                 spriteFlags = turnedFlags;
                                 turned = true;
                              }
                           }
                        } else {
                           spriteFlags = turnedFlags;
                           turned = true;
                        }
                     }
                  } else if (spriteVY < 64) {
                     spriteVY = (byte)(spriteVY + 8);
                  }

                  // Sprites on ground or rising speed up toward their facing by 4, up to 24.
                  // Falling ones ease back toward 16.
                  if (spriteVY <= 0) {
                     if ((spriteFlags & 32) != 0) {
                        if (spriteVX > -24) {
                           spriteVX = (byte)(spriteVX - 4);
                        }
                     } else if (spriteVX < 24) {
                        spriteVX = (byte)(spriteVX + 4);
                     }
                  } else if ((spriteFlags & 32) != 0) {
                     if (spriteVX < -16) {
                        spriteVX = (byte)(spriteVX + 4);
                     }
                  } else if (spriteVX > 16) {
                     spriteVX = (byte)(spriteVX - 4);
                  }

                  if (turned) {
                     // Turning two ticks running, or at a crawl, stops the sprite.
                     if (turnedLastTick || Math.abs(spriteVX) <= 4) {
                        spriteVX = 0;
                     } else {
                        if ((spriteFlags & 32) != 0) {
                           aheadOff = spritePxX;
                           leadOff = aheadOff + (tileWidth << 1);
                           landOff = 3;
                           rowMask = -16L;
                        } else {
                           aheadOff = spritePxX - (tileWidth << 1);
                           leadOff = spritePxX + tileWidth;
                           landOff = 2;
                           rowMask = 16L;
                        }

                        // A block in state 3 (sliding left) or 2 (sliding right) on the same row
                        // within two tiles sets the speed to ±16. rowMask carries that value.
                        for(int idx = 0; idx < this.activeBlockCount; ++idx) {
                           byte id = this.activeBlocks[idx];
                           if (this.blockStates[id] == landOff && this.blockY[id] == this.spritePxY) {
                              int blockPos = this.blockX[id];
                              if (blockPos >= aheadOff && blockPos <= leadOff) {
                                 spriteVX = (byte)rowMask;
                                 break;
                              }
                           }
                        }
                     }

                     // A sleeping kind 23 wakes into phase 1 at a turn once the level time is up,
                     // switching to its frames four higher.
                     if (spriteKind == 23 && spritePhase == 0 && spriteTimer == 0 && this.timeUp) {
                        spriteTimer = 1;
                        spritePhase = 1;
                        if (spriteFrame <= 49) {
                           spriteFrame = (byte)(spriteFrame + 4);
                           enemyFrames[spriteSlot] = spriteFrame;
                        }
                     }
                  }

                  spriteSubX += spriteVX;
                  spriteSubY += spriteVY;
                  // Kind 27 landing on tile 5 enters phase 1. spriteTimer then counts 6 pixel moves
                  // before walking frames resume.
                  if (spriteKind == 27 && spritePhase == 0 && tileAt((spriteSubX >> subPixelShift) / tileWidth, ((spriteSubY >> subPixelShift) + hitOffsetY) / tileHeight) == 5) {
                     spritePhase = 1;
                     // Snaps to the tile boundary reached while keeping the half-cell offset. For
                     // example, pixel y 100 gives tile (100 + 8) / 32 = 3, so y 96 - 8 = 88.
                     spriteSubY = ((spriteSubY >> subPixelShift) + hitOffsetY) / tileHeight * tileHeight - hitOffsetY << subPixelShift;
                     spriteVY = 0;
                     enemyFrames[spriteSlot] = (byte)(spriteVX > 0 ? 91 : 88);
                     spriteTimer = 6;
                  } else if (tryMove(spriteSubX, spriteSubY, spriteVX, spriteVY)) {
                     spriteSubX = tryX;
                     spriteSubY = tryY;
                     spriteVX = (byte)tryVX;
                     spriteVY = (byte)tryVY;
                  }

                  spritePxX = spriteSubX >> subPixelShift;
                  this.spritePxY = spriteSubY >> subPixelShift;
                  // Animation steps only when the pixel x changed. stepCounter cycles 0–5, so most
                  // frame changes happen on one move in six.
                  if (spritePxX != prevPxX) {
                     ++stepCounter;
                     if (stepCounter > 5) {
                        stepCounter = 0;
                     }

                     if (spriteKind == 27 && spriteTimer != 0) {
                        --spriteTimer;
                     } else {
                        switch (spriteKind) {
                           case 21:
                           case 26:
                           case 27:
                              if (spriteKind == 21) {
                                 animRow = 0;
                              } else if (spriteKind == 26) {
                                 animRow = 1;
                              } else {
                                 animRow = 2;
                              }

                              // tileTable rows hold frame ranges. 0–1 and 2–3 are walking
                              // left and right and wrap around. 4–7 cover falling and 8–11 rising;
                              // these clamp at the last frame. 12–15 are fire frames.
                              if (spriteVY == 0 && groundedOrKilled) {
                                 if (spriteKind == 27 && spritePhase != 0) {
                                    // Kind 27 in phase 1 uses frames 83–85 moving right and 80–82
                                    // otherwise.
                                    if (spriteVX > 0) {
                                       if (spriteFrame < 83 || spriteFrame > 85) {
                                          spriteFrame = 83;
                                          break;
                                       }

                                       if (stepCounter == 0) {
                                          ++spriteFrame;
                                          if (spriteFrame > 85) {
                                             spriteFrame = 83;
                                          }
                                       }
                                       break;
                                    }

                                    if (spriteFrame >= 80 && spriteFrame <= 82) {
                                       if (stepCounter == 0) {
                                          ++spriteFrame;
                                          if (spriteFrame > 82) {
                                             spriteFrame = 80;
                                          }
                                       }
                                    } else {
                                       spriteFrame = 80;
                                    }
                                    break;
                                 }

                                 if (spriteVX > 0) {
                                    if (spriteFrame < this.tileTable[this.animRow][2] || spriteFrame > this.tileTable[this.animRow][3]) {
                                       spriteFrame = this.tileTable[this.animRow][2];
                                       break;
                                    }

                                    if (stepCounter == 0) {
                                       ++spriteFrame;
                                       if (spriteFrame > this.tileTable[this.animRow][3]) {
                                          spriteFrame = this.tileTable[this.animRow][2];
                                       }
                                    }
                                    break;
                                 }

                                 if (spriteFrame >= this.tileTable[this.animRow][0] && spriteFrame <= this.tileTable[this.animRow][1]) {
                                    if (stepCounter == 0) {
                                       ++spriteFrame;
                                       if (spriteFrame > this.tileTable[this.animRow][1]) {
                                          spriteFrame = this.tileTable[this.animRow][0];
                                       }
                                    }
                                    break;
                                 }

                                 spriteFrame = this.tileTable[this.animRow][0];
                                 break;
                              }

                              if (spriteVY < 0) {
                                 if (spriteVX > 0) {
                                    if (spriteFrame >= this.tileTable[this.animRow][10] && spriteFrame <= this.tileTable[this.animRow][11]) {
                                       if (stepCounter == 0) {
                                          ++spriteFrame;
                                          if (spriteFrame > this.tileTable[this.animRow][11]) {
                                             spriteFrame = this.tileTable[this.animRow][11];
                                          }
                                       }
                                    } else {
                                       spriteFrame = this.tileTable[this.animRow][10];
                                    }
                                 } else if (spriteFrame >= this.tileTable[this.animRow][8] && spriteFrame <= this.tileTable[this.animRow][9]) {
                                    if (stepCounter == 0) {
                                       ++spriteFrame;
                                       if (spriteFrame > this.tileTable[this.animRow][9]) {
                                          spriteFrame = this.tileTable[this.animRow][9];
                                       }
                                    }
                                 } else {
                                    spriteFrame = this.tileTable[this.animRow][8];
                                 }
                              } else if (spriteVX > 0) {
                                 if (spriteFrame >= this.tileTable[this.animRow][6] && spriteFrame <= this.tileTable[this.animRow][7]) {
                                    if (stepCounter == 0) {
                                       ++spriteFrame;
                                       if (spriteFrame > this.tileTable[this.animRow][7]) {
                                          spriteFrame = this.tileTable[this.animRow][7];
                                       }
                                    }
                                 } else {
                                    spriteFrame = this.tileTable[this.animRow][6];
                                 }
                              } else if (spriteFrame >= this.tileTable[this.animRow][4] && spriteFrame <= this.tileTable[this.animRow][5]) {
                                 if (stepCounter == 0) {
                                    ++spriteFrame;
                                    if (spriteFrame > this.tileTable[this.animRow][5]) {
                                       spriteFrame = this.tileTable[this.animRow][5];
                                    }
                                 }
                              } else {
                                 spriteFrame = this.tileTable[this.animRow][4];
                              }
                              break;
                           // Kind 22 patrols frames 40–42 moving left and 43–45 moving right.
                           // Leaving the current range forces an immediate step into the right
                           // one.
                           case 22:
                              if (spriteVX > 0) {
                                 if (spriteFrame < 43 || spriteFrame > 45) {
                                    stepCounter = 0;
                                 }
                              } else if (spriteFrame < 40 || spriteFrame > 42) {
                                 stepCounter = 0;
                              }

                              if (stepCounter == 0) {
                                 // stepPatrol leaves its updated flags in patrolFlags, which must be
                                 // copied back. Leaving the current range forces an immediate
                                 // step.
                                 spriteFrame = this.stepPatrol(spriteFrame, (byte)40, (byte)42, (byte)3, spriteFlags, spriteVX > 0);
                                 spriteFlags = this.patrolFlags;
                              }
                              break;
                           // Kind 23 cycles frames 46–49, backward when moving right. In phase 1
                           // the same cycle is shifted four higher.
                           case 23:
                              if (stepCounter == 0) {
                                 if (spriteFrame > 49) {
                                    spriteFrame = (byte)(spriteFrame - 4);
                                 }

                                 if (spriteVX <= 0) {
                                    ++spriteFrame;
                                    if (spriteFrame > 49) {
                                       spriteFrame = 46;
                                    }
                                 } else {
                                    --spriteFrame;
                                    if (spriteFrame < 46) {
                                       spriteFrame = 49;
                                    }
                                 }

                                 if (spritePhase == 1) {
                                    spriteFrame = (byte)(spriteFrame + 4);
                                 }
                              }
                              break;
                           // Kind 24 and any other walker patrols frames 26–28 or 29–31. A tall
                           // pose in frames 32–39 takes over near the player.
                           default:
                              if (spriteFrame >= 32 && spriteFrame <= 35 || spriteFrame >= 36 && spriteFrame <= 39) {
                                 if (stepCounter == 0) {
                                    if (spriteVX > 0) {
                                       if ((spriteFlags & 64) != 0) {
                                          ++spriteFrame;
                                          if (spriteFrame > 39) {
                                             spriteFrame = (byte)(spriteFrame - 2);
                                             spriteFlags = (byte)(spriteFlags - 64);
                                          }
                                       } else {
                                          --spriteFrame;
                                          if (spriteFrame < 36) {
                                             spriteFrame = 29;
                                             spriteFlags = (byte)(spriteFlags + 64);
                                          }
                                       }
                                    } else if ((spriteFlags & 64) != 0) {
                                       ++spriteFrame;
                                       if (spriteFrame > 35) {
                                          spriteFrame = (byte)(spriteFrame - 2);
                                          spriteFlags = (byte)(spriteFlags - 64);
                                       }
                                    } else {
                                       --spriteFrame;
                                       if (spriteFrame < 32) {
                                          spriteFrame = 26;
                                          spriteFlags = (byte)(spriteFlags + 64);
                                       }
                                    }
                                 }
                              } else if (posX > spritePxX - tileWidth - cellWidth && posX < spritePxX + tileWidth + cellWidth && posY > this.spritePxY - tileHeight - cellHeight && posY < this.spritePxY + tileHeight + cellHeight) {
                                 if (spriteVX > 0) {
                                    spriteFrame = 36;
                                 } else {
                                    spriteFrame = 32;
                                 }

                                 if ((spriteFlags & 64) == 0) {
                                    spriteFlags = (byte)(spriteFlags + 64);
                                 }

                                 stepCounter = 0;
                              } else {
                                 if (spriteVX > 0) {
                                    if (spriteFrame < 29 || spriteFrame > 31) {
                                       stepCounter = 0;
                                    }
                                 } else if (spriteFrame < 26 || spriteFrame > 28) {
                                    stepCounter = 0;
                                 }

                                 if (stepCounter == 0) {
                                    spriteFrame = this.stepPatrol(spriteFrame, (byte)26, (byte)28, (byte)3, spriteFlags, spriteVX > 0);
                                    spriteFlags = this.patrolFlags;
                                 }
                              }
                        }

                        enemyFrames[spriteSlot] = spriteFrame;
                     }
                  }

                  // Falling below worldBottom removes the sprite. A slot of -1 skips the
                  // write-back.
                  if (this.spritePxY > worldBottom) {
                     nearbyEnemies[nearbyIndex] = nearbyEnemies[--nearbyEnemyCount];
                     removeEnemy(spriteSlot);
                     spriteSlot = -1;
                     --nearbyIndex;
                  }
               } else if (spriteKind == 21 || spriteKind == 26) {
                  animRow = spriteKind == 21 ? 0 : 1;
                  if (spriteTimer == 24) {
                     spriteVX = 0;
                     spriteVY = 0;
                     enemyFrames[spriteSlot] = (spriteFlags & 32) != 0 ? this.tileTable[animRow][12] : this.tileTable[animRow][14];
                  } else if (spriteTimer == 16) {
                     enemyFrames[spriteSlot] = (spriteFlags & 32) != 0 ? this.tileTable[animRow][13] : this.tileTable[animRow][15];
                  } else if (spriteTimer == 8) {
                     enemyShotAlt = false;
                     // The shift applies to the whole sum. Example: pixel x 100 facing right gives
                     // (100+16)<<4 = 1856 sub-units. enemyShotX of -1 means no projectile is in
                     // flight; only one exists at a time.
                     enemyShotX = spritePxX + ((spriteFlags & 32) != 0 ? 0 : cellWidth) << subPixelShift;
                     enemyShotY = this.spritePxY + hitOffsetY << subPixelShift;
                     enemyShotVX = (spriteFlags & 32) != 0 ? -64 : 64;
                     enemyShotVY = 0;
                     enemyFrames[spriteSlot] = (spriteFlags & 32) != 0 ? this.tileTable[animRow][0] : this.tileTable[animRow][2];
                  }

                  --spriteTimer;
               } else if (spriteKind == 27) {
                  // In its specialMove branch kind 27 rises by up to 32 per tick. When a collision
                  // zeroes its horizontal speed, it reverses and drops 4 px.
                  if (spriteVY > -32) {
                     spriteVY -= 8;
                  }

                  spriteSubX += spriteVX;
                  spriteSubY += spriteVY;
                  if (tryMove(spriteSubX, spriteSubY, spriteVX, spriteVY)) {
                     spriteSubX = tryX;
                     spriteSubY = tryY;
                     spriteVX = (byte)tryVX;
                     spriteVY = (byte)tryVY;
                     if (spriteVX == 0) {
                        if ((spriteFlags & 32) != 0) {
                           spriteFlags = (byte)(spriteFlags - 32);
                           spriteVX = 24;
                        } else {
                           spriteFlags = (byte)(spriteFlags + 32);
                           spriteVX = -24;
                        }

                        spriteSubY += 64;
                     }
                  }

                  enemyFrames[spriteSlot] = (byte)((spriteFlags & 32) != 0 ? 87 : 90);
               }
            } else {
               // flying kinds (20 and 25)
               tallHitbox = true;
               if ((spriteFlags & 32) != 0) {
                  aheadOff = 0;
                  facingLeft = true;
                  turnedFlags = (byte)(spriteFlags - 32);
               } else {
                  aheadOff = 1;
                  facingLeft = false;
                  turnedFlags = (byte)(spriteFlags + 32);
               }

               // Kind 20 drops a shot straight down at speed 64 when the cell below is free. Kind
               // 25 instead starts a 24-tick fire sequence if the cell ahead is free. fireDelay
               // restarts either way.
               if (spritePxX >= cameraX && spritePxX < cameraX + viewWidth && this.spritePxY >= cameraY && this.spritePxY < cameraY + viewHeight) {
                  if (fireDelay > 0) {
                     --fireDelay;
                  } else if (enemyShotX == -1) {
                     if (spriteKind == 20) {
                        enemyShotX = spritePxX + hitOffsetX << subPixelShift;
                        enemyShotY = this.spritePxY + cellHeight << subPixelShift;
                        if (isWalkable(enemyShotX >> subPixelShift, enemyShotY >> subPixelShift)) {
                           enemyShotAlt = false;
                           enemyShotVX = 0;
                           enemyShotVY = 64;
                        } else {
                           enemyShotX = -1;
                        }
                     } else if (isWalkable(spritePxX + (spriteVX > 0 ? tileWidth : -cellWidth), this.spritePxY + hitOffsetY)) {
                        spriteTimer = 24;
                     }

                     fireDelay = 200 + randomInt(120);
                  }
               }

               if (spriteKind == 25 && spriteTimer > 0) {
                  specialMove = true;
               }

               if (!specialMove) {
                  turned = false;
                  int idx = 0;
                  // Flyers check triggers in tile coordinates, which is why loadLevel keeps type
                  // 14 triggers unconverted.
                  spriteCol = spritePxX / tileWidth;
                  spriteRow = (this.spritePxY + cellHeight) / tileHeight;

                  // A type-14 trigger on the sprite's lower row in the tile ahead turns a flyer
                  // around.
                  for(; !turned && idx < this.triggerCount; ++idx) {
                     if (this.triggerTypes[idx] == 14 && triggerY[idx] == spriteRow && triggerX[idx] == spriteCol + aheadOff) {
                        spriteFlags = turnedFlags;
                        turned = true;
                        break;
                     }
                  }

                  if (!turned) {
                     // Flyers keep one tile inside the level and within cullMarginX of the camera.
                     // Their horizontal speed steps by 4 up to ±32.
                     if ((spriteFlags & 32) != 0) {
                        if (spritePxX >= tileWidth && spritePxX > cameraX - cullMarginX + tileWidth) {
                           if (spriteVX > -32) {
                              spriteVX -= 4;
                           }
                        } else {
                           spriteFlags = (byte)(spriteFlags - 32);
                           turned = true;
                        }
                     } else if (spritePxX <= worldRight - tileWidth && spritePxX < cameraX + viewWidth + cullMarginX - tileWidth) {
                        if (spriteVX < 32) {
                           spriteVX += 4;
                        }
                     } else {
                        spriteFlags = (byte)(spriteFlags + 32);
                        turned = true;
                     }
                  }

                  // Bit 16 set means the speed moves toward -32 and clear toward 32, flipping at
                  // each end. Kind 25 changes speed only on stepCounter 0.
                  if ((spriteFlags & 16) != 0) {
                     if (spriteVY <= -32) {
                        spriteFlags = (byte)(spriteFlags - 16);
                     } else if (spriteKind == 20 || spriteKind == 25 && stepCounter == 0) {
                        spriteVY -= 4;
                     }
                  } else if (spriteVY >= 32) {
                     spriteFlags = (byte)(spriteFlags + 16);
                  } else if (spriteKind == 20 || spriteKind == 25 && stepCounter == 0) {
                     spriteVY += 4;
                  }

                  if (turnedLastTick && turned) {
                     spriteVX = 0;
                     spriteVY = 0;
                  }

                  spriteSubX += spriteVX;
                  spriteSubY += spriteVY;
                  prevPxX = spriteSubX >> subPixelShift;
                  // Kind 20 frames 0–2 show rising, level and sinking, and 3 is added when moving
                  // right.
                  if (spriteKind == 20) {
                     if (spriteVY < -4) {
                        spriteFrame = 0;
                     } else if (spriteVY > 4) {
                        spriteFrame = 2;
                     } else {
                        spriteFrame = 1;
                     }

                     if (spriteVX > 0) {
                        spriteFrame = (byte)(spriteFrame + 3);
                     }

                     enemyFrames[spriteSlot] = spriteFrame;
                  } else {
                     frameDue = stepCounter == 0;
                     spriteFrame = enemyFrames[spriteSlot];
                     if (spriteVX > 0) {
                        if (spriteFrame < 57 || spriteFrame > 59) {
                           frameDue = true;
                        }
                     } else if (spriteFrame < 54 || spriteFrame > 56) {
                        frameDue = true;
                     }

                     if (frameDue) {
                        spriteFrame = this.stepPatrol(spriteFrame, (byte)54, (byte)56, (byte)3, spriteFlags, spriteVX > 0);
                        spriteFlags = this.patrolFlags;
                        enemyFrames[spriteSlot] = spriteFrame;
                     }
                  }
               } else {
                  // Kind 25's fire sequence: frames at 24 and 16, then a straight shot at 8 using
                  // the alternate shot row.
                  if (spriteTimer == 24) {
                     enemyFrames[spriteSlot] = (byte)(spriteVX > 0 ? 62 : 60);
                  } else if (spriteTimer == 16) {
                     enemyFrames[spriteSlot] = (byte)(spriteVX > 0 ? 63 : 61);
                  } else if (spriteTimer == 8) {
                     enemyShotAlt = true;
                     enemyShotX = spritePxX + (spriteVX > 0 ? tileWidth : -cellWidth) << subPixelShift;
                     enemyShotY = this.spritePxY + hitOffsetY << subPixelShift;
                     enemyShotVX = spriteVX > 0 ? 64 : -64;
                     enemyShotVY = 0;
                     enemyFrames[spriteSlot] = (byte)(spriteVX > 0 ? 57 : 54);
                  }

                  --spriteTimer;
               }

               // Flyers' stepCounter cycles 0–3.
               ++stepCounter;
               if (stepCounter > 3) {
                  stepCounter = 0;
               }
            }

            if (spriteSlot != -1) {
               // Store whether the sprite turned this tick in bit 64; the next tick reads it as
               // turnedLastTick.
               enemyTimers[spriteSlot] = (byte)(spriteTimer + (turned ? 64 : 0));
               enemyVX[spriteSlot] = spriteVX;
               enemyVY[spriteSlot] = spriteVY;
               enemyX[spriteSlot] = spriteSubX;
               enemyY[spriteSlot] = spriteSubY;
               // The packed word holds spritePhase in bits 0–2 and the flag bits 16/32/64 (mask
               // 112). The counter sits in bits 8–10, so each part must stay in its range: phase
               // 0–7 and counter 0–7. Otherwise the parts overlap on the next unpack.
               enemyFlags[spriteSlot] = (short)(spritePhase | spriteFlags | stepCounter << 8);
               // The player's box is 16 px wide at +8 and 32 px tall. A grounded sprite is hit
               // only on its lower 16 px. Contact is ignored while the player blinks or
               // invulnTicks is positive.
               if (!lifeLost && invulnTicks <= 0 && rectsOverlap(posX + hitOffsetX, posY, cellWidth, tileHeight, (spriteSubX >> subPixelShift) + hitOffsetX, (spriteSubY >> subPixelShift) + (tallHitbox ? 0 : cellHeight), cellWidth, tallHitbox ? tileHeight : cellHeight)) {
                  loseLife();
               }

               // groundedOrKilled now takes a second meaning, "this sprite is killed this tick". A hit
               // with shotKind at 0, or a wave contact, sets it. A wave kill needs the hit test
               // to fail first, so a sprite consumed by the throw is not also killed.
               groundedOrKilled = false;
               // shotX and shotY hold the thrown object's position in sub-units, with
               // -1 meaning none. Any hit consumes it.
               if (shotX != -1 && rectsOverlap((spriteSubX >> subPixelShift) + (spriteKind == 23 ? hitOffsetX : 0), (spriteSubY >> subPixelShift) + (tallHitbox ? 0 : cellHeight), spriteKind == 23 ? cellWidth : tileWidth, tallHitbox ? tileHeight : cellHeight, shotX >> subPixelShift, shotY >> subPixelShift, cellWidth, cellHeight)) {
                  shotX = -1;
                  if (shotKind != 0) {
                     // The sprite's position is snapped to the 16-pixel grid. A conversion needs
                     // both of that cell's columns free in its two rows.
                     int cellX = ((spriteSubX >> subPixelShift) + hitOffsetX) / cellWidth * cellWidth;
                     int cellY = ((spriteSubY >> subPixelShift) + hitOffsetY) / cellHeight * cellHeight;
                     if ((occupancy[cellX / cellWidth] & 3L << cellY / cellHeight) == 0L && (occupancy[cellX / cellWidth + 1] & 3L << cellY / cellHeight) == 0L) {
                        if (shotKind == 1) {
                           if (!rectsOverlap(posX, posY, tileWidth, tileHeight, cellX, cellY, tileWidth, tileHeight)) {
                              // shotKind 1 turns the sprite into a block at its snapped cell,
                              // unless the player overlaps that cell. The block covers two columns
                              // by two rows. Example: pixel 70,40 gives cell 64,48, so bits 3–4
                              // are set in columns 4 and 5.
                              this.blockTypes[this.blockCount] = spriteKind;
                              this.blockStates[this.blockCount] = 0;
                              this.blockFrames[this.blockCount] = 0;
                              this.blockX[this.blockCount] = cellX;
                              this.blockY[this.blockCount] = cellY;
                              int colA = cellX / cellWidth;
                              int rowA = cellY / cellHeight;
                              occupancy[colA] |= 3L << rowA;
                              occupancy[colA + 1] |= 3L << rowA;
                              addVisibleBlock((byte)this.blockCount);
                              ++this.blockCount;
                              mapDirty = true;
                              spawnSpark((byte)24, cellX - 6, cellY - 6, (byte)0, (byte)0);
                              nearbyEnemies[nearbyIndex] = nearbyEnemies[--nearbyEnemyCount];
                              removeEnemy(spriteSlot);

                              // Sprites with a cell in the column range colA-1 to colA+1 and the
                              // row range rowA to rowA+2 die in 3 ticks.
                              for(int idx = 0; idx < nearbyEnemyCount; ++idx) {
                                 byte other = nearbyEnemies[idx];
                                 int otherCol = ((enemyX[other] >> subPixelShift) + hitOffsetX) / cellWidth;
                                 if (colA >= otherCol - 1 && colA <= otherCol + 1) {
                                    int otherRow = ((enemyY[other] >> subPixelShift) + cellHeight - 1) / cellHeight;
                                    if (rowA >= otherRow - 2 && rowA <= otherRow) {
                                       enemyVX[other] = 12;
                                       enemyFlags[other] = 4;
                                    }
                                 }
                              }

                              chainBonus = 0;
                              --nearbyIndex;
                           }
                        } else {
                           if (spriteKind == 23 && spritePhase == 1) {
                              enemyFlags[spriteSlot] = (short)(spriteFlags | stepCounter << 8);
                              if (enemyFrames[spriteSlot] > 49) {
                                 enemyFrames[spriteSlot] = (byte)(enemyFrames[spriteSlot] - 4);
                              }
                           } else {
                              placeEnemy(spriteSlot, (byte)remapIndex(spriteKind), spriteSubX >> subPixelShift, spriteSubY >> subPixelShift, spriteSubX <= subPixelX);
                           }

                           spawnSpark((byte)24, (spriteSubX >> subPixelShift) - 6, (spriteSubY >> subPixelShift) - 6, (byte)0, (byte)0);
                        }
                     }
                  } else {
                     // A throw hit while shotKind is 0 kills the sprite rather than converting it.
                     groundedOrKilled = true;
                  }
               } else if (waveX != -1) {
                  spritePxX = (spriteSubX >> subPixelShift) + (spriteKind == 23 ? hitOffsetX : 0);
                  this.spritePxY = (spriteSubY >> subPixelShift) + (tallHitbox ? 0 : cellHeight);

                  for(int side = 0; side < 4; ++side) {
                     if (this.wavePieces[side] >= 0 && rectsOverlap(spritePxX, this.spritePxY, spriteKind == 23 ? cellWidth : tileWidth, tallHitbox ? tileHeight : cellHeight, waveX + side * cellWidth, waveY + hitOffsetY, cellWidth, tileHeight - hitOffsetY)) {
                        groundedOrKilled = true;
                        break;
                     }
                  }
               }

               if (groundedOrKilled) {
                  if (spriteKind == 25 && spritePhase == 0) {
                     // The byte cast keeps bits 0–7 only, so this word drops the counter in bits
                     // 8–10. Kind 25 in phase 0 is not killed. It starts the 7-tick countdown held
                     // in enemyTimers and shows frame 60 or 62.
                     enemyFlags[spriteSlot] = (byte)(1 | spriteFlags | stepCounter << 8);
                     enemyFrames[spriteSlot] = (byte)(spriteVX > 0 ? 62 : 60);
                     enemyTimers[spriteSlot] = 7;
                  } else {
                     // Any other hit sprite enters phase 4 with a 6-tick countdown.
                     enemyVX[spriteSlot] = 24;
                     enemyFlags[spriteSlot] = 4;
                  }
               }
            }
         }

         // A removal earlier in this turn stepped nearbyIndex back, so this revisits the entry
         // swapped into that position.
         ++nearbyIndex;
      }

   }

    /**
     * Maps each enemy kind 20–27 to another kind and returns other values unchanged. The mappings
     * form two cycles: 20 and 25 swap, and 21→23→22→24→26→27→21.
     */
    private final int remapIndex(int index) {
        switch (index) {
            case 20:
                return 25;
            case 21:
                return 23;
            case 22:
                return 24;
            case 23:
                return 22;
            case 24:
                return 26;
            case 25:
                return 20;
            case 26:
                return 27;
            case 27:
                return 21;
            default:
                return index;
        }
    }

    /**
     * Moves pos one step within [minPos, maxPos], with bit 64 of dir selecting the increasing
     * direction. At an end it steps back two and flips bit 64, leaving the new flags in
     * this.patrolFlags. For example, pos 5 with maxPos 5 and the bit set gives 4 with the bit
     * cleared. A pos above maxPos is first reduced by step, and wrap adds step back.
     */
    private final byte stepPatrol(byte pos, byte minPos, byte maxPos, byte step, byte dir, boolean wrap) {
        this.patrolFlags = dir;
        if (pos > maxPos) {
            pos = (byte) (pos - step);
        }
        byte next;
        if ((dir & 64) != 0) {
            next = (byte) (pos + 1);
            if (next > maxPos) {
                next = (byte) (next - 2);
                this.patrolFlags = (byte) (this.patrolFlags - 64);
            }
        } else {
            next = (byte) (pos - 1);
            if (next < minPos) {
                next = (byte) (next + 2);
                this.patrolFlags = (byte) (this.patrolFlags + 64);
            }
        }
        // wrap moves the result into the mirrored range. For example, 40–42 becomes 43–45 with
        // step 3.
        if (wrap) {
            next = (byte) (next + step);
        }
        return next;
    }

    /**
     * Swap-remove: the last block is copied into index, and its old slot number in activeBlocks and
     * visibleBlocks is repointed. Callers must drop index from both lists first, or those entries
     * would name the moved block. Only the first match in each list is fixed.
     */
    private final void removeBlock(int index) {
        blockCount--;
        this.blockTypes[index] = this.blockTypes[blockCount];
        this.blockStates[index] = this.blockStates[blockCount];
        this.blockFrames[index] = this.blockFrames[blockCount];
        this.blockTimers[index] = this.blockTimers[blockCount];
        this.blockEntryPortals[index] = this.blockEntryPortals[blockCount];
        this.blockX[index] = this.blockX[blockCount];
        this.blockY[index] = this.blockY[blockCount];
        for (int k = 0; k < this.activeBlockCount; k++) {
            if (blockCount == this.activeBlocks[k]) {
                this.activeBlocks[k] = (byte) index;
                break;
            }
        }
        for (int k = 0; k < this.visibleBlockCount; k++) {
            if (blockCount == this.visibleBlocks[k]) {
                this.visibleBlocks[k] = (byte) index;
                return;
            }
        }
    }

    /**
     * Same swap-remove for enemies. Only nearbyEnemies is repointed.
     */
    private final void removeEnemy(int index) {
        enemyCount--;
        this.enemyKinds[index] = this.enemyKinds[enemyCount];
        this.enemyFlags[index] = this.enemyFlags[enemyCount];
        this.enemyFrames[index] = this.enemyFrames[enemyCount];
        this.enemyVX[index] = this.enemyVX[enemyCount];
        this.enemyVY[index] = this.enemyVY[enemyCount];
        this.enemyTimers[index] = this.enemyTimers[enemyCount];
        this.enemyX[index] = this.enemyX[enemyCount];
        this.enemyY[index] = this.enemyY[enemyCount];
        for (int k = 0; k < this.nearbyEnemyCount; k++) {
            if (enemyCount == this.nearbyEnemies[k]) {
                this.nearbyEnemies[k] = (byte) index;
                return;
            }
        }
    }

    /**
     * Advances every active block by one tick. Block states: 0 rests, 1 runs a short timer, 2 and 3
     * slide right and left, 4 falls, 5 and 6 count down to removal after a match, 7 waits to
     * teleport, and 8 settles after teleporting.
     */
    private final void updateBlocks() {
        // moved runs the gravity pass and merged the match pass after the loop, when this tick's
        // changes call for them.
        int i = 0;
        // A pending mapDirty forces the gravity and match passes this tick.
        boolean moved = this.mapDirty;
        boolean merged = this.mapDirty;
        short gain = 0;
        int bonusX = -1;
        int bonusY = -1;
        this.mapDirty = false;
        for (; i < this.activeBlockCount; i++) {
            byte id = this.activeBlocks[i];
            byte state = this.blockStates[id];
            // Sliding states 2 and 3 are handled in the final else branch.
            if (state != 2 && state != 3) {
                if (state == 4) {
                    // falling block: moves down 4 pixels per tick
                    boolean landed = false;
                    int x = this.blockX[id];
                    int y = this.blockY[id] + 4;
                    // Cell work runs only when the block's top reaches a cell boundary, which
                    // happens every 4 ticks at 4 pixels per tick.
                    if (y / this.cellHeight * this.cellHeight == y) {
                        long newMask = 0L;
                        int gx = x / this.cellWidth;
                        int gy = y / this.cellHeight;
                        crushEnemiesAt(gx, gy);
                        crushPlayerAt(gx, gy);
                        // A block landing on a portal is sent through it instead of stopping or
                        // falling on.
                        if (!enterPortal(id, x, y)) {
                            if (isGroundAt(x, y)) {
                                this.blockStates[id] = 0;
                                this.blockFrames[id] = 0;
                                this.activeBlocks[i] = this.activeBlocks[--this.activeBlockCount];
                                i--;
                                landed = true;
                                merged = true;
                                this.blockEntryPortals[id] = -1;
                            } else {
                                // Still falling: reserve the row under the block's two rows and
                                // release the row above them, keeping the three-row footprint the
                                // gravity pass set up.
                                newMask = 1L << gy + 2;
                                crushPlayerAt(gx, gy + 1);
                            }
                        }
                        long oldMask = 1L << gy - 1;
                        // Adding the difference sets one bit and clears another. This works only
                        // while the reserved bit is clear and the released bit is set.
                        this.occupancy[gx] += newMask - oldMask;
                        this.occupancy[gx + 1] += newMask - oldMask;
                        moved = true;
                    }
                    this.blockY[id] = y;
                    int minX = this.cameraX - this.tileWidth + 1;
                    int maxX = this.cameraX + this.viewWidth;
                    int minY = this.cameraY - this.tileHeight + 1;
                    int maxY = this.cameraY + this.viewHeight;
                    if (x < minX || x > maxX || y < minY || y > maxY) {
                        for (int k = 0; k < this.visibleBlockCount; k++) {
                            if (id == this.visibleBlocks[k]) {
                                this.visibleBlocks[k] = this.visibleBlocks[--this.visibleBlockCount];
                                break;
                            }
                        }
                        if (y > this.worldBottom) {
                            // A block fallen past the map's bottom frees its cells, two rows if it
                            // landed this tick and three otherwise, and is then removed.
                            long bits = (long) (landed ? 3 : 7) << y / this.cellHeight;
                            int col = x / this.cellWidth;
                            this.occupancy[col] -= bits;
                            this.occupancy[col + 1] -= bits;
                            // A block that landed this tick was already dropped from activeBlocks
                            // above and must not be removed twice.
                            if (!landed) {
                                this.activeBlocks[i] = this.activeBlocks[--this.activeBlockCount];
                                i--;
                            }
                            removeBlock(id);
                        }
                        continue;
                    }
                    // The block stays or becomes listed as visible while it falls within view.
                    addVisibleBlock(id);
                } else if (state == 1) {
                    byte timer = this.blockTimers[id];
                    if (timer > 0) {
                        this.blockTimers[id] = (byte) (timer - 1);
                    } else {
                        this.blockStates[id] = 0;
                        this.blockFrames[id] = 0;
                        this.activeBlocks[i] = this.activeBlocks[--this.activeBlockCount];
                        i--;
                    }
                } else if (state == 6 || state == 5) {
                    // State 5 becomes 6 on its first update, so it leaves the match pass, which
                    // accepts only states 0, 1 and 5.
                    this.blockStates[id] = 6;
                    byte timer = this.blockTimers[id];
                    if (timer > 0) {
                        this.blockTimers[id] = (byte) (timer - 1);
                    } else {
                        byte v = this.blockFrames[id];
                        // Each expiry of the 5-tick timer advances the frame. The expiry after
                        // it reaches 3 scores and removes the block.
                        if (v >= 3) {
                            long bits = 3L << this.blockY[id] / this.cellHeight;
                            int col = this.blockX[id] / this.cellWidth;
                            this.occupancy[col] -= bits;
                            this.occupancy[col + 1] -= bits;
                            moved = true;
                            // Starting from 0 (a push resets it), successive removals add 10, 10,
                            // 20, 40, 80, 160, then 160 each, since doubling stops at 160.
                            gain = (short) (gain + this.chainBonus);
                            if (this.chainBonus == 0) {
                                gain = (short) (gain + 10);
                                this.chainBonus = 10;
                            } else if (this.chainBonus < 160) {
                                this.chainBonus <<= 1;
                            }
                            // Enemy blocks earn extra: 30 for kind 20, 15 for kind 21 and 10 for
                            // the other kinds above 9.
                            if (this.blockTypes[id] == 20) {
                                gain = (short) (gain + 30);
                            } else if (this.blockTypes[id] == 21) {
                                gain = (short) (gain + 15);
                            } else if (this.blockTypes[id] > 9) {
                                gain = (short) (gain + 10);
                            }
                            // The popup appears at a running midpoint of the blocks removed this
                            // tick.
                            if (bonusX == -1) {
                                bonusX = this.blockX[id];
                                bonusY = this.blockY[id];
                            } else {
                                bonusX = (bonusX + this.blockX[id]) >> 1;
                                bonusY = (bonusY + this.blockY[id]) >> 1;
                            }
                            this.activeBlocks[i] = this.activeBlocks[--this.activeBlockCount];
                            i--;
                            for (int k = 0; k < this.visibleBlockCount; k++) {
                                if (id == this.visibleBlocks[k]) {
                                    this.visibleBlocks[k] = this.visibleBlocks[--this.visibleBlockCount];
                                    break;
                                }
                            }
                            removeBlock(id);
                            // removeBlock has moved the last block into this slot. Clearing id
                            // keeps the frame and timer writes below off that block.
                            id = -1;
                            checkWin();
                        } else {
                            v = (byte) (v + 1);
                        }
                        if (id != -1) {
                            this.blockFrames[id] = v;
                            this.blockTimers[id] = 5;
                        }
                    }
                } else if (state == 7) {
                    // low 5 bits: timer, high 3 bits: index of the paired portal
                    byte timer = (byte) (this.blockTimers[id] & 31);
                    byte portal = (byte) ((this.blockTimers[id] & 224) >>> 5);
                    if (timer > 0) {
                        this.blockTimers[id] = (byte) ((portal << 5) | (timer - 1));
                    } else {
                        byte v = this.blockFrames[id];
                        if (v < 3) {
                            v = (byte) (v + 1);
                        } else {
                            // enterPortal already reserved the destination, so only the source cells
                            // are released before the jump.
                            long bits = 3L << this.blockY[id] / this.cellHeight;
                            int col = this.blockX[id] / this.cellWidth;
                            this.occupancy[col] -= bits;
                            this.occupancy[col + 1] -= bits;
                            // The block jumps to the partner portal's position, whose cells
                            // enterPortal reserved.
                            int x = this.blockX[id] = this.portalX[portal];
                            int y = this.blockY[id] = this.portalY[portal];
                            // Clearing portal leaves a plain timer of 5 in blockTimers, as state 8
                            // expects.
                            portal = 0;
                            this.blockStates[id] = 8;
                            int minX = this.cameraX - this.tileWidth + 1;
                            int maxX = this.cameraX + this.viewWidth;
                            int minY = this.cameraY - this.tileHeight + 1;
                            int maxY = this.cameraY + this.viewHeight;
                            if (x < minX || x > maxX || y < minY || y > maxY) {
                                for (int k = 0; k < this.visibleBlockCount; k++) {
                                    if (id == this.visibleBlocks[k]) {
                                        this.visibleBlocks[k] = this.visibleBlocks[--this.visibleBlockCount];
                                        break;
                                    }
                                }
                            } else {
                                addVisibleBlock(id);
                            }
                            moved = true;
                        }
                        this.blockFrames[id] = v;
                        this.blockTimers[id] = (byte) ((portal << 5) | 5);
                    }
                } else if (state == 8) {
                    byte timer = this.blockTimers[id];
                    if (timer > 0) {
                        this.blockTimers[id] = (byte) (timer - 1);
                    } else {
                        byte v = this.blockFrames[id];
                        // After arrival the frame counts back down from 3. At 0 the block rests,
                        // and both passes run so it can fall or match where it landed.
                        if (v > 0) {
                            v = (byte) (v - 1);
                        } else {
                            this.blockStates[id] = 0;
                            this.activeBlocks[i] = this.activeBlocks[--this.activeBlockCount];
                            i--;
                            merged = true;
                            moved = true;
                        }
                        this.blockFrames[id] = v;
                    }
                }
            } else {
                // sliding block: low 6 bits are the remaining steps, bit 6 marks a reserved target
                byte steps = (byte) (this.blockTimers[id] & 63);
                byte reserved = (byte) (this.blockTimers[id] & 64);
                if (steps > 0) {
                    // Each step moves 2 pixels, so the 8 steps a push sets move the block one
                    // 16-pixel cell.
                    this.blockX[id] += state == 2 ? 2 : -2;
                    this.blockTimers[id] = (byte) (steps - 1 + reserved);
                } else {
                    // Resetting blockEntryPortals lets enterPortal use any portal again.
                    this.blockEntryPortals[id] = -1;
                    int x = this.blockX[id];
                    int y = this.blockY[id];
                    int gx = x / this.cellWidth;
                    int gy = y / this.cellHeight;
                    if (reserved != 0) {
                        // State 2 moves right, so the column left behind is gx-1. State 3 moves
                        // left and leaves gx+2. Only a slide with bit 6 set has that column to
                        // release.
                        this.occupancy[gx + (state == 2 ? -1 : 2)] -= 3L << gy;
                    }
                    crushEnemiesAt(gx, gy);
                    crushPlayerAt(gx, gy);
                    if (!enterPortal(id, x, y)) {
                        this.blockStates[id] = 0;
                        this.blockFrames[id] = 0;
                        this.activeBlocks[i] = this.activeBlocks[--this.activeBlockCount];
                        i--;
                    }
                    // The list is rebuilt because the block's new position may enter or leave the
                    // view.
                    collectVisibleBlocks();
                    moved = true;
                    merged = true;
                }
            }
        }
        // All points removed this tick go into one addScore call and one popup.
        if (bonusX != -1) {
            addScore(gain, bonusX, bonusY);
        }
        if (moved || merged) {
            if (moved) {
                for (int k = 0; k < this.blockCount; k++) {
                    byte state = this.blockStates[k];
                    // Gravity pass: a resting or state-1 block with no ground below starts falling.
                    // It reserves the row under its two rows, giving the three-row mask the
                    // falling code expects.
                    if ((state == 0 || state == 1) && !isGroundAt(this.blockX[k], this.blockY[k])) {
                        this.blockStates[k] = 4;
                        int col = this.blockX[k] / this.cellWidth;
                        long bits = 1L << this.blockY[k] / this.cellHeight + 2;
                        this.occupancy[col] += bits;
                        this.occupancy[col + 1] += bits;
                        this.blockFrames[k] = 1;
                        addActiveBlock((byte) k);
                    }
                }
            }
            if (merged) {
                for (int k = 0; k < this.blockCount; k++) {
                    byte state = this.blockStates[k];
                    if (state == 0 || state == 5 || state == 1) {
                        int x = this.blockX[k];
                        int y = this.blockY[k];
                        byte type = this.blockTypes[k];
                        for (int other = 0; other < this.blockCount; other++) {
                            if (other != k && type == this.blockTypes[other]) {
                                byte otherState = this.blockStates[other];
                                if (otherState == 0 || otherState == 5 || otherState == 1) {
                                    int otherX = this.blockX[other];
                                    int otherY = this.blockY[other];
                                    // Only exact one-tile neighbours of the same type match. Both
                                    // enter state 5 with a timer of 5, and a block already at 5
                                    // restarts its count.
                                    if (y == otherY && (x == otherX - this.tileWidth || x == otherX + this.tileWidth)
                                            || x == otherX && (y == otherY - this.tileHeight || y == otherY + this.tileHeight)) {
                                        this.blockStates[k] = 5;
                                        this.blockFrames[k] = 0;
                                        this.blockTimers[k] = 5;
                                        addActiveBlock((byte) k);
                                        this.blockStates[other] = 5;
                                        this.blockFrames[other] = 0;
                                        this.blockTimers[other] = 5;
                                        addActiveBlock((byte) other);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Block changes may have added or removed the floor under the player, so onGround is
            // recomputed.
            this.onGround = isGroundAt(this.posX, this.posY);
        }
        this.idleBlockCountdown--;
        if (this.idleBlockCountdown <= 0 && this.visibleBlockCount > 0) {
            // idleBlockCountdown counts down to the next idle event, 50 to 199 ticks apart. Only a
            // resting visible block is switched to state 1.
            this.idleBlockCountdown = 50 + randomInt(150);
            // A random visible block is picked. If it is not resting, this countdown passes
            // without an effect.
            byte id = this.visibleBlocks[randomInt(this.visibleBlockCount)];
            if (this.blockStates[id] == 0) {
                this.blockStates[id] = 1;
                this.blockFrames[id] = 1;
                this.blockTimers[id] = 5;
                this.activeBlocks[this.activeBlockCount++] = id;
            }
        }
    }

    private final void crushEnemiesAt(int x, int y) {
        for (int k = 0; k < this.nearbyEnemyCount; k++) {
            byte id = this.nearbyEnemies[k];
            // Enemy positions are fixed-point, shifted left by subPixelShift. The row rounds up, so py
            // 17 with cellHeight 16 is row 2. Enemies react within one column either side and up to
            // two rows above.
            int bx = ((this.enemyX[id] >> this.subPixelShift) + this.hitOffsetX) / this.cellWidth;
            if (x >= bx - 1 && x <= bx + 1) {
                int by = (((this.enemyY[id] >> this.subPixelShift) + this.cellHeight) - 1) / this.cellHeight;
                if (y >= by - 2 && y <= by) {
                    this.enemyVX[id] = 12;
                    this.enemyFlags[id] = 4;
                }
            }
        }
    }

    private final void crushPlayerAt(int x, int y) {
        // While lifeLost is set nothing fires, so one hit triggers one alarm.
        if (!this.lifeLost) {
            int px = ((this.subPixelX >> this.subPixelShift) + this.hitOffsetX) / this.cellWidth;
            if (x >= px - 1 && x <= px + 1) {
                int py = (((this.subPixelY >> this.subPixelShift) + this.cellHeight) - 1) / this.cellHeight;
                if (y >= py - 1 && y <= py + 1) {
                    loseLife();
                }
            }
        }
    }

    /**
     * Portals come in pairs (0,1), (2,3) and so on, and entering slot i sends the block to its
     * partner. This fails when the partner's x is -1, when the partner's two columns are taken in
     * its two rows, or when i is the portal stored in blockEntryPortals. On success the target is reserved
     * here and the block enters state 7, with the partner index in the top three bits of blockTimers.
     */
    private final boolean enterPortal(int id, int x, int y) {
        for (int i = 0; i < this.portalCount; i++) {
            if (x == this.portalX[i] && y == this.portalY[i]) {
                int paired = i % 2 == 0 ? i + 1 : i - 1;
                if (this.portalX[paired] == -1) {
                    return false;
                }
                long bits = 3L << this.portalY[paired] / this.cellHeight;
                int index = this.portalX[paired] / this.cellWidth;
                if ((this.occupancy[index] & bits) == 0L && (this.occupancy[index + 1] & bits) == 0L) {
                    // blockEntryPortals keeps the first portal entered since the last reset to -1, and
                    // that portal is refused.
                    if (this.blockEntryPortals[id] == i) {
                        return false;
                    }
                    if (this.blockEntryPortals[id] == -1) {
                        this.blockEntryPortals[id] = (byte) i;
                    }
                    int gx = this.portalX[paired] / this.cellWidth;
                    int gy = this.portalY[paired] / this.cellHeight;
                    crushEnemiesAt(gx, gy);
                    crushPlayerAt(gx, gy);
                    this.occupancy[index] += bits;
                    this.occupancy[index + 1] += bits;
                    this.blockStates[id] = 7;
                    this.blockTimers[id] = (byte) ((paired << 5) | 5);
                    this.blockFrames[id] = 0;
                    spawnSpark((byte) 24, x - 6, y - 6, (byte) 0, (byte) 0);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * True when portal i's two columns are clear in its two rows.
     */
    private final boolean isPortalFree(int i) {
        long bits = 3L << this.portalY[i] / this.cellHeight;
        int index = this.portalX[i] / this.cellWidth;
        return (this.occupancy[index] & bits) == 0L && (this.occupancy[index + 1] & bits) == 0L;
    }

    /**
     * The level counts as cleared once no block of type 9 or less remains. exitOpened is set
     * even when no cell was replaced, so this runs at most once.
     */
    private final void checkWin() {
        if (!this.exitOpened) {
            if (this.blockCount != 0) {
                for (int k = 0; k < this.blockCount; k++) {
                    if (this.blockTypes[k] <= 9) {
                        return;
                    }
                }
            }
            // Tile 2 cells become tile 1 and their occupancy bits are cleared by the zero masks.
            // The message shows only if any cell changed.
            if (replaceCells((byte) 2, (byte) 1, 0L, 0L)) {
                showMessage((byte) 75, this.texts[34], (byte) 1);
            }
            this.exitOpened = true;
        }
    }

    /**
     * Returns a value in 0..range-1 from the absolute value of a random int. range must be
     * positive.
     */
    private final int randomInt(int range) {
        int n = this.random.nextInt();
        if (n < 0) {
            n = -n;
        }
        return n % range;
    }

    /**
     * leftMask and rightMask are the new two-bit patterns for the left and right columns, and a larger
     * value spills into the next row. For example, map cell (3,2) owns columns 6 and 7, bits 4 and
     * 5.
     */
    private final boolean replaceCells(byte from, byte to, long leftMask, long rightMask) {
        boolean changed = false;
        for (int y = 0; y < this.mapRows; y++) {
            for (int x = 0; x < this.mapCols; x++) {
                if (this.tileMap[y][x] == from) {
                    this.tileMap[y][x] = to;
                    // each map cell covers two occupancy columns and two bits per column
                    int col = x << 1;
                    int shift = y << 1;
                    long left = this.occupancy[col];
                    long right = this.occupancy[col + 1];
                    this.occupancy[col] = left - (left & 3L << shift) + (leftMask << shift);
                    this.occupancy[col + 1] = right - (right & 3L << shift) + (rightMask << shift);
                    changed = true;
                }
            }
        }
        if (changed) {
            redrawArea(this.cameraX, this.cameraY);
        }
        return changed;
    }

    private final void updatePose() {
        // poseMode 1 is the alarm sequence, stepping every 11 ticks and ending after 4 steps.
        // poseMode 2 steps every 6 ticks and, once poseStep reaches 3, runs the selected item's
        // action.
        switch (this.poseMode) {
            case 1:
                this.poseTicks++;
                if (this.poseTicks >= 11) {
                    this.poseTicks = 0;
                    this.poseStep++;
                    if (this.poseStep >= 4) {
                        this.poseMode = 0;
                        return;
                    } else if (this.animFrame <= 9) {
                        this.animFrame++;
                        this.playerSrcY = this.animFrame * this.tileHeight;
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 2:
                this.poseTicks++;
                if (this.poseTicks >= 6) {
                    this.poseTicks = 0;
                    this.poseStep++;
                    if (this.poseStep >= 3) {
                        this.poseMode = 0;
                        this.animFrame = 0;
                        // Actions 1 and 2 leave firePressed to tryPushChain, and action 3 keeps it
                        // for the launch speed.
                        if (this.selectedItem != 1) {
                            if (this.selectedItem != 2) {
                                if (this.facingRight) {
                                    this.playerSrcX = 32;
                                } else {
                                    this.playerSrcX = 0;
                                }
                                this.playerSrcY = this.animFrame * this.tileHeight;
                                if (this.selectedItem != 3) {
                                    this.firePressed = false;
                                }
                            }
                        }
                        applyAction(this.selectedItem);
                        if (this.selectedItem == 6) {
                            useItem();
                            return;
                        }
                        return;
                    } else if (this.animFrame < 9) {
                        this.animFrame++;
                        this.playerSrcY = this.animFrame * this.tileHeight;
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * selectedItem indexes itemCounts. The count is clamped at 0 and the
     * selection moves on when it runs out.
     */
    private final void useItem() {
        this.itemCounts[this.selectedItem]--;
        if (this.itemCounts[this.selectedItem] <= 0) {
            this.itemCounts[this.selectedItem] = 0;
            selectNextItem();
        }
        drawToolbar((byte) -1);
    }

    /**
     * Runs the selected item's effect: 1 pushes a row of blocks, 2 pulls one block toward the
     * player, 3 throws the arcing shot, 4 and 5 fire straight shots, 6 clears the view of enemies
     * and enemy blocks, and 8 places a portal.
     */
    private final void applyAction(int action) {
        switch (action) {
            case 1:
                // A push that cannot start clears fire, so a forced push does not repeat.
                if (!tryPushChain(this.facingRight, false, true)) {
                    this.firePressed = false;
                    return;
                }
                return;
            case 2:
                if (!tryPushChain(this.facingRight, true, true)) {
                    this.firePressed = false;
                    return;
                }
                return;
            case 3:
                // Positions and velocities are fixed-point: at subPixelShift 4 there are 16 units per
                // pixel. The spawn point is the player's right edge facing right and one cell left
                // of the player facing left. firePressed gives the faster launch.
                spawnProjectile((byte) 0, (this.posX + (this.facingRight ? this.tileWidth : -this.cellWidth)) << this.subPixelShift, this.posY << this.subPixelShift, this.facingRight ? this.firePressed ? 64 : 48 : this.firePressed ? -64 : -48, this.firePressed ? -96 : -64);
                this.firePressed = false;
                return;
            case 4:
                spawnProjectile((byte) 1, (this.posX + (this.facingRight ? this.tileWidth : -this.cellWidth)) << this.subPixelShift, (this.posY + this.hitOffsetY) << this.subPixelShift, this.facingRight ? 64 : -64, 0);
                return;
            case 5:
                spawnProjectile((byte) 2, (this.posX + (this.facingRight ? this.tileWidth : -this.cellWidth)) << this.subPixelShift, (this.posY + this.hitOffsetY) << this.subPixelShift, this.facingRight ? 64 : -64, 0);
                return;
            case 6:
                // Item 6 resets the chain bonus before it acts.
                this.chainBonus = 0;
                int minX = (this.cameraX - this.tileWidth) + 1;
                int minY = (this.cameraY - this.tileHeight) + 1;
                int maxX = (this.cameraX + this.viewWidth) - 1;
                int maxY = (this.cameraY + this.viewHeight) - 1;
                // Every enemy whose pixel position is inside the view starts a 6-tick death.
                for (int k = 0; k < this.enemyCount; k++) {
                    int px = this.enemyX[k] >> this.subPixelShift;
                    if (px >= minX && px <= maxX) {
                        int py = this.enemyY[k] >> this.subPixelShift;
                        if (py >= minY && py <= maxY) {
                            this.enemyVX[k] = 24;
                            this.enemyFlags[k] = 4;
                        }
                    }
                }
                // Each visible block of type above 9 thaws back into an enemy in place. Its cells are
                // freed, it leaves visibleBlocks and activeBlocks, and then it is removed. k2-- revisits
                // the entry swapped in, and mapDirty reruns gravity and matching on the next
                // update.
                for (int k = 0; k < this.visibleBlockCount; k++) {
                    byte id = this.visibleBlocks[k];
                    if (this.blockTypes[id] > 9) {
                        long bits = 3L << this.blockY[id] / this.cellHeight;
                        int colX = this.blockX[id] / this.cellWidth;
                        this.occupancy[colX] -= bits;
                        this.occupancy[colX + 1] -= bits;
                        placeEnemy(this.enemyCount, this.blockTypes[id], this.blockX[id], this.blockY[id], true);
                        spawnSpark((byte) 24, this.blockX[id], this.blockY[id], (byte) 0, (byte) 0);
                        this.enemyCount++;
                        this.visibleBlocks[k] = this.visibleBlocks[--this.visibleBlockCount];
                        k--;
                        for (int i = 0; i < this.activeBlockCount; i++) {
                            if (id == this.activeBlocks[i]) {
                                this.activeBlocks[i] = this.activeBlocks[--this.activeBlockCount];
                                break;
                            }
                        }
                        removeBlock(id);
                        this.mapDirty = true;
                    }
                }
                collectNearbyEnemies();
                return;
            default:
                return;
            case 8:
                // Placing a third portal clears both slots first, so the pair starts again at slot
                // 0.
                if (this.portalX[0] != -1 && this.portalX[1] != -1) {
                    this.portalX[0] = -1;
                    this.portalX[1] = -1;
                }
                int slot = this.portalX[0] == -1 ? 0 : 1;
                // This is the cell column just past the player on the facing side. With tileWidth
                // 32, cellWidth 16 and posX 40, facing right gives (40+32+15)/16 = 5 and facing
                // left gives (40-32)/16 = 0.
                int cx = (this.facingRight ? ((this.posX + this.tileWidth) + this.cellWidth) - 1 : this.posX - this.tileWidth) / this.cellWidth;
                int cy = this.posY / this.cellHeight;
                long mask = 3L << cy;
                // The portal needs two free map columns in the player's two rows, inside the map.
                if (cx < 0 || cx >= (this.mapCols << 1) - 1 || (this.occupancy[cx] & mask) != 0L || (this.occupancy[cx + 1] & mask) != 0L) {
                    return;
                }
                int newX = cx * this.cellWidth;
                int newY = cy * this.cellHeight;
                // A new portal may not lie within a tile of any existing portal.
                for (int k = 0; k < this.portalCount; k++) {
                    int ix = this.portalX[k];
                    if (ix != -1) {
                        int iy = this.portalY[k];
                        if (newX > ix - this.tileWidth && newX < ix + this.tileWidth && newY > iy - this.tileHeight && newY < iy + this.tileHeight) {
                            return;
                        }
                    }
                }
                this.portalX[slot] = newX;
                this.portalY[slot] = newY;
                // Only completing the pair at slot 1 uses up one of the item.
                if (slot != 0) {
                    useItem();
                }
                spawnSpark((byte) 24, newX - 6, newY - 6, (byte) 0, (byte) 0);
                return;
        }
    }

    /**
     * Adds points, grants lives for each thousand boundary crossed, redraws the HUD and starts a
     * score popup. A popup at -1, -1 has been used for the time bonus. Returns true when lives
     * were gained.
     */
    private final boolean addScore(int points, int x, int y) {
        // lives grows once per thousand points, with rounding at 500. For example, 480 rounds
        // to 0, and adding 30 gives 510, which rounds to 1, so diff is 1.
        byte old = (byte) ((this.score + 500) / 1000);
        this.score += points;
        int diff = (byte) ((this.score + 500) / 1000) - old;
        if (diff > 0) {
            this.lives += diff;
        }
        drawToolbar((byte) -1);
        int k = -1;
        // The slot with the lowest timer is reused. Timers never exceed 40, so one slot is always
        // chosen.
        short lowestTimer = 41;
        for (int i = 0; i < 5; i++) {
            if (this.popupTimers[i] < lowestTimer) {
                lowestTimer = this.popupTimers[i];
                k = i;
            }
        }
        this.popupX[k] = x;
        this.popupY[k] = y;
        this.popupValue[k] = (short) points;
        this.popupTimers[k] = 40;
        return diff > 0;
    }

    /**
     * Lives drop at once. Play then freezes in the pose until updatePlayer sees lifeLost after it
     * ends and either respawns the player or ends the game.
     */
    private final void loseLife() {
        this.lives--;
        drawToolbar((byte) -1);
        this.lifeLost = true;
        this.poseMode = 1;
        this.poseStep = 0;
        this.poseTicks = 0;
        this.animFrame = 7;
        if (this.facingRight) {
            this.playerSrcX = 32;
        } else {
            this.playerSrcX = 0;
        }
        this.playerSrcY = this.animFrame * this.tileHeight;
    }

	/** Puts the player back on the nearest free spot around the anchor.
	 *  Fails while blocks are still moving. */
	private final boolean findClearSpot() {
		if (activeBlockCount != 0)
			return false;

		velocityX = 0;
		velocityY = 0;
		animFrame = 0;
		lifeLost = false;
		landing = false;
		onGround = false;
		pushTicks = 0;
		// 128 ticks of blinking protection after a respawn.
		invulnTicks = 128;
		entryPortal = -1;
		activePortal = -1;
		int off = 0;
		tryVY = 0;

		// Try left, right and above the anchor at growing distances until a free spot is found.
		while (true) {
			// Probes are in fixed-point units (subPixelShift 4). Each round widens the offset by 16
			// pixels, which is 256 units. The loop ends only when a probe is free.
			tryX = (anchorX << subPixelShift) - off;
			tryY = anchorY << subPixelShift;
			if (!isBlockedAtTry())
				break;
			tryX = (anchorX << subPixelShift) + off;
			tryY = anchorY << subPixelShift;
			if (!isBlockedAtTry())
				break;
			tryX = anchorX << subPixelShift;
			tryY = (anchorY << subPixelShift) - off;
			if (!isBlockedAtTry())
				break;
			off += (cellWidth << subPixelShift);
		}

		subPixelX = tryX;
		subPixelY = tryY;
		posX = subPixelX >> subPixelShift;
		posY = subPixelY >> subPixelShift;
		updateAnimation(posX, posY);
		startCameraFollow(true);
		return true;
	}

	/**
	 * Appends id unless it is already listed, so each block is updated at most once per tick.
	 */
	private final void addActiveBlock(byte id) {
		for (int i = 0; i < activeBlockCount; i++) {
			if (activeBlocks[i] == id)
				return;
		}
		activeBlocks[activeBlockCount++] = id;
	}

	/**
	 * Appends id to the visible list unless already present.
	 */
	private final void addVisibleBlock(byte id) {
		for (int i = 0; i < visibleBlockCount; i++) {
			if (visibleBlocks[i] == id)
				return;
		}
		visibleBlocks[visibleBlockCount++] = id;
	}

	/** Reacts to a trigger object under the player's centre; a type 15
	 *  trigger opens its text once and is then removed. */
	private final void checkTriggers() {
		int bi = 0;
		int px = posX + cellWidth;
		int py = posY + cellHeight;
		boolean found = false;
		while (!found && bi < triggerCount) {
			int ix = triggerX[bi], iy = triggerY[bi];
			// Type 15 triggers reach two tiles above their cell.
			if (px >= ix && px <= ix + tileWidth - 1
					&& py >= iy - (triggerTypes[bi] != 15 ? 0 : (tileHeight << 1))
					&& py <= iy + tileHeight - 1)
				found = true;
			else
				bi++;
		}
		if (!found)
			return;

		byte type = triggerTypes[bi];
		// Type 13 ends the level, passing its argument to showLevelResult as the next level.
		if (type == 13) {
			showLevelResult(triggerArgs[bi]);
		} else if (type == 15) {
			triggerTypes[bi] = -1;
			dialogScroll = 0;
			// Dialog texts start at string 77 and are indexed by the trigger argument. The
			// measuring pass sets the box height before the next paint.
			dialogText = texts[77 + triggerArgs[bi]];
			dialogTop = 0;
			textWidth = screenWidth - 18;
			textDialogOpen = true;
			paintDialogText(null, 0, 0, false);
		}
	}

	/** Picks up an item the player touches, if it may be carried. */
	private final void checkPickups() {
		int i = 0;
		byte pickup = -1;
		boolean hit = false;
		while (!hit && i < visiblePickupCount) {
			pickup = visiblePickups[i];
			int px = posX + hitOffsetX, py = posY;
			int ix = (pickupX[pickup] >> subPixelShift) + hitOffsetX;
			int iy = (pickupY[pickup] >> subPixelShift) + hitOffsetY;
			if (rectsOverlap(px, py, cellWidth, tileHeight, ix, iy, cellWidth, cellHeight))
				hit = true;
			else
				i++;
		}
		if (!hit)
			return;

		// Pickup kinds 30–39 map to item slots 0–9.
		byte itemType = (byte) (pickupKinds[pickup] - 30);
		// Slot 7 gives a life and slot 9 gives 250 points. Neither is counted in itemCounts.
		if (itemType == 7) {
			lives++;
		} else if (itemType == 9) {
			addScore(250, pickupX[pickup] >> subPixelShift, pickupY[pickup] >> subPixelShift);
		} else if (itemType != 6 && itemType != 8 && (itemType != 0 || itemCounts[0] >= 2)
				&& (itemType != 3 || itemCounts[3] >= 2) && itemCounts[itemType] >= 1) {
			hit = false;
		} else {
			itemCounts[itemType]++;
			if (selectedItem == -1)
				selectNextItem();
		}

		if (hit) {
			showMessage((byte) 75, texts[66 + itemType], (byte) 1);
			toolbarCursorTimer = 0;
			drawToolbar(itemType);
			// Swap-remove: the last pickup moves into the freed id, and its visible entry, if any,
			// is repointed.
			visiblePickups[i] = visiblePickups[--visiblePickupCount];
			pickupCount--;
			pickupKinds[pickup] = pickupKinds[pickupCount];
			pickupX[pickup] = pickupX[pickupCount];
			pickupY[pickup] = pickupY[pickupCount];
			for (int j = 0; j < visiblePickupCount; j++) {
				if (pickupCount == visiblePickups[j]) {
					visiblePickups[j] = pickup;
					return;
				}
			}
		}
	}

	// =====================================================================
	// Portals come in pairs; standing on one end moves the player to the other.
	// =====================================================================
	private final void checkPortals() {
		// No teleport while pushing or rising.
		if (pushTicks > 0 || velocityY < 0)
			return;
		int k = 0;
		boolean found = false;
		while (!found && k < portalCount) {
			// Overlap is tested between the lower half-cell strips of the player and the portal.
			if (portalX[k] != -1
					&& rectsOverlap(posX + hitOffsetX, posY + cellHeight + hitOffsetY, cellWidth, hitOffsetY,
							portalX[k] + hitOffsetX, portalY[k] + cellHeight + hitOffsetY, cellWidth,
							hitOffsetY)) {
				found = true;
			} else
				k++;
		}
		if (!found) {
			activePortal = -1;
			return;
		}

		if (!isPortalFree(k)) {
			activePortal = -1;
			return;
		}
		// Standing on the pair just used does nothing until the player steps off, which resets
		// activePortal.
		if (activePortal == (k >> 1))
			return;

		// Partner slots pair as 0 and 1, 2 and 3, and so on.
		int partner = (k % 2 == 0) ? (k + 1) : (k - 1);
		if (portalX[partner] == -1) {
			activePortal = -1;
			return;
		}
		if (!isPortalFree(partner)) {
			activePortal = -1;
			showMessage((byte) 75, texts[35], (byte) 1);
			return;
		}

		activePortal = (byte) (k >> 1);

		if (entryPortal == k)
			return;

		if (entryPortal == -1)
			entryPortal = (byte) k;
		velocityX = 0;
		velocityY = 0;
		animFrame = 0;
		landing = false;
		onGround = false;
		invulnTicks = 64;
		posX = portalX[partner];
		posY = portalY[partner];
		subPixelX = posX << subPixelShift;
		subPixelY = posY << subPixelShift;
		anchorX = posX;
		anchorY = posY;
		updateAnimation(posX, posY);
		startCameraFollow(true);
	}

	/**
	 * Restarts camera motion from rest toward the player and marks a pan, which freezes play until
	 * the camera arrives.
	 */
	private final void startCameraFollow(boolean sparkOnArrival) {
		cameraLeadX = 0;
		computeCameraTarget();
		cameraVelY = 0;
		cameraVelX = 0;
		cameraBrakeY = 0;
		cameraBrakeX = 0;
		cameraPanning = true;
		this.sparkOnArrival = sparkOnArrival;
		moveCameraTowardTarget();
	}

	/**
	 * Collects a row of resting blocks beside the player and starts moving
	 * them; returns false when nothing can move.
	 */
	private final boolean tryPushChain(boolean toRight, boolean singleOnly, boolean forceChain) {
		// Chain length is one more than the count of item 0.
		int limit = itemCounts[0] + 1;
		int targetCell;
		int step;
		if (toRight) {
			// targetCell is the first cell column beside the player's two body columns.
			targetCell = posX / cellWidth + 2;
			step = 2;
		} else {
			targetCell = posX / cellWidth - 1;
			step = -2;
		}
		int sy = posY / cellHeight;

		// A forced push, started by using an item, finds the nearest resting block on the player's
		// row in the facing direction, at any distance.
		if (forceChain) {
			int startCell = toRight ? mapCols << 1 : -1;
			boolean foundStart = false;
			for (int i = 0; i < visibleBlockCount; i++) {
				byte id = visibleBlocks[i];
				byte state = blockStates[id];
				if ((state == 0 || state == 1) && blockY[id] / cellHeight == sy) {
					int cx = blockX[id] / cellWidth;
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
		// Blocks are gathered one after another, two columns apart. k restarts after each find
		// because visibleBlocks is unordered.
		while (k < visibleBlockCount && collected < limit) {
			byte id = visibleBlocks[k];
			byte state = blockStates[id];
			if ((state == 0 || state == 1) && blockX[id] / cellWidth == targetCell
					&& blockY[id] / cellHeight == sy) {
				pushChain[collected++] = id;
				targetCell += step;
				k = 0;
			} else {
				k++;
			}
		}
		if (collected == 0)
			return false;

		// A pull reserves the column on the player's side of the block, and refuses if that column
		// overlaps the player.
		if (singleOnly) {
			if (!toRight) {
				targetCell += 4;
				if (targetCell * cellWidth + cellWidth - 1 >= posX)
					return false;
			} else {
				targetCell -= 3;
				if (targetCell * cellWidth <= posX + tileWidth - 1)
					return false;
			}
		} else if (!toRight) {
			targetCell++;
		}

		if (targetCell < 0 || targetCell >= (mapCols << 1))
			return false;
		long mask = 3L << sy;
		if ((occupancy[targetCell] & mask) != 0)
			return false;
		// The destination column is reserved before anything moves, so no other block or mover
		// enters it.
		occupancy[targetCell] |= mask;

		for (int i = 0; i < collected; i++) {
			addActiveBlock(pushChain[i]);
			boolean right = (toRight && !singleOnly) || (!toRight && singleOnly);
			blockStates[pushChain[i]] = right ? (byte) 2 : (byte) 3;
			blockFrames[pushChain[i]] = 1;
			if (i == 0) {
				// Every block moves 8 steps; the lead block's bit 64 (72 = 64 + 8) frees the column
				// it leaves behind.
				blockTimers[pushChain[i]] = 72;
				if (forceChain) {
					spawnSpark((byte) 8, blockX[pushChain[i]]
							+ (toRight ? -6 : tileWidth - 6),
							blockY[pushChain[i]] - 6, (byte) (right ? 2 : -2),
							(byte) 0);
				}
			} else {
				blockTimers[pushChain[i]] = 8;
			}
		}
		// pushTicks is 9 instead of 8 for a forced push.
		pushTicks = 8 + (forceChain ? 1 : 0);
		forcedPush = forceChain;
		chainBonus = 0;
		return true;
	}

	/**
	 * Aims the view's centre at the player's centre, a cell in from the top-left, plus the
	 * look-ahead, then clamps.
	 */
	private final void computeCameraTarget() {
		cameraTargetX = posX + cellWidth - (viewWidth >> 1) + cameraLeadX;
		cameraTargetY = posY + cellHeight - (viewHeight >> 1);
		clampCameraTarget();
	}

	/**
	 * Keeps the target inside the map so the view never shows past its edges.
	 */
	private final void clampCameraTarget() {
		if (cameraTargetX < 0)
			cameraTargetX = 0;
		else if (cameraTargetX > cameraMaxX)
			cameraTargetX = cameraMaxX;
		if (cameraTargetY < 0)
			cameraTargetY = 0;
		else if (cameraTargetY > cameraMaxY)
			cameraTargetY = cameraMaxY;
	}

	private final void moveCameraTowardTarget() {
		int dx = cameraTargetX - cameraX;
		int dy = cameraTargetY - cameraY;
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
			// cameraBrakeX is the sum of speeds 1..vel, which is the distance needed to brake to a
			// stop. For example, speed 3 gives 6. Speed rises while the gap exceeds that distance
			// plus one more step, and falls when it is shorter. The cap is 16 while panning or in
			// free look, otherwise 8.
			if (dx > cameraBrakeX + cameraVelX) {
				if (cameraVelX < (cameraPanning || freeLook ? 16 : 8)) {
					cameraVelX++;
					cameraBrakeX += cameraVelX;
				}
			} else if (dx < cameraBrakeX + cameraVelX && cameraVelX > 1) {
				cameraBrakeX -= cameraVelX;
				cameraVelX--;
			}
		} else {
			cameraBrakeX = 0;
			cameraVelX = 0;
		}

		if (dy != 0) {
			if (dy > cameraBrakeY + cameraVelY) {
				if (cameraVelY < (cameraPanning || freeLook ? 16 : 8)) {
					cameraVelY++;
					cameraBrakeY += cameraVelY;
				}
			} else if (dy < cameraBrakeY + cameraVelY && cameraVelY > 1) {
				cameraBrakeY -= cameraVelY;
				cameraVelY--;
			}
		} else {
			cameraBrakeY = 0;
			cameraVelY = 0;
		}

		// Clamping speed to the remaining gap stops overshoot, so cameraX reaches cameraTargetX exactly.
		// The arrival test below depends on that.
		if (dx - cameraVelX < 0)
			cameraVelX = dx;
		if (dy - cameraVelY < 0)
			cameraVelY = dy;

		int oldX = cameraX;
		int oldY = cameraY;
		cameraX += signX != 0 ? cameraVelX : -cameraVelX;
		cameraY += signY != 0 ? cameraVelY : -cameraVelY;

		// The old position lets updateCamera refresh border tiles and rebuild the visible lists
		// when a cell boundary was crossed.
		updateCamera(oldX, oldY);

		if (cameraPanning && cameraTargetX == cameraX && cameraTargetY == cameraY) {
			cameraPanning = false;
			if (sparkOnArrival) {
				spawnSpark((byte) 24, posX, posY - 6, (byte) 0, (byte) 0);
				sparkOnArrival = false;
			}
		}
	}

	/**
	 * Margins are a tile plus a cell around the view. A view narrower or shorter than 128 pixels
	 * is widened to 128 for this list.
	 */
	private final void collectVisibleBlocks() {
		int minX = cameraX - tileWidth - cellWidth + 1;
		int maxX = cameraX + viewWidth + tileWidth;
		if (viewWidth < 128) {
			int pad = (128 - viewWidth) >> 1;
			minX -= pad;
			maxX += pad;
		}
		int minY = cameraY - tileHeight - cellHeight + 1;
		int maxY = cameraY + viewHeight + tileHeight;
		if (viewHeight < 128) {
			int pad = (128 - viewHeight) >> 1;
			minY -= pad;
			maxY += pad;
		}

		visibleBlockCount = 0;
		for (int i = 0; i < blockCount; i++) {
			// Block positions here are in pixels, while enemy and pickup positions are shifted by
			// subPixelShift.
			int wx = blockX[i];
			if (wx < minX || wx > maxX)
				continue;
			int wy = blockY[i];
			if (wy < minY || wy > maxY)
				continue;
			visibleBlocks[visibleBlockCount++] = (byte) i;
		}
	}

	/**
	 * Enemies are kept within the cull margins, so sprites a little off screen still move.
	 */
	private final void collectNearbyEnemies() {
		int minX = cameraX - cullMarginX;
		int minY = cameraY - cullMarginY;
		int maxX = cameraX + viewWidth + cullMarginX;
		int maxY = cameraY + viewHeight + cullMarginY;

		nearbyEnemyCount = 0;
		for (int i = 0; i < enemyCount; i++) {
			int tx = enemyX[i] >> subPixelShift;
			if (tx < minX || tx > maxX)
				continue;
			int ty = enemyY[i] >> subPixelShift;
			if (ty < minY || ty > maxY)
				continue;
			nearbyEnemies[nearbyEnemyCount++] = (byte) i;
		}
	}

	/** Collect pickup indices visible on screen (with a generous side margin). */
	private final void collectNearbyPickups() {
		int minX = cameraX - tileWidth - cellWidth + 1;
		int maxX = cameraX + viewWidth + tileWidth;
		int minY = cameraY - tileHeight - cellHeight + 1;
		int maxY = cameraY + viewHeight + tileHeight;

		visiblePickupCount = 0;
		for (int i = 0; i < pickupCount; i++) {
			int tx = pickupX[i] >> subPixelShift;
			if (tx < minX || tx > maxX)
				continue;
			int ty = pickupY[i] >> subPixelShift;
			if (ty < minY || ty > maxY)
				continue;
			visiblePickups[visiblePickupCount++] = (byte) i;
		}
	}

	/** Fills {@code img} with the given colour, one 32x32 square at a time. */
	private final void fillImage(Image img, int color) {
		// Works on the target's own Graphics, so img must be a mutable image.
		int iw = img.getWidth();
		int ih = img.getHeight();
		Image tile = Image.createImage(32, 32);
		Graphics tileGraphics = tile.getGraphics();
		Graphics dst = img.getGraphics();
		tileGraphics.setColor(color);
		tileGraphics.fillRect(0, 0, 32, 32);
		// Squares at the right and bottom edges are clipped.
		for (int y = 0; y < ih; y += 32) {
			for (int x = 0; x < iw; x += 32)
				dst.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
		}
		tile = null;
		tileGraphics = null;
		dst = null;
	}

	/** Load an image from resources and draw it over a background of the theme colour. */
	private final Image loadTintedImage(String resName, int color) {
		Image loaded = loadImageIfNull(null, resName);
		Image tinted = Image.createImage(loaded.getWidth(), loaded.getHeight());
		fillImage(tinted, color);
		// The resource image is drawn over the fill, so its transparent pixels show the theme
		// colour.
		tinted.getGraphics().drawImage(loaded, 0, 0, Graphics.TOP | Graphics.LEFT);
		loaded = null;
		return tinted;
	}

	/** Load the core sprite sheets (enemies, blocks, misc, bar). */
	private final void loadSpriteSheets() {
		// loadImageIfNull keeps any sheet already loaded, so repeated calls are cheap.
		enemiesImage = loadImageIfNull(enemiesImage, "/enemies.png");
		blocksImage = loadImageIfNull(blocksImage, "/blocks.png");
		miscImage = loadImageIfNull(miscImage, "/misc.png");
		barImage = loadImageIfNull(barImage, "/bar.png");
		System.gc();
	}

	/** Free the tile sets drawn over the theme colour. */
	private final void unloadTileSets() {
		// Clearing cachedTheme makes the next setupLevel rebuild the tinted sets.
		for (int i = 0; i < 2; i++)
			tileSets[i] = null;
		animTileImage = null;
		cachedTheme = -1;
		System.gc();
	}

	/** Free every sprite sheet. */
	private final void releaseImages() {
		// Frees all level images before the title, which loads only its own picture.
		unloadTileSets();
		enemiesImage = null;
		blocksImage = null;
		miscImage = null;
		barImage = null;
	}

	/** Start the given level; unless the state is kept, a new game with three lives begins. */
	private final void enterLevel(boolean keepState, int level) {
		System.gc();
		loadSpriteSheets();
		if (!keepState) {
			// A new game sets hasSavedGame true, which hides the load entry in the in-game menu.
			hasSavedGame = true;
			lives = 3;
			score = 0;
			this.currentLevel = level;
		}
		setupLevel(keepState, false);
	}

	/** Load the current level and its tile sets, then place the player. */
	private final void setupLevel(boolean keepState, boolean restart) {
		startWipe(true);
		if (!keepState) {
			if (restart) {
				lives = levelStartLives;
				score = levelStartScore;
			} else {
				// Entering normally records the lives and score a restart returns to.
				levelStartLives = lives;
				levelStartScore = score;
			}
			for (int i = 0; i < 10; i++)
				itemCounts[i] = 0;
			idleBlockCountdown = 0;
			invulnTicks = 0;
			cycleFrame = 0;
			bobFrame = 0;
			resetLevelData();
		}
		loadLevel(currentLevel, keepState);
		// Tinted tile sets are rebuilt only when the theme colour changed or none are loaded.
		if (cachedTheme != themeColor || tileSets[0] == null) {
			unloadTileSets();
			cachedTheme = themeColor;
			for (int i = 0; i < 2; i++)
				tileSets[i] = loadTintedImage("/ts" + (i + 1) + ".png", cachedTheme);
			animTileImage = loadTintedImage("/ta.png", cachedTheme);
		}
		if (!keepState) {
			startLevel(false);
			selectNextItem();
			elapsedMs = 0L;
		} else {
			startLevel(true);
		}
		if (currentLevel != 0) {
			showMessage((byte) 75, texts[29] + currentLevel, (byte) 0);
		} else {
			messageTimer = 0;
		}
		drawToolbar((byte) -1);
		// A restart keeps the music already playing.
		if (!restart && soundMode == 1) {
			playLevelMusic();
		}
		resumeClock();
		// Levels after 1 are saved on entry, with the save flag set.
		if (!keepState && !restart && currentLevel > 1)
			saveProgress(true);
	}

	/** Play the level's music; levels alternate between two tunes. */
	private final void playLevelMusic() {
		// For example, level 3 plays /1.mid, and level 0 or a negative level plays /0.mid.
		loadSound("/" + (currentLevel >= 0 ? (currentLevel % 2) : 0) + ".mid", 1, true);
	}

	/** Show a message for the given number of ticks. */
	private final void showMessage(byte timer, String text, byte pos) {
		messageTimer = timer;
		messageText = text;
		messagePos = pos;
	}

	/**
	 * Returns prev when already loaded. A load failure shows the blocking error, and null comes
	 * back only if that wait ends.
	 */
	private final Image loadImageIfNull(Image prev, String resName) {
		if (prev != null)
			return prev;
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
		tileMap = null;
		occupancy = null;
		blockCount = 0;
		blockTypes = null;
		blockStates = null;
		blockFrames = null;
		blockTimers = null;
		blockEntryPortals = null;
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
		enemyKinds = null;
		enemyFlags = null;
		enemyFrames = null;
		enemyVX = null;
		enemyVY = null;
		enemyTimers = null;
		enemyX = null;
		enemyY = null;
		pickupCount = 0;
		pickupKinds = null;
		pickupX = null;
		pickupY = null;
		nearbyEnemies = null;
		nearbyEnemyCount = 0;
		visiblePickups = null;
		visiblePickupCount = 0;
		startX = 0;
		startY = 0;
		exitOpened = false;
		timeLimitMs = 0L;
		chainBonus = 0;
		timeUp = false;
		toolbarCursorTimer = 0;
		for (int i = 0; i < 5; i++)
			popupTimers[i] = -1;
		textDialogOpen = false;
		System.gc();
	}

	/** Compute camera bounds and reset camera state at level start / recovery. */
	private final void startLevel(boolean keepState) {
		// Inclusive last pixels. For example, 20 map columns give 639.
		worldRight = mapCols * tileWidth - 1;
		worldBottom = mapRows * tileHeight - 1;
		// A map smaller than the view clamps the camera range to 0.
		cameraMaxX = worldRight - viewWidth;
		cameraMaxY = worldBottom - viewHeight;
		if (cameraMaxX < 0)
			cameraMaxX = 0;
		if (cameraMaxY < 0)
			cameraMaxY = 0;

		if (!keepState) {
			sparkTicks = 0;
			shotX = -1;
			enemyShotX = -1;
			waveX = -1;
			velocityX = 0;
			velocityY = 0;
			facingRight = true;
			animFrame = 0;
			lifeLost = false;
			landing = false;
			onGround = false;
			pushTicks = 0;
			poseMode = 0;
			posX = startX;
			posY = startY;
			subPixelX = posX << subPixelShift;
			subPixelY = posY << subPixelShift;
			anchorX = startX;
			anchorY = startY;
			entryPortal = -1;
			activePortal = -1;
			updateAnimation(posX, posY);
		}
		invulnTicks = 64;
		fireDelay = 200 + randomInt(120);
		freeLook = false;
		cameraPanning = false;
		sparkOnArrival = false;
		cameraLeadX = 0;
		computeCameraTarget();
		// The camera jumps straight to its target here, with no pan.
		cameraX = cameraTargetX;
		cameraY = cameraTargetY;
		clearBuffer();
		redrawArea(cameraX, cameraY);
		collectVisibleBlocks();
		collectNearbyEnemies();
		collectNearbyPickups();
		// Checks for a level that is already clear.
		checkWin();
		spawnSpark((byte) 24, posX, posY - 6, (byte) 0, (byte) 0);
		gamePaused = false;
	}

  // -----------------------------------------------------------------------
  // Level loader — opens /l.pak (or /hs.dat for index -1) and reads the entry at the given index
  // -----------------------------------------------------------------------
  private final void loadLevel( int levelIndex, boolean keepState )
  {
    try
    {
      DataInputStream dis = new DataInputStream( getClass().getResourceAsStream( levelIndex != -1 ? "/l.pak" : "/hs.dat" ) );

      // skip to entry index
      for ( int idx2 = 0; idx2 < levelIndex; idx2++ )
	    {
	      // Each entry begins with its byte length as a short. skipBytes may skip less, so the
	      // loop repeats until one call covers the rest.
	      int skip = dis.readShort();
	      int skipped;

	      while ( ( skipped = dis.skipBytes( skip ) ) < skip )
	      {
	        skip -= skipped;
	      }
	    }

      dis.readShort();    // entry length
      mapCols = dis.readShort();
      mapRows = dis.readByte();
      themeColor = dis.readInt();
      // The limit is stored in seconds.
      timeLimitMs = dis.readShort()*1000;
      tileMap = new byte[ mapRows ][ mapCols ];

      for ( int idx = 0; idx < mapRows; idx++ )
	    {
	      dis.readFully( tileMap[idx] );
	    }

      // Two occupancy longs per map column, read straight from the entry.
      occupancy = new long[ mapCols << 1 ];

      for ( int idx = 0; idx < ( mapCols << 1 ); idx++ ) occupancy[idx] = dis.readLong();

      // In keep-state mode the start position, enemies, blocks and pickups come from the save, so
      // these sections are only read past.
      if ( !keepState )
	    {
	      startX = dis.readShort()*tileWidth;
	      startY = dis.readByte()*tileHeight;
	      enemyCount = dis.readByte();
	      enemyKinds = new byte[ enemyCount ];
	      enemyFlags = new short[ enemyCount ];
	      enemyFrames = new byte[ enemyCount ];
	      enemyVX =new byte[ enemyCount ];
	      enemyVY =new byte[ enemyCount ];
	      enemyTimers =new byte[ enemyCount ];
	      enemyX =new int[ enemyCount ];
	      enemyY =new int[ enemyCount ];

	      for ( int idx = 0; idx < enemyCount; idx++ )
	      {
	        byte tileType = dis.readByte();
	        int x = dis.readShort();
	        int y = dis.readByte();
	        // Tile coordinates become pixels here. placeEnemy then applies the fixed-point
	        // shift, so tile x 3 ends up at 96 << 4 = 1536.
	        placeEnemy( idx, tileType, x*tileWidth, y*tileHeight, true );
	      }

	      blockCount = dis.readByte();
	      // These arrays are sized for blocks plus enemies (a frozen enemy becomes a block), but
	      // only the first blockCount entries are filled here.
	      blockTypes = new byte[ blockCount + enemyCount ];
	      blockStates =new byte[ blockCount + enemyCount ];
	      blockFrames =new byte[ blockCount + enemyCount ];
	      blockTimers =new byte[ blockCount + enemyCount ];
	      blockEntryPortals =new byte[ blockCount + enemyCount ];
	      blockX =new int[ blockCount + enemyCount ];
	      blockY =new int[ blockCount + enemyCount ];

	      for ( int idx = 0; idx < blockCount; idx++ )
	      {
	        blockTypes[idx] = dis.readByte();
	        blockStates[idx] = 0;
	        blockFrames[idx] = 0;
	        blockEntryPortals[idx] = -1;
	        blockX[idx] = dis.readShort()*tileWidth;
	        blockY[idx] = dis.readByte()*tileHeight;
	      }
    }
    else
	    {
	      // The start position, creature and block sections are read and discarded so the stream
	      // stays aligned with the trigger section. Each record is a byte, a short and a byte.
	      dis.readShort();

	      dis.readByte();
	      int count = dis.readByte();

	      for ( int idx = 0; idx < count; idx++ )
	      {
	        dis.readByte();
	        dis.readShort();
	        dis.readByte();
	      }

	      count = dis.readByte();

	      for ( int idx = 0; idx < count; idx++ )
	      {
	        dis.readByte();
	        dis.readShort();
	        dis.readByte();
	      }
	    }

      triggerCount = dis.readByte();
      triggerTypes = new byte[ triggerCount ];
      triggerArgs =new byte[ triggerCount ];
      triggerX =new int[ triggerCount ];
      triggerY =new int[ triggerCount ];

      for ( int idx = 0; idx < triggerCount; idx++ )
	    {
	      triggerTypes[idx] = dis.readByte();
	      triggerX[idx] = dis.readShort();
	      triggerY[idx] =dis.readByte();

	      // Type 14 keeps its raw values. Every other trigger type is converted from tiles to pixels.
	      if ( triggerTypes[idx] != 14 ) {
		      triggerX[idx] *= tileWidth;
		      triggerY[idx] *= tileHeight;
        }

	      triggerArgs[idx] = dis.readByte();
	    }

      if ( !keepState )
	    {
	      pickupCount = dis.readByte();
	      pickupKinds =new byte[ pickupCount ];
	      pickupX =new int[ pickupCount ];
	      pickupY =new int[ pickupCount ];

	      for ( int idx = 0; idx < pickupCount; idx++ )
	      {
	        pickupKinds[idx] = dis.readByte();
	        pickupX[idx] = dis.readShort()*tileWidth << subPixelShift;
	        pickupY[idx] = dis.readByte()*tileHeight << subPixelShift;
	      }
    }
    else
	    {
	      byte count = dis.readByte();

	      for ( int idx = 0; idx < count; idx++ )
	      {
	        dis.readByte();
	        dis.readShort();
	        dis.readByte();
	      }
	    }

      // Entries start at index 2, so portalCount is the count plus 2. portalX holds 8 values,
      // which limits the count to 6.
      portalCount = (byte) ( dis.readByte() + 2 );

      for ( int idx = 2; idx < portalCount; idx++ )
	    {
	      portalX[idx] = dis.readShort()*tileWidth;
	      portalY[idx] = dis.readByte()*tileHeight;
	    }

      // A new level clears the player's two portal slots. A kept state keeps the ones from the
      // save.
      if ( !keepState )
	    {
	      portalX[1] = -1;
	      portalX[0] = -1;
	    }

      dis.close();
      dis = null;
    }
    catch ( Exception e )
    {
      showErrorAndExit();
    }

    // New level lists are sized for blocks plus enemies. mapDirty runs gravity and matching on the
    // first block update.
    if ( !keepState )
	  {
	    visibleBlocks =new byte[ blockCount + enemyCount ];
	    visibleBlockCount = 0;
	    nearbyEnemies =new byte[ enemyCount ];
	    nearbyEnemyCount = 0;
	    visiblePickups =new byte[ pickupCount ];
	    visiblePickupCount = 0;
	    activeBlocks =new byte[ blockCount + enemyCount ];
	    activeBlockCount = 0;
	    mapDirty = true;
	  }

    // Occupancy is rebuilt from the blocks: each block sets both rows in its two columns.
    for ( int idx = 0; idx < blockCount; idx++ )
	  {
	    int x = blockX[idx];
	    int y = blockY[idx];
	    occupancy[x / cellWidth] |= 3L << y /
	                                     cellHeight;
	    occupancy[x / cellWidth + 1] |= 3L << y /
					      cellHeight;

	    // A sliding block loaded from a save also sets the column two to the right of its
	    // position.
	    if ( keepState && ( blockStates[idx] == 2 || blockStates[idx] == 3 ) )
        occupancy[x / cellWidth + 2] |= 3L << y / cellHeight;
	    // A falling block also holds the row under it.
	    if ( keepState && blockStates[idx] == 4 )
	    {
	      occupancy[x / cellWidth] |= 4L << y / cellHeight;
	      occupancy[x / cellWidth + 1] |= 4L << y / cellHeight;
	    }
	    // A block waiting to teleport holds the partner portal's cells (enterPortal).
	    if ( keepState && blockStates[idx] == 7 )
	    {
	      // The partner index sits in the top three bits of the timer, as enterPortal stored it.
	      int paired = blockTimers[idx] >> 5 & 7;
	      occupancy[portalX[paired] / cellWidth] |= 3L << portalY[paired] / cellHeight;
	      occupancy[portalX[paired] / cellWidth + 1] |= 3L << portalY[paired] / cellHeight;
	    }
	  }
  }

  // -----------------------------------------------------------------------
  // Place one creature into the enemy arrays
  // -----------------------------------------------------------------------
  private final void placeEnemy( int index, byte tileType,int x, int y, boolean facingLeft )
  {
    enemyKinds[index] = tileType;
    // Bit 16 is always set, and bit 32 is set only when facingLeft.
    enemyFlags[index] = (short) ( ( facingLeft ? 32 : 0 ) | 16 );
    enemyX[index] = x << subPixelShift;
    enemyY[index] = y << subPixelShift;
    enemyVX[index] = 0;
    enemyVY[index] = 0;
    enemyTimers[index] = 0;
    byte frame = 0;

    // The starting frame depends on kind and facing. Kind 23 always starts at 46, and kind 27 uses
    // frames 80 or 83 when placed on a tile of type 4 or 5.
    switch ( tileType )
	  {
      case 20:
        frame = (byte) ( facingLeft ? 0 : 3 );
        break;

      case 21:
        frame = (byte) ( facingLeft ? 7 : 11 );
        break;

      case 22:
        frame = (byte) ( facingLeft ? 40 : 43 );
        break;

      case 23:
        frame = 46;
        break;

      case 24:
        frame = (byte) ( facingLeft ? 26 : 29 );
        break;

      case 25:
        frame = (byte) ( facingLeft ? 54 : 57 );
        break;

      case 26:
        frame = (byte) ( facingLeft ? 64 : 69 );
        break;

      case 27:
        frame = (byte) ( isHazardAt( x, y ) ? ( facingLeft ? 80 : 83 ) : ( facingLeft ? 74 : 77 ) );
        break;
	  }

    enemyFrames[index] = frame;
  }

  // -----------------------------------------------------------------------
  // Compute visible tile counts and buffer size from viewport size
  // -----------------------------------------------------------------------
  private final void setViewport( int width, int height, boolean tightBuffer )
  {
    viewWidth = width;
    viewHeight = height;
    this.tightBuffer = tightBuffer;
    viewTilesX = ( viewWidth + tileWidth - 1 ) / tileWidth;
    viewTilesY = ( viewHeight + tileHeight - 1 ) / tileHeight;
    int margin;

    if ( !this.tightBuffer )
      margin = 3;
    else
      margin = 1;

    bufferTilesX = viewTilesX + margin;
    bufferTilesY = viewTilesY + margin;
    bufferWidth = bufferTilesX * tileWidth;
    bufferHeight = bufferTilesY * tileHeight;
  }

  // -----------------------------------------------------------------------
  // Allocate and initialize the tile cache buffer
  // -----------------------------------------------------------------------
  private final void createBuffer()
  {
    // Old references are dropped before the new image is allocated.
    bufferGraphics = null;
    buffer = null;
    buffer = Image.createImage( bufferWidth, bufferHeight );
    bufferGraphics = buffer.getGraphics();
    bufferTileIds = null;
    bufferTileIds = new byte[ bufferTilesY ][ bufferTilesX ];

    for ( int idx = 0; idx < bufferTilesY; idx++ )
	  {
	    for ( int idx2 = 0; idx2 < bufferTilesX; idx2++ )
        bufferTileIds[idx][idx2] = -1;
	  }
  }

  // -----------------------------------------------------------------------
  // Invalidate all tile cache entries
  // -----------------------------------------------------------------------
  private final void clearBuffer()
  {
    // Blacks out the buffer and marks every slot empty, so the next redrawArea draws every tile it
    // covers.
    bufferGraphics.setColor( 0 );
    bufferGraphics.setClip( 0, 0, bufferWidth, bufferHeight );
    bufferGraphics.fillRect( 0, 0, bufferWidth, bufferHeight );

    for ( int idx = 0; idx < bufferTilesY; idx++ )
	  {
	    for ( int idx2 = 0; idx2 < bufferTilesX; idx2++ )
        bufferTileIds[idx][idx2] = -1;
	  }
  }

  // -----------------------------------------------------------------------
  // Resync tile cache for tiles visible from pixel scroll offsets (x, y)
  // -----------------------------------------------------------------------
  private final void redrawArea( int x,int y )
  {
    int margin;

    if ( !tightBuffer )
      margin = 1;
    else
      margin = 0;

    int startCol =x / tileWidth - margin;
    int startRow = y / tileHeight - margin;
    // The range is inclusive, so it spans viewTilesX + margin + 1 tiles. This is one more than the
    // visible count, because an unaligned scroll offset shows part of an extra tile. The buffer is
    // sized with room for this, so two map columns never share a slot.
    int endCol = startCol + viewTilesX + margin;
    int endRow = startRow + viewTilesY + margin;

    if ( startCol < 0 )
      startCol = 0;

    if ( endCol >= mapCols )
      endCol = mapCols - 1;

    if ( startRow < 0 )
      startRow = 0;

    if ( endRow >= mapRows )
      endRow = mapRows - 1;

    // A buffer slot is its map coordinate modulo the buffer size, so scrolling reuses slots in
    // place.
    int firstBufCol = startCol % bufferTilesX;
    int bufRow = startRow % bufferTilesY;

    for ( int row = startRow; row <= endRow; row++ )
	  {
	    int bufCol = firstBufCol;

	    for ( int col = startCol; col <= endCol; col++ )
	    {
        updateBufferTile( col, row, bufCol, bufRow );
	      bufCol++;

	      if ( bufCol >= bufferTilesX )
	        bufCol = 0;
	    }

	    bufRow++;

	    if ( bufRow >= bufferTilesY )
	      bufRow = 0;
	  }
  }

  // -----------------------------------------------------------------------
  // Redraw only the border tiles of the visible rect (used after scroll)
  // -----------------------------------------------------------------------
  private final void redrawBorderTiles( int x, int y )
  {
    // Refreshes only the first and last rows and columns of the redraw range. The camera moves at
    // most 16 pixels per tick, so the rest of the range is already drawn. updateBufferTile skips
    // slots that already hold the right tile.
    int margin;

    if ( !tightBuffer )
      margin = 1;
    else
      margin = 0;

    int startCol = x / tileWidth - margin;
    int startRow = y / tileHeight - margin;
    int endCol = startCol + viewTilesX + margin;
    int endRow = startRow + viewTilesY + margin;
    int firstCol = startCol >= 0 ?
		   startCol : 0;
    int lastCol = endCol < mapCols ? endCol : mapCols - 1;
    int rowBuf0 = startRow % bufferTilesY;
    int rowBuf1 = endRow % bufferTilesY;
    int colBuf = firstCol % bufferTilesX;

    for ( int col = firstCol; col <= lastCol; col++ )
	  {
	    if ( startRow >= 0 )
      {
        updateBufferTile( col, startRow, colBuf, rowBuf0 );
	    }

	    if ( endRow < mapRows )
	    {
        updateBufferTile( col, endRow, colBuf, rowBuf1 );
	    }

	    colBuf++;

	    if ( colBuf >= bufferTilesX )
	      colBuf = 0;
	  }

    int firstRow = startRow >= 0 ? startRow : 0;
    int lastRow = endRow < mapRows ? endRow : mapRows - 1;
    int colBuf0 = startCol % bufferTilesX;
    int colBuf1 = endCol % bufferTilesX;

    int rowBuf = firstRow % bufferTilesY;

    for ( int row = firstRow; row <= lastRow; row++ )
	  {
      if ( startCol >= 0 )
	    {
        updateBufferTile( startCol, row, colBuf0, rowBuf );
	    }

	    if ( endCol < mapCols )
	    {
        updateBufferTile( endCol, row, colBuf1, rowBuf );
	    }

	    rowBuf++;

      if ( rowBuf >= bufferTilesY )
	      rowBuf = 0;
	  }
  }

  // -----------------------------------------------------------------------
  // Forced repaint of all cached tiles of a specific type
  // -----------------------------------------------------------------------
  private final boolean repaintTileType( short tile )
  {
    // Redraws every buffer slot holding this tile, so animated tiles change without a scan of the
    // map. & 0xff reads the stored byte as 0–255.
    boolean changed = false;

    for ( int row= 0; row < bufferTilesY; row++ )
	  {
      for ( int col = 0; col < bufferTilesX; col++ )
	    {
        if ( ( bufferTileIds[row][col] & 0xff ) == tile )
		    {
          drawMapTile( tile, col * tileWidth, row * tileHeight );
	        changed = true;
		    }
	    }
	  }

    return changed;
  }

  // -----------------------------------------------------------------------
  // Update a single tile in the cache if its tile-type differs
  // -----------------------------------------------------------------------
  private final void updateBufferTile( int col, int row, int bufCol, int bufRow )
  {
    byte value = tileMap[row][col];

    // Unchanged slots are skipped, which keeps scrolling cheap.
    if ( bufferTileIds[bufRow][bufCol] == value ) return;

    bufferTileIds[bufRow][bufCol] = value;
    drawMapTile( (short) (value & 0xff), bufCol * tileWidth,
               bufRow * tileHeight );
  }

  // -----------------------------------------------------------------------
  // Draw the wrapping tile cache to screen with scroll offsets
  // -----------------------------------------------------------------------
  private final void drawWrappedBuffer( Graphics graphics, int x, int y )
  {
    // No buffer means nothing to draw yet.
    if ( buffer != null )
	  {
	    boolean bHasRightEdge = false;
	    boolean bHasBottomEdge = false;
      int horizontalOffset = x % bufferWidth;
	    int verticalOffset = y % bufferHeight;

	    // The buffer is a ring, so a view that runs past its right or bottom edge is finished by
	    // drawing the buffer again, shifted by one buffer size. This takes up to four copies.
	    // For example, with a 288-pixel buffer, a 176-pixel view and x =
	    // 200, the second copy is drawn at 88.
	    if ( horizontalOffset + viewWidth > bufferWidth )
	      bHasRightEdge = true;

	    if ( verticalOffset + viewHeight > bufferHeight )
	      bHasBottomEdge = true;

	    graphics.drawImage( buffer, -horizontalOffset, -verticalOffset, Graphics.TOP | Graphics.LEFT );

	    if ( bHasRightEdge )
        graphics.drawImage( buffer, bufferWidth - horizontalOffset, -verticalOffset, Graphics.TOP | Graphics.LEFT
	                        );

	    if ( bHasBottomEdge )
        graphics.drawImage( buffer, -horizontalOffset, bufferHeight - verticalOffset, Graphics.TOP | Graphics.LEFT
	                        );

      if ( bHasRightEdge && bHasBottomEdge )
        graphics.drawImage( buffer, bufferWidth - horizontalOffset, bufferHeight - verticalOffset,
	                          Graphics.TOP | Graphics.LEFT );
	  }
  }

  private final void setMenuEnabled( boolean active )
  {
    menuEnabled = active;
  }

  // -----------------------------------------------------------------------
  // Switch to title screen: load and draw splash image
  // -----------------------------------------------------------------------
  private final void showTitle()
  {
    // forceRepaint shows its screen while the level images are freed.
    forceRepaint();
    releaseImages();
    // A zero camera lets paint phase 3 draw the buffer unshifted.
    cameraY = cameraX = 0;
    splashImage = loadImageIfNull( splashImage, "/title.png" );
    bufferGraphics.setClip( 0, 0, bufferWidth, bufferHeight );
    // The image is released after drawing, and the title survives
    // only in the back buffer.
    bufferGraphics.drawImage( splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );
    splashImage = null;
    invulnTicks = 0;
    lifeLost = false;
    startWipe( true );
    phase = 3;
    setMenuEnabled( true );

    if ( soundMode == 1 )
      loadSound( "/title.mid", 1, true );
  }

  // -----------------------------------------------------------------------
  // Advance title-screen blinking and open the main menu on the back key
  // -----------------------------------------------------------------------
  private final boolean tickTitle()
  {
    // Keys are ignored until the opening wipe has finished.
    if ( transitionMode == 0 )
	  {
      if ( menuEnabled && softRightPressed )
	    {
	      softRightPressed = false;
        showMenu( (byte) 0 );
	      return true;
	    }

      invulnTicks++;

      // The title reuses invulnTicks and lifeLost: the arrow blink toggles every 32 ticks.
      // Returns true only when the screen must be redrawn.
      if ( invulnTicks >= 32 )
	    {
	      invulnTicks = 0;
	      lifeLost = !lifeLost;
	      return true;
	    }
	  }
    else
	  {
      invulnTicks = 0;
	    lifeLost = false;
	  }

    return false;
  }

  // -----------------------------------------------------------------------
  // Return value scaled by current transition speed factor
  // -----------------------------------------------------------------------
  private final int scaleSlide( int value )
  {
    // Returns value scaled by the current slide factor, and 0 when no slide runs.
    switch ( slideMode )
	  {
      case 0:
        return 0;

      case 1:
        // Sliding in walks the table from index 18 down to 0, so the factor falls from 256 to 0.
        // Sliding out reads it from 0 up to 256. slideTick must stay within 0..18. For example,
        // with value 100 and slideTick 9, the result is 31*100 >> 8 = 12.
        return ( easingTable[slideTick] * value ) >> 8;

      default:
        return ( easingTable[ 18 - slideTick ] * value ) >> 8;
	  }
  }

  // -----------------------------------------------------------------------
  // Start the menu/dialog slide in or out; endAction runs when a slide-out ends
  // -----------------------------------------------------------------------
  private final void startSlide( boolean slideIn, int endAction )
  {
    slideMode = (byte) ( slideIn ? 1 : 2 );
    slideAction = (byte) endAction;
    // 18 is the last table index: a slide in starts at the full factor, a slide out at 0.
    slideTick = 18;
  }

  // -----------------------------------------------------------------------
  // Open the menu of the given type (0 main, 1 in-game, 2 language). Populates menuItems,
  // menuActions, counts.
  // -----------------------------------------------------------------------
  private final void showMenu( byte focus )
  {
    int n = 0;
    this.menuType = focus;

    if ( !gamePaused )
    {
      // The clock is paused only when gamePaused is clear.
      pauseClock();
    }

    setMenuEnabled( false );
    menuVisible = true;
    menuItems =new String[ 10 ];
    menuActions = new byte[ 10 ];
    menuScroll = menuSelected = 0;

    switch ( focus )
	  {
      case 0:
        // The continue entry (action 1) appears only when record 3 holds a saved game.
        if ( hasSaveRecord() )
        {
          menuItems[n] = texts[1];
          menuActions[n++] = 1;
        }

        menuItems[n] = texts[6];
        menuActions[n++] = 13;
        menuItems[n] = texts[0];
        menuActions[n++] = 0;
        menuItems[n] = texts[2];
        menuActions[n++] = 9;
        menuItems[n] = texts[7];
        menuActions[n++] = 10;
        menuItems[n] = texts[ soundMode == 1 ? 3 : 4 ];
        menuActions[ n++ ] = 11;
        menuItems[n] = texts[5];
        menuActions[n++] = 12;
        menuItems[n] = texts[8];
        menuActions[n++] = 3;
        menuItems[n] = texts[10];
        menuActions[n++] = 4;
        break;

      case 1:
        // The first entry reads pause or resume according to gamePaused.
        menuItems[n] = texts[ gamePaused ? 12 : 11 ];
        menuActions[n++] = 5;
        menuItems[n] = texts[15];
        menuActions[n++] = 6;

        // Level 0 offers no save or load entries.
        if ( currentLevel != 0 )
		    {
	        menuItems[n] = texts[13];
	        menuActions[n++] = 7;

	        if ( !hasSavedGame )
	        {
	          menuItems[n] = texts[14];
	          menuActions[n++] = 14;
	        }
		    }

        menuItems[n] = texts[7];
        menuActions[n++] = 10;
        menuItems[n] = texts[ soundMode == 1 ? 3 : 4 ];
        menuActions[ n++ ] = 11;
        menuItems[n] = texts[9];
        menuActions[n++] = 8;
        break;

      case 2:
		    // Counts the ';' terminators, so n is the number of NAME=CODE entries.
		    for ( int idx2 = 0, idx = 0; ( idx2 = "ENGLISH=EN;DEUTSCH=DE;FRAN\u00c7AIS=FR;ITALIANO=IT;ESPA\u00d1OL=SP;PORTUGU\u00caS=PG;"
	              .indexOf( ';', idx ) ) != -1; idx = idx2 + 1 )
	      n++;

			int idx = 0;

 			for ( int idx2 = 0; idx2 < n; idx2++ )
		  {
		    int pos = "ENGLISH=EN;DEUTSCH=DE;FRAN\u00c7AIS=FR;ITALIANO=IT;ESPA\u00d1OL=SP;PORTUGU\u00caS=PG;".indexOf(
		                '=', idx );
		    menuItems[idx2] =
    			"ENGLISH=EN;DEUTSCH=DE;FRAN\u00c7AIS=FR;ITALIANO=IT;ESPA\u00d1OL=SP;PORTUGU\u00caS=PG;".substring( idx, pos );
	      idx = pos + 1;
      	// The action value is the index of the language code in the table string.
      	// processMenuAction cuts the code out from there. For example, DEUTSCH's code starts at
      	// 19.
      	menuActions[idx2] = (byte) idx;
        pos = "ENGLISH=EN;DEUTSCH=DE;FRAN\u00c7AIS=FR;ITALIANO=IT;ESPA\u00d1OL=SP;PORTUGU\u00caS=PG;".indexOf( ';', idx );

        if ( language.compareTo(
		                "ENGLISH=EN;DEUTSCH=DE;FRAN\u00c7AIS=FR;ITALIANO=IT;ESPA\u00d1OL=SP;PORTUGU\u00caS=PG;".substring( idx,
		                    pos ) ) == 0
		       )
      	  menuSelected = (byte) idx2;

	      idx = pos + 1;
  		}

    }

    menuItemCount = (byte) n;
    // Centres the visible rows vertically. For example, panelHeight 188 with 6 rows gives (188 -
    // 150) >> 1 = 19.
    menuTopY = panelHeight - ( Math.min( menuVisibleRows, n ) * 25 ) >> 1;

    // Keeps the selection within the list. menuScroll is the first visible row, and it is moved
    // so the selection stays on screen.
    if ( menuSelected >= n )
      menuSelected = (byte) ( n - 1 );

    if ( menuScroll > menuSelected )
      menuScroll = menuSelected;

    if ( menuSelected >= menuScroll + menuVisibleRows )
      menuScroll = (byte) ( ( menuSelected - menuVisibleRows +
	                               1 ) );

    menuWidth = 0;

    for ( int idx = 0; idx < n; idx++ )
	  {
      int n2 = menuItems[idx].length();

      if ( n2 > menuWidth )
	      menuWidth = n2;
	  }

    // Nine pixels per character of the longest label plus one, plus 8, and never less than two
    // thirds of the screen.
    menuWidth = ( menuWidth + 1 ) * 9 + 8;
    menuWidth =
	    Math.max(
	      ( screenWidth << 1 ) / 3, menuWidth );
    startSlide( true, -1 );
  }

  // -----------------------------------------------------------------------
  // Handle menu input and advance its transition. Returns true if repaint needed.
  // -----------------------------------------------------------------------
  private final boolean updateMenu()
  {
    boolean changed = false;

    // Input is read only when no slide runs. The up and down keys wrap around the list.
    if ( slideMode == 0 )
	  {
      if ( upPressed )
	    {
        upPressed = false;

	      if ( menuSelected > 0 )
		    {
	        menuSelected--;
		    }
	      else
		    {
          menuSelected = (byte) ( menuItemCount - 1 );
		    }

        if ( menuSelected < menuScroll )
		    {
          menuScroll = menuSelected;
		    }
	      else if ( menuSelected >= menuScroll + menuVisibleRows )
		    {
          menuScroll = (byte) ( menuSelected - menuVisibleRows +
	                                     1 );
		    }

	      changed = true;
	    }
      else if ( downPressed )
	    {
        // Moving down also discards a pending right press.
        rightPressed = false;
	      downPressed = false;

        if ( menuSelected < menuItemCount - 1 )
		    {
	        menuSelected++;
		    }
	      else
		    {
	        menuSelected = 0;
		    }

        if ( menuSelected < menuScroll )
		    {
          menuScroll = menuSelected;
		    }
	      else if ( menuSelected >= menuScroll + menuVisibleRows )
		    {
          menuScroll = (byte) ( menuSelected - menuVisibleRows +
	                                     1 );
		    }

	      changed = true;
	    }
      else if ( softLeftPressed || firePressed )
	    {
        firePressed = false;
	      softLeftPressed = false;
		  byte action = menuActions[menuSelected];

		  // Action 11 is handled at once, without a closing transition, except in the language
		  // list (type 2).
		  if ( menuType != 2 && action == 11 )
		    changed = processMenuAction();
		  else
		    {
		      // These actions leave the current screen, so a closing wipe starts together with the
		      // slide.
		      if ( ( menuType == 0 && action != 12 ) || ( menuType == 1 && ( action == 6 || action == 8 || action == 10 || action == 14
	            ) ) )
		        startWipe( false );

		      // Action 0 makes processMenuAction run when the slide-out ends.
		      startSlide( false, 0 );
		    }
	    }
      else if ( softRightPressed )
	    {
	      softRightPressed = false;

        if ( phase != 12 )
		    {
	        // Action 1 makes handleBackKey run when the slide-out ends. In phase 12 the back key
	        // is consumed and does nothing.
	        startSlide( false, 1 );
		    }
	    }
	  }
    else
	  {
	    // A slide is running. When a slide-out ends, the stored action runs.
	    slideTick--;

      if ( slideTick < 0 )
	    {
	      slideTick = 0;

	      // While transitionMode is positive, slideMode stays non-zero, so menu input remains blocked.
	      if ( transitionMode <= 0 )
		    {
          if ( slideMode == 2 )
		      {
	          slideMode = 0;

	          switch ( slideAction )
		        {
              case 0:
                processMenuAction();
		            break;

              case 1:
                handleBackKey();
		            break;
		        }
		      }
          else
		        slideMode = 0;
		    }
	    }

	  changed = true;
	}

    return changed;
  }

	/**
	 * Carries out the selected entry. Entries that leave the menu set close. Actions that open
	 * another menu, dialog or confirmation return with the menu in that new state.
	 */
	private final boolean processMenuAction() {
		boolean result = false;
		int close = 0;
		byte action = menuActions[menuSelected];
		if (menuType != 2) {
			switch (action) {
				// 14 loads the saved game from within play. enterLevel ignores its level argument
				// in keep-state mode, since loadGameData has set currentLevel.
				case 14:
					forceRepaint();
					loadGameData();
					enterLevel(true, 1);
					close = 1;
					break;
				// 0 starts a new game at level 1, and 13 at level 0.
				case 0:
				case 13:
					forceRepaint();
					if (soundMode == 1) {
						stopMidi();
					}
					enterLevel(false, action != 13 ? 1 : 0);
					phase = 1;
					close = 1;
					break;
				// 1 continues the saved game from the title.
				case 1:
					forceRepaint();
					if (soundMode == 1) {
						stopMidi();
					}
					loadGameData();
					enterLevel(true, 1);
					phase = 1;
					close = 1;
					break;
				// 8 leaves to the title, asking first unless on level 0.
				case 8:
					if (currentLevel != 0) {
						showConfirm((byte) 0);
						return true;
					} else {
						showTitle();
						close = 1;
						break;
					}
				case 12:
					showMenu((byte) 2);
					result = true;
					break;
				case 11:
					{
						// On the title the title tune is toggled. In play the level tune is.
						if (phase == 3) {
							if (soundMode == 1) {
								stopMidi();
							} else {
								loadSound("/title.mid", 1, true);
							}
						} else if (soundMode == 1) {
							stopMidi();
						} else {
							playLevelMusic();
						}
						// soundMode is flipped after the music call, and the menu label is rewritten to
						// match the new value.
						if (soundMode == 1) {
							soundMode = 0;
						} else {
							soundMode = 1;
						}
						saveSettings();
						menuItems[menuSelected] = texts[soundMode == 1 ? 3 : 4];
						result = true;
						break;
					}
				// 3 shows the fixed text texts[49], and 9 shows the high-score table.
				case 9:
				case 3:
					showDialog(action == 3 ? texts[49] : buildScoreTable(), 0);
					// showDialog has already saved menuVisible, so clearing it here only affects
					// the time the dialog is shown.
					menuVisible = false;
					result = true;
					break;
				case 10:
					showHelp();
					menuVisible = false;
					result = true;
					break;
				case 4:
					showConfirm((byte) 1);
					return true;
				// 6 restarts the level with the lives and score it began with.
				case 6:
					forceRepaint();
					setupLevel(false, true);
					close = 1;
					break;
				case 5:
					gamePaused = !gamePaused;
					close = 1;
					break;
				// 7 saves the game with the flag cleared, so the load entry stays on offer.
				case 7:
					saveProgress(false);
					showMessage((byte) 75, texts[33], (byte) 1);
					close = 1;
					break;
			}
		} else {
			// the action value is the start offset of the language code in this table
			String langs = "ENGLISH=EN;DEUTSCH=DE;FRAN\u00c7AIS=FR;ITALIANO=IT;ESPA\u00d1OL=SP;PORTUGU\u00caS=PG;";
			String lang = langs.substring(action, langs.indexOf(';', action));
			if (lang.compareTo(language) != 0) {
				language = lang;
				loadStrings(language + ".dat");
				saveSettings();
			}
			// Phase 12 means the language menu came from the first run, so the title follows it.
			if (phase != 12) {
				showMenu((byte) 0);
			} else {
				closeMenu();
				showTitle();
			}
			result = true;
		}
		// Any action that set close closes the menu; the other cases leave it open.
		if (close != 0) {
			closeMenu();
			result = true;
		}
		return result;
	}

	private final boolean handleBackKey() {
		boolean result = false;
		boolean close = false;
		// The language submenu (type 2) returns to the main menu; any other menu closes, so this
		// always returns true.
		if (menuType == 2) {
			showMenu((byte) 0);
			result = true;
		} else {
			close = true;
		}
		if (close) {
			closeMenu();
			result = true;
		}
		return result;
	}

	private final void closeMenu() {
		menuVisible = false;
		setMenuEnabled(true);
		menuItems = null;
		menuActions = null;
		// While gamePaused is set (toggled by action 5), closing the menu does not resume the clock.
		if (!gamePaused) {
			resumeClock();
		}
	}

	/**
	 * The rows slide in from above by scaleSlide(screenHeight), and their spacing grows from 0 to
	 * 25 as the slide ends.
	 */
	private final void drawMenu(Graphics g) {
		int i = menuScroll;
		int y = menuTopY - scaleSlide(screenHeight);
		int delta = 25 - scaleSlide(25);
		if (menuScroll > 0) {
			drawRegion(g, arrowImage, 0, 0, 13, 7, (screenWidth - 13) >> 1, y - 7 - 2);
		}
		// menuScroll is the index of the first visible item, and the arrows show when items are
		// hidden above or below.
		for (int j = 0; j < menuVisibleRows && i < menuItemCount; i++, j++) {
			drawBox(g, (screenWidth - menuWidth) >> 1, y, menuWidth, 22, i == menuSelected ? 0xF2A100 : 0xC08000, 0x906000);
			// Each label is centred using its width, (length - 1) × 9 + 8.
			drawText(menuItems[i], g, screenWidth - (menuItems[i].length() - 1) * 9 - 8 >> 1, y + 3 + 2, false);
			y += delta;
		}
		if (menuScroll + menuVisibleRows < menuItemCount) {
			drawRegion(g, arrowImage, 0, 7, 13, 7, (screenWidth - 13) >> 1, y + 2);
		}
		drawSoftKeys(g, texts[20], phase != 12 ? texts[18] : null);
	}

	// with a null Graphics only the box size is measured
	private final void drawMessageBox(Graphics g) {
		int maxWidth = 0;
		int left = 0;
		int top = 0;
		int lineStart = 0;
		int count = resultText.length();
		int lineCount = 0;
		if (g != null) {
			left = (screenWidth - boxWidth) >> 1;
			top = (panelHeight - boxHeight) >> 1;
			drawBox(g, left, top, boxWidth, boxHeight, 0xC08000, 0x906000);
			top += 6;
		}
		for (int i = 0; i < count; i++) {
			char c = resultText.charAt(i);
			// '#' ends a line, and so does the last character, which is kept in that line.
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
						drawChar(g, x, top, resultText.charAt(n));
						x += 9;
					}
					top += lineHeight;
				}
				lineStart = i + 1;
				lineCount++;
			}
		}
		if (g == null) {
			boxWidth = maxWidth * 9 + 16;
			boxHeight = lineCount * lineHeight + 10;
		}
	}

	/**
	 * Two overlapping outline rectangles give cut corners. The fill and two vertical lines sit
	 * inset inside them.
	 */
	private final void drawBox(Graphics g, int x, int y, int w, int h, int fill, int outline) {
		g.setClip(x, y, w, h);
		g.setColor(outline);
		g.fillRect(x, y + 1, w, h - 2);
		g.fillRect(x + 1, y, w - 2, h);
		g.setColor(fill);
		g.fillRect(x + 3, y + 2, w - 6, h - 4);
		g.drawLine(x + 2, y + 3, x + 2, y + h - 4);
		g.drawLine((x + w) - 3, y + 3, (x + w) - 3, y + h - 4);
	}

	/**
	 * pos 0 centres the box in the panel, 1 puts it at the top, 3 uses the given y, and any other
	 * value puts it at the bottom.
	 */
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
		drawBox(g, x, y, w, h, 0xC08000, 0x906000);
		drawText(s, g, screenWidth >> 1, y + 6, true);
	}

	/**
	 * Fixed 9-pixel advance. Returns the left x actually used, which callers use to place fields
	 * after centred text.
	 */
	private final int drawText(String s, Graphics g, int x, int y, boolean isCentered) {
		int size = s.length();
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

	private final void drawNumber(int n, Graphics g, int x, int y, boolean leftAligned) {
		String s = String.valueOf(n);
		int size = s.length();
		if (!leftAligned) {
			// When not left-aligned, x is the right edge: "123" at x = 100 starts at 80. Digits are 6
			// px cells advanced by 7.
			x -= size * 7 - 1;
		}
		for (int i = 0; i < size; i++) {
			char c = s.charAt(i);
			g.setClip(x, y, 6, 9);
			g.drawImage(numbersImage, x - (c - '0') * 6, y, Graphics.TOP | Graphics.LEFT);
			x += 7;
		}
	}

	/**
	 * Font glyphs are 8x12 cells, 18 per row: digits from 0, letters from 10, punctuation 36–45,
	 * base vowels and N from 46. Unknown characters draw nothing.
	 */
	private final void drawChar(Graphics g, int x, int y, char c) {
		int num = -1;
		int accent = -1;
		g.setClip(x, y, 8, 12);
		if (c >= '0' && c <= '9') {
			num = c - '0';
		} else if (c >= 'A' && c <= 'Z') {
			num = (10 + c) - 'A';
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
		if (num == -1) {
			return;
		}
		int row = num / 18;
		int col = num % 18;
		g.drawImage(fontImage, x - col * 8, y - row * 12, Graphics.TOP | Graphics.LEFT);
		if (accent != -1) {
			// accent marks go above the glyph, the cedilla (5) below it
			g.setClip(x, y + (accent != 5 ? -3 : 12), 8, 3);
			// Accent marks are 8x3 pieces at x 128 in the font image, two per row, starting at y
			// 24.
			row = accent / 2;
			col = accent % 2;
			g.drawImage(fontImage, x - (128 + col * 8), y + (accent != 5 ? -3 : 12) - (24 + row * 3), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Opens a scrolling text dialog over whatever phase is current and remembers that phase and
	 * menuVisible for returnFromDialog.
	 */
	private final void showDialog(String s, int top) {
		savedMenuVisible = menuVisible;
		dialogText = s;
		dialogScroll = 0;
		dialogTop = top;
		textWidth = screenWidth;
		// The layout pass runs before the phase switch so maxScroll and dialogTextTop are set before the
		// first paint.
		paintDialogText(null, 0, 0, true);
		dialogReturnPhase = phase;
		phase = 4;
		startSlide(true, -1);
	}

	private final boolean updateScroll() {
		boolean result = false;
		// While a slide runs, keys are ignored and only slideTick counts down; a finished slide-out
		// with action 0 leaves the dialog.
		if (slideMode == 0) {
			if (upPressed) {
				upPressed = false;
				if (dialogScroll > 0) {
					dialogScroll -= 2;
					if (dialogScroll < 0) {
						dialogScroll = 0;
					}
					result = true;
				}
			} else if (downPressed) {
				downPressed = false;
				if (dialogScroll < maxScroll) {
					dialogScroll += 2;
					if (dialogScroll > maxScroll) {
						dialogScroll = maxScroll;
					}
					result = true;
				}
			} else if (softLeftPressed || softRightPressed || firePressed) {
				firePressed = false;
				softRightPressed = false;
				softLeftPressed = false;
				startSlide(false, 0);
			}
		} else {
			slideTick--;
			if (slideTick < 0) {
				slideTick = 0;
				if (slideMode == 2) {
					slideMode = 0;
					switch (slideAction) {
						case 0:
							returnFromDialog();
							break;
					}
				} else {
					slideMode = 0;
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 * A return phase of 6 means the dialog followed name entry, so the title comes next.
	 */
	private final void returnFromDialog() {
		phase = dialogReturnPhase;
		menuVisible = savedMenuVisible;
		if (phase == 6) {
			showTitle();
		} else {
			startWipe(true);
			startSlide(true, -1);
		}
	}

	// with a null Graphics the text is only laid out to find the scroll range
	private final void paintDialogText(Graphics g, int fill, int outline, boolean drawBox) {
		int boxHeight = 0;
		int y = 0;
		int areaHeight = panelHeight - dialogTop;
		if (g != null && drawBox) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// The box grows with the slide, from nothing to the full panel area.
			int w = screenWidth - scaleSlide(screenWidth);
			boxHeight = areaHeight - scaleSlide(areaHeight);
			drawBox(g, (screenWidth - w) >> 1, dialogTop + ((panelHeight - dialogTop - boxHeight) >> 1), w, boxHeight, fill, outline);
		}
		// Chars per line come from the width stored in textWidth: a width of 176 gives (176 - 7)
		// / 9 = 18.
		int charsPerLine = (textWidth - 7) / 9;
		// Ten pixels of frame padding are added to the 7 when a box is drawn.
		int maxLines = (areaHeight - (drawBox ? 17 : 7)) / lineHeight;
		int endLine = dialogScroll + maxLines;
		int textLength = dialogText.length();
		int lineLength = 0;
		int lineIndex = 0;
		int spacePos = -1;
		if (g != null) {
			y = 5 + dialogTop + ((areaHeight - (drawBox ? 17 : 7) - maxLines * lineHeight) >> 1);
			if (maxScroll < 0) {
				y -= maxScroll * lineHeight >> 1;
			}
		}
		for (int index = 0; index < textLength; index++) {
			char c = dialogText.charAt(index);
			lineLength++;
			if (c == ' ' || c == '.' || c == ',' || c == '-' || c == ':' || c == '#') {
				spacePos = index;
			}
			// A line ends when it reaches charsPerLine chars, at '#', or at the last char; it breaks
			// after the last space or punctuation seen, or splits hard at index if there was none.
			if (lineLength >= charsPerLine || c == '#' || index >= textLength - 1) {
				if (spacePos == -1 || index >= textLength - 1) {
					spacePos = index;
				}
				if (g != null && lineIndex >= dialogScroll) {
					if (slideMode == 0) {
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
				// Characters after the break point carry on to the next line.
				lineLength = index - spacePos;
				// A space right after the break is skipped so the next line does not start with
				// it.
				if (spacePos + 1 < textLength && dialogText.charAt(spacePos + 1) == ' ') {
					index++;
				}
				spacePos = -1;
				lineIndex++;
				if (g != null && lineIndex >= endLine) {
					break;
				}
			}
		}
		if (g != null) {
			if (drawBox && slideMode == 0) {
				if (dialogScroll > 0) {
					drawRegion(g, arrowImage, 0, 0, 13, 7, (screenWidth >> 1) - 13 + 1, panelHeight - 7 - 4);
				}
				if (dialogScroll < maxScroll) {
					drawRegion(g, arrowImage, 0, 7, 13, 7, (screenWidth >> 1) - 1, panelHeight - 7 - 4);
				}
			}
		} else {
			if (lineLength > 0) {
				lineIndex++;
			}
			// maxScroll is the number of lines beyond one page. It is negative for shorter text,
			// and the top is then moved down to centre it.
			maxScroll = lineIndex - maxLines;
			int top = 5 + dialogTop + ((areaHeight - (drawBox ? 17 : 7) - maxLines * lineHeight) >> 1);
			if (maxScroll <= 0) {
				top -= maxScroll * lineHeight >> 1;
			}
			dialogTextTop = top;
		}
	}

	// each of the 10 records is 11 bytes: score (4), name (6), level (1)
	private final String buildScoreTable() {
		int offset = 0;
		byte[] table = readRecord(2);
		StringBuffer sb = new StringBuffer();
		sb.append(texts[26]);
		sb.append('#');
		sb.append('#');
		for (int i = 0; i < 10; i++, offset += 11) {
			String scoreStr = "" + readInt(table, offset);
			if (i < 9) {
				sb.append('0');
			}
			sb.append(i + 1);
			sb.append('.');
			sb.append(' ');
			sb.append(readString(table, offset + 4, 6));
			sb.append(' ');
			byte lvl = table[offset + 4 + 6];
			// Level numbers above 30, reached after the last level, show as two stars.
			if (lvl > 30) {
				sb.append('*');
				sb.append('*');
			} else {
				if (lvl <= 9) {
					sb.append('0');
				}
				sb.append(lvl);
			}
			sb.append(' ');
			// Pads the score to five columns so the numbers line up on the right.
			for (int j = scoreStr.length(); j < 5; j++) {
				sb.append(' ');
			}
			sb.append(scoreStr);
			sb.append('#');
		}
		return sb.toString();
	}

	/**
	 * Stores the low byte of each char, so only single-byte characters survive. Returns the count
	 * written.
	 */
	private final int writeString(byte[] buf, int offset, String s) {
		int len = s.length();
		for (int i = 0; i < len; i++) {
			buf[offset++] = (byte) s.charAt(i);
		}
		return len;
	}

	/**
	 * Widens each byte back to a char. Bytes above 127 read as negative and give chars above
	 * 0xFF80.
	 */
	private final String readString(byte[] buf, int offs, int len) {
		char[] c = new char[len];
		for (int i = 0; i < len; i++) {
			c[i] = (char) buf[offs++];
		}
		return new String(c);
	}

	/**
	 * Checks the score against the stored table. Without a place it returns to the title.
	 * Otherwise it draws the entry screen into the buffer once and enters phase 6, where only the
	 * cursor and the name field are redrawn.
	 */
	private final void showNameEntry() {
		setMenuEnabled(false);
		resetLevelData();
		messageTimer = 0;
		int i = 0;
		int offs = 0;
		highScoreData = readRecord(2);
		highScoreSlot = -1;
		// Finds the first entry the score beats. A tie does not qualify.
		for (; i < 10; i++, offs += 11) {
			int entryScore = readInt(highScoreData, offs);
			if (score > entryScore) {
				highScoreSlot = (byte) i;
				break;
			}
		}
		if (highScoreSlot == -1) {
			highScoreData = null;
			showTitle();
			return;
		}
		nameCursor = 5;
		// Spaces are blanks; the cursor backs up over pairs of trailing blanks and stops on the
		// first blank after the name. For "AB" padded to six it ends at 2, and at 0 for an
		// all-blank name.
		while (nameCursor > 0 && playerName[nameCursor] == ' ' && playerName[nameCursor - 1] == ' ') {
			nameCursor--;
		}
		charIndex = 0;
		bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
		bufferGraphics.setColor(0);
		bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
		drawBox(bufferGraphics, 0, 0, screenWidth, panelHeight, 0xC08000, 0x906000);
		int centerX = screenWidth >> 1;
		// Nine lines of lineHeight are centred here: two double steps, four single steps and the
		// last row.
		int currentY = (panelHeight - 9 * lineHeight) >> 1;
		drawText(texts[41], bufferGraphics, centerX, currentY, true);
		currentY += lineHeight << 1;
		drawText(texts[42] + score, bufferGraphics, centerX, currentY, true);
		currentY += lineHeight;
		// nameFieldX is where the name starts, just after the label.
		nameFieldX = drawText(texts[43] + readString(playerName, 0, 6), bufferGraphics, centerX, currentY, true) + texts[43].length() * 9;
		nameFieldY = currentY;
		currentY += lineHeight << 1;
		charGridX = drawText("0123456789", bufferGraphics, centerX, currentY, true);
		charGridY = currentY;
		currentY += lineHeight;
		// The later rows are drawn left-aligned at the first row's x so the 10x4 grid lines up
		// with charIndex % 10 and / 10.
		drawText("ABCDEFGHIJ", bufferGraphics, charGridX, currentY, false);
		currentY += lineHeight;
		drawText("KLMNOPQRST", bufferGraphics, charGridX, currentY, false);
		currentY += lineHeight;
		drawText("UVWXYZ!-. ", bufferGraphics, charGridX, currentY, false);
		drawSoftKeys(bufferGraphics, texts[21], texts[19]);
		phase = 6;
	}

	/**
	 * Highlights the name position, blinking with cursorVisible, and the selected grid character,
	 * then redraws both characters over their highlights.
	 */
	private final void drawNameCursor(Graphics g) {
		g.setColor(cursorVisible ? 0x3F7FFF : 0xC08000);
		int x = nameFieldX + nameCursor * 9;
		int y = nameFieldY;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(x - 1, y - 1, 9 + 1, 12 + 2);
		drawChar(g, x, y, (char) playerName[nameCursor]);
		g.setColor(0x3F7FFF);
		x = charGridX + (charIndex % 10) * 9;
		y = charGridY + (charIndex / 10) * lineHeight;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(x - 1, y - 1, 9 + 1, 12 + 2);
		drawChar(g, x, y, currentNameChar());
	}

	/**
	 * charIndex 0–9 gives digits, 10–35 letters, 36–38 '!', '-' and '.', and 39 a space, matching
	 * the four grid rows drawn by showNameEntry.
	 */
	private final char currentNameChar() {
		char c;
		if (charIndex < 10) {
			c = (char) ('0' + charIndex);
		} else if (charIndex < 10 + 26) {
			c = (char) ('A' + (charIndex - 10));
		} else if (charIndex == 10 + 26) {
			c = '!';
		} else if (charIndex == 10 + 26 + 1) {
			c = '-';
		} else if (charIndex == 10 + 26 + 2) {
			c = '.';
		} else {
			c = ' ';
		}
		return c;
	}

	private final void drawNameField() {
		bufferGraphics.setColor(0xC08000);
		bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
		// 53 pixels covers six 9-pixel characters less one pixel.
		bufferGraphics.fillRect(nameFieldX, nameFieldY, 53, lineHeight);
		drawText(readString(playerName, 0, 6), bufferGraphics, nameFieldX, nameFieldY, false);
	}

    private final boolean updateNameEntry() {
        boolean changed = false;
        // Name entry reuses messageTimer: the cursor toggles when it reaches 0 and it is reset
        // to 10, so the cursor blinks once every 11 calls.
        if (messageTimer > 0) {
            messageTimer--;
        } else {
            messageTimer = 10;
            cursorVisible = !cursorVisible;
            changed = true;
        }
        // the character table has 40 entries laid out in rows of 10
        if (leftPressed) {
            leftPressed = false;
            charIndex--;
            if (charIndex < 0) {
                charIndex += 40;
            }
            changed = true;
        } else if (rightPressed) {
            rightPressed = false;
            charIndex++;
            if (charIndex >= 40) {
                charIndex -= 40;
            }
            changed = true;
        } else if (upPressed) {
            upPressed = false;
            charIndex -= 10;
            if (charIndex < 0) {
                charIndex += 40;
            }
            changed = true;
        } else if (downPressed) {
            downPressed = false;
            charIndex += 10;
            if (charIndex >= 40) {
                charIndex -= 40;
            }
            changed = true;
        } else if (firePressed) {
            firePressed = false;
            playerName[nameCursor] = (byte) currentNameChar();
            if (nameCursor < 5) {
                nameCursor++;
            }
            drawNameField();
            changed = true;
        } else {
            if (softLeftPressed) {
                softLeftPressed = false;
                // each entry takes 11 bytes: score (4), name (6), level (1)
                int offset = highScoreSlot * 11;
                // Entries at and below the slot move down one place and the last drops out: 99 -
                // offset bytes move, ending with entry 8.
                if (highScoreSlot < 9) {
                    System.arraycopy(highScoreData, offset, highScoreData, offset + 11, 99 - offset);
                }
                writeInt(highScoreData, offset, score);
                System.arraycopy(playerName, 0, highScoreData, offset + 4, 6);
                highScoreData[offset + 10] = (byte) currentLevel;
                writeRecord(2, highScoreData);
                highScoreData = null;
                saveSettings();
                showDialog(buildScoreTable(), 0);
                return true;
            }
            if (softRightPressed) {
                softRightPressed = false;
                // Soft right acts as backspace. If the cursor already sits on a space, it
                // steps back one place first, then blanks that character.
                if (nameCursor > 0 && playerName[nameCursor] == ' ') {
                    nameCursor--;
                }
                playerName[nameCursor] = ' ';
                drawNameField();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Restarts the wipe from 0. Forward (mode 1) opens the screen, and backward (mode 2) blackens
     * it.
     */
    private final void startWipe(boolean forward) {
        fadeLevel = 0;
        transitionMode = (byte) (forward ? 1 : 2);
    }

    /**
     * A positive nextLevel clears the level and adds unused whole seconds as bonus points. Other
     * values end the game. Level 0 shows its own texts, and the text is measured before phase 7
     * starts.
     */
    private final void showLevelResult(int nextLevel) {
        messageTimer = 0;
        startWipe(false);
        pauseClock();
        setMenuEnabled(false);
        this.nextLevel = nextLevel;
        if (currentLevel == 0) {
            if (this.nextLevel != -1) {
                resultText = texts[76];
            } else {
                resultText = texts[40];
            }
        } else if (this.nextLevel > 0) {
            int bonusSeconds = 0;
            if (elapsedMs < timeLimitMs) {
                bonusSeconds = (int) ((timeLimitMs - elapsedMs) / 1000L);
                addScore(bonusSeconds, -1, -1);
            }
            // For example, 125000 ms is 2 minutes 5 seconds, shown as 02:05.
            int totalSeconds = (int) elapsedMs / 1000;
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds - minutes * 60;
            StringBuffer sb = new StringBuffer(80);
            sb.append(texts[36]);
            sb.append("##");
            sb.append(texts[37]);
            if (minutes <= 9) {
                sb.append('0');
            }
            sb.append(minutes);
            sb.append(':');
            if (seconds <= 9) {
                sb.append('0');
            }
            sb.append(seconds);
            sb.append("#");
            sb.append(texts[38]);
            sb.append(bonusSeconds);
            padNumber(sb, bonusSeconds);
            sb.append("##");
            sb.append(texts[39]);
            sb.append(score);
            padNumber(sb, score);
            resultText = sb.toString();
        } else {
            resultText = texts[40];
        }
        drawMessageBox(null);
        phase = 7;
    }

    // appends spaces so that numbers of up to five digits line up
    private final void padNumber(StringBuffer sb, int value) {
        if (value <= 9) {
            sb.append("    ");
        } else if (value <= 99) {
            sb.append("   ");
        } else if (value <= 999) {
            sb.append("  ");
        } else if (value <= 9999) {
            sb.append(" ");
        }
    }

    /**
     * Waits on the result screen for a soft key or fire, then continues to the next level, the
     * intermission after the last level, or name entry after a game over.
     */
    private final boolean handleResultKeys() {
        if (!softLeftPressed && !softRightPressed && !firePressed) {
            return false;
        }
        firePressed = false;
        softRightPressed = false;
        softLeftPressed = false;
        // Level 0 always returns to the title screen, whatever result was shown.
        if (this.currentLevel == 0) {
            showTitle();
        } else if (nextLevel > 0) {
            this.currentLevel = nextLevel;
            // Levels above 30 end the game: the save is cleared and the intermission plays.
            if (this.currentLevel <= 30) {
                forceRepaint();
                setupLevel(false, false);
                phase = 1;
                setMenuEnabled(true);
            } else {
                resetSaveRecord();
                startIntermission();
            }
        } else {
            // loadGameData overwrites level and score, so this run's values are saved first and
            // restored afterwards. That way showNameEntry still sees the score and level reached in
            // this run.
            if (hasSaveRecord()) {
                int savedScore = this.score;
                int savedLevel = this.currentLevel;
                loadGameData();
                // A save from the same level is reset to a fresh start of it, with 3 lives and
                // score 0.
                if (savedLevel == this.currentLevel) {
                    levelStartLives = 3;
                    lives = 3;
                    levelStartScore = 0;
                    this.score = 0;
                    saveProgress(hasSavedGame);
                }
                this.currentLevel = savedLevel;
                this.score = savedScore;
            }
            showNameEntry();
        }
        return true;
    }

    private final void startIntermission() {
        animSubTick = 0;
        pushTicks = 0;
        onGround = true;
        landing = false;
        facingRight = true;
        poseMode = 0;
        animFrame = 0;
        velocityX = 0;
        velocityY = 0;
        posX = screenWidth >> 1;
        // The flyer sits one sprite height above whichever is lower, the screen height or
        // bufferHeight.
        if (screenHeight <= bufferHeight) {
            posY = screenHeight - tileHeight;
        } else {
            posY = bufferHeight - tileHeight;
        }
        // Positions and speeds are fixed point with subPixelShift 4, meaning 1/16 pixel units. The
        // top speed of 64 is 4 pixels per frame, and a step of 4 is a quarter pixel per frame.
        subPixelX = posX << subPixelShift;
        subPixelY = posY << subPixelShift;
        updateAnimation(posX, posY);
        shotX = -1;
        enemyShotX = -1;
        waveX = -1;
        // The spark trails the flying player by its speed, with positions in pixels.
        sparkX = posX + hitOffsetX - velocityX;
        shotY = posY;
        sparkY = posY;
        sparkTicks = 1;
        dialogScroll = 0;
        dialogText = texts[50];
        dialogTop = 0;
        textWidth = screenWidth;
        // The first call lays the text out, the second draws it into bufferGraphics.
        paintDialogText(null, 0, 0, true);
        paintDialogText(bufferGraphics, 0, 0, true);
        phase = 8;
    }

    /**
     * Animates the intermission until a soft key or fire is pressed, then moves to name entry.
     */
    private final boolean updateIntermission() {
        if (!softLeftPressed && !softRightPressed && !firePressed) {
            // The sparkle frame advances once every four calls and cycles through 0..3.
            if (sparkleTick == 0) {
                sparkleFrame = (byte) ((sparkleFrame + 1) % 4);
            }
            sparkleTick++;
            if (sparkleTick > 3) {
                sparkleTick = 0;
            }
            // The spark drifts one pixel per tick toward a random height near the player and picks
            // a new one on arrival. shotY holds that target.
            if (sparkY == shotY) {
                shotY = posY - tileWidth + randomInt(tileWidth + cellWidth);
            } else if (sparkY < shotY) {
                sparkY++;
            } else {
                sparkY--;
            }
            sparkX = this.posX + hitOffsetX - velocityX;
            int oldX = this.posX;
            // accelerate towards the far edge, then brake and turn around
            if (facingRight) {
                // Brakes 4 per tick near either edge and turns once stopped, then speeds up again
                // toward 64.
                if (this.posX >= screenWidth - (tileWidth << 1)) {
                    if (velocityX > 0) {
                        velocityX -= 4;
                    } else {
                        facingRight = false;
                    }
                } else if (velocityX < 64) {
                    velocityX += 4;
                }
            } else if (this.posX <= tileWidth) {
                if (velocityX < 0) {
                    velocityX += 4;
                } else {
                    facingRight = true;
                }
            } else if (velocityX > -64) {
                velocityX -= 4;
            }
            subPixelX += velocityX;
            this.posX = subPixelX >> subPixelShift;
            updateAnimation(oldX, posY);
            return true;
        }
        firePressed = false;
        softRightPressed = false;
        softLeftPressed = false;
        showNameEntry();
        return true;
    }

    /**
     * The help dialog sits 42 pixels down, under the 40-pixel header, and keeps phase 9 so
     * updateHelp handles paging.
     */
    private final void showHelp() {
        showDialog(texts[helpTextIds[helpPage]], 42);
        phase = 9;
    }

    private final boolean updateHelp() {
        boolean changed = false;
        // Left and right change the page and redo the layout. Scrolling and closing are shared
        // with updateScroll.
        if (rightPressed) {
            rightPressed = false;
            helpPage++;
            if (helpPage >= helpTextIds.length) {
                helpPage = 0;
            }
            dialogScroll = 0;
            dialogText = texts[helpTextIds[helpPage]];
            textWidth = screenWidth;
            paintDialogText(null, 0, 0, true);
            changed = true;
        } else if (leftPressed) {
            leftPressed = false;
            helpPage--;
            if (helpPage < 0) {
                helpPage = (byte) (helpTextIds.length - 1);
            }
            dialogScroll = 0;
            dialogText = texts[helpTextIds[helpPage]];
            textWidth = screenWidth;
            paintDialogText(null, 0, 0, true);
            changed = true;
        }
        return changed | updateScroll();
    }

    /**
     * Draws the help text, then a header box that grows with the slide and holds a title or item
     * icon and the page arrows.
     */
    private final void drawHelp(Graphics graphics) {
        paintDialogText(graphics, 0xC08000, 0x906000, true);
        int headerHeight = 40;
        int innerWidth = screenWidth - scaleSlide(screenWidth);
        int innerHeight = headerHeight - scaleSlide(headerHeight);
        drawBox(graphics, screenWidth - innerWidth >> 1, headerHeight - innerHeight >> 1, innerWidth, innerHeight, 0xC08000, 0x906000);
        if (slideMode == 0) {
            // pages without an icon show a title instead
            if (helpIconIds[helpPage] == -1) {
                String title;
                if (helpPage == 0) {
                    title = texts[47];
                } else if (helpPage == 1) {
                    title = texts[44];
                } else if (helpPage == 2) {
                    title = texts[45];
                } else {
                    title = texts[46];
                }
                drawText(title, graphics, screenWidth >> 1, 6 + (30 - lineHeight >> 1), true);
            } else {
                int frameX = screenWidth - 30 >> 1;
                int frameY = headerHeight - 30 >> 1;
                drawRegion(graphics, itemsImage, 22 + helpIconIds[helpPage] * 22, 0, 22, 22, frameX + 4, frameY + 4);
                drawRegion(graphics, merlinImage, 128, 256, 30, 30, frameX, frameY);
            }
            drawRegion(graphics, arrowImage, 13, 0, 7, 13, 5, headerHeight - 13 >> 1);
            drawRegion(graphics, arrowImage, 20, 0, 7, 13, screenWidth - 7 - 5, headerHeight - 13 >> 1);
        }
        drawSoftKeys(graphics, null, texts[18]);
    }

    private final void drawSoftKeys(Graphics graphics, String leftLabel, String rightLabel) {
        // The bar slides down by up to 18 pixels while a slide runs.
        int offset = scaleSlide(18);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xC08000);
        graphics.fillRect(0, panelHeight + 2 + offset, screenWidth, 18);
        if (leftLabel != null) {
            drawText(leftLabel, graphics, 3, panelHeight + 2 + 3 + offset, false);
        }
        if (rightLabel != null) {
            drawText(rightLabel, graphics, screenWidth - ((rightLabel.length() - 1) * 9 + 8) - 3, panelHeight + 2 + 3 + offset, false);
        }
    }

    /**
     * Shows the question for confirmType in a dialog and hides the menu. updateConfirm then waits
     * for an answer.
     */
    private final void showConfirm(byte confirmType) {
        this.confirmType = confirmType;
        dialogScroll = 0;
        dialogTop = 0;
        textWidth = screenWidth;
        menuVisible = false;
        switch (this.confirmType) {
            case 0:
                dialogText = texts[51];
                break;
            case 1:
                dialogText = texts[52];
                break;
            default:
                break;
        }
        phase = 10;
        paintDialogText(null, 0, 0, true);
        startSlide(true, -1);
    }

    private final boolean updateConfirm() {
        if (slideMode == 0) {
            // The left soft key accepts and the right one declines. Either one applies only when
            // the slide-out ends.
            if (softLeftPressed) {
                softLeftPressed = false;
                startSlide(false, 0);
                return true;
            }
            if (softRightPressed) {
                softRightPressed = false;
                startSlide(false, 1);
                return true;
            }
            if (upPressed) {
                upPressed = false;
                if (dialogScroll > 0) {
                    // Scrolling moves 2 lines per press and is clamped to 0..maxScroll. A press
                    // at either limit returns false because nothing changed.
                    dialogScroll -= 2;
                    if (dialogScroll < 0) {
                        dialogScroll = 0;
                    }
                    return true;
                }
            } else if (downPressed) {
                downPressed = false;
                if (dialogScroll < maxScroll) {
                    dialogScroll += 2;
                    if (dialogScroll > maxScroll) {
                        dialogScroll = maxScroll;
                    }
                    return true;
                }
            }
            return false;
        }
        // A slide is running: count it down, and when a slide-out ends apply the answer.
        slideTick--;
        if (slideTick < 0) {
            slideTick = 0;
            if (slideMode == 2) {
                slideMode = 0;
                switch (slideAction) {
                    case 0:
                        applyConfirm(true);
                        break;
                    case 1:
                        applyConfirm(false);
                        break;
                    default:
                        break;
                }
            } else {
                slideMode = 0;
            }
        }
        return true;
    }

    /**
     * Acts on the answer. Declining reopens the menu over phase 1 for type 0, or over the title
     * for type 1.
     */
    private final void applyConfirm(boolean accepted) {
        switch (confirmType) {
            // Type 0: accepting returns to the title screen, declining goes back to phase 1 with a
            // forward transition.
            case 0:
                if (accepted) {
                    showTitle();
                    break;
                }
                phase = 1;
                menuVisible = true;
                startWipe(true);
                startSlide(true, -1);
                break;
            case 1:
                if (accepted) {
                    phase = 2;
                    menuVisible = false;
                    break;
                }
                phase = 3;
                menuVisible = true;
                startWipe(true);
                startSlide(true, -1);
                break;
            default:
                break;
        }
    }
}

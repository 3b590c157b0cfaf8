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

public final class PuzzleCanvas extends Canvas implements Runnable {
    private int smallTileSize = 16;
    private int tileWidth = 32;
    private int tileHeight = 32;
    private int halfTileWidth = 16;
    private int halfTileHeight = 16;
    private int quarterTileWidth = 8;
    private int quarterTileHeight = 8;
    private int borderWidth = 5;
    private int borderHeight = 5;
    private int paddingX = 4;
    private int paddingY = 4;
    private int lineSpacing = 4;
    public String[] texts = null;
    public String currentSound = null;
    private AudioClip audioClip = null;
    public byte mode;
    private PuzzleWorld world;
    private Random random;
    private int width;
    private int height;
    private int menuHeight;
    private int phase;
    private String language = "EN";
    public boolean paused = false;
    public boolean exitRequested = false;
    private int scrollX;
    private int scrollY;
    private byte[] playerName = new byte[6];
    private boolean keyLeft;
    private boolean keyRight;
    private boolean keyUp;
    private boolean keyDown;
    private boolean keyFire;
    private boolean leftSoftKeyPressed;
    private boolean rightSoftKeyPressed;
    private int leftSoftKey;
    private int rightSoftKey;
    private int cameraX;
    private int cameraY;
    private int cameraTargetX;
    private int cameraTargetY;
    private int cameraSpeed;
    private int playerX;
    private int playerY;
    private int anchorX;
    private int anchorY;
    private int playerDx;
    private int playerDy;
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
    private int frameIndex;
    private int totalScore;
    private int health;
    private byte[] itemCounts = new byte[10];
    private byte animFrame2;
    private byte selectedItem;
    private boolean itemUsed;
    private boolean itemActive;
    private int usedItemTimer;
    private int usedItemX;
    private int usedItemY;
    private boolean effectActive;
    private int effectX;
    private int bestMoves;
    private byte direction2;
    private byte effectVX;
    private byte effectVY;
    private byte effectType;
    private byte effectFrame;
    private int bonusPoints;
    private int bonusSeconds;
    private int penaltyPoints;
    private int bonusCount;
    private byte exitOpen;
    private byte exitFrame;
    private byte exitTimer;
    private int lastTileB;
    private int bonusCarry;
    private int comboCarry;
    private int portalExtraY;
    private int portalExtraX;
    private byte portalState;
    private byte portalFrame;
    private boolean completed;
    private int barrierX;
    private int barrierY;
    private byte difficulty;
    private byte[] barrierSides = new byte[4];
    private boolean gridReady;
    private final byte[][] tileTable = {{6, 9, 10, 13, 18, 19, 20, 21, 22, 23, 24, 25, 14, 15, 16, 17},
            {64, 68, 69, 73, 66, 66, 71, 71, 64, 65, 69, 70, 67, 68, 72, 73},
            {74, 76, 77, 79, 87, 87, 90, 90, 86, 87, 89, 90, -1, -1, -1, -1}};
    public int pointerX;
    public int pointerY;
    public int dragStartX;
    public int dragStartY;
    public int dragX;
    public int dragY;
    public int selectionX;
    public int selectionY;
    public int selectionWidth;
    public int selectionHeight;
    public int counter;
    public int limit;
    public int stepValue;
    public byte gameState;
    public byte subState;
    public byte nextState;
    public byte menuIndex;
    public byte menuCount;
    public byte dialogType;
    public byte dialogResult;
    public byte soundState;
    public byte vibraState;
    public byte lightState;
    public boolean dialogOpen;
    public boolean menuOpen;
    public boolean helpOpen;
    public boolean scoreOpen;
    public boolean levelDone;
    public boolean gameOver;
    public boolean newRecord;
    public boolean timeUp;
    public boolean redrawAll;
    public boolean redrawStatus;
    public boolean redrawMenu;
    public boolean redrawView;
    public short levelCode;
    public long levelStartTime;
    public long levelEndTime;
    private byte messageType;
    private int messageTimer;
    private boolean messageVisible;
    private int messageY;
    private byte messageLine;
    private byte messageLines;
    private int introTimer;
    private int frameCount;
    private int cursorCol;
    private int[] sparkX = new int[5];
    private int[] sparkY = new int[5];
    private short[] sparkTimer = new short[5];
    private byte[] sparkType = new byte[5];
    private boolean sparksActive;
    private byte sparkCount;
    private short sparkDelay;
    private short sparkPeriod;
    private byte[] sparkFrames = new byte[3];
    private int gridOriginX;
    private int gridOriginY;
    private int gridWidth;
    private int gridHeight;
    private int gridCols;
    private int gridRows;
    private int visibleCols;
    private int visibleRows;
    private int firstCol;
    private int firstRow;
    private int lastCol;
    private int worldIndex;
    private int levelScore;
    private int facing;
    private boolean hasSavedGame;
    private long elapsedTime;
    private long startTime;
    private long pauseTime;
    private boolean dirtyFlag;
    private int splashTimer;
    private byte splashStep;
    private Image fontImage;
    private Image arrowsImage;
    private Image effectImage;
    private Image merlinImage;
    private Image spriteImage;
    private Image itemsImage;
    private Image overlayImage;
    private Image statusBarImage;
    private Image panelImage;
    private Graphics statusBarGraphics;
    private Image[] layerImages = new Image[2];
    private Image backgroundImage;
    private Image numbersImage;
    private byte[][] levelData;
    private long[] levelRecords;
    private int spriteCount;
    private byte[] blockTypes;
    private byte[] blockKinds;
    private byte[] blockVariants;
    private byte[] cellCol;
    private byte[] blockFlags;
    private int[] blockX;
    private int[] blockY;
    private byte[] drawOrder;
    private byte[] activeIds;
    private int drawCount;
    private int activeCount;
    private int markerCount;
    private byte[] markerTypes;
    private byte[] markerStates;
    private int[] markerX;
    private int[] markerY;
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
    private int markerOrderCount;
    private int exitRow;
    private int exitStep;
    private boolean exitReached;
    private long exitTime;
    private int highlightIndex = -1;
    private int highlightTimer;
    private short checksumShort;
    private byte checksumByte;
    private int[] bestTimes = new int[8];
    private int[] bestScores = new int[8];
    private int viewOffsetX;
    private int viewOffsetY;
    private int viewWidth;
    private int viewHeight;
    private int viewCols;
    private int viewRows;
    private int mapWidth;
    private int mapHeight;
    private int mapCols;
    private int mapRows;
    private boolean bufferValid;
    private byte[][] tileMaps;
    private Image bufferImage;
    private Graphics bufferGraphics;
    private Image logoImage;
    private int fadeLevel;
    private byte fadeStep;
    private byte fadeTarget;
    private final short[] easingTable = {0, 0, 1, 3, 5, 8, 12, 17, 23, 31, 41, 53, 70, 91, 118, 153, 198, 256, 256};
    private boolean clockStopped = false;
    private boolean menuDirty = false;
    private boolean menuAnimating = false;
    private boolean menuClosing = false;
    private String[] menuItems;
    private byte[] menuItemIds;
    private byte menuId;
    private byte menuSelection;
    private byte menuItemCount;
    private byte menuVisibleLines;
    private byte menuScroll;
    private byte menuFirstLine;
    private byte menuPrevious;
    private String titleText;
    private int titleX;
    private int titleY;
    private String messageText;
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogHeight;
    private int dialogLines;
    private int dialogFirstLine;
    private int dialogLineCount;
    private boolean dialogScrollable;
    private String inputText;
    private int inputCursor;
    private byte[] inputChars;
    private byte inputLength;
    private byte inputChar;
    private byte inputMode;
    private int keyRepeatTimer;
    private int lastKeyCode;
    private int keyHoldTime;
    private int keyRepeatDelay;
    private boolean keyHeld;
    private int lastKeyTime;
    private byte soundIndex = 0;
    private short[] keyCodeTable = {57, 54, 55, 56, 58, 59, 60, 61, 62, 63, 64, 65};
    private byte[] keyActionTable = {-1, -1, -1, -1, 0, 1, 2, 3, 4, 5, 6, 8};
    private byte selectedLanguage;

    public final void loadStrings(String filename) {
        DataInputStream stream = null;
        // texts is cleared first so a failed load leaves no table from the previous language.
        this.texts = null;

        try {
            stream = new DataInputStream(this.getClass().getResourceAsStream(filename));
            // The file starts with a short string count followed by that many UTF strings. A
            // negative count or a short file throws and takes the error path.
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
            this.audioClip = new AudioClip(3, filename);
            this.audioClip.play(loop ? 0 : 1, volume);
            // currentSound is set only after play succeeds. If it fails, it stays null from
            // stopMidi and a later call tries again.
            this.currentSound = filename;
        } catch (Exception e) {
        }

    }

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

    public PuzzleCanvas(PuzzleWorld world) {
        this.world = world;
        this.loadStrings(new StringBuffer().append(this.language).append(".dat").toString());

        try {
            // Soft key codes come from application properties. A missing or non-numeric property
            // throws, and -6 and -7 are used instead.
            this.leftSoftKey = Integer.parseInt(world.getAppProperty("X-SoftKey1"));
            this.rightSoftKey = Integer.parseInt(world.getAppProperty("X-SoftKey2"));
        } catch (Exception e) {
            this.leftSoftKey = -6;
            this.rightSoftKey = -7;
        }

        this.mode = 1;
        this.random = new Random(System.currentTimeMillis());
        this.setFullScreenMode(true);
        this.width = this.getWidth();
        this.height = this.getHeight();
        // menuHeight is the screen height less 20. For example, 208 gives 188.
        this.menuHeight = this.height - 2 - 12 - 6;
        // The play view leaves 34 pixels at the bottom, the same height as statusBarImage.
        this.setViewport(this.width, this.height - 34, true);
        this.logoImage = this.loadImageIfNull(this.logoImage, "/logo.png");
        this.splashTimer = 0;
        this.splashStep = -1;
        this.phase = 11;
    }

    private final void showErrorAndExit() {
        Alert alert = new Alert("Error", this.texts[48], null, AlertType.ERROR);
        // -2 is Alert.FOREVER, so the alert stays until the user dismisses it.
        alert.setTimeout(-2);
        this.world.display.setCurrent(alert, this);

        // This blocks the calling thread until keyFire is set by key handling, and only then ends
        // the application.
        while (!this.keyFire) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }

        this.world.destroyApp(true);
    }

    public void hideNotify() {
        // When the canvas is hidden while sound mode 1 is on, the music stops and the mode is
        // switched to 0. showNotify then updates the sound menu label to match.
        if (this.paused) {
            this.paused = false;
            if (this.mode == 1) {
                this.stopMidi();
                this.mode = 0;
            }
        }

        // clockStopped makes pauseClock run only once, however many times the canvas is hidden.
        if (!this.clockStopped) {
            this.clockStopped = true;
            this.pauseClock();
        }

    }

    public void showNotify() {
        if (!this.paused && this.menuItems != null) {
            // Refresh the sound on/off entry, the sound may have been switched off while hidden
            for (int index = 0; index < this.menuItemCount; ++index) {
                // Entry id 11 is the sound toggle. Its label is texts[3] when mode is 1 and
                // texts[4] otherwise.
                if (this.menuItemIds[index] == 11) {
                    this.menuItems[index] = this.texts[this.mode == 1 ? 3 : 4];
                }
            }
        }

        this.paused = true;
    }


    public void run() {
        boolean needsRepaint = true;

        while (!this.exitRequested) {
            long frameStart = System.currentTimeMillis();
            // tick runs twice per loop pass. The repaint flag from the second call carries into
            // the next pass through needsRepaint, so no change is lost between passes.
            boolean changed = needsRepaint | this.tick();
            // Drawing happens only while paused is true. showNotify sets it when the canvas is
            // shown and hideNotify clears it.
            if (this.paused && changed) {
                changed = false;
                this.repaint();
                this.serviceRepaints();
            }

            needsRepaint = changed | this.tick();
            // Frames are paced to 62 ms, with 10 ms added as an allowance. For example, a 20 ms
            // frame gives elapsed 30 and a 32 ms sleep. A frame of 52 ms or more does not sleep at
            // all.
            long elapsed = System.currentTimeMillis() - frameStart + 10L;
            if (elapsed < 62L) {
                try {
                    Thread.sleep(62L - elapsed);
                } catch (Exception e) {
                }
            }
        }

        if (this.mode == 1) {
            this.stopMidi();
        }

        this.world.notifyDestroyed();
    }

    private final void initialize() {
        // Menu rows are 25 pixels high after 22 pixels of frame. For example, menuHeight 188 gives
        // (188 - 22) / 25 = 6 visible lines.
        this.menuVisibleLines = (byte) ((this.menuHeight - 22) / 25);
        this.fontImage = this.loadImageIfNull(this.fontImage, "/font.png");
        this.loadTileImages();
        boolean created = this.initSaveData();
        String previousLanguage = this.language;
        this.loadSettings();
        // Strings are reloaded only when the stored language differs from the one the constructor
        // loaded.
        if (previousLanguage.compareTo(this.language) != 0) {
            this.loadStrings(new StringBuffer().append(this.language).append(".dat").toString());
        }

        this.numbersImage = this.loadImageIfNull(this.numbersImage, "/numbers.png");
        this.arrowsImage = this.loadImageIfNull(this.arrowsImage, "/arrows.png");
        this.merlinImage = this.loadImageIfNull(this.merlinImage, "/merlin.png");
        this.itemsImage = this.loadImageIfNull(this.itemsImage, "/items.png");
        this.statusBarImage = Image.createImage(this.width, 34);
        this.statusBarGraphics = this.statusBarImage.getGraphics();
        this.createBuffer();
        // The shift binds looser than the minus, so this is (768 - viewWidth) / 2, which centres
        // the view on a 768 by 640 area. For example, viewWidth 176 gives 296.
        this.scrollX = 768 - this.viewWidth >> 1;
        this.scrollY = 640 - this.viewHeight >> 1;
        // The result is clamped to at least four tiles across and two tiles down. This also
        // catches a negative value when the view is wider than 768.
        if (this.scrollX < this.tileWidth << 2) {
            this.scrollX = this.tileWidth << 2;
        }

        if (this.scrollY < this.tileHeight << 1) {
            this.scrollY = this.tileHeight << 1;
        }

        this.resetLevelData();

        // These 1 by 1 images stand in for the real layers during the warm-up loop and are
        // released afterwards.
        for (int index = 0; index < 2; ++index) {
            this.layerImages[index] = Image.createImage(1, 1);
        }

        this.backgroundImage = Image.createImage(1, 1);
        this.effectImage = Image.createImage(1, 1);
        this.spriteImage = Image.createImage(1, 1);
        this.overlayImage = Image.createImage(1, 1);
        this.panelImage = Image.createImage(1, 1);
        this.loadLevel(-1, false);
        this.startLevel(false);
        // The warm-up starts with fixed frame, item and health values, which are then cleared by
        // the second resetLevelData.
        this.frameIndex = 99;
        this.itemCounts[3] = 2;
        this.health = 3;
        this.keyFire = true;

        // Run 500 frames of play on placeholder images before the first screen
        for (int frame = 0; frame < 500; ++frame) {
            this.updateBobbing();
            this.updateSprites2();
            this.updateEffects();
            this.keyRight = false;
            this.keyLeft = false;
            this.keyUp = false;
            // On the first frame fire is pressed and down is released. From then on fire stays
            // released and down is held.
            this.keyDown = !this.keyFire;
            this.updatePlayer();
            this.keyFire = false;
            this.updateSprites();
            this.updateCounters();
        }

        // The level state is cleared again so nothing from the warm-up run carries into real play.
        this.resetLevelData();

        for (int index = 0; index < 2; ++index) {
            this.layerImages[index] = null;
        }

        this.backgroundImage = null;
        this.effectImage = null;
        this.spriteImage = null;
        this.overlayImage = null;
        this.panelImage = null;
        this.menuFirstLine = 0;
        this.keyFire = false;
        this.keyLeft = false;
        this.keyDown = false;
        this.keyUp = false;
        // A newly created store goes straight to phase 12 and menu 2. An existing store shows the
        // start screen.
        if (!created) {
            this.showStartScreen();
        } else {
            this.keyFire = false;
            this.rightSoftKeyPressed = false;
            this.leftSoftKeyPressed = false;
            this.phase = 12;
            this.showMenu((byte) 2);
        }
    }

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
                if (recordCount != 0) {
                    if (store != null) {
                        store.closeRecordStore();
                    }

                    RecordStore.deleteRecordStore("PW2Data");
                    store = RecordStore.openRecordStore("PW2Data", true);
                }

                // The buffer is shared by all three records. Record 1 takes bytes 0 to 8: mode,
                // the 6-byte name and the 2-byte language. loadSettings reads the same layout
                // back.
                byte[] data = new byte[110];
                data[0] = this.mode;
                this.writeString(data, 1, "XYZ   ");
                this.writeString(data, 7, this.language);
                store.addRecord(data, 0, 9);

                // The score table is written over the same buffer from offset 0, so the settings
                // bytes are overwritten after record 1 has been added.
                int offset = 0;

                for (int rank = 0; rank < 10; ++rank) {
                    // Default scores fall from 1000 for rank 0 to 100 for rank 9.
                    int nameOffset = offset + this.writeInt(data, offset, (10 - rank) * 100);
                    offset = nameOffset + this.writeString(data, nameOffset, "XYZ   ");
                    data[offset++] = 1;
                }

                // All 110 bytes are stored: ten entries, each a 4-byte score, the name and a
                // trailing 1 byte.
                store.addRecord(data, 0, 110);
                // The one-byte save record holds 0, which is where saveProgress stores its
                // hasSavedGame flag. So a fresh store reads as having no saved game.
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
     * Writes value big-endian into four bytes at offset and returns 4 so callers can advance their
     * offset. For example, 1000 becomes 00 00 03 E8. readInt reverses this.
     */
    private int writeInt(byte[] data, int offset, int value) {
        int shift = 24;

        for (int index = 0; index < 4; ++index) {
            data[offset + index] = (byte) (0xff & value >>> shift);
            shift -= 8;
        }

        return 4;
    }

    private int readInt(byte[] data, int offset) {
        int shift = 24;
        int value = 0;
        int mask = 255;

        for (int index = 0; index < 4; ++index) {
            // Each byte is sign-extended before the shift, so the mask keeps only its own 8 bits.
            // For example, byte 0x80 (-128) at shift 16 becomes 0xFF800000, and the mask
            // 0x00FF0000 leaves 0x00800000.
            value |= mask << shift & data[offset + index] << shift;
            shift -= 8;
        }

        return value;
    }

    private final void loadSettings() {
        byte[] data = this.readRecord(1);
        this.mode = data[0];
        // The name and language are read from the same offsets initSaveData writes: bytes 1 to 6
        // and 7 to 8.
        System.arraycopy(data, 1, this.playerName, 0, 6);
        this.language = this.readString(data, 7, 2);
    }

    private final void saveSettings() {
        byte[] data = new byte[11];
        data[0] = this.mode;
        System.arraycopy(this.playerName, 0, data, 1, 6);
        this.writeString(data, 7, this.language);
        this.writeRecord(1, data);
    }

    /**
     * The write order below is the save record format. Anything that reads it back must read the
     * same fields in the same order and widths. writeByte keeps only the low 8 bits of each int,
     * and elapsedTime is cut to an int.
     */
    private final void saveProgress(boolean hasSavedGame) {
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;
        this.hasSavedGame = hasSavedGame;

        try {
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            out.writeBoolean(hasSavedGame);
            out.writeByte(this.worldIndex);
            out.writeByte(this.frameIndex);
            out.writeByte(this.facing);
            out.writeInt(this.totalScore);
            out.writeInt(this.levelScore);
            out.writeInt((int) this.elapsedTime);
            out.writeBoolean(this.dirtyFlag);
            out.writeInt(this.playerX);
            out.writeInt(this.playerY);
            out.writeInt(this.anchorX);
            out.writeInt(this.anchorY);
            out.writeInt(this.pixelX);
            out.writeInt(this.pixelY);
            out.writeByte(this.levelNumber);
            out.writeByte(this.moveDy);
            out.writeInt(this.animFrame);
            out.writeInt(this.goalTime);
            out.writeInt(this.bestScore);
            out.writeInt(this.animationTick);
            out.writeByte(this.animTick);
            out.writeBoolean(this.lastPushMode);
            out.writeBoolean(this.blinkState);
            out.writeBoolean(this.hasBoots);
            out.writeBoolean(this.facingRight);
            out.writeBoolean(this.blocked2);
            out.writeInt(this.introTimer);
            out.writeInt(this.frameCount);
            out.writeInt(this.cursorCol);
            out.writeByte(this.animFrame2);
            out.writeByte(this.selectedItem);
            out.writeByte(this.health);

            for (int index = 0; index < 10; ++index) {
                out.writeByte(this.itemCounts[index]);
            }

            out.writeByte(this.direction2);
            out.writeInt(this.effectX);
            out.writeInt(this.bestMoves);
            out.writeByte(this.effectVX);
            out.writeByte(this.effectVY);
            out.writeByte(this.exitOpen);
            out.writeInt(this.bonusPoints);
            out.writeInt(this.bonusSeconds);
            out.writeInt(this.penaltyPoints);
            out.writeInt(this.bonusCount);
            out.writeInt(this.lastTileB);
            out.writeInt(this.bonusCarry);
            out.writeInt(this.comboCarry);
            out.writeInt(this.portalExtraY);
            out.writeBoolean(this.completed);
            out.writeInt(this.barrierX);
            out.writeInt(this.barrierY);
            out.writeByte(this.difficulty);

            for (int index = 0; index < 4; ++index) {
                out.writeByte(this.barrierSides[index]);
            }

            out.writeBoolean(this.gridReady);
            out.writeInt(this.bestTimes[0]);
            out.writeInt(this.bestScores[0]);
            out.writeInt(this.bestTimes[1]);
            out.writeInt(this.bestScores[1]);
            // Array lengths come before the contents so a reader can size its arrays before
            // filling them.
            out.writeInt(this.drawOrder.length);
            out.writeInt(this.activeIds2.length);
            out.writeInt(this.markerOrder.length);
            out.writeInt(this.activeIds.length);
            out.writeInt(this.blockTypes.length);
            out.writeInt(this.boxTypes.length);
            out.writeInt(this.enemyKind.length);
            out.writeInt(this.exitRow);
            out.writeInt(this.exitStep);
            out.writeShort(this.checksumShort);
            // Each count is written just before the entries it covers. Only the first spriteCount,
            // activeCount, itemCount or enemyCount entries are stored, not the full arrays.
            out.writeInt(this.spriteCount);

            for (int index = 0; index < this.spriteCount; ++index) {
                out.writeByte(this.blockTypes[index]);
                out.writeByte(this.blockKinds[index]);
                out.writeByte(this.blockVariants[index]);
                out.writeByte(this.cellCol[index]);
                out.writeByte(this.blockFlags[index]);
                out.writeInt(this.blockX[index]);
                out.writeInt(this.blockY[index]);
            }

            out.writeInt(this.activeCount);

            for (int index = 0; index < this.activeCount; ++index) {
                out.writeByte(this.activeIds[index]);
            }

            out.writeInt(this.itemCount);

            for (int index = 0; index < this.itemCount; ++index) {
                out.writeByte(this.boxTypes[index]);
                out.writeShort(this.boxFlags[index]);
                out.writeByte(this.boxFrames[index]);
                out.writeByte(this.boxDx[index]);
                out.writeByte(this.boxDy[index]);
                out.writeByte(this.boxStates[index]);
                out.writeInt(this.itemX[index]);
                out.writeInt(this.itemY[index]);
            }

            out.writeInt(this.enemyCount);

            for (int index = 0; index < this.enemyCount; ++index) {
                out.writeByte(this.enemyKind[index]);
                out.writeInt(this.enemyX[index]);
                out.writeInt(this.enemyY[index]);
            }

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

}

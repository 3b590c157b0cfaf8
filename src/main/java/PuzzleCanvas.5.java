import java.util.Random;
import javax.microedition.lcdui.Canvas;

public final class PuzzleCanvas extends Canvas implements Runnable {
    private int tileWidth = 32;
    private int tileHeight = 32;
    private int cellWidth = 16;
    private int cellHeight = 16;
    private int hitOffsetX = 8;
    private int hitOffsetY = 8;
    private int tileShift = 4;
    public String[] strings = null;
    public String title = null;
    public byte mode;
    private Random random;
    public boolean paused = false;
    public boolean exitRequested = false;
    private boolean fireHeld;
    private int playerX;
    private int playerY;
    private int bottomLimit;
    private int pixelX;
    private int pixelY;
    private int animFrame;
    private int goalTime;
    private int bestScore;
    private boolean blinkState;
    private boolean facingRight;
    private boolean blocked2;
    private int climbTicks;
    private int score;
    private int lives;
    private byte[] itemCounts = new byte[10];
    public int boardX;
    public int level;
    public int boardWidth;
    public int boardHeight;
    public int cellOffsetY;
    public int animGroup;
    public byte difficulty3;
    public byte dirDown;
    public byte dirLeft;
    public byte destCol;
    public byte destRow;
    public boolean canStand;
    public boolean debugDraw;
    private byte direction;
    private int soundVolume;
    private boolean mapDirty;
    private int idleTicks;
    private int introTimer;
    private int frameCount;
    private int[] cellX = new int[5];
    private int[] cellY = new int[5];
    private short[] cellType = new short[5];
    private byte[] bonusTimers = new byte[5];
    private int cameraX;
    private int cameraY;
    private byte[][] cellGrid;
    /**
     * One long per cell column, with bit r set when cell row r is taken. A resting tile covers two
     * columns and two rows (3L << row), and a long holds rows 0 to 63.
     */
    private long[] occupancy;
    private int spriteCount;
    private byte[] blockTypes;
    private byte[] blockKinds;
    private byte[] blockVariants;
    /**
     * Per-sprite timer whose layout depends on kind. It is a plain countdown for kinds 1, 5, 6 and
     * 8. For kind 7 it carries a portal index, and for kinds 2 and 3 a step count plus a flag.
     */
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
    private byte[] activeIds2;
    private int activeCount2;
    private boolean endingShown;
    private short checksumShort;
    private byte gameFlags;
    /**
     * bestTimes and bestScores hold the pixel x and y of portal slots, and an x of -1 marks an
     * empty slot. gameFlags is the number of slots scanned.
     */
    private int[] bestTimes = new int[8];
    private int[] bestScores = new int[8];
    private int mapCols;
    private int mapRows;
    private int viewWidth;
    private int viewHeight;

    /**
     * Permutes indices 20 to 27 among themselves one-to-one. Any other index is returned
     * unchanged.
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
     * direction. At an end it steps back two and flips bit 64, leaving the new direction in
     * this.direction. For example, pos 5 with maxPos 5 and the bit set gives 4 with the bit
     * cleared. A pos above maxPos is first reduced by step, and wrap adds step back.
     */
    private final byte stepPatrol(byte pos, byte minPos, byte maxPos, byte step, byte dir, boolean wrap) {
        this.direction = dir;
        if (pos > maxPos) {
            pos = (byte) (pos - step);
        }
        byte next;
        if ((dir & 64) != 0) {
            next = (byte) (pos + 1);
            if (next > maxPos) {
                next = (byte) (next - 2);
                this.direction = (byte) (this.direction - 64);
            }
        } else {
            next = (byte) (pos - 1);
            if (next < minPos) {
                next = (byte) (next + 2);
                this.direction = (byte) (this.direction + 64);
            }
        }
        if (wrap) {
            next = (byte) (next + step);
        }
        return next;
    }

    /**
     * Swap-remove: the last sprite is copied into index, and its old slot number in activeIds and
     * drawOrder is repointed. Callers must drop index from both lists first, or those entries
     * would name the moved sprite. Only the first match in each list is fixed.
     */
    private final void removeSprite(int index) {
        spriteCount--;
        this.blockTypes[index] = this.blockTypes[spriteCount];
        this.blockKinds[index] = this.blockKinds[spriteCount];
        this.blockVariants[index] = this.blockVariants[spriteCount];
        this.cellCol[index] = this.cellCol[spriteCount];
        this.cellFlags[index] = this.cellFlags[spriteCount];
        this.blockX[index] = this.blockX[spriteCount];
        this.blockY[index] = this.blockY[spriteCount];
        for (int k = 0; k < this.activeCount; k++) {
            if (spriteCount == this.activeIds[k]) {
                this.activeIds[k] = (byte) index;
                break;
            }
        }
        for (int k = 0; k < this.dirtyCount; k++) {
            if (spriteCount == this.drawOrder[k]) {
                this.drawOrder[k] = (byte) index;
                return;
            }
        }
    }

    /**
     * Same swap-remove for items. Only activeIds2 is repointed.
     */
    private final void removeItem(int index) {
        itemCount--;
        this.boxTypes[index] = this.boxTypes[itemCount];
        this.boxFlags[index] = this.boxFlags[itemCount];
        this.boxFrames[index] = this.boxFrames[itemCount];
        this.boxDx[index] = this.boxDx[itemCount];
        this.boxDy[index] = this.boxDy[itemCount];
        this.boxStates[index] = this.boxStates[itemCount];
        this.itemX[index] = this.itemX[itemCount];
        this.itemY[index] = this.itemY[itemCount];
        for (int k = 0; k < this.activeCount2; k++) {
            if (itemCount == this.activeIds2[k]) {
                this.activeIds2[k] = (byte) index;
                return;
            }
        }
    }

    /**
     * Advances every active block by one tick. Block kinds: 0 rests, 1 runs a short timer, 2 and 3
     * slide right and left, 4 falls, 5 and 6 count down to removal after a match, 7 waits to
     * teleport, and 8 settles after teleporting.
     */
    private final void updateSprites2() {
        int i = 0;
        // A pending change from applyAction case 6 forces the gravity and match passes this tick.
        boolean moved = this.mapDirty;
        boolean merged = this.mapDirty;
        short gain = 0;
        int bonusX = -1;
        int bonusY = -1;
        this.mapDirty = false;
        for (; i < this.activeCount; i++) {
            byte id = this.activeIds[i];
            byte kind = this.blockKinds[id];
            if (kind != 2 && kind != 3) {
                if (kind == 4) {
                    // falling block: moves down 4 pixels per tick
                    boolean landed = false;
                    int x = this.blockX[id];
                    int y = this.blockY[id] + 4;
                    if (y / this.cellHeight * this.cellHeight == y) {
                        long newMask = 0L;
                        int gx = x / this.cellWidth;
                        int gy = y / this.cellHeight;
                        alertItems(gx, gy);
                        alertPlayer(gx, gy);
                        if (!claimCell(id, x, y)) {
                            if (isGroundAt(x, y)) {
                                this.blockKinds[id] = 0;
                                this.blockVariants[id] = 0;
                                // Swap-remove from the active list. i-- makes the loop revisit the
                                // id moved into slot i.
                                this.activeIds[i] = this.activeIds[--this.activeCount];
                                i--;
                                landed = true;
                                merged = true;
                                this.cellFlags[id] = -1;
                            } else {
                                newMask = 1L << gy + 2;
                                alertPlayer(gx, gy + 1);
                            }
                        }
                        // A falling block holds three rows, gy-1 to gy+1. Adding the row below and
                        // dropping the row above keeps that span as it moves. With cellHeight 16,
                        // reaching y=48 gives gy=3, so bit 5 is added and bit 2 released, leaving
                        // rows 3 to 5. After landing or entering a portal newMask stays 0, so only
                        // the top row is freed and two rows remain.
                        long oldMask = 1L << gy - 1;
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
                        for (int k = 0; k < this.dirtyCount; k++) {
                            if (id == this.drawOrder[k]) {
                                this.drawOrder[k] = this.drawOrder[--this.dirtyCount];
                                break;
                            }
                        }
                        if (y > this.bottomLimit) {
                            // A block that landed this tick holds two rows (3), one still falling
                            // holds three (7).
                            long bits = (long) (landed ? 3 : 7) << y / this.cellHeight;
                            int col = x / this.cellWidth;
                            this.occupancy[col] -= bits;
                            this.occupancy[col + 1] -= bits;
                            // A block that landed this tick was already dropped from activeIds
                            // above and must not be removed twice.
                            if (!landed) {
                                this.activeIds[i] = this.activeIds[--this.activeCount];
                                i--;
                            }
                            removeSprite(id);
                        }
                        continue;
                    }
                    addVisibleId(id);
                } else if (kind == 1) {
                    byte timer = this.cellCol[id];
                    if (timer > 0) {
                        this.cellCol[id] = (byte) (timer - 1);
                    } else {
                        this.blockKinds[id] = 0;
                        this.blockVariants[id] = 0;
                        this.activeIds[i] = this.activeIds[--this.activeCount];
                        i--;
                    }
                } else if (kind == 6 || kind == 5) {
                    // Kind 5 becomes 6 on its first update, so it leaves the match pass, which
                    // accepts only kinds 0, 1 and 5.
                    this.blockKinds[id] = 6;
                    byte timer2 = this.cellCol[id];
                    if (timer2 > 0) {
                        this.cellCol[id] = (byte) (timer2 - 1);
                    } else {
                        byte v = this.blockVariants[id];
                        // Each expiry of the 5-tick timer advances the variant. The expiry after
                        // it reaches 3 scores and removes the block.
                        if (v >= 3) {
                            long bits = 3L << this.blockY[id] / this.cellHeight;
                            int col = this.blockX[id] / this.cellWidth;
                            this.occupancy[col] -= bits;
                            this.occupancy[col + 1] -= bits;
                            moved = true;
                            // checksumShort acts as a chain bonus. Starting from 0, successive
                            // removals add 10, 10, 20, 40, 80, 160, then 160 each, since doubling
                            // stops at 160. Only applyAction case 6 resets it here.
                            gain = (short) (gain + this.checksumShort);
                            if (this.checksumShort == 0) {
                                gain = (short) (gain + 10);
                                this.checksumShort = (short) 10;
                            } else if (this.checksumShort < 160) {
                                this.checksumShort <<= 1;
                            }
                            if (this.blockTypes[id] == 20) {
                                gain = (short) (gain + 30);
                            } else if (this.blockTypes[id] == 21) {
                                gain = (short) (gain + 15);
                            } else if (this.blockTypes[id] > 9) {
                                gain = (short) (gain + 10);
                            }
                            if (bonusX == -1) {
                                bonusX = this.blockX[id];
                                bonusY = this.blockY[id];
                            } else {
                                // Each further block pulls the point halfway toward itself, so
                                // later blocks weigh more than earlier ones.
                                bonusX = (bonusX + this.blockX[id]) >> 1;
                                bonusY = (bonusY + this.blockY[id]) >> 1;
                            }
                            this.activeIds[i] = this.activeIds[--this.activeCount];
                            i--;
                            for (int k = 0; k < this.dirtyCount; k++) {
                                if (id == this.drawOrder[k]) {
                                    this.drawOrder[k] = this.drawOrder[--this.dirtyCount];
                                    break;
                                }
                            }
                            removeSprite(id);
                            // removeSprite has moved the last sprite into this slot. Clearing id
                            // keeps the variant and timer writes below off that sprite.
                            id = -1;
                            checkWin();
                        } else {
                            v = (byte) (v + 1);
                        }
                        if (id != -1) {
                            this.blockVariants[id] = v;
                            this.cellCol[id] = 5;
                        }
                    }
                } else if (kind == 7) {
                    // low 5 bits: timer, high 3 bits: index of the paired portal
                    byte timer3 = (byte) (this.cellCol[id] & 31);
                    byte portal = (byte) ((this.cellCol[id] & 224) >>> 5);
                    if (timer3 > 0) {
                        this.cellCol[id] = (byte) ((portal << 5) | ((byte) (timer3 - 1)));
                    } else {
                        byte v2 = this.blockVariants[id];
                        if (v2 < 3) {
                            v2 = (byte) (v2 + 1);
                        } else {
                            // claimCell already reserved the destination, so only the source cells
                            // are released before the jump.
                            long bits = 3L << this.blockY[id] / this.cellHeight;
                            int col = this.blockX[id] / this.cellWidth;
                            this.occupancy[col] -= bits;
                            this.occupancy[col + 1] -= bits;
                            int x = this.blockX[id] = this.bestTimes[portal];
                            int y = this.blockY[id] = this.bestScores[portal];
                            // Clearing portal leaves a plain timer of 5 in cellCol, as kind 8
                            // expects.
                            portal = 0;
                            this.blockKinds[id] = 8;
                            int minX = this.cameraX - this.tileWidth + 1;
                            int maxX = this.cameraX + this.viewWidth;
                            int minY = this.cameraY - this.tileHeight + 1;
                            int maxY = this.cameraY + this.viewHeight;
                            if (x < minX || x > maxX || y < minY || y > maxY) {
                                for (int k = 0; k < this.dirtyCount; k++) {
                                    if (id == this.drawOrder[k]) {
                                        this.drawOrder[k] = this.drawOrder[--this.dirtyCount];
                                        break;
                                    }
                                }
                            } else {
                                addVisibleId(id);
                            }
                            moved = true;
                        }
                        this.blockVariants[id] = v2;
                        this.cellCol[id] = (byte) ((portal << 5) | 5);
                    }
                } else if (kind == 8) {
                    byte timer4 = this.cellCol[id];
                    if (timer4 > 0) {
                        this.cellCol[id] = (byte) (timer4 - 1);
                    } else {
                        byte v3 = this.blockVariants[id];
                        // After arrival the variant counts back down from 3. At 0 the block rests,
                        // and both passes run so it can fall or match where it landed.
                        if (v3 > 0) {
                            v3 = (byte) (v3 - 1);
                        } else {
                            this.blockKinds[id] = 0;
                            this.activeIds[i] = this.activeIds[--this.activeCount];
                            i--;
                            merged = true;
                            moved = true;
                        }
                        this.blockVariants[id] = v3;
                    }
                }
            } else {
                // sliding block: low 6 bits are the remaining steps, bit 6 marks a reserved target
                byte timer5 = (byte) (this.cellCol[id] & 63);
                byte dir = (byte) (this.cellCol[id] & 64);
                if (timer5 > 0) {
                    this.blockX[id] += kind == 2 ? 2 : -2;
                    this.cellCol[id] = (byte) (((byte) (timer5 - 1)) + dir);
                } else {
                    // Resetting cellFlags lets claimCell use any portal again.
                    this.cellFlags[id] = -1;
                    int x2 = this.blockX[id];
                    int y2 = this.blockY[id];
                    int gx2 = x2 / this.cellWidth;
                    int gy2 = y2 / this.cellHeight;
                    if (dir != 0) {
                        // Kind 2 moves right, so the column left behind is gx2-1. Kind 3 moves
                        // left and leaves gx2+2. Only a slide with bit 6 set has that column to
                        // release.
                        this.occupancy[gx2 + (kind == 2 ? -1 : 2)] -= 3L << gy2;
                    }
                    alertItems(gx2, gy2);
                    alertPlayer(gx2, gy2);
                    if (!claimCell(id, x2, y2)) {
                        this.blockKinds[id] = 0;
                        this.blockVariants[id] = 0;
                        this.activeIds[i] = this.activeIds[--this.activeCount];
                        i--;
                    }
                    collectVisibleEntities();
                    moved = true;
                    merged = true;
                }
            }
        }
        if (bonusX != -1) {
            addScore(gain, bonusX, bonusY);
        }
        if (moved || merged) {
            if (moved) {
                for (int k5 = 0; k5 < this.spriteCount; k5++) {
                    byte kind2 = this.blockKinds[k5];
                    // Gravity pass: a resting or kind-1 block with no ground below starts falling.
                    // It reserves the row under its two rows, giving the three-row mask the
                    // falling code expects.
                    if ((kind2 == 0 || kind2 == 1) && !isGroundAt(this.blockX[k5], this.blockY[k5])) {
                        this.blockKinds[k5] = 4;
                        int col = this.blockX[k5] / this.cellWidth;
                        long bits = 1L << this.blockY[k5] / this.cellHeight + 2;
                        this.occupancy[col] += bits;
                        this.occupancy[col + 1] += bits;
                        this.blockVariants[k5] = 1;
                        addActiveId((byte) k5);
                    }
                }
            }
            if (merged) {
                for (int k6 = 0; k6 < this.spriteCount; k6++) {
                    byte kind3 = this.blockKinds[k6];
                    if (kind3 == 0 || kind3 == 5 || kind3 == 1) {
                        int x3 = this.blockX[k6];
                        int y3 = this.blockY[k6];
                        byte type = this.blockTypes[k6];
                        for (int m = 0; m < this.spriteCount; m++) {
                            if (m != k6 && type == this.blockTypes[m]) {
                                byte kind4 = this.blockKinds[m];
                                if (kind4 == 0 || kind4 == 5 || kind4 == 1) {
                                    int x4 = this.blockX[m];
                                    int y4 = this.blockY[m];
                                    // Only exact one-tile neighbours of the same type match. Both
                                    // become kind 5 with a timer of 5, and a block already at 5
                                    // restarts its count.
                                    if (y3 == y4 && (x3 == x4 - this.tileWidth || x3 == x4 + this.tileWidth)
                                            || x3 == x4 && (y3 == y4 - this.tileHeight || y3 == y4 + this.tileHeight)) {
                                        this.blockKinds[k6] = 5;
                                        this.blockVariants[k6] = 0;
                                        this.cellCol[k6] = 5;
                                        addActiveId((byte) k6);
                                        this.blockKinds[m] = 5;
                                        this.blockVariants[m] = 0;
                                        this.cellCol[m] = 5;
                                        addActiveId((byte) m);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Ground under the player may have changed with the map.
            this.blocked2 = isGroundAt(this.playerX, this.playerY);
        }
        this.soundVolume--;
        if (this.soundVolume <= 0 && this.dirtyCount > 0) {
            // soundVolume counts down to the next idle event, 50 to 199 ticks apart. Only a
            // resting visible block is switched to kind 1.
            this.soundVolume = 50 + randomInt(150);
            byte id7 = this.drawOrder[randomInt(this.dirtyCount)];
            if (this.blockKinds[id7] == 0) {
                this.blockKinds[id7] = 1;
                this.blockVariants[id7] = 1;
                this.cellCol[id7] = 5;
                this.activeIds[this.activeCount++] = id7;
            }
        }
    }

    private final void alertItems(int x, int y) {
        for (int k = 0; k < this.activeCount2; k++) {
            byte id = this.activeIds2[k];
            // Item positions are fixed-point, shifted left by tileShift. The row rounds up, so py
            // 17 with cellHeight 16 is row 2. Items react within one column either side and up to
            // two rows above.
            int bx = ((this.itemX[id] >> this.tileShift) + this.hitOffsetX) / this.cellWidth;
            if (x >= bx - 1 && x <= bx + 1) {
                int by = (((this.itemY[id] >> this.tileShift) + this.cellHeight) - 1) / this.cellHeight;
                if (y >= by - 2 && y <= by) {
                    this.boxDx[id] = 12;
                    this.boxFlags[id] = 4;
                }
            }
        }
    }

    private final void alertPlayer(int x, int y) {
        // While blinkState is set nothing fires, so one hit triggers one alarm.
        if (!this.blinkState) {
            int px = ((this.pixelX >> this.tileShift) + this.hitOffsetX) / this.cellWidth;
            if (x >= px - 1 && x <= px + 1) {
                int py = (((this.pixelY >> this.tileShift) + this.cellHeight) - 1) / this.cellHeight;
                if (y >= py - 1 && y <= py + 1) {
                    triggerAlarm();
                }
            }
        }
    }

    /**
     * Portals come in pairs (0,1), (2,3) and so on, and entering slot i sends the block to its
     * partner. This fails when the partner's x is -1, when the partner's two columns are taken in
     * its two rows, or when i is the portal stored in cellFlags. On success the target is reserved
     * here and the block becomes kind 7, with the partner index in the top three bits of cellCol.
     */
    private final boolean claimCell(int id, int x, int y) {
        for (int i = 0; i < this.gameFlags; i++) {
            if (x == this.bestTimes[i] && y == this.bestScores[i]) {
                int paired = i % 2 == 0 ? i + 1 : i - 1;
                if (this.bestTimes[paired] == -1) {
                    return false;
                }
                long bits = 3L << this.bestScores[paired] / this.cellHeight;
                int index = this.bestTimes[paired] / this.cellWidth;
                if ((this.occupancy[index] & bits) == 0L && (this.occupancy[index + 1] & bits) == 0L) {
                    // cellFlags keeps the first portal entered since the last reset to -1, and
                    // that portal is refused.
                    if (this.cellFlags[id] == i) {
                        return false;
                    }
                    if (this.cellFlags[id] == -1) {
                        this.cellFlags[id] = (byte) i;
                    }
                    int gx = this.bestTimes[paired] / this.cellWidth;
                    int gy = this.bestScores[paired] / this.cellHeight;
                    alertItems(gx, gy);
                    alertPlayer(gx, gy);
                    this.occupancy[index] += bits;
                    this.occupancy[index + 1] += bits;
                    this.blockKinds[id] = 7;
                    this.cellCol[id] = (byte) ((paired << 5) | 5);
                    this.blockVariants[id] = 0;
                    spawnSpark((byte) 24, x - 6, y - 6, (byte) 0, (byte) 0);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private final boolean isCellFree(int i) {
        long bits = 3L << this.bestScores[i] / this.cellHeight;
        int index = this.bestTimes[i] / this.cellWidth;
        return (this.occupancy[index] & bits) == 0L && (this.occupancy[index + 1] & bits) == 0L;
    }

    /**
     * The level counts as cleared once no sprite of type 9 or less remains. endingShown is set
     * even when no cell was replaced, so this runs at most once.
     */
    private final void checkWin() {
        if (!this.endingShown) {
            if (this.spriteCount != 0) {
                for (int k = 0; k < this.spriteCount; k++) {
                    if (this.blockTypes[k] <= 9) {
                        return;
                    }
                }
            }
            if (replaceCells((byte) 2, (byte) 1, 0L, 0L)) {
                showMessage((byte) 75, this.strings[34], (byte) 1);
            }
            this.endingShown = true;
        }
    }

    /**
     * range must not be 0, or the modulo throws ArithmeticException.
     */
    private final int randomInt(int range) {
        int n = this.random.nextInt();
        if (n < 0) {
            n = -n;
        }
        return n % range;
    }

    /**
     * maskX and maskY are the new two-bit patterns for the left and right columns, and a larger
     * value spills into the next row. For example, map cell (3,2) owns columns 6 and 7, bits 4 and
     * 5.
     */
    private final boolean replaceCells(byte from, byte to, long maskX, long maskY) {
        boolean changed = false;
        for (int y = 0; y < this.mapRows; y++) {
            for (int x = 0; x < this.mapCols; x++) {
                if (this.cellGrid[y][x] == from) {
                    this.cellGrid[y][x] = to;
                    // each map cell covers two occupancy columns and two bits per column
                    int col = x << 1;
                    int shift = y << 1;
                    long left = this.occupancy[col];
                    long right = this.occupancy[col + 1];
                    this.occupancy[col] = left - (left & 3L << shift) + (maskX << shift);
                    this.occupancy[col + 1] = right - (right & 3L << shift) + (maskY << shift);
                    changed = true;
                }
            }
        }
        if (changed) {
            redrawArea(this.cameraX, this.cameraY);
        }
        return changed;
    }

    private final void updateIntro() {
        // idleTicks 1 is the alarm sequence, stepping every 11 ticks and ending after 4 steps.
        // idleTicks 2 steps every 6 ticks and, once introTimer reaches 3, runs this.lives as an
        // action.
        switch (this.idleTicks) {
            case 1:
                this.frameCount++;
                if (this.frameCount >= 11) {
                    this.frameCount = 0;
                    this.introTimer++;
                    if (this.introTimer >= 4) {
                        this.idleTicks = 0;
                        return;
                    } else if (this.animFrame <= 9) {
                        this.animFrame++;
                        this.bestScore = this.animFrame * this.tileWidth;
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 2:
                this.frameCount++;
                if (this.frameCount >= 6) {
                    this.frameCount = 0;
                    this.introTimer++;
                    if (this.introTimer >= 3) {
                        this.idleTicks = 0;
                        this.animFrame = 0;
                        // Actions 1 and 2 leave fireHeld to tryPushChain, and action 3 keeps it
                        // for the launch speed.
                        if (this.lives != 1) {
                            if (this.lives != 2) {
                                if (this.facingRight) {
                                    this.goalTime = 32;
                                } else {
                                    this.goalTime = 0;
                                }
                                this.bestScore = this.animFrame * this.tileHeight;
                                if (this.lives != 3) {
                                    this.fireHeld = false;
                                }
                            }
                        }
                        applyAction(this.lives);
                        // Action 6 consumes an item here. Action 8 does so itself, and only when
                        // it completes a pair.
                        if (this.lives == 6) {
                            useItem();
                            return;
                        }
                        return;
                    } else if (this.animFrame < 9) {
                        this.animFrame++;
                        this.bestScore = this.animFrame * this.tileWidth;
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
     * this.lives indexes itemCounts as the selected item. The count is clamped at 0 and the
     * selection moves on when it runs out.
     */
    private final void useItem() {
        byte[] bArr = this.itemCounts;
        int i = this.lives;
        bArr[i] = (byte) (bArr[i] - 1);
        if (this.itemCounts[this.lives] <= 0) {
            this.itemCounts[this.lives] = 0;
            selectNextItem();
        }
        drawToolbar((byte) -1);
    }

    private final void applyAction(int action) {
        switch (action) {
            case 1:
                if (!tryPushChain(this.facingRight, false, true)) {
                    this.fireHeld = false;
                    return;
                }
                return;
            case 2:
                if (!tryPushChain(this.facingRight, true, true)) {
                    this.fireHeld = false;
                    return;
                }
                return;
            case 3:
                // Positions and velocities are fixed-point: at tileShift 4 there are 16 units per
                // pixel. The spawn point is the player's right edge facing right and one cell left
                // of the player facing left. fireHeld gives the faster launch.
                spawnProjectile((byte) 0, (this.playerX + (this.facingRight ? this.tileWidth : -this.cellWidth)) << this.tileShift, this.playerY << this.tileShift, this.facingRight ? this.fireHeld ? 64 : 48 : this.fireHeld ? -64 : -48, this.fireHeld ? -96 : -64);
                this.fireHeld = false;
                return;
            case 4:
                spawnProjectile((byte) 1, (this.playerX + (this.facingRight ? this.tileWidth : -this.cellWidth)) << this.tileShift, (this.playerY + this.hitOffsetY) << this.tileShift, this.facingRight ? 64 : -64, 0);
                return;
            case 5:
                spawnProjectile((byte) 2, (this.playerX + (this.facingRight ? this.tileWidth : -this.cellWidth)) << this.tileShift, (this.playerY + this.hitOffsetY) << this.tileShift, this.facingRight ? 64 : -64, 0);
                return;
            case 6:
                this.checksumShort = 0;
                int minX = (this.cameraX - this.tileWidth) + 1;
                int minY = (this.cameraY - this.tileHeight) + 1;
                int maxX = (this.cameraX + this.viewWidth) - 1;
                int maxY = (this.cameraY + this.viewHeight) - 1;
                for (int k = 0; k < this.itemCount; k++) {
                    int px = this.itemX[k] >> this.tileShift;
                    if (px >= minX && px <= maxX) {
                        int py = this.itemY[k] >> this.tileShift;
                        if (py >= minY && py <= maxY) {
                            this.boxDx[k] = 24;
                            this.boxFlags[k] = 4;
                        }
                    }
                }
                // Each visible block of type above 9 becomes an item in place. Its cells are
                // freed, it leaves drawOrder and activeIds, and then it is removed. k2-- revisits
                // the entry swapped in, and mapDirty reruns gravity and matching on the next
                // update.
                for (int k2 = 0; k2 < this.dirtyCount; k2++) {
                    byte id = this.drawOrder[k2];
                    if (this.blockTypes[id] > 9) {
                        long bits = 3L << this.blockY[id] / this.cellHeight;
                        int colX = this.blockX[id] / this.cellWidth;
                        this.occupancy[colX] -= bits;
                        this.occupancy[colX + 1] -= bits;
                        setPieceTile(this.itemCount, this.blockTypes[id], this.blockX[id], this.blockY[id], true);
                        spawnSpark((byte) 24, this.blockX[id], this.blockY[id], (byte) 0, (byte) 0);
                        this.itemCount++;
                        this.drawOrder[k2] = this.drawOrder[--this.dirtyCount];
                        k2--;
                        for (int i4 = 0; i4 < this.activeCount; i4++) {
                            if (id == this.activeIds[i4]) {
                                this.activeIds[i4] = this.activeIds[--this.activeCount];
                                break;
                            }
                        }
                        removeSprite(id);
                        this.mapDirty = true;
                    }
                }
                collectNearbyEnemies();
                return;
            default:
                return;
            case 8:
                // A third placement clears the pair, so a new one starts in slot 0.
                if (this.bestTimes[0] != -1 && this.bestTimes[1] != -1) {
                    this.bestTimes[0] = -1;
                    this.bestTimes[1] = -1;
                }
                int slot = this.bestTimes[0] == -1 ? 0 : 1;
                // This is the cell column just past the player on the facing side. With tileWidth
                // 32, cellWidth 16 and playerX 40, facing right gives (40+32+15)/16 = 5 and facing
                // left gives (40-32)/16 = 0.
                int cx = (this.facingRight ? ((this.playerX + this.tileWidth) + this.cellWidth) - 1 : this.playerX - this.tileWidth) / this.cellWidth;
                int cy = this.playerY / this.cellHeight;
                long mask = 3L << cy;
                // cx+1 must stay inside the mapCols*2 columns, and both columns must be free in
                // the player's two rows.
                if (cx < 0 || cx >= (this.mapCols << 1) - 1 || (this.occupancy[cx] & mask) != 0L || (this.occupancy[cx + 1] & mask) != 0L) {
                    return;
                }
                int newX = cx * this.cellWidth;
                int newY = cy * this.cellHeight;
                for (int k3 = 0; k3 < this.gameFlags; k3++) {
                    int ix = this.bestTimes[k3];
                    if (ix != -1) {
                        int iy = this.bestScores[k3];
                        // A portal closer than one tile to an existing one on both axes is
                        // refused.
                        if (newX > ix - this.tileWidth && newX < ix + this.tileWidth && newY > iy - this.tileHeight && newY < iy + this.tileHeight) {
                            return;
                        }
                    }
                }
                this.bestTimes[slot] = newX;
                this.bestScores[slot] = newY;
                if (slot != 0) {
                    useItem();
                }
                spawnSpark((byte) 24, newX - 6, newY - 6, (byte) 0, (byte) 0);
                return;
        }
    }

    private final boolean addScore(int points, int x, int y) {
        // climbTicks grows once per thousand points, with rounding at 500. For example, 480 rounds
        // to 0, and adding 30 gives 510, which rounds to 1, so diff is 1.
        byte old = (byte) ((this.score + 500) / 1000);
        this.score += points;
        int diff = (byte) ((this.score + 500) / 1000) - old;
        if (diff > 0) {
            this.climbTicks += diff;
        }
        drawToolbar((byte) -1);
        int k = -1;
        short temp = 41;
        // The popup reuses the slot with the lowest timer, the first one on ties. temp starts
        // above 40, so a slot is found while no timer exceeds 40.
        for (int i4 = 0; i4 < 5; i4++) {
            if (this.bonusTimers[i4] < temp) {
                temp = (short) this.bonusTimers[i4];
                k = i4;
            }
        }
        this.cellX[k] = x;
        this.cellY[k] = y;
        this.cellType[k] = (short) points;
        this.bonusTimers[k] = 40;
        return diff > 0;
    }

    private final void triggerAlarm() {
        this.climbTicks--;
        drawToolbar((byte) -1);
        this.blinkState = true;
        this.idleTicks = 1;
        this.introTimer = 0;
        this.frameCount = 0;
        // From frame 7 the alarm shows frames 8, 9 and 10 and ends on its fourth step, 44 ticks in
        // all.
        this.animFrame = 7;
        if (this.facingRight) {
            this.goalTime = 32;
        } else {
            this.goalTime = 0;
        }
        this.bestScore = this.animFrame * this.tileHeight;
    }
}

/*
 * Checks record 3 in two ways. The first test saves in level 3 after a push and snapshots every
 * field in FIELDS. It then wipes the level with resetLevelData and two direct writes, loads, and
 * compares the two snapshots. The second test saves in level 17 while a block is falling. After
 * loading, the block must land and leave the same occupancy grid as it did before.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Record 3: what saveProgress writes, loadGameData reads back into the same fields. */
public class SaveRecordTest {
    static final String[] FIELDS = {"hasSavedGame", "currentLevel", "lives", "levelStartLives", "score",
            "levelStartScore", "elapsedMs", "timeUp", "posX", "posY", "anchorX", "anchorY", "subPixelX", "subPixelY",
            "velocityX", "velocityY", "animFrame", "playerSrcX", "playerSrcY", "invulnTicks", "pushTicks",
            "forcedPush", "lifeLost", "landing", "facingRight", "onGround", "poseMode", "poseStep", "poseTicks",
            "activePortal", "entryPortal", "selectedItem", "itemCounts", "sparkTicks", "sparkX", "sparkY", "sparkVX",
            "sparkVY", "shotKind", "shotX", "shotY", "shotVX", "shotVY", "enemyShotX", "enemyShotY", "enemyShotVX",
            "enemyShotVY", "enemyShotAlt", "waveX", "waveY", "waveStep", "wavePieces", "waveRightward", "portalX",
            "portalY", "startX", "startY", "chainBonus", "blockCount", "blockTypes", "blockStates", "blockFrames",
            "blockTimers", "blockEntryPortals", "blockX", "blockY", "activeBlockCount", "activeBlocks", "enemyCount",
            "enemyKinds", "enemyFlags", "enemyFrames", "enemyVX", "enemyVY", "enemyTimers", "enemyX", "enemyY",
            "pickupCount", "pickupKinds", "pickupX", "pickupY"};

    /**
     * Turns each field into a name=value string. Arrays are written only over their used length,
     * so leftover entries past a count cannot make two equal states differ.
     */
    static List<String> snapshot(Game game) {
        List<String> values = new ArrayList<>();
        for (String field : FIELDS) {
            Object value = game.get(field);
            if (value != null && value.getClass().isArray()) {
                StringBuilder s = new StringBuilder();
                // portalX and portalY compare two entries, and the block, enemy and pickup arrays
                // use their own counts. activeBlocks does not start with block, so it uses
                // activeBlockCount; other arrays, such as itemCounts, use their full length.
                int n = field.startsWith("portal") ? 2 : Array.getLength(value);
                if (field.startsWith("block")) n = game.getInt("blockCount");
                if (field.equals("activeBlocks")) n = game.getInt("activeBlockCount");
                if (field.startsWith("enemy")) n = game.getInt("enemyCount");
                if (field.startsWith("pickup")) n = game.getInt("pickupCount");
                for (int i = 0; i < n; i++) s.append(Array.get(value, i)).append(',');
                value = s;
            }
            // Scalars and null go in through their string form, and the list keeps the FIELDS
            // order.
            values.add(field + "=" + value);
        }
        return values;
    }

    @Test
    public void roundTripGivesBackEveryFieldSaved() throws Exception {
        Game game = Game.newGame();
        game.skipTo(3);
        int[] x = (int[]) game.get("blockX");
        game.holdUntil(Game.RIGHT, () -> x[0] >= 240, 5000);
        game.openMenu();
        // The open menu holds play still; save and load as its Save game and Load game entries do.
        game.call("saveProgress", false);
        List<String> saved = snapshot(game);
        // resetLevelData and the zeroed score and posX make loadGameData write these fields back,
        // so the snapshot cannot match through leftover state.
        game.call("resetLevelData");
        game.set("score", 0);
        game.set("posX", 0);
        game.call("loadGameData");
        // Comparing the two lists entry by entry shows which field came back different.
        assertEquals(saved, snapshot(game));
    }

    @Test
    public void aBlockSavedWhileFallingLandsAfterLoadingAsItDidBefore() throws Exception {
        Game game = Game.newGame();
        game.skipTo(17);
        byte[] states = (byte[]) game.get("blockStates");
        // Pushed right, block 0 drops into the hole; the menu holds it in mid-fall.
        game.holdUntil(Game.RIGHT, () -> states[0] == 4, 5000);
        game.holdUntil(Game.RIGHT_SOFT, game::menuOpen, 5000);
        assertEquals(4, states[0]);
        game.choose("SAVE GAME");
        // Waiting for activeBlockCount 0 lets the falling block land before occupancy is copied.
        // The clone keeps the copy from following the live array.
        Game.waitFor(() -> !game.menuOpen() && game.getInt("activeBlockCount") == 0, 5000);
        long[] landed = ((long[]) game.get("occupancy")).clone();
        game.openMenu().choose("LOAD GAME");
        Game.waitFor(() -> !game.menuOpen() && game.getInt("activeBlockCount") == 0, 5000);
        // An equal grid means the saved mid-fall state carried the block on to the same landing
        // cells.
        assertArrayEquals(landed, (long[]) game.get("occupancy"));
    }
}

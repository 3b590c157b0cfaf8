import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Record 3: what saveProgress writes, loadGameData reads back into the same fields. */
public class SaveRecordTest {
    static final String[] FIELDS = {"hasSavedGame", "worldIndex", "frameIndex", "backupLives", "score", "backupScore",
            "elapsedMs", "dirtyFlag", "posX", "posY", "anchorX", "anchorY", "pixelX", "pixelY", "levelNumber", "moveDy",
            "animFrame", "goalTime", "bestScore", "animationTick", "animTick", "lastPushMode", "blinkState", "hasBoots",
            "facingRight", "blocked2", "idleTicks", "introTimer", "frameCount", "activePortal", "entryPortal", "lives",
            "itemCounts", "direction2", "effectX", "trailY", "effectVX", "effectVY", "exitOpen", "bonusPoints",
            "trailTargetY", "penaltyPoints", "bonusCount", "lastTileB", "bonusCarry", "comboCarry", "portalExtraY",
            "completed", "barrierX", "barrierY", "difficulty", "barrierSides", "gridReady", "bestTimes", "bestScores",
            "startX", "startY", "checksumShort", "spriteCount", "blockTypes", "blockKinds", "blockVariants", "cellCol",
            "cellFlags", "blockX", "blockY", "activeCount", "activeIds", "itemCount", "boxTypes", "boxFlags", "boxFrames",
            "boxDx", "boxDy", "boxStates", "itemX", "itemY", "enemyCount", "enemyKind", "enemyX", "enemyY"};

    static List<String> snapshot(Game game) {
        List<String> values = new ArrayList<>();
        for (String field : FIELDS) {
            Object value = game.get(field);
            if (value != null && value.getClass().isArray()) {
                StringBuilder s = new StringBuilder();
                int n = field.startsWith("best") ? 2 : Array.getLength(value);
                if (field.startsWith("block") || field.startsWith("cell")) n = game.getInt("spriteCount");
                if (field.equals("activeIds")) n = game.getInt("activeCount");
                if (field.startsWith("box") || field.startsWith("item") && !field.equals("itemCounts")) n = game.getInt("itemCount");
                if (field.startsWith("enemy")) n = game.getInt("enemyCount");
                for (int i = 0; i < n; i++) s.append(Array.get(value, i)).append(',');
                value = s;
            }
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
        game.call("resetLevelData");
        game.set("score", 0);
        game.set("posX", 0);
        game.call("loadGameData");
        assertEquals(saved, snapshot(game));
    }

    @Test
    public void aBlockSavedWhileFallingLandsAfterLoadingAsItDidBefore() throws Exception {
        Game game = Game.newGame();
        game.skipTo(17);
        byte[] kinds = (byte[]) game.get("blockKinds");
        // Pushed right, block 0 drops into the hole; the menu holds it in mid-fall.
        game.holdUntil(Game.RIGHT, () -> kinds[0] == 4, 5000);
        game.holdUntil(Game.RIGHT_SOFT, game::menuOpen, 5000);
        assertEquals(4, kinds[0]);
        game.choose("SAVE GAME");
        Game.waitFor(() -> !game.menuOpen() && game.getInt("activeCount") == 0, 5000);
        long[] landed = ((long[]) game.get("occupancy")).clone();
        game.openMenu().choose("LOAD GAME");
        Game.waitFor(() -> !game.menuOpen() && game.getInt("activeCount") == 0, 5000);
        assertArrayEquals(landed, (long[]) game.get("occupancy"));
    }
}

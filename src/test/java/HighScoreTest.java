/*
 * Scores 250 in level 1, then walks left off the map until the game is over. In the default table,
 * which runs from 1000 down in steps of 100, that score ranks ninth. The letter grid then edits
 * playerName, and the test checks the shown table and records 1 and 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A ranking score at game over asks for the name on the grid and stores it at its rank. */
public class HighScoreTest {
    @Test
    public void rankingScoreEntersANameIntoTheTable() throws Exception {
        Game game = Game.newGame();
        game.holdUntil(Game.RIGHT, () -> game.getInt("score") == 250, 5000);
        game.holdUntil(Game.LEFT, () -> game.phase() == 7, 30000);
        game.tap(Game.FIRE);
        Game.waitFor(() -> game.phase() == 6, 5000);
        assertEquals(8, (byte) (Byte) game.get("highScoreSlot"));
        assertEquals(3, (byte) (Byte) game.get("nameCursor"));
        // Right, then down, moves on the grid to B, and fire writes it at the cursor. The right
        // soft key removes it, a second fire writes it again, and the left soft key confirms.
        game.tap(Game.RIGHT);
        game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        assertEquals("XYZB  ", new String((byte[]) game.get("playerName"), "US-ASCII"));
        game.tap(Game.RIGHT_SOFT);
        assertEquals("XYZ   ", new String((byte[]) game.get("playerName"), "US-ASCII"));
        game.tap(Game.FIRE);
        game.tap(Game.LEFT_SOFT);
        Game.waitFor(() -> game.phase() == 4, 5000);
        String table = (String) game.get("dialogText");
        assertTrue(table, table.contains("08. XYZ    01   300#09. XYZB   01   250#10. XYZ    01   200#"));
        // Record 2 still holds ten rows in 110 bytes, and bytes 1 to 6 of record 1 keep the last
        // name entered.
        assertEquals(110, Game.record(2).length);
        assertEquals("XYZB  ", new String(Game.record(1), 1, 6, "US-ASCII"));
        game.tap(Game.FIRE);
        Game.waitFor(() -> game.phase() == 3, 5000);
    }
}

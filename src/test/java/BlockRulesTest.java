import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Level 3: with strength a push moves a chain of two blocks; a touching same-type pair vanishes with a chain bonus; clearing the last plain block opens the gate. */
public class BlockRulesTest {
    @Test
    public void chainPushPairVanishAndGateOpening() throws Exception {
        Game game = Game.newGame();
        game.skipTo(3);
        int[] x = (int[]) game.get("blockX");
        // Blocks 0 and 1 start side by side, one 32-pixel cell apart: 224 and 256.
        assertEquals(224, x[0]);
        assertEquals(256, x[1]);
        int score = game.getInt("score");
        // Right stays held through every step below, so the player keeps pushing until the gate
        // opens.
        Game.display().keyPressed(Game.RIGHT);
        try {
            // The chain: blocks 0 (type 3) and 1 (type 4) move together, one cell.
            Game.waitFor(() -> x[0] >= 240, 5000);
            assertEquals(1, ((byte[]) game.get("itemCounts"))[0]);
            Game.waitFor(() -> x[1] >= 272, 500);
            // Still 32 apart after the push, so both blocks moved as one chain.
            assertEquals(x[0] + 32, x[1]);

            // The two type-4 blocks touch and vanish: 10 points, then a chain bonus of 10.
            Game.waitFor(() -> game.getInt("blockCount") == 2, 10000);
            assertEquals(score + 20, game.getInt("score"));

            // The last pair vanishes: no plain block is left, so the gate tile 2 becomes 1 and its cells free.
            long[] occupancy = (long[]) game.get("occupancy");
            // Before the gate opens, bits 10 and 11 of occupancy row 26 mark its two cells as
            // taken.
            assertEquals(3L << 10, occupancy[26] & 3L << 10);
            Game.waitFor(() -> game.getInt("blockCount") == 0, 10000);
            Game.waitFor(() -> ((byte[][]) game.get("tileMap"))[5][13] == 1, 1000);
            assertEquals(0, occupancy[26] & 3L << 10);
            assertEquals(0, occupancy[27] & 3L << 10);
            assertEquals(((String[]) game.get("texts"))[34], game.get("messageText"));
            Game.waitFor(() -> game.phase() == 7, 10000);
        } finally {
            // Released even when a wait times out, so the player does not keep walking into
            // whatever runs next.
            Game.display().keyReleased(Game.RIGHT);
        }
    }
}

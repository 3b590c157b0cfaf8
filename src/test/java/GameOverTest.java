import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Falling out of the map costs a life; the last one shows GAME OVER, and a score that does not rank goes back to the title. */
public class GameOverTest {
    @Test
    public void threeFallsEndTheGameAndAnUnrankedScoreLeavesTheTable() throws Exception {
        Game game = Game.newGame();
        // Read before play, to show that an unranked score leaves the table unchanged.
        byte[] table = Game.record(2);
        assertEquals(3, game.getInt("lives"));
        // Walking left falls out of the map: 3 lives become 2.
        game.holdUntil(Game.LEFT, () -> game.getInt("lives") == 2, 10000);
        // The other lives go the same way; phase 7 then shows GAME OVER.
        game.holdUntil(Game.LEFT, () -> game.phase() == 7, 20000);
        assertEquals(0, game.getInt("lives"));
        assertEquals(((String[]) game.get("texts"))[40], game.get("resultText"));
        game.tap(Game.FIRE);
        Game.waitFor(() -> game.phase() == 3, 10000);
        assertArrayEquals(table, Game.record(2));
    }
}

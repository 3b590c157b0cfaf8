/*
 * Goes from level 1 to level 30 with skipTo and finishes it. It then follows the screens that come
 * after: the ending (phase 8), the name entry (phase 6), the dialog (phase 4) and the title (phase
 * 3).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** After level 30 the ending plays, the save is cleared, then the score goes to the high-score check. */
public class EndingTest {
    @Test
    public void completingLevel30PlaysTheEndingThenAsksForTheName() throws Exception {
        Game game = Game.newGame();
        game.skipTo(30);
        game.holdUntil(Game.RIGHT, () -> game.phase() == 7, 15000);
        assertEquals(31, game.getInt("nextLevel"));
        game.tap(Game.FIRE);
        Game.waitFor(() -> game.phase() == 8, 5000);
        assertEquals(((String[]) game.get("texts"))[50], game.get("dialogText"));
        // Record 3 is down to one byte once the ending starts, the length LevelEndTest sees before
        // any save.
        assertEquals(1, Game.record(3).length);
        int x = game.getInt("posX");
        Thread.sleep(1000);
        assertEquals(8, game.phase());
        // posX changes while the phase stays 8, so the ending moves the player by itself instead
        // of waiting for a key.
        assertFalse(x == game.getInt("posX"));
        game.tap(Game.FIRE);
        Game.waitFor(() -> game.phase() == 6, 10000);
        game.tap(Game.LEFT_SOFT);
        Game.waitFor(() -> game.phase() == 4, 5000);
        game.tap(Game.FIRE);
        Game.waitFor(() -> game.phase() == 3, 10000);
        game.openMenu();
        // With the save cleared, the title menu starts with TRAINING instead of CONTINUE.
        assertEquals("TRAINING", game.menu().split("\\|")[0]);
    }
}

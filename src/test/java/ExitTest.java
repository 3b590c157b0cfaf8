/*
 * Picks EXIT from the title menu twice. The first time, the right soft key in the confirmation
 * dialog (phase 10) answers no and returns to the title with the menu open. The second time, the
 * left soft key answers yes, and the game loop must stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit asks first; no goes back to the menu, yes ends the program. */
public class ExitTest {
    @Test
    public void exitAsksThenNoReturnsAndYesEndsTheProgram() throws Exception {
        Game game = Game.title().openMenu();
        game.choose("EXIT");
        Game.waitFor(() -> game.phase() == 10, 5000);
        assertEquals(((String[]) game.get("texts"))[52], game.get("dialogText"));
        game.tap(Game.RIGHT_SOFT);
        Game.waitFor(() -> game.phase() == 3 && game.menuOpen(), 5000);
        game.choose("EXIT");
        Game.waitFor(() -> game.phase() == 10, 5000);
        game.tap(Game.LEFT_SOFT);
        Game.waitFor(Game::ended, 10000);
        assertTrue(game.canvas.exitRequested);
    }
}

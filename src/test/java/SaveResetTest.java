/*
 * Drives lives to 2 and score to 250, saves, then holds LEFT until phase 7 and taps FIRE, checking
 * record 3 before and after.
 */
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

/** A game over on the level of the saved game resets that save to 3 lives and no score. */
public class SaveResetTest {
    @Test
    public void gameOverOnTheSavedLevelResetsTheSave() throws Exception {
        Game game = Game.newGame();
        game.holdUntil(Game.LEFT, () -> game.getInt("lives") == 2, 10000);
        game.holdUntil(Game.RIGHT, () -> game.getInt("score") == 250, 10000);
        game.openMenu().choose("SAVE GAME");
        Game.waitFor(() -> !game.menuOpen(), 5000);
        byte[] save = Game.record(3);
        assertEquals(2, save[2]);
        // Bytes 4 to 7 are read as one big-endian int, the default order of ByteBuffer.
        assertEquals(250, ByteBuffer.wrap(save).getInt(4));
        game.holdUntil(Game.LEFT, () -> game.phase() == 7, 30000);
        game.tap(Game.FIRE);
        Game.waitFor(() -> game.phase() == 6, 5000);
        save = Game.record(3);
        assertEquals(1, save[1]);
        assertEquals(3, save[2]);
        // A score of 0 and 3 lives differ from the saved 250 and 2, so these asserts pass only if
        // record 3 was rewritten.
        assertEquals(0, ByteBuffer.wrap(save).getInt(4));
    }
}

/*
 * Starts training from the title menu, keeps RIGHT held, closes each text dialog with FIRE and
 * jumps once, then checks six texts, the result text and a score of 40.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Training: its six texts, the jump, the block pairs, the gate and "training complete". */
public class TrainingTest {
    @Test
    public void trainingIsReadAndPlayedToItsEnd() throws Exception {
        Game game = Game.title().openMenu();
        game.choose("TRAINING");
        game.waitForLevel(0);
        int texts = 0;
        boolean jumped = false;
        // RIGHT is released only after the loop, so the player keeps moving while dialogs are
        // closed.
        Game.display().keyPressed(Game.RIGHT);
        long end = System.currentTimeMillis() + 30000;
        // Polls every 20 ms for at most 30 seconds; on timeout it falls through to the asserts.
        while (game.phase() != 7 && System.currentTimeMillis() < end) {
            if ((Boolean) game.get("textDialogOpen")) {
                texts++;
                game.hold(Game.FIRE, 150);
            } else if (!jumped && game.getInt("posX") >= 220) {
                jumped = true;
                game.hold(Game.UP, 200);
            }
            Thread.sleep(20);
        }
        Game.display().keyReleased(Game.RIGHT);
        assertEquals(6, texts);
        // The result text must equal entry 76 of the texts array.
        assertEquals(((String[]) game.get("texts"))[76], game.get("resultText"));
        assertEquals(40, game.getInt("score"));
        game.tap(Game.FIRE);
        Game.waitFor(() -> game.phase() == 3, 5000);
    }
}

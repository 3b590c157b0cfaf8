/*
 * Checks free look in level 1. While it is on, holding right moves cameraTargetX but not the
 * player, and cameraX moves toward that target until it reaches it. Turning it off sends the
 * camera back toward the player, who can then walk again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The left soft key freezes play and pans the camera with the arrows; again, it follows the player. */
public class FreeLookTest {
    @Test
    public void leftSoftKeyPansTheFrozenCameraAndReturnsToThePlayer() throws Exception {
        Game game = Game.newGame();
        String[] texts = (String[]) game.get("texts");
        int x = game.getInt("posX"), cameraX = game.getInt("cameraX");
        game.tap(Game.LEFT_SOFT);
        assertTrue((Boolean) game.get("freeLook"));
        // The message joins texts[30] with texts[31] when free look turns on, and with texts[32]
        // when it turns off.
        assertEquals(texts[30] + texts[31], game.get("messageText"));
        game.hold(Game.RIGHT, 500);
        assertEquals(x, game.getInt("posX"));
        assertTrue(game.getInt("cameraTargetX") > cameraX);
        Game.waitFor(() -> game.getInt("cameraX") == game.getInt("cameraTargetX"), 5000);
        int panned = game.getInt("cameraX");
        game.tap(Game.LEFT_SOFT);
        assertEquals(texts[30] + texts[32], game.get("messageText"));
        Game.waitFor(() -> game.getInt("cameraX") < panned, 5000);
        game.holdUntil(Game.RIGHT, () -> game.getInt("posX") > x, 5000);
    }
}

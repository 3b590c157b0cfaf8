/*
 * Plays level 3 until two blocks remain, saves through the in-game menu and copies score, lives,
 * item counts and the remaining block positions. It then ends the MIDlet with exit and starts it
 * again with launch, which keeps the same record store within the JVM. Continue must restore every
 * copied value.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** A saved game resumes, after the program is restarted, through Continue. */
public class ContinueTest {
    @Test
    public void savedGameResumesAfterARestart() throws Exception {
        Game game = Game.newGame();
        game.skipTo(3);
        int[] x = (int[]) game.get("blockX");
        game.holdUntil(Game.RIGHT, () -> game.getInt("blockCount") == 2, 10000);
        Thread.sleep(1000);
        game.openMenu().choose("SAVE GAME");
        Game.waitFor(() -> !game.menuOpen(), 5000);
        int score = game.getInt("score"), lives = game.getInt("lives"), blocks = game.getInt("blockCount");
        byte[] items = ((byte[]) game.get("itemCounts")).clone();
        // Only the first blockCount entries are compared, and they are copied because the live
        // arrays belong to the canvas and keep changing.
        int[] blockX = Arrays.copyOf(x, blocks), blockY = Arrays.copyOf((int[]) game.get("blockY"), blocks);
        game.exit();

        game.launch().toStartScreen().openMenu();
        // With a saved game, CONTINUE must be the first title entry; MainMenuTest shows TRAINING
        // first when there is none.
        assertEquals("CONTINUE", game.menu().split("\\|")[0]);
        game.choose("CONTINUE");
        game.waitForLevel(3);
        assertEquals(score, game.getInt("score"));
        assertEquals(lives, game.getInt("lives"));
        assertArrayEquals(items, (byte[]) game.get("itemCounts"));
        assertEquals(blocks, game.getInt("blockCount"));
        assertArrayEquals(blockX, Arrays.copyOf((int[]) game.get("blockX"), blocks));
        assertArrayEquals(blockY, Arrays.copyOf((int[]) game.get("blockY"), blocks));
    }
}

/*
 * Walks level 1 to its exit and parses the result text. The time bonus must be the whole seconds
 * left of 120 s, and the score must be 250 points plus that bonus. After level 2 loads, it checks
 * record 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The exit shows time, time bonus and score; fire loads the next level and autosaves it. */
public class LevelEndTest {
    @Test
    public void exitShowsTheResultWithTheTimeBonusThenTheNextLevelIsAutosaved() throws Exception {
        Game game = Game.newGame();
        assertEquals("LEVEL 1", game.get("messageText"));
        assertEquals(1, Game.record(3).length);
        game.holdUntil(Game.RIGHT, () -> game.phase() == 7, 15000);
        String result = (String) game.get("resultText");
        String[] texts = (String[]) game.get("texts");
        assertTrue(result, result.startsWith(texts[36] + "##" + texts[37] + "00:0"));
        int bonus = Integer.parseInt(result.substring(result.indexOf(texts[38]) + texts[38].length()).split(" ")[0]);
        int elapsed = (int) (long) (Long) game.get("elapsedMs");
        // For example, an elapsedMs of 9500 gives (120000 - 9500) / 1000 = 110, with integer
        // division dropping the fraction.
        assertEquals((120000 - elapsed) / 1000, bonus);
        assertEquals(250 + bonus, game.getInt("score"));
        assertTrue(result, result.endsWith(texts[39] + (250 + bonus) + "  "));

        game.tap(Game.FIRE);
        game.waitForLevel(2);
        assertEquals("LEVEL 2", game.get("messageText"));
        byte[] save = Game.record(3);
        // Before level 2, record 3 had one byte; now byte 0 is 1 and byte 1 holds the level number
        // 2.
        assertEquals(1, save[0]);
        assertEquals(2, save[1]);
    }
}

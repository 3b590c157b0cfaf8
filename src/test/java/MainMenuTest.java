/*
 * Checks the eight labels of the title menu, then uses two of them. ABOUT shows texts[49], and
 * HIGH SCORES shows the default table, ranks 01 to 10 with scores from 1000 down by 100. Fire
 * closes each dialog back to the open menu, and the right soft key closes the menu itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu from the title, driven by the keys. */
public class MainMenuTest {
    @Test
    public void menuOpensItsEntriesAndClosesWithBack() throws Exception {
        Game game = Game.title().openMenu();
        assertEquals("TRAINING|NEW GAME|HIGH SCORES|HELP|MUSIC: ON|LANGUAGE|ABOUT|EXIT", game.menu());

        game.choose("ABOUT");
        Game.waitFor(() -> game.phase() == 4, 5000);
        assertEquals(game.get("dialogText"), ((String[]) game.get("texts"))[49]);
        game.tap(Game.FIRE);
        Game.waitFor(() -> game.phase() == 3 && game.menuOpen(), 5000);

        game.choose("HIGH SCORES");
        Game.waitFor(() -> game.phase() == 4, 5000);
        String table = (String) game.get("dialogText");
        assertTrue(table, table.startsWith("HIGH SCORES##"));
        // Each row holds the rank, the padded name, a two-digit level and a right-aligned score,
        // and ends in #.
        assertTrue(table, table.contains("01. XYZ    01  1000#02. XYZ    01   900#"));
        assertTrue(table, table.endsWith("10. XYZ    01   100#"));
        game.tap(Game.FIRE);
        Game.waitFor(() -> game.phase() == 3 && game.menuOpen(), 5000);

        game.tap(Game.RIGHT_SOFT);
        game.settle();
        assertFalse(game.menuOpen());
        assertEquals(3, game.phase());
    }
}

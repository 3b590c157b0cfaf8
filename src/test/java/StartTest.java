import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start, from the logo through the first-run language menu to the title and main menu. */
public class StartTest {
    @Test
    public void firstRunAsksTheLanguageThenShowsTheTitleAndItsMenu() throws Exception {
        Game game = Game.start();
        assertEquals(11, game.phase());
        game.toStartScreen();
        assertEquals(12, game.phase());
        assertEquals("ENGLISH|DEUTSCH|FRANÇAIS|ITALIANO|ESPAÑOL|PORTUGUÊS", game.menu());
        game.choose("ENGLISH");
        // Waits for the title music too, not just phase 3.
        Game.waitFor(() -> game.phase() == 3 && "/title.mid".equals(game.get("currentSound")), 15000);
        game.tap(Game.RIGHT_SOFT);
        Game.waitFor(game::menuOpen, 5000);
        // Entries come joined by '|' in display order; SoundToggleTest relies on the music label
        // at index 4.
        assertEquals("TRAINING|NEW GAME|HIGH SCORES|HELP|MUSIC: ON|LANGUAGE|ABOUT|EXIT", game.menu());
    }
}

/*
 * Toggles the music off and back on from the title menu, checking currentSound, the fifth menu
 * label and the first byte of record 1 after each toggle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The sound toggle stops and starts the music, flips its label and writes record 1. */
public class SoundToggleTest {
    @Test
    public void soundToggleStopsAndStartsTheMusicAndWritesRecord1() throws Exception {
        Game game = Game.title().openMenu();
        // Waiting for music to start first keeps the null check below from passing before any
        // toggle.
        Game.waitFor(() -> game.get("currentSound") != null, 15000);
        game.choose("MUSIC: ON");
        assertNull(game.get("currentSound"));
        // Labels are joined by '|', so index 4 is the fifth item.
        assertEquals("MUSIC: OFF", game.menu().split("\\|")[4]);
        assertEquals(0, Game.record(1)[0]);
        game.choose("MUSIC: OFF");
        Game.waitFor(() -> "/title.mid".equals(game.get("currentSound")), 15000);
        assertEquals("MUSIC: ON", game.menu().split("\\|")[4]);
        assertEquals(1, Game.record(1)[0]);
    }
}

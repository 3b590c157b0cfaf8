/*
 * Turns music off, picks German and waits until the menu shows the reloaded texts[6]. It then ends
 * and relaunches the MIDlet on the same record store. After the restart, language must be DE,
 * soundMode 0 with no currentSound, and the title menu must be built from the German texts in the
 * same order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Music off and German are kept in record 1, so a restarted program has them. */
public class OptionsTest {
    @Test
    public void soundAndLanguageAreKeptAcrossARestart() throws Exception {
        Game game = Game.title().openMenu();
        game.choose("MUSIC: ON");
        game.choose("LANGUAGE");
        game.choose("DEUTSCH");
        Game.waitFor(() -> game.menu().startsWith(((String[]) game.get("texts"))[6]), 5000);
        game.exit();

        game.launch();
        Game.waitFor(() -> game.phase() == 3, 30000);
        assertEquals("DE", game.get("language"));
        assertEquals((byte) 0, game.get("soundMode"));
        assertNull(game.get("currentSound"));
        String[] texts = (String[]) game.get("texts");
        game.openMenu();
        assertEquals(texts[6] + "|" + texts[0] + "|" + texts[2] + "|" + texts[7] + "|" + texts[4] + "|" + texts[5] + "|"
                + texts[8] + "|" + texts[10], game.menu());
        assertEquals("SPIEL ABBRECHEN", texts[9]);
    }
}

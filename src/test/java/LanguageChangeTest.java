/*
 * Picks Italian from the language submenu. The main menu must come back as menuType 0 with the
 * reloaded texts[6] as its first label, and bytes 7 and 8 of record 1 must hold the language code.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A language change reloads the strings at once and is saved in record 1. */
public class LanguageChangeTest {
    @Test
    public void languageChangeReloadsTheStringsAndIsSaved() throws Exception {
        Game game = Game.title().openMenu();
        game.choose("LANGUAGE");
        game.choose("ITALIANO");
        Game.waitFor(() -> game.menuOpen() && (Byte) game.get("menuType") == 0, 5000);
        assertEquals("IT", game.get("language"));
        String[] texts = (String[]) game.get("texts");
        assertEquals(texts[6], game.menu().split("\\|")[0]);
        assertEquals("ALLENAMENTO", texts[6]);
        byte[] data = Game.record(1);
        assertEquals("IT", new String(data, 7, 2, "US-ASCII"));
    }
}

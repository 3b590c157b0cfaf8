/*
 * Opens help on a 176x208 screen, small enough that the second page needs scrolling, as maxScroll
 * above zero shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help pages turn with left/right, a long page scrolls, back returns to the menu. */
public class HelpTest {
    @Test
    public void pagesTurnAndWrapScrollAndBackReturnsToTheMenu() throws Exception {
        Game game = Game.title(176, 208).openMenu();
        game.choose("HELP");
        Game.waitFor(() -> game.phase() == 9, 5000);
        String[] texts = (String[]) game.get("texts");
        assertEquals(texts[57], game.get("dialogText"));
        game.tap(Game.RIGHT);
        // Right turns from texts[57] to texts[54]; one press of down scrolls by 2, and up goes
        // back to 0.
        assertEquals(texts[54], game.get("dialogText"));
        assertTrue((Integer) game.get("maxScroll") > 0);
        game.tap(Game.DOWN);
        assertEquals(2, game.get("dialogScroll"));
        game.tap(Game.UP);
        assertEquals(0, game.get("dialogScroll"));
        game.tap(Game.LEFT);
        game.tap(Game.LEFT);
        // Two presses of left from texts[54] land on texts[65], so turning left wraps around
        // instead of stopping.
        assertEquals(texts[65], game.get("dialogText"));
        game.tap(Game.RIGHT_SOFT);
        // The right soft key leaves help for the title with the menu still open.
        Game.waitFor(() -> game.phase() == 3 && game.menuOpen(), 5000);
    }
}

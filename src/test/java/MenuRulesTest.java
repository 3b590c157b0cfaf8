import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The menu selection wraps at both ends and the visible rows follow it on a small screen. */
public class MenuRulesTest {
    @Test
    public void selectionWrapsAndScrollsWithinTheVisibleRows() throws Exception {
        Game game = Game.title(176, 208).openMenu();
        // 176x208 shows six of the eight entries.
        assertEquals(6, (byte) (Byte) game.get("menuVisibleRows"));
        game.tap(Game.UP);
        // Up from the first entry wraps to the last, 7; scroll 2 shows rows 2 to 7.
        assertEquals(7, (byte) (Byte) game.get("menuSelected"));
        assertEquals(2, (byte) (Byte) game.get("menuScroll"));
        game.tap(Game.DOWN);
        assertEquals(0, (byte) (Byte) game.get("menuSelected"));
        assertEquals(0, (byte) (Byte) game.get("menuScroll"));
        for (int i = 0; i < 6; i++) game.tap(Game.DOWN);
        assertEquals(6, (byte) (Byte) game.get("menuSelected"));
        // Selecting 6 scrolls by one, so rows 1 to 6 show with 6 at the bottom.
        assertEquals(1, (byte) (Byte) game.get("menuScroll"));
    }
}

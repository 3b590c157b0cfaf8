/*
 * Goes through the level 1 in-game menu one entry at a time and judges each one by canvas fields.
 * Save writes record 3 and shows a message, and load and restart both put posX back to 128. Pause
 * stops elapsedMs, help returns to the open menu, music toggles its label, and quit asks first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu: save and load, pause and resume, restart, help, sound, quit. */
public class InGameMenuTest {
    @Test
    public void inGameMenuEntriesDoWhatTheySay() throws Exception {
        Game game = Game.newGame().openMenu();
        String[] texts = (String[]) game.get("texts");
        assertEquals("PAUSE|RESTART LEVEL|SAVE GAME|HELP|MUSIC: ON|QUIT", game.menu());
        game.choose("SAVE GAME");
        Game.waitFor(() -> !game.menuOpen(), 5000);
        assertEquals(texts[33], game.get("messageText"));
        assertTrue(Game.record(3).length > 1);

        // Walking to posX 180 first makes the return to 128 show that load restored the saved
        // position.
        game.holdUntil(Game.RIGHT, () -> game.getInt("posX") >= 180, 5000);
        game.openMenu().choose("LOAD GAME");
        Game.waitFor(() -> !game.menuOpen() && game.getInt("posX") == 128, 5000);

        game.openMenu();
        long before = (Long) game.get("elapsedMs");
        game.choose("PAUSE");
        Game.waitFor(() -> !game.menuOpen(), 5000);
        assertTrue((Boolean) game.get("gamePaused"));
        Thread.sleep(1500);
        game.openMenu().choose("RESUME");
        Game.waitFor(() -> !game.menuOpen(), 5000);
        game.openMenu();
        // elapsedMs grew by less than the 1500 ms slept during the pause, so the clock stood still
        // while paused.
        assertTrue((Long) game.get("elapsedMs") - before < 1500);
        game.tap(Game.RIGHT_SOFT);
        game.settle();

        game.holdUntil(Game.RIGHT, () -> game.getInt("posX") >= 180, 5000);
        game.openMenu().choose("RESTART LEVEL");
        Game.waitFor(() -> !game.menuOpen() && game.getInt("posX") == 128, 5000);

        game.openMenu().choose("HELP");
        Game.waitFor(() -> game.phase() == 9, 5000);
        game.tap(Game.RIGHT_SOFT);
        // From help during play, the right soft key returns to phase 1 with the menu open again.
        Game.waitFor(() -> game.phase() == 1 && game.menuOpen(), 5000);
        game.choose("MUSIC: ON");
        assertEquals("MUSIC: OFF", game.menu().split("\\|")[5]);
        game.choose("QUIT");
        Game.waitFor(() -> game.phase() == 10, 5000);
        assertEquals(texts[51], game.get("dialogText"));
        // The left soft key answers yes in the quit dialog and leads to the title.
        game.tap(Game.LEFT_SOFT);
        Game.waitFor(() -> game.phase() == 3, 5000);
    }
}

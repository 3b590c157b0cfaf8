/*
 * Deletes the record store PW2Data under the running title screen, then opens the menu with the
 * right soft key so the game has to read it. The alert's text must be texts[48]. Dismissing it
 * returns to the canvas, where holding fire lets the loop end with exitRequested set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A record store that cannot be read shows the error alert, and the program ends. */
public class ErrorAlertTest {
    @Test
    public void unreadableStoreShowsTheAlertAndEndsTheProgram() throws Exception {
        Game game = Game.title();
        game.settle();
        RecordStore.deleteRecordStore("PW2Data");
        game.tap(Game.RIGHT_SOFT);
        Game.waitFor(() -> Game.current() instanceof Alert, 5000);
        Alert alert = (Alert) Game.current();
        assertEquals(((String[]) game.get("texts"))[48], alert.getString());
        Game.display().commandAction(Alert.DISMISS_COMMAND, alert);
        Game.waitFor(() -> Game.current() == game.canvas, 5000);
        game.hold(Game.FIRE, 300);
        Game.waitFor(Game::ended, 10000);
        assertTrue(game.canvas.exitRequested);
    }
}

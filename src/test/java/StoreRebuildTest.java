/*
 * Deletes record 3 from the PW2Data store, relaunches, and checks that the start reaches phase 12
 * with three records again, record 3 holding a single zero byte.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The error path of the start: a record store that lacks its three records is rebuilt. */
public class StoreRebuildTest {
    @Test
    public void aStoreWithoutItsThreeRecordsIsRebuiltAndTheLanguageIsAskedAgain() throws Exception {
        Game game = Game.title();
        game.settle();
        RecordStore store = RecordStore.openRecordStore("PW2Data", false);
        store.deleteRecord(3);
        // Each openRecordStore is paired with a closeRecordStore, as MIDP counts the opens of a
        // store.
        store.closeRecordStore();
        game.exit();

        game.launch().toStartScreen();
        // Phase 12 is the phase StartTest sees before a language is chosen.
        assertEquals(12, game.phase());
        store = RecordStore.openRecordStore("PW2Data", false);
        assertEquals(3, store.getNumRecords());
        assertArrayEquals(new byte[] {0}, store.getRecord(3));
        store.closeRecordStore();
    }
}

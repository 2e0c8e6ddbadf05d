/*
 * Tests a high-score MenuScreen over its own record stores. A three-row table accepts any positive
 * score while it has room, and after that only scores above its last row. It keeps rows best first
 * and stores nothing for an empty name. Each test uses its own store name so rows never mix. Keys
 * are fed in through the event thread, and rows are read back as a UTF name followed by an int.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuScreenTest {
    @BeforeClass
    public static void startThePhone() {
        Phone.toMainMenu(Phone.SOFT_RIGHT);
    }

    // a table of three rows
    private static MenuScreen table(String store) {
        MenuScreen menu = new MenuScreen(store, AdHostMidlet.mainCanvas, PenguinCanvas.font, -1, -4, 1, 8, 60, 224, 90);
        menu.setItemHeight(30);
        return menu;
    }

    private static void key(final MenuScreen menu, final int keyCode) {
        Phone.onEventThread(new Runnable() {
            public void run() {
                menu.keyPressed(keyCode);
            }
        });
    }

    // Enters a one-letter name: up moves from A to the letter, fire adds it, left soft stores.
    private static void enter(MenuScreen menu, int score, char letter) {
        menu.setScore(score);
        menu.show();
        // For example, 'C' takes two up presses before fire.
        for (int i = 'A'; i < letter; i++) {
            key(menu, Phone.UP);
        }
        key(menu, Phone.FIRE);
        key(menu, Phone.SOFT_LEFT);
    }

    private static String row(String store, int recordId) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        // Each record holds the name as UTF and then the score as an int, joined here as "name
        // score".
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.getRecord(recordId)));
        String row = in.readUTF() + " " + in.readInt();
        records.closeRecordStore();
        return row;
    }

    private static int rows(String store) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        int count = records.getNumRecords();
        records.closeRecordStore();
        return count;
    }

    @Test
    public void aScoreQualifiesWhileTheTableHasRoomOrItBeatsTheLast() {
        MenuScreen menu = table("qualifying");
        // A score of 0 does not qualify, even while the table is empty.
        assertFalse(menu.isHighScore(0));
        assertTrue(menu.isHighScore(10));
        enter(menu, 50, 'A');
        enter(menu, 30, 'B');
        // Two rows leave room, so 10 still qualifies below both.
        assertTrue(menu.isHighScore(10));
        enter(menu, 20, 'C');
        // The table is full at 50, 30 and 20, so a tie with the last row fails and 21 passes.
        assertFalse(menu.isHighScore(20));
        assertTrue(menu.isHighScore(21));
    }

    @Test
    public void theTableKeepsTheBestFirstAndCutsTheRest() throws Exception {
        MenuScreen menu = table("order");
        enter(menu, 20, 'A');
        enter(menu, 50, 'B');
        enter(menu, 30, 'C');
        enter(menu, 40, 'D');
        // Adding 40 to 50, 30, 20 cuts 20, and record ids 1 to 3 follow rank order.
        assertEquals(3, rows("order"));
        assertEquals("B 50", row("order", 1));
        assertEquals("D 40", row("order", 2));
        assertEquals("C 30", row("order", 3));
        // A fresh screen on the same store reads the saved rows, so 30 ties the last row and
        // fails.
        assertFalse(table("order").isHighScore(30));
    }

    @Test
    public void anEmptyNameStoresNothingAndEntryStaysOpen() throws Exception {
        MenuScreen menu = table("empty");
        menu.setScore(10);
        menu.show();
        // After fire and left the name is empty, so left soft writes no record.
        key(menu, Phone.FIRE);
        key(menu, Phone.LEFT);
        key(menu, Phone.SOFT_LEFT);
        assertEquals(0, rows("empty"));
        // Entry is still open: up moves the letter from A to B, fire adds it, and the row is
        // stored as "B 10".
        key(menu, Phone.UP);
        key(menu, Phone.FIRE);
        key(menu, Phone.SOFT_LEFT);
        assertEquals("B 10", row("empty", 1));
    }
}

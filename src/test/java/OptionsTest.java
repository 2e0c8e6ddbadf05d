/*
 * Opens the options in state 8 with two down presses and fire. Right raises the volume from 40 to
 * 60, and fire on the next row turns vibration off. Left soft stores these in record 1 of store
 * "A" and returns to state 3. After further changes, right soft puts back the stored values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {
    /**
     * As the asserts read it, byte 0 holds sound (1 for on), byte 1 the volume and byte 2
     * vibration.
     */
    private static byte[] stored() throws Exception {
        RecordStore options = RecordStore.openRecordStore("A", false);
        byte[] record = options.getRecord(1);
        options.closeRecordStore();
        return record;
    }

    @Test
    public void leftSoftKeepsTheOptionsAndRightSoftRestoresThem() throws Exception {
        Phone.toMainMenu(Phone.SOFT_LEFT);
        assertTrue(PenguinCanvas.soundOn);
        assertEquals(1, stored()[0]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(8);
        assertEquals(40, PenguinCanvas.volume);
        Phone.press(Phone.RIGHT);
        assertEquals(60, PenguinCanvas.volume);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(PenguinCanvas.vibrationOn);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(3);
        assertEquals(60, stored()[1]);
        assertEquals(0, stored()[2]);

        Phone.press(Phone.FIRE);
        Phone.waitForState(8);
        // On the sound row fire turns sound off and left brings the volume back to 40, and neither
        // change is stored.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        assertFalse(PenguinCanvas.soundOn);
        assertEquals(40, PenguinCanvas.volume);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(3);
        assertTrue(PenguinCanvas.soundOn);
        assertEquals(60, PenguinCanvas.volume);
        assertFalse(PenguinCanvas.vibrationOn);
    }
}

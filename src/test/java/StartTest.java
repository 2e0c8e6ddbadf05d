/*
 * Boots the game in the headless phone, checks that the ad stub handed control to the app, answers
 * the sound prompt with the right soft key, then follows the screen states to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughTheAdAndSoundPromptToTheMainMenu() throws Exception {
        Phone.start();
        Phone.waitForState(19);
        assertTrue(VservManager.startMainApp);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(PenguinCanvas.soundOn);
        // Opening with false does not create the store, so this throws if answering the prompt
        // saved nothing; the first byte of record 1 holds the sound setting.
        RecordStore options = RecordStore.openRecordStore("A", false);
        assertEquals(0, options.getRecord(1)[0]);
        options.closeRecordStore();
        // Each wait must see its state in turn before the next.
        Phone.waitForState(1);
        Phone.waitForState(2);
        Phone.waitForState(16);
        Phone.waitForState(3);
        assertTrue(PenguinCanvas.assetsLoaded);
        assertEquals(1, PenguinCanvas.menuSel);
    }
}

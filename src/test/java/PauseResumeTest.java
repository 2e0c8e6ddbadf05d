/*
 * Pauses and restarts the midlet through MIDletBridge while the main menu shows. It checks that
 * the same PenguinCanvas comes back in state 3 and still takes keys, with down moving the
 * selection to 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseResumeTest {
    @Test
    public void thePhonePausesAndResumesTheApp() throws Exception {
        Phone.toMainMenu(Phone.SOFT_RIGHT);
        MIDletBridge.getMIDletAccess(AdHostMidlet.instance).pauseApp();
        MIDletBridge.getMIDletAccess(AdHostMidlet.instance).startApp();
        PenguinCanvas canvas = AdHostMidlet.mainCanvas;
        Phone.waitFor("the canvas to be shown again", new Phone.Condition() {
            public boolean holds() {
                return Phone.display().getCurrent() == AdHostMidlet.mainCanvas;
            }
        });
        // The check is on identity, so startApp must reuse the existing canvas rather than build a
        // new one.
        assertTrue(canvas == AdHostMidlet.mainCanvas);
        assertEquals(3, PenguinCanvas.screenState);
        Phone.press(Phone.DOWN);
        assertEquals(2, PenguinCanvas.menuSel);
    }
}

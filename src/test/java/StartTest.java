import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughTheAdAndSoundPromptToTheMainMenu() {
        Phone.start();
        Phone.waitForState(19);
        assertTrue(VservManager.startMainApp);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(PenguinCanvas.soundOn);
        Phone.waitForState(1);
        Phone.waitForState(2);
        Phone.waitForState(16);
        Phone.waitForState(3);
        assertTrue(PenguinCanvas.assetsLoaded);
        assertEquals(1, PenguinCanvas.menuSel);
    }
}

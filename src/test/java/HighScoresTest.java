/*
 * Opens the second menu item, which ends in state 0 with a MenuScreen shown. Left soft keeps that
 * screen, and right soft returns to the main canvas in state 3.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoresTest {
    @Test
    public void showsTheTableFromTheMenuAndGoesBack() {
        Phone.toMainMenu(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(0);
        assertTrue(Phone.display().getCurrent() instanceof MenuScreen);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.display().getCurrent() instanceof MenuScreen);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(3);
        assertTrue(Phone.display().getCurrent() == AdHostMidlet.mainCanvas);
    }
}

/*
 * Walks out of the exit on level 9 and expects state 14 with text lines, an end image and a
 * positive score. Fire then opens a MenuScreen for the name, and leaving it ends in state 3 with
 * no saved game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CongratulationsTest {
    @Test
    public void leavingTheLastLevelShowsTheCongratulationsThenTheHighScoreEntry() {
        Phone.toMainMenu(Phone.SOFT_RIGHT);
        Phone.toLevel(9);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5);
        Phone.toExit();
        assertEquals(14, PenguinCanvas.screenState);
        assertTrue(PenguinCanvas.lines.size() > 0);
        assertTrue(PenguinCanvas.endImage != null);
        assertTrue(PenguinCanvas.score > 0);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.display().getCurrent() instanceof MenuScreen);
        // Fire and then left soft enter and store a name, as in MenuScreenTest; right soft goes
        // back to the canvas menu.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(3);
        assertFalse(PenguinCanvas.hasSave);
    }
}

/*
 * Forces a goal on level 1 and leaves by the exit without meeting it. The state 6 results screen
 * already holds level 2, and fire then passes through state 13 into play on level 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LevelEndTest {
    @Test
    public void theExitShowsTheResultsThenTheNextLevelWhenTheGoalWasMissed() {
        Phone.toMainMenu(Phone.SOFT_RIGHT);
        Phone.toLevel(1);
        // the goal: the standing enemy, which is left alive
        PenguinCanvas.goalIndex = 16;
        PenguinCanvas.hasGoal = true;
        Phone.press(Phone.FIRE);
        Phone.waitForState(5);
        Phone.toExit();
        assertEquals(6, PenguinCanvas.screenState);
        assertEquals(2, PenguinCanvas.level);
        // The 3.5 seconds let the results screen run before goalReached is read and fire is
        // pressed.
        Phone.sleep(3500);
        assertFalse(PenguinCanvas.goalReached);
        Phone.press(Phone.FIRE);
        Phone.waitForState(13);
        assertEquals(2, PenguinCanvas.level);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5);
    }
}

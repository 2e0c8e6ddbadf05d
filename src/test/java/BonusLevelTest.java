/*
 * Drives a new game down through a door on level 0 into level 10, which starts with 30000 on its
 * timer, scores there, then forces the timer low. It checks that the return keeps the score, puts
 * the player back at the same x, and leaves the door unusable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BonusLevelTest {
    @Test
    public void aDoorLeadsToATimedBonusLevelAndBackToItsLevel() {
        Phone.toMainMenu(Phone.SOFT_RIGHT);
        Phone.newGame();
        // Taken before going down, so the return to level 0 can be compared against the same x.
        int x = PenguinCanvas.playerX;
        Phone.tap(Phone.DOWN);
        Phone.waitForState(13);
        assertEquals(10, PenguinCanvas.level);
        assertEquals(30000, PenguinCanvas.timeLeft);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5);
        Phone.walkTo(110);
        assertTrue(PenguinCanvas.score > 0);
        assertTrue(PenguinCanvas.timeLeft < 30000);
        int score = PenguinCanvas.score;

        // time runs out
        PenguinCanvas.timeLeft = 200;
        // With only 200 left on the countdown, it ends during this wait and the game moves back
        // through state 13.
        Phone.waitForState(13);
        assertEquals(0, PenguinCanvas.level);
        assertEquals(score, PenguinCanvas.score);
        assertEquals(x, PenguinCanvas.playerX);
        assertEquals(0, PenguinCanvas.markerLevel[1]);

        // the door is used up
        Phone.press(Phone.FIRE);
        Phone.waitForState(5);
        Phone.tap(Phone.DOWN);
        // The pause gives the DOWN tap time to act; staying in state 5 on level 0 shows that
        // nothing led away.
        Phone.sleep(500);
        assertEquals(5, PenguinCanvas.screenState);
        assertEquals(0, PenguinCanvas.level);
    }
}

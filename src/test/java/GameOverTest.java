/*
 * Plays two games on level 0 to the end and checks both ways out of state 15. A score of 10
 * qualifies, so fire opens the MenuScreen name entry and one record is written to the
 * AliThePenguin store. A game with no score goes straight back to the main canvas in state 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameOverTest {
    // walks into the explosive behind the start of level 0 until no life is left
    private static void loseAllLives() {
        // Counts down from the 3 lives a new game starts with; after each death but the last, fire
        // steps through states 12, 13 and 5 to play on.
        for (int life = 3; life > 0; life--) {
            assertEquals(life, PenguinCanvas.lives);
            Phone.walkTo(20);
            if (life > 1) {
                Phone.waitForState(12);
                Phone.press(Phone.FIRE);
                Phone.waitForState(13);
                Phone.press(Phone.FIRE);
                Phone.waitForState(5);
            }
        }
        // The last death skips those steps and ends in state 15 with no lives left.
        Phone.waitForState(15);
        assertEquals(0, PenguinCanvas.lives);
    }

    @Test
    public void gameOverOpensTheHighScoreEntryForAQualifyingScoreOnly() throws Exception {
        Phone.toMainMenu(Phone.SOFT_RIGHT);
        Phone.newGame();
        // Walking to 200 first picks up an item worth 10, the score this first game ends with.
        Phone.walkTo(200);
        assertEquals(10, PenguinCanvas.score);
        loseAllLives();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.display().getCurrent() instanceof MenuScreen);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        // Opening with false requires that the store already exists, so the name entry must have
        // created and written it.
        RecordStore table = RecordStore.openRecordStore("AliThePenguin", false);
        assertEquals(1, table.getNumRecords());
        table.closeRecordStore();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(3);
        assertTrue(Phone.display().getCurrent() == AdHostMidlet.mainCanvas);
        assertFalse(PenguinCanvas.hasSave);

        // no score: straight back to the menu
        Phone.press(Phone.UP);
        Phone.newGame();
        loseAllLives();
        Phone.press(Phone.FIRE);
        Phone.waitForState(3);
        assertTrue(Phone.display().getCurrent() == AdHostMidlet.mainCanvas);
    }
}

/*
 * On level 4 the player takes the key item, then the game is saved and continued in two ways: by
 * left soft in play, and by a Form replacing the canvas during a fade. Each way must reach the
 * menu in state 3 with hasSave set. Continue must bring back the level, x, score, lives, taken
 * items and read signs, with the key item still gone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
    @Test
    public void theSoftKeyAndThePhoneHidingThePlaySaveItAndContinueRestoresIt() {
        Phone.toMainMenu(Phone.SOFT_RIGHT);
        Phone.toLevel(4);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5);
        Phone.walkTo(176);
        Phone.tap(Phone.UP);
        // A jump at x 176 takes the key item; waiting until the player is on the ground with no x
        // speed fixes the x that the save holds.
        Phone.waitFor("the key item", new Phone.Condition() {
            public boolean holds() {
                return !PenguinCanvas.keyItemPresent;
            }
        });
        Phone.waitFor("the landing", new Phone.Condition() {
            public boolean holds() {
                return PenguinCanvas.onGround && PenguinCanvas.velX == 0;
            }
        });
        int x = PenguinCanvas.playerX;
        int score = PenguinCanvas.score;
        int lives = PenguinCanvas.lives;
        // Copied so the later checks compare against the values at pause time, not against the
        // live arrays.
        int[] takenItems = (int[]) PenguinCanvas.takenItems.clone();
        int[] readSigns = (int[]) PenguinCanvas.readSigns.clone();

        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(3);
        assertTrue(PenguinCanvas.hasSave);
        // With a save the selection starts at item 0; zeroing the score here shows that continue
        // restores it from the save.
        assertEquals(0, PenguinCanvas.menuSel);
        PenguinCanvas.score = 0;
        Phone.press(Phone.FIRE);
        Phone.waitForState(13);
        assertEquals(4, PenguinCanvas.level);
        assertEquals(x, PenguinCanvas.playerX);
        assertEquals(score, PenguinCanvas.score);
        assertEquals(lives, PenguinCanvas.lives);
        assertFalse(PenguinCanvas.keyItemPresent);
        assertArrayEquals(takenItems, PenguinCanvas.takenItems);
        assertArrayEquals(readSigns, PenguinCanvas.readSigns);

        // the phone hides the canvas in play, as the screen still fades in: the game is saved and the menu waits behind
        Phone.press(Phone.FIRE);
        Phone.waitForState(5);
        Phone.onEventThread(new Runnable() {
            public void run() {
                PenguinCanvas.fadeState = 2;
                PenguinCanvas.fadeStep = 10;
                Phone.display().setCurrent(new Form("call"));
            }
        });
        Phone.waitForState(3);
        assertTrue(PenguinCanvas.hasSave);
        // The canvas is put back by hand, and then fire, state 13, fire and state 5 resume play;
        // the exit still leads to state 6.
        Phone.display().setCurrent(AdHostMidlet.mainCanvas);
        Phone.waitFor("the canvas", new Phone.Condition() {
            public boolean holds() {
                return Phone.display().getCurrent() == AdHostMidlet.mainCanvas;
            }
        });
        Phone.press(Phone.FIRE);
        Phone.waitForState(13);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5);
        Phone.toExit();
        assertEquals(6, PenguinCanvas.screenState);
    }
}

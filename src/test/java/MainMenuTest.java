/*
 * With no saved game the selection starts at item 1. Up wraps from there to 5, and down steps 5,
 * 1, 2, so item 0 is passed over both ways.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void movesOverTheItemsAndSkipsContinueWithoutASave() {
        Phone.toMainMenu(Phone.SOFT_LEFT);
        assertFalse(PenguinCanvas.hasSave);
        assertEquals(1, PenguinCanvas.menuSel);
        Phone.press(Phone.UP);
        assertEquals(5, PenguinCanvas.menuSel);
        Phone.press(Phone.DOWN);
        assertEquals(1, PenguinCanvas.menuSel);
        Phone.press(Phone.DOWN);
        assertEquals(2, PenguinCanvas.menuSel);
    }
}

/*
 * Two up presses from the first menu item reach the instructions, state 11, which have more than
 * one page. Up on page 0 leaves the index at 0, down moves it forward by one and up moves it back.
 * Fire returns to state 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InstructionsTest {
    @Test
    public void pagesThroughTheInstructionsAndBack() {
        Phone.toMainMenu(Phone.SOFT_RIGHT);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(11);
        assertTrue(PenguinCanvas.pageCount > 1);
        assertEquals(0, PenguinCanvas.pageIndex);
        // On the first page, up stops at 0 rather than wrapping to the last page.
        Phone.press(Phone.UP);
        assertEquals(0, PenguinCanvas.pageIndex);
        Phone.press(Phone.DOWN);
        assertEquals(1, PenguinCanvas.pageIndex);
        Phone.press(Phone.UP);
        assertEquals(0, PenguinCanvas.pageIndex);
        Phone.press(Phone.FIRE);
        Phone.waitForState(3);
    }
}

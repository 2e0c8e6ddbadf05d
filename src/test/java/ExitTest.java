/*
 * Up from the main menu's first selection wraps to the last item, as MainMenuTest shows, and
 * holding fire there starts the end instance and leaves the midlet with no MIDlet context.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitShowsTheEndAdAndDestroysTheMidlet() {
        Phone.toMainMenu(Phone.SOFT_RIGHT);
        Phone.press(Phone.UP);
        Phone.hold(Phone.FIRE);
        assertTrue(AdHostMidlet.isEndInstanceRunning);
        assertNull(MIDletBridge.getMIDletContext(AdHostMidlet.instance));
    }
}

/*
 * On level 5, sets up a thrower enemy to come back once with empty hands, then waits until it
 * stands again holding something.
 */
import org.junit.Test;

public class EnemyRespawnTest {
    private static final int THROWER = 0;

    @Test
    public void aThrowerThatComesBackPicksAThingUpBeforeItThrows() {
        Phone.toMainMenu(Phone.SOFT_RIGHT);
        Phone.toLevel(5);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5);
        Phone.walkTo(170);
        // knocked out with empty hands, between a throw and its next pick, it comes back once where it stood
        Phone.onEventThread(new Runnable() {
            public void run() {
                // Each of these writes runs through onEventThread rather than on the test thread.
                PenguinCanvas.enemyHeldImage[THROWER] = -1979;
                PenguinCanvas.enemyRespawns[THROWER] = 1;
                PenguinCanvas.markerX[0] = PenguinCanvas.enemyX[THROWER];
                // The marker is placed at the enemy's feet, its y plus its height, so the comeback
                // spot is where it stood.
                PenguinCanvas.markerY[0] = PenguinCanvas.enemyY[THROWER] + PenguinCanvas.enemyHeight[THROWER];
                PenguinCanvas.enemyFixedX[THROWER] = -1979;
            }
        });
        Phone.waitFor("the thrower back with a thing in hand", new Phone.Condition() {
            public boolean holds() {
                // The enemy counts as back only when both fields have moved off -1979: it is
                // placed again and holds a thing.
                return PenguinCanvas.enemyFixedX[THROWER] != -1979 && PenguinCanvas.enemyHeldImage[THROWER] != -1979;
            }
        });
    }
}

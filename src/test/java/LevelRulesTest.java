import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelRulesTest {
    @BeforeClass
    public static void startThePhone() {
        Phone.toMainMenu(Phone.SOFT_RIGHT);
    }

    // the goals chooseGoal picks for a level with one item of kind 2 and enemies of types 4 and 5
    private static Set<Integer> goals(int level) throws Exception {
        Method chooseGoal = PenguinCanvas.class.getDeclaredMethod("chooseGoal");
        chooseGoal.setAccessible(true);
        PenguinCanvas.level = level;
        for (int i = 0; i < 8; i++) {
            PenguinCanvas.itemsTotal[i] = 0;
            PenguinCanvas.enemiesTotal[i] = 0;
        }
        PenguinCanvas.itemsTotal[2] = 1;
        PenguinCanvas.enemiesTotal[4] = 2;
        PenguinCanvas.enemiesTotal[5] = 1;
        Set<Integer> goals = new HashSet<Integer>();
        for (int i = 0; i < 300; i++) {
            chooseGoal.invoke(null);
            assertEquals(PenguinCanvas.goalIndex != 0, PenguinCanvas.hasGoal);
            assertFalse(PenguinCanvas.goalReached);
            goals.add(Integer.valueOf(PenguinCanvas.goalIndex));
        }
        return goals;
    }

    @Test
    public void goalsAreKindsTheLevelHoldsButNeverTheWalkingEnemyNorOnTheFirstAndLastLevel() throws Exception {
        Set<Integer> middle = goals(5);
        assertTrue(middle.contains(Integer.valueOf(2)));
        assertTrue(middle.contains(Integer.valueOf(15)));
        assertTrue(middle.contains(Integer.valueOf(0)));
        assertEquals(3, middle.size());
        assertEquals(1, goals(0).size());
        assertEquals(1, goals(9).size());
        assertTrue(goals(9).contains(Integer.valueOf(0)));
    }

    @Test
    public void theLeftEdgeOfTheMapHoldsThePlayerIn() {
        Phone.toLevel(1);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5);
        Phone.hold(Phone.LEFT);
        Phone.sleep(1500);
        assertEquals(5, PenguinCanvas.screenState);
        assertTrue(PenguinCanvas.playerX >= 0 && PenguinCanvas.playerX < 32);
        assertEquals(0, PenguinCanvas.cameraX);
        Phone.release(Phone.LEFT);
    }
}

/*
 * Tests three rules through the static PenguinCanvas fields. It collects the goal kinds chooseGoal
 * draws for a given level, checks that the left map edge holds the player and camera, and checks
 * that ScrollingTileMap paints the right tile colour at sampled pixels for several negative scroll
 * offsets. The phone is started once for the class. The goal test calls chooseGoal through
 * reflection on hand-set totals, so no level has to be loaded for it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelRulesTest {
    @BeforeClass
    public static void startThePhone() {
        Phone.toMainMenu(Phone.SOFT_RIGHT);
    }

    // the goals chooseGoal picks for a level with one item of kind 2 and enemies of types 4 and 5
    private static Set<Integer> goals(int level) throws Exception {
        // getDeclaredMethod with setAccessible lets the test call chooseGoal whatever its access;
        // it takes no arguments and reads the statics set below.
        Method chooseGoal = PenguinCanvas.class.getDeclaredMethod("chooseGoal");
        chooseGoal.setAccessible(true);
        PenguinCanvas.level = level;
        // Clears the first eight slots of both totals, so only the three kinds set next can be
        // drawn.
        for (int i = 0; i < 8; i++) {
            PenguinCanvas.itemsTotal[i] = 0;
            PenguinCanvas.enemiesTotal[i] = 0;
        }
        PenguinCanvas.itemsTotal[2] = 1;
        PenguinCanvas.enemiesTotal[4] = 2;
        PenguinCanvas.enemiesTotal[5] = 1;
        Set<Integer> goals = new HashSet<Integer>();
        // Goals are drawn repeatedly, and 300 draws make it very likely that every possible
        // outcome shows up in the set.
        for (int i = 0; i < 300; i++) {
            chooseGoal.invoke(null);
            // Each draw must keep hasGoal equal to goalIndex being non-zero, so 0 is the no-goal
            // index, and it must leave goalReached false.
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
        // Exactly three outcomes exist for level 5: 2, 15 and no goal.
        assertEquals(3, middle.size());
        // Levels 0 and 9 give a single outcome, and for level 9 it is 0, no goal.
        assertEquals(1, goals(0).size());
        assertEquals(1, goals(9).size());
        assertTrue(goals(9).contains(Integer.valueOf(0)));
    }

    @Test
    public void theLeftEdgeOfTheMapHoldsThePlayerIn() {
        Phone.toLevel(1);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5);
        // Holding left for 1.5 s from the level start must keep the game in state 5, the player
        // within the first 32 pixels and the camera at 0.
        Phone.hold(Phone.LEFT);
        Phone.sleep(1500);
        assertEquals(5, PenguinCanvas.screenState);
        assertTrue(PenguinCanvas.playerX >= 0 && PenguinCanvas.playerX < 32);
        assertEquals(0, PenguinCanvas.cameraX);
        Phone.release(Phone.LEFT);
    }

    /**
     * Gives each cell of the 8x8 sheet its own colour: the column steps red by 0x20, the row steps
     * green by 0x20 and blue stays at 0x40. For example, col 3, row 2 gives 0x600000 + 0x4000 +
     * 0x40 = 0x604040, so the colour read back names the cell.
     */
    private static int tileColor(int col, int row) {
        return (col % 8) * 0x200000 + (row % 8) * 0x2000 + 0x40;
    }

    @Test
    public void theMapScrollsTilesOfAnyWidthAndHeight() {
        // 16-pixel tiles: a set of 8x8 colours, laid over a map of 40x30 tiles
        Image tiles = Image.createImage(128, 128);
        Graphics tileGraphics = tiles.getGraphics();
        for (int i = 0; i < 64; i++) {
            tileGraphics.setColor(tileColor(i % 8, i / 8));
            tileGraphics.fillRect(i % 8 * 16, i / 8 * 16, 16, 16);
        }
        ScrollingTileMap map = new ScrollingTileMap();
        map.setTileImage(0, tiles, 16, 16);
        map.setTileImage(1, tiles, 16, 16);
        map.setGridSize(40, 30);
        for (int col = 0; col < 40; col++) {
            for (int row = 0; row < 30; row++) {
                // The tile number is one more than the cell's row-major index in the sheet; for
                // example col 11, row 2 gives 1 + 3 + 16 = 20, which is sheet cell (3, 2).
                map.setTile(0, col, row, 1 + col % 8 + row % 8 * 8);
            }
        }
        map.setViewport(240, 160, 0);
        Image screen = Image.createImage(240, 160);
        int[] pixel = new int[1];
        // a first view off the tile grid, then scrolls within that tile and on to the next ones
        for (int offset : new int[] {-20, -30, -36, -52}) {
            map.offsetX = offset;
            map.offsetY = offset;
            map.paint(screen.getGraphics());
            for (int x = 0; x < 240; x += 6) {
                for (int y = 0; y < 160; y += 6) {
                    screen.getRGB(pixel, 0, 1, x, y, 1, 1);
                    // The expected tile is (pixel - offset) / 16; for example x 6 at offset -20
                    // gives 26 / 16 = tile 1. The mask drops alpha before the colours are
                    // compared.
                    assertEquals("at " + x + "," + y + " scrolled " + offset, tileColor((x - offset) / 16, (y - offset) / 16),
                            pixel[0] & 0xffffff);
                }
            }
        }
    }
}

/*
 * Plays level 0 from the menu to its exit. It checks the starting lives, health and score, then a
 * jump and landing, and a sign message that holds play until fire. It goes on to an item pickup,
 * and an enemy that takes two snowballs, returns once at marker 0 and then stays gone. It ends
 * with a stomp that bounces without harm, spikes that cost one health and spill hearts, and an
 * exit locked until the key item is taken. Enemy 0 is the one shot and enemy 1 the one stomped.
 * The waits poll the static PenguinCanvas fields the game updates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    private static final int SHOT = 0;
    private static final int STOMPED = 1;

    /**
     * Counts the type 8 items whose itemX is not -1979.
     */
    private static int hearts() {
        int count = 0;
        for (int i = 0; i < PenguinCanvas.itemX.length; i++) {
            if (PenguinCanvas.itemX[i] != -1979 && PenguinCanvas.itemType[i] == 8) {
                count++;
            }
        }
        return count;
    }

    /**
     * Fires, then waits for the shot enemy's health to reach the given value and for the attack to
     * finish, so the next shot starts clean; here each hit lowers the health by 10, to 10 and then
     * 0.
     */
    private static void shootEnemy(final int health) {
        Phone.tap(Phone.FIRE);
        Phone.waitFor("a hit", new Phone.Condition() {
            public boolean holds() {
                return PenguinCanvas.enemyHealth[SHOT] == health;
            }
        });
        Phone.waitFor("the attack to end", new Phone.Condition() {
            public boolean holds() {
                return !PenguinCanvas.attacking;
            }
        });
    }

    @Test
    public void playsTheFirstLevelFromIntroToExit() {
        Phone.toMainMenu(Phone.SOFT_RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitForState(13);
        assertEquals(0, PenguinCanvas.level);
        assertFalse(PenguinCanvas.hasGoal);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5);
        assertEquals(3, PenguinCanvas.lives);
        assertEquals(4, PenguinCanvas.health);
        assertEquals(0, PenguinCanvas.score);

        // jump
        Phone.waitFor("the ground", new Phone.Condition() {
            public boolean holds() {
                return PenguinCanvas.onGround;
            }
        });
        // The ground y is taken once the player stands, so the jump must rise over 30 pixels above
        // it and land at the same y.
        final int groundY = PenguinCanvas.playerY;
        Phone.tap(Phone.UP);
        Phone.waitFor("the jump", new Phone.Condition() {
            public boolean holds() {
                return PenguinCanvas.playerY < groundY - 30;
            }
        });
        Phone.waitFor("the landing", new Phone.Condition() {
            public boolean holds() {
                return PenguinCanvas.onGround && PenguinCanvas.playerY == groundY;
            }
        });

        // the sign's message stops play until fire closes it
        Phone.hold(Phone.RIGHT);
        Phone.waitFor("the sign", new Phone.Condition() {
            public boolean holds() {
                return PenguinCanvas.messageOpen;
            }
        });
        assertTrue(PenguinCanvas.lines.size() > 0);
        Phone.release(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertFalse(PenguinCanvas.messageOpen);

        // running over an item collects it
        Phone.walkTo(220);
        assertEquals(1, PenguinCanvas.itemsCollected[1]);
        assertEquals(10, PenguinCanvas.score);

        // snowballs: the enemy ahead takes two, scores for each, and comes back once at its marker
        Phone.sleep(300);
        // Each hit scores 10, taking the score from 10 to 20 to 30, and the kill is counted for
        // enemy type 4.
        shootEnemy(10);
        assertEquals(20, PenguinCanvas.score);
        shootEnemy(0);
        assertEquals(30, PenguinCanvas.score);
        assertEquals(1, PenguinCanvas.enemiesKilled[4]);
        Phone.waitFor("the enemy to come back", new Phone.Condition() {
            public boolean holds() {
                // The enemy counts as back once enemyFixedX moves off -1979 and its mode is no
                // longer 2.
                return PenguinCanvas.enemyFixedX[SHOT] != -1979 && PenguinCanvas.enemyMode[SHOT] != 2;
            }
        });
        // It returns at marker 0 with its respawn count down to 0.
        assertEquals(PenguinCanvas.markerX[0], PenguinCanvas.enemyX[SHOT]);
        assertEquals(0, PenguinCanvas.enemyRespawns[SHOT]);
        assertEquals(3, PenguinCanvas.enemiesTotal[4]);
        shootEnemy(10);
        shootEnemy(0);
        // After the second kill no respawn is left, so after 2 s enemyFixedX still reads -1979.
        Phone.sleep(2000);
        assertEquals(-1979, PenguinCanvas.enemyFixedX[SHOT]);

        // off the ledge onto an enemy: a stomp bounces and shakes out an item, without harm
        final int drops = PenguinCanvas.enemyDrops[STOMPED];
        Phone.hold(Phone.RIGHT);
        Phone.waitFor("the stomp", new Phone.Condition() {
            public boolean holds() {
                return PenguinCanvas.enemyDrops[STOMPED] < drops;
            }
        });
        // velY is negative right after the stomp, showing the bounce, and health stays at 4.
        assertTrue(PenguinCanvas.velY < 0);
        assertEquals(4, PenguinCanvas.health);

        // spikes hurt: health falls and hearts spill
        Phone.walkTo(590);
        Phone.hold(Phone.RIGHT);
        Phone.waitFor("the spikes", new Phone.Condition() {
            public boolean holds() {
                return PenguinCanvas.health == 3;
            }
        });
        assertEquals(3, hearts());

        // the exit is locked while the key item lies in the level
        Phone.waitFor("the locked exit", new Phone.Condition() {
            public boolean holds() {
                return PenguinCanvas.messageOpen;
            }
        });
        assertTrue(PenguinCanvas.keyItemPresent);
        Phone.release(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // Walking to 745 takes the key item for 100 points; holding left then reaches state 6,
        // with the level already 1 and lives still 3.
        int score = PenguinCanvas.score;
        Phone.walkTo(745);
        assertFalse(PenguinCanvas.keyItemPresent);
        assertEquals(score + 100, PenguinCanvas.score);
        assertEquals(5, PenguinCanvas.screenState);
        Phone.hold(Phone.LEFT);
        Phone.waitForState(6);
        Phone.release(Phone.LEFT);
        assertEquals(1, PenguinCanvas.level);
        assertEquals(3, PenguinCanvas.lives);
    }
}

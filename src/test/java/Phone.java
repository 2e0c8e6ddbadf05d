import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless phone inside the test JVM and presses its keys. */
final class Phone {
    /**
     * The number keys use their digit's character code, as MIDP's Canvas.KEY_NUM2 is 50, so these
     * are the keys 2, 8, 4, 6 and 5, not game actions.
     */
    static final int SOFT_LEFT = -1;
    static final int SOFT_RIGHT = -4;
    static final int UP = 50;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;
    static final int FIRE = 53;

    interface Condition {
        boolean holds();
    }

    private Phone() {
    }

    static void start() {
        // The tests read and set the game's static fields directly, so the MIDlet has to run on
        // the test's own class loader.
        Headless.main(new String[] {"--usesystemclassloader", "-d", "ali/device.xml", "AdHostMidlet"});
        waitFor("the game canvas", new Condition() {
            public boolean holds() {
                // Both checks are needed: mainCanvas is set before it is shown, and keys sent
                // earlier would reach another screen.
                return AdHostMidlet.mainCanvas != null && display().getCurrent() == AdHostMidlet.mainCanvas;
            }
        });
    }

    static void waitFor(String what, Condition condition) {
        // The condition is polled every 20 ms, so a state that passes faster than one poll can be
        // missed and end in this time-out.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void waitForState(final int state) {
        // The message is built once, so "now" gives the state when the wait began, not when it
        // timed out.
        waitFor("screen state " + state + " (now " + PenguinCanvas.screenState + ")", new Condition() {
            public boolean holds() {
                return PenguinCanvas.screenState == state;
            }
        });
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test, and the interrupt flag is not set again.
            throw new AssertionError(e);
        }
    }

    static Display display() {
        return Display.getDisplay(AdHostMidlet.instance);
    }

    /** Runs on the emulator's event thread and waits until it has run. */
    static void onEventThread(final Runnable action) {
        // A one-element array lets the inner class set a flag that this method reads.
        final boolean[] done = new boolean[1];
        display().callSerially(new Runnable() {
            public void run() {
                try {
                    action.run();
                } finally {
                    // Setting the flag in finally ends the wait even when the action throws; the
                    // exception stays on the event thread.
                    done[0] = true;
                }
            }
        });
        waitFor("the event thread", new Condition() {
            public boolean holds() {
                return done[0];
            }
        });
    }

    /** Presses and releases a key on whatever the phone shows. */
    static void press(final int keyCode) {
        // The release comes at once, so only code that reacts in keyPressed sees this key; tap
        // keeps it held.
        hold(keyCode);
        release(keyCode);
    }

    static void hold(final int keyCode) {
        onEventThread(new Runnable() {
            public void run() {
                Object current = display().getCurrent();
                // Any screen other than the game canvas is cast to MenuScreen, so nothing else may
                // be current when a key is sent.
                if (current == AdHostMidlet.mainCanvas) {
                    AdHostMidlet.mainCanvas.keyPressed(keyCode);
                } else {
                    ((MenuScreen) current).keyPressed(keyCode);
                }
            }
        });
    }

    static void release(final int keyCode) {
        onEventThread(new Runnable() {
            public void run() {
                // Only the game canvas gets releases; menu screens react to the press alone.
                Object current = display().getCurrent();
                if (current == AdHostMidlet.mainCanvas) {
                    AdHostMidlet.mainCanvas.keyReleased(keyCode);
                }
            }
        });
    }

    /** Holds a key long enough for the game's next frames to see it. */
    static void tap(int keyCode) {
        hold(keyCode);
        sleep(120);
        release(keyCode);
    }

    /** Walks the player to x in play, closing the messages met on the way. */
    static void walkTo(int x) {
        // The direction is chosen once; when the player already stands at x, LEFT is held and
        // released at once.
        int key = PenguinCanvas.playerX < x ? RIGHT : LEFT;
        long end = System.currentTimeMillis() + 20000;
        hold(key);
        while (key == RIGHT ? PenguinCanvas.playerX < x : PenguinCanvas.playerX > x) {
            if (PenguinCanvas.screenState != 5 || System.currentTimeMillis() > end) {
                throw new AssertionError("stopped at x " + PenguinCanvas.playerX + " in state " + PenguinCanvas.screenState);
            }
            // FIRE closes the message while the move key stays held.
            if (PenguinCanvas.messageOpen) {
                press(FIRE);
            }
            sleep(10);
        }
        release(key);
    }

    /** From the main menu into play on level 0. */
    static void newGame() {
        press(FIRE);
        waitForState(13);
        press(FIRE);
        waitForState(5);
    }

    /**
     * From the main menu to the intro of a level: a new game, a walk into the explosive behind the start of level 0,
     * and the level changed on the life-lost screen before the level is loaded again.
     */
    static void toLevel(int level) {
        newGame();
        walkTo(20);
        // The explosive must be met at x 20 or beyond, since an earlier change of state makes
        // walkTo fail.
        waitForState(12);
        PenguinCanvas.level = level;
        // the key item of level 0 is still in place: the level jumped to starts without it
        PenguinCanvas.keyItemPresent = false;
        press(FIRE);
        waitForState(13);
    }

    /** Plays a level of the tests' kind to its exit: a walk to the right. */
    static void toExit() {
        hold(RIGHT);
        long end = System.currentTimeMillis() + 20000;
        // Any change of state ends the walk, not only the exit; callers wait for the state they
        // expect.
        while (PenguinCanvas.screenState == 5) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no exit reached, stopped at x " + PenguinCanvas.playerX);
            }
            if (PenguinCanvas.messageOpen) {
                press(FIRE);
            }
            sleep(10);
        }
        release(RIGHT);
    }

    /** Level 1: walks up to the standing enemy and knocks it out with a snowball. */
    static void shootStandingEnemy() {
        walkTo(200);
        sleep(300);
        tap(FIRE);
        waitFor("the standing enemy to fall", new Condition() {
            public boolean holds() {
                return PenguinCanvas.enemiesKilled[6] == 1;
            }
        });
    }

    /**
     * From the main menu to a mini-game: level 1 with the goal given, its enemy knocked out, played to the exit,
     * the results and the mini-game's rules closed.
     */
    static void toMiniGame(int goal, int state) {
        toLevel(1);
        // The goal is set on the intro, before play starts, so the level is played with it.
        PenguinCanvas.goalIndex = goal;
        PenguinCanvas.hasGoal = true;
        press(FIRE);
        waitForState(5);
        shootStandingEnemy();
        toExit();
        waitForState(6);
        waitFor("the goal on the results", new Condition() {
            public boolean holds() {
                return PenguinCanvas.goalReached;
            }
        });
        press(FIRE);
        waitForState(state);
        // The rules must already be open when the state is entered, because this is checked only
        // once.
        if (!PenguinCanvas.messageOpen) {
            throw new AssertionError("no rules shown");
        }
        press(FIRE);
    }

    /** From a level intro into play, then a pause back to the main menu, "new game" chosen. */
    static void quitToMenu() {
        press(FIRE);
        waitForState(5);
        press(SOFT_LEFT);
        waitForState(3);
        press(DOWN);
    }

    /** From the phone's start to the main menu, answering the sound prompt. */
    static void toMainMenu(int soundAnswer) {
        start();
        waitForState(19);
        press(soundAnswer);
        waitForState(1);
        press(FIRE);
        waitForState(3);
    }
}

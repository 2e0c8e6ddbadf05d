import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless phone inside the test JVM and presses its keys. */
final class Phone {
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
        Headless.main(new String[] {"--usesystemclassloader", "-d", "ali/device.xml", "AdHostMidlet"});
        waitFor("the game canvas", new Condition() {
            public boolean holds() {
                return AdHostMidlet.mainCanvas != null && display().getCurrent() == AdHostMidlet.mainCanvas;
            }
        });
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void waitForState(final int state) {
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
            throw new AssertionError(e);
        }
    }

    static Display display() {
        return Display.getDisplay(AdHostMidlet.instance);
    }

    /** Runs on the emulator's event thread and waits until it has run. */
    static void onEventThread(final Runnable action) {
        final boolean[] done = new boolean[1];
        display().callSerially(new Runnable() {
            public void run() {
                try {
                    action.run();
                } finally {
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
        hold(keyCode);
        release(keyCode);
    }

    static void hold(final int keyCode) {
        onEventThread(new Runnable() {
            public void run() {
                Object current = display().getCurrent();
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
                Object current = display().getCurrent();
                if (current == AdHostMidlet.mainCanvas) {
                    AdHostMidlet.mainCanvas.keyReleased(keyCode);
                }
            }
        });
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

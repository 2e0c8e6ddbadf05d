/*
 * Plays three mine games started by toMiniGame(16, 21). The first opens a cell, toggles a flag,
 * pauses and continues with everything restored, then flags every mine for the reveal points. The
 * second ends on opening a mine, and the third when its time runs out. Each ends with mineDone,
 * after which fire reaches state 13 on level 2. In mineCells an opened cell holds 0 to 8, a mine
 * 10, and a flag adds 100.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MineGameTest {
    /**
     * The raw key code sent to toggle a flag on the cursor cell.
     */
    private static final int FLAG = 48;

    private static void moveTo(int cell) {
        while (PenguinCanvas.mineCursor != cell) {
            Phone.press(Phone.RIGHT);
        }
    }

    /**
     * Scans from the given index on for a mine with no flag; a flagged one reads 110 and is
     * skipped, which is what moves the flagging loop forward.
     */
    private static int nextMine(int from) {
        for (int i = from; i < PenguinCanvas.mineCells.length; i++) {
            if (PenguinCanvas.mineCells[i] == 10) {
                return i;
            }
        }
        return -1;
    }

    private static void waitForEnd() {
        Phone.waitFor("the end of the mine game", new Phone.Condition() {
            public boolean holds() {
                return PenguinCanvas.mineDone;
            }
        });
    }

    private static void finish() {
        waitForEnd();
        Phone.press(Phone.FIRE);
        Phone.waitForState(13);
        assertEquals(2, PenguinCanvas.level);
    }

    @Test
    public void opensFlagsAndEndsOnAllMinesFlaggedOrOnAMine() {
        Phone.toMainMenu(Phone.SOFT_RIGHT);
        Phone.toMiniGame(16, 21);
        int score = PenguinCanvas.score;
        // Fire on cell 0 opens it for 10 points.
        Phone.press(Phone.FIRE);
        assertTrue(PenguinCanvas.mineCells[0] >= 0 && PenguinCanvas.mineCells[0] <= 8);
        assertEquals(score + 10, PenguinCanvas.score);

        int mine = nextMine(0);
        moveTo(mine);
        Phone.press(FLAG);
        assertEquals(110, PenguinCanvas.mineCells[mine]);
        Phone.press(FLAG);
        assertEquals(10, PenguinCanvas.mineCells[mine]);
        // A third press leaves the mine flagged, at 110, before the pause.
        Phone.press(FLAG);

        // a pause keeps the board, score and lives, and continue brings them back, also as at a new start of the app
        int[] board = (int[]) PenguinCanvas.mineCells.clone();
        score = PenguinCanvas.score;
        int lives = PenguinCanvas.lives;
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(3);
        // Overwriting these after the pause shows that continue brings back the saved values
        // rather than the live ones.
        PenguinCanvas.mineCells[mine] = 20;
        PenguinCanvas.score = 0;
        PenguinCanvas.lives = 0;
        AdHostMidlet.mainCanvas.mineTileSprite = null;
        Phone.press(Phone.FIRE);
        Phone.waitForState(21);
        assertArrayEquals(board, PenguinCanvas.mineCells);
        assertEquals(score, PenguinCanvas.score);
        assertEquals(lives, PenguinCanvas.lives);
        final Throwable[] failure = new Throwable[1];
        // A paint on the event thread, with any throwable caught, checks that the canvas draws
        // after its sprite was cleared.
        Phone.onEventThread(new Runnable() {
            public void run() {
                try {
                    AdHostMidlet.mainCanvas.paint(Image.createImage(240, 320).getGraphics());
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        });
        assertNull(failure[0]);

        // the reveal scores the n-th flagged mine once, (n + 1) * 10
        int revealPoints = 0;
        // board[i] % 100 == 10 counts mines flagged or not; three mines would give 20 + 30 + 40 =
        // 90.
        for (int i = 0, mines = 0; i < board.length; i++) {
            if (board[i] % 100 == 10) {
                revealPoints += (++mines + 1) * 10;
            }
        }
        score = PenguinCanvas.score;
        // Flags each unflagged mine in index order; the game ends once all are flagged.
        for (int next = nextMine(0); next != -1; next = nextMine(next)) {
            moveTo(next);
            Phone.press(FLAG);
        }
        waitForEnd();
        assertEquals(score + revealPoints, PenguinCanvas.score);
        finish();

        // the next mine game: opening a mine ends it
        Phone.quitToMenu();
        Phone.toMiniGame(16, 21);
        Phone.press(Phone.FIRE);
        moveTo(nextMine(0));
        // Fire on cell 0 first, then fire on the first mine ends the game with minesRevealed set.
        Phone.press(Phone.FIRE);
        assertTrue(PenguinCanvas.minesRevealed);
        finish();

        // and the next one ends when its time runs out
        Phone.quitToMenu();
        Phone.toMiniGame(16, 21);
        // The 200 left run out during the wait, and this end sets minesRevealed too.
        PenguinCanvas.timeLeft = 200;
        waitForEnd();
        assertTrue(PenguinCanvas.minesRevealed);
        finish();
    }
}

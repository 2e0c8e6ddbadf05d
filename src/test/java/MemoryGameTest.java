/*
 * Plays a memory game started by toMiniGame(1, 20). A mismatched pick leaves both cards and the
 * score unchanged, and a matching pick clears the cards for 20 points plus time. Clearing every
 * pair ends the game and leads on to level 2. A second game checks that its cursor starts on a
 * card. The helpers move only with right presses and find a card's partner by its value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MemoryGameTest {
    private static void moveTo(int card) {
        // The loop relies on right presses eventually reaching every index.
        while (PenguinCanvas.puzzleCursor != card) {
            Phone.press(Phone.RIGHT);
        }
    }

    private static void pick(int first, int second) {
        moveTo(first);
        Phone.press(Phone.FIRE);
        moveTo(second);
        Phone.press(Phone.FIRE);
    }

    /**
     * Returns the other index with the same value, or -1; callers pass only cards not yet cleared.
     */
    private static int pairOf(int card) {
        for (int i = 0; i < PenguinCanvas.puzzleCards.length; i++) {
            if (i != card && PenguinCanvas.puzzleCards[i] == PenguinCanvas.puzzleCards[card]) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void pairsScoreAndAddTimeWrongPairsTurnBackAndTheEndGoesOn() {
        Phone.toMainMenu(Phone.SOFT_RIGHT);
        Phone.toMiniGame(1, 20);
        int[] cards = PenguinCanvas.puzzleCards;

        int score = PenguinCanvas.score;
        // Card 1 serves as the wrong partner unless it matches card 0, in which case card 2 does;
        // each value forms one pair, so card 2 cannot match card 0 as well.
        int wrong = cards[0] == cards[1] ? 2 : 1;
        pick(0, wrong);
        // A third fire follows every pick, and the checks run after it.
        Phone.press(Phone.FIRE);
        assertTrue(cards[0] != -1979 && cards[wrong] != -1979);
        assertEquals(-1979, PenguinCanvas.firstPick);
        assertEquals(score, PenguinCanvas.score);

        // Letting some time run off first makes the time added by the pair measurable against the
        // value read next.
        Phone.sleep(200);
        int time = PenguinCanvas.timeLeft;
        pick(0, pairOf(0));
        Phone.press(Phone.FIRE);
        assertEquals(-1979, cards[0]);
        assertEquals(score + 20, PenguinCanvas.score);
        assertTrue(PenguinCanvas.timeLeft > time);

        for (int card = 1; card < cards.length; card++) {
            if (cards[card] != -1979) {
                pick(card, pairOf(card));
                Phone.press(Phone.FIRE);
            }
        }
        // Fourteen pairs at 20 each: card 0's pair was scored above, and the loop scores the rest.
        assertEquals(score + 14 * 20, PenguinCanvas.score);
        Phone.waitFor("the end of the memory game", new Phone.Condition() {
            public boolean holds() {
                return PenguinCanvas.puzzleDone;
            }
        });
        Phone.press(Phone.FIRE);
        Phone.waitForState(13);
        assertEquals(2, PenguinCanvas.level);

        // the next memory game starts with its cursor on the cards again
        Phone.quitToMenu();
        Phone.toMiniGame(1, 20);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // In the new game, right then fire makes a first pick at the cursor, so the cursor must
        // sit on a card index.
        assertEquals(PenguinCanvas.puzzleCursor, PenguinCanvas.firstPick);
        assertTrue(PenguinCanvas.firstPick >= 0);
    }
}

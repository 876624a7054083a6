/*
 * Checks HandEvaluator.evaluateHand on five- and thirteen-card hands: the returned bit mask of
 * kinds found, and per-kind rows of card positions with their counts. It also checks ShuffledRange
 * on a range of one value. Every evaluate call reuses the same rows and counts arrays, and each
 * assert reads them right after that call.
 */
package com.dalrevan.FairyTaleCard13Lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class HandEvaluatorTest {
    /**
     * Nine kind slots of 20 entries each; 20 is also passed as the row capacity.
     */
    private final int[][] rows = new int[9][20];
    private final int[] counts = new int[9];

    /** Card index = suit * 13 + rank; the hand size is also the searched hand type, as the game calls it. */
    private int evaluate(int... cards) {
        // The hand size goes in twice, as the card count and as the searched hand type.
        return new HandEvaluator().evaluateHand(cards, cards.length, cards.length, rows, counts, 20, new int[13], 0);
    }

    /**
     * For example, card(2, 5) = 2 * 13 + 5 = 31.
     */
    private static int card(int suit, int rank) {
        return suit * 13 + rank;
    }

    @Test
    public void fiveCardHandsReportTheirKindsAndListTheCardPositions() {
        // The pair's positions 0 and 1 end with -1, and slot 8 lists the unpaired positions.
        assertEquals("pair", 1 | 2, evaluate(card(0, 3), card(1, 3), card(2, 7), card(3, 9), card(0, 11)));
        assertEquals(1, counts[0]);
        assertArrayEquals(new int[] {0, 1, -1}, Arrays.copyOf(rows[0], 3));
        assertArrayEquals("singles", new int[] {2, 3, 4}, Arrays.copyOf(rows[8], counts[8]));

        assertEquals("flush", 1 | 32, evaluate(card(2, 0), card(2, 2), card(2, 5), card(2, 8), card(2, 11)));
        assertEquals(1, counts[3]);
        assertEquals(0, counts[4]);

        assertEquals("straight", 1 | 16, evaluate(card(0, 8), card(1, 5), card(2, 6), card(3, 7), card(0, 4)));
        assertEquals(1, counts[4]);
        // Position 4 holds rank 4, then positions 1, 2, 3 and 0 hold ranks 5 to 8.
        assertArrayEquals("in rank order", new int[] {4, 1, 2, 3, 0}, Arrays.copyOf(rows[4], 5));
        assertEquals(0, counts[3]);

        assertEquals("straight flush only", 1 | 256, evaluate(card(1, 2), card(1, 3), card(1, 4), card(1, 5), card(1, 6)));
        assertEquals(1, counts[7]);
        assertEquals(0, counts[3] + counts[4]);

        assertEquals("full house", 1 | 2 | 4 | 8 | 64, evaluate(card(0, 5), card(1, 5), card(2, 5), card(0, 9), card(3, 9)));
        assertEquals(1, counts[1]);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, Arrays.copyOf(rows[6], 5));
    }

    @Test
    public void thirteenCardHandsOfAllRanksOrOneSuitAreSpecial() {
        int[] allRanks = new int[13], oneSuit = new int[13];
        for (int r = 0; r < 13; r++) {
            // card(r % 4, r) spreads the ranks over all four suits, so no suit repeats thirteen
            // times.
            allRanks[r] = card(r % 4, r);
            oneSuit[r] = card(3, r);
        }
        assertEquals(512, evaluate(allRanks));
        assertEquals(1024, evaluate(oneSuit));
    }

    @Test
    public void fourOfAKindTakesKickersOnlyAsFarAsTheRowHolds() {
        // Four fives with nine other ranks as possible kickers; each entry is the four plus one
        // kicker, five positions.
        int[] hand = {card(0, 5), card(1, 5), card(2, 5), card(3, 5), card(0, 0), card(1, 1), card(2, 2),
            card(3, 3), card(0, 7), card(1, 8), card(2, 9), card(3, 11), card(0, 12)};
        evaluate(hand);
        assertEquals("20 entries hold four five-card sets", 4, counts[2]);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, Arrays.copyOf(rows[2], 5));
    }

    @Test
    public void aDrawOfOneValueRepeatsIt() {
        ShuffledRange one = new ShuffledRange();
        // A range from 0 to 0 holds one value, so every draw gives 0.
        one.initRange(0, 0);
        assertEquals(0, one.nextValue());
        assertEquals(0, one.nextValue());
    }
}

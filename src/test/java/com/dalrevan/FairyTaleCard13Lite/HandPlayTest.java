package com.dalrevan.FairyTaleCard13Lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.GameEngine;

/** The player's turn of a hand, the comparison, the score screen and the lobby's save. */
@RunWith(RobolectricTestRunner.class)
public class HandPlayTest {

    // Cards are suit * 13 + rank (rank 0 = ace). The player's valid rows: 4 7 9 / 2 3 4 7 9 (the
    // front's three are the middle's top three) / four kings and a jack.
    static final int[][] PLAYER = {{3, 19, 34}, {14, 28, 42, 45, 8}, {12, 25, 38, 51, 10}};
    // Seats 1 and 2 hold the same ranks (every row between them is a draw); seat 3 sweeps both.
    static final int[][][] SEATS = {
        {{1, 16, 32}, {2, 17, 31, 47, 23}, {4, 33, 48, 11, 24}},
        {{27, 29, 6}, {15, 30, 5, 21, 49}, {43, 7, 22, 37, 50}},
        {{0, 9, 36}, {40, 18, 44, 20, 46}, {13, 26, 39, 41, 35}}};

    GameStart.Host host;
    GameRenderer r;

    @Test
    public void playsAHandFromTheLobbyToTheNextHand() throws Exception {
        host = new GameStart.Host();
        r = host.renderer;
        writeSave(1000);
        until(() -> r.titleState == 20, 200);
        host.tapAfterPause(55, 100);
        host.tapAfterPause(55, 100); // continue
        until(() -> GameRenderer.subScreen == 10 && GameRenderer.phase == 1, 200);
        host.tapAfterPause(80, 265); // lobby: next hand
        until(() -> GameRenderer.stage == 12 && GameRenderer.subScreen == 2, 300);
        // Set while the deal screen shows, before the tap that skips it.
        r.handCards[0] = cards(PLAYER);
        for (int s = 1; s < 4; s++) {
            r.handCards[s] = cards(SEATS[s - 1]);
        }
        host.tapAfterPause(240, 160); // skip the deal
        until(() -> GameRenderer.subScreen == 7 && GameRenderer.phase == 1, 100);

        place(0, PLAYER[0]);
        // Three cards placed, 10 left in the hand.
        assertEquals(10, r.handCounts[0]);
        host.tapAfterPause(59, 199); // the front row again, nothing selected: give it back?
        // Phase 16 asks whether to give the row's cards back.
        assertEquals(16, GameRenderer.phase);
        host.tapAfterPause(406, 200); // yes
        until(() -> GameRenderer.phase == 1, 30);
        assertEquals(13, r.handCounts[0]);

        // A pair in front of a middle without one: refused, the cards come back.
        arrange(new int[] {3, 42, 14}, new int[] {19, 34, 28, 10, 12}, new int[] {8, 45, 25, 38, 51});
        host.tapAfterPause(406, 120); // check
        // Phase 6 shows the refusal; phase 1 follows once the cards are back.
        until(() -> GameRenderer.phase == 6, 20);
        until(() -> GameRenderer.phase == 1, 60);
        assertEquals(13, r.handCounts[0]);
        arrange(PLAYER);
        // Redo takes every placed card back into the hand.
        host.tapAfterPause(406, 200); // redo
        until(() -> GameRenderer.phase == 1, 20);
        assertEquals(13, r.handCounts[0]);
        arrange(PLAYER);
        host.tapAfterPause(406, 120); // check: accepted, the opponents arrange
        until(() -> GameRenderer.phase == 8, 60);
        // The opponents' rows as their arrangement (the AI picks one of two ways at random), so
        // that every row's comparison is known.
        for (int s = 1; s < 4; s++) {
            CardSprite.layouts[s] = rows(SEATS[s - 1]);
        }
        until(() -> GameRenderer.stage == 11 && GameRenderer.subScreen == 11, 1500);

        // Base points 13 / -8 / -8 / 3 (the draws between seats 1 and 2 move none), seat 3's two
        // sweeps +12 / -6 / -6; chips move by points x the rate 10.
        int[] chips = {1130, 860, 860, 1150};
        // 1000 + 13 * 10 = 1130; seats 1 and 2 get -8 - 6 = -14, so 860; seat 3 gets 3 + 12 = 15,
        // so 1150. The moves add up to zero.
        boolean[] tables = new boolean[12];
        // Each round runs 30 frames and notes the phase, so each score table seen is recorded.
        for (int i = 0; i < 40 && GameRenderer.subScreen == 11; i++) {
            tables[GameRenderer.phase] = true;
            for (int f = 0; f < 30; f++) {
                host.frame();
            }
            // The screen also goes on by itself: a tap that came after it would press the lobby's
            // button below.
            Thread.sleep(160);
            host.frame();
            if (GameRenderer.subScreen == 11) {
                // Taps only while the score screen is still up.
                host.tap(50, 292);
            }
        }
        // Phases 0, 2 and 4 are the three tables.
        assertTrue("base, bonus and totals", tables[0] && tables[2] && tables[4]);
        assertEquals(10, GameRenderer.subScreen);
        assertArrayEquals(chips, GameRenderer.seatChips);
        until(() -> GameRenderer.phase == 1, 100);
        host.tapAfterPause(400, 265); // lobby: save and play on
        until(() -> GameRenderer.stage == 12, 100);
        byte[] saved = new byte[223];
        GameEngine.initFile("FTCS13");
        GameEngine.readFile(saved, 223);
        assertEquals(40, saved[0]);
        for (int i = 0; i < 4; i++) {
            // The lobby stores each seat's chips at 13 + 4 * seat, the offsets writeSave uses.
            assertEquals(chips[i], GameEngine.readInt32(saved, 13 + 4 * i));
        }
    }

    @Test
    public void aRowOfTwoPairsShowsTheLowerPairFirstWhicheverWasPlacedFirst() {
        // 9 9 3 3 J and 3 3 9 9 J, as the comparison screen orders a row.
        int[][] rows = {{22, 35, 29, 42, 10}, {3, 16, 48, 9, 10}};
        for (int row = 0; row < 2; row++) {
            // rankHand orders the row in place; % 13 then drops the suit to compare ranks only.
            CardHelper.rankHand(rows, row, 5);
            for (int i = 0; i < 5; i++) {
                rows[row][i] %= 13;
            }
            assertArrayEquals(new int[] {3, 3, 9, 9, 10}, rows[row]);
        }
    }

    @Test
    public void anEmptyCardSlotIsSkippedWhenCardsAreDrawn() throws Exception {
        host = new GameStart.Host();
        // Passes if drawing does not throw on the null slot.
        CardSprite.drawCards(GameRenderer.canvas, GameRenderer.imageBank, new CardSprite[] {null, new CardSprite()}, 0, 2);
    }

    /**
     * Flattens the rows in order; they must hold 13 cards in all (3 + 5 + 5).
     */
    static int[] cards(int[][] rows) {
        int[] hand = new int[13];
        int n = 0;
        for (int[] row : rows) {
            for (int card : row) {
                hand[n++] = card;
            }
        }
        return hand;
    }

    /**
     * The three-card front row is padded with zeros to five.
     */
    static int[][] rows(int[][] rows) {
        int[][] layout = new int[3][5];
        for (int row = 0; row < 3; row++) {
            System.arraycopy(rows[row], 0, layout[row], 0, rows[row].length);
        }
        return layout;
    }

    /** The FTCS13 record the lobby writes: opponents 0-2, every seat with the given chips. */
    static void writeSave(int chips) {
        byte[] b = new byte[223];
        b[0] = 40;
        for (int i = 0; i < 3; i++) {
            GameEngine.writeInt32(i, b, 1 + 4 * i);
        }
        for (int i = 0; i < 4; i++) {
            GameEngine.writeInt32(chips, b, 13 + 4 * i);
        }
        GameEngine.writeInt32(1000, b, 149);
        GameEngine.writeInt32(10, b, 153);
        for (int i = 0; i < 14; i++) {
            // Entries 0..10 hold characters 3..13, so none repeats the three seated opponents
            // 0..2.
            GameEngine.writeInt32(i < 11 ? i + 3 : 99, b, 167 + 4 * i);
        }
        GameEngine.initFile("FTCS13");
        GameEngine.writeFile(b, 223);
    }

    void arrange(int[]... rows) throws InterruptedException {
        for (int row = 0; row < 3; row++) {
            place(row, rows[row]);
        }
        // With all three rows filled, phase 15 waits for the check or the redo.
        assertEquals(15, GameRenderer.phase);
        until(() -> GameRenderer.subPhase == 1, 5);
    }

    /** Touches the given cards of the hand, then the row's place. */
    void place(int row, int[] cards) throws InterruptedException {
        int[][] zones = {{59, 199}, {208, 184}, {388, 199}};
        for (int card : cards) {
            int i = 0;
            while (r.handCards[0][i] != card) {
                i++;
            }
            // A plain tap: drag waits out the double-tap window itself.
            host.tap(GameRenderer.tableCards[i].posX + 10, GameRenderer.tableCards[i].posY + 40);
        }
        host.tap(zones[row][0], zones[row][1]);
        // Phase 1 after a row, or 15 once all thirteen cards are placed.
        until(() -> GameRenderer.phase == 1 || GameRenderer.phase == 15, 5);
        for (int card : cards) {
            // layouts[0] holds the player's rows.
            assertTrue("placed in row " + row, contains(CardSprite.layouts[0][row], card));
        }
    }

    static boolean contains(int[] row, int card) {
        for (int c : row) {
            if (c == card) {
                return true;
            }
        }
        return false;
    }

    void until(BooleanSupplier done, int frames) {
        for (int i = 0; i < frames && !done.getAsBoolean(); i++) {
            host.frame();
        }
        assertTrue("state not reached by frame " + host.frame, done.getAsBoolean());
    }
}

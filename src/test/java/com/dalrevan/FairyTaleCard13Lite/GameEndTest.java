package com.dalrevan.FairyTaleCard13Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.GameEngine;

/**
 * The game ends: from a saved story (continue on the title) one hand ends it, through the score
 * screen, in game over, in the final ranking and the ending, or, in a free-mode game, back at the
 * title.
 */
@RunWith(RobolectricTestRunner.class)
public class GameEndTest {

    private GameStart.Host host;

    @Before
    public void start() throws Exception {
        host = new GameStart.Host();
    }

    /**
     * Writes FTCS13 as the lobby saves it at the last stage (11) with all 14 story opponents
     * drawn (counter 14): seats hold characters 0..2, chips per seat, start score 1000, rate 10.
     */
    private static void save(int[] chips, boolean free) {
        // Layout: 1..12 the three seated characters, 13..28 the four seats' chips, 149 start
        // score, 153 rate, 157 stage, 165 free flag, 166 the counter, 167..222 fourteen ints (167
        // + 14 * 4 = 223, the record's end).
        byte[] b = new byte[223];
        b[0] = 40;
        for (int i = 0; i < 3; i++) {
            GameEngine.writeInt32(i, b, 1 + i * 4);
        }
        for (int i = 0; i < 4; i++) {
            GameEngine.writeInt32(chips[i], b, 13 + i * 4);
        }
        GameEngine.writeInt32(1000, b, 149);
        GameEngine.writeInt32(10, b, 153);
        GameEngine.writeInt32(11, b, 157);
        b[165] = (byte) (free ? 1 : 0);
        b[166] = 14;
        for (int i = 0; i < 14; i++) {
            GameEngine.writeInt32(99, b, 167 + i * 4);
        }
        GameEngine.initFile("FTCS13");
        GameEngine.writeFile(b, 223);
    }

    /** Runs frames until the screen is stage/subScreen (and phase, subPhase unless -1), then `more`. */
    private void until(int stage, int subScreen, int phase, int sub, int more) {
        // A phase or sub of -1 matches any value; after 3000 frames only stage and subScreen are
        // asserted.
        for (int i = 0; i < 3000 && !(GameRenderer.stage == stage && GameRenderer.subScreen == subScreen
                && (phase < 0 || GameRenderer.phase == phase) && (sub < 0 || GameRenderer.subPhase == sub)); i++) {
            host.frame();
        }
        // The extra frames let the reached screen run on, for example 40 so the ranking's actors
        // are placed.
        for (int i = 0; i < more; i++) {
            host.frame();
        }
        assertEquals("stage", stage, GameRenderer.stage);
        assertEquals("subScreen", subScreen, GameRenderer.subScreen);
    }

    /**
     * Continues the save from the title and starts the hand in the lobby. The shuffled deal is
     * then swapped for a fixed one: seat `dragon` gets one card of every rank (a whole-hand
     * special), seat 0 gets `seat0` unless it is that seat, the others the rest in order.
     */
    private void continueToHand(int[] seat0, int dragon) throws Exception {
        // host.frame counts from the host's start, so this waits at most 200 frames in all.
        while (host.frame < 200 && !(GameRenderer.stage == 10 && host.renderer.titleState == 20)) {
            host.frame();
        }
        // The first tap selects continue, the second confirms it.
        host.tapAfterPause(55, 100);
        host.tapAfterPause(55, 100);
        until(11, 10, 1, -1, 0);
        host.tapAfterPause(80, 250);
        until(12, 2, -1, -1, 0);
        // Cards taken by seat 0 are marked so no seat is dealt them twice.
        boolean[] used = new boolean[52];
        int[][] hands = new int[4][13];
        for (int k = 0; seat0 != null && k < 13; k++) {
            hands[0][k] = seat0[k];
            used[seat0[k]] = true;
        }
        // For each rank k the dragon seat takes the lowest suit still free: with 4, 17 and 30 held
        // by seat 0, rank 4 gives 3 * 13 + 4 = 43.
        for (int k = 0; k < 13; k++) {
            int s = 0;
            while (used[s * 13 + k]) {
                s++;
            }
            hands[dragon][k] = s * 13 + k;
            used[s * 13 + k] = true;
        }
        int card = 0;
        // Seats other than 0 and the dragon take the free cards in ascending order.
        for (int seat = 1; seat < 4; seat++) {
            for (int k = 0; seat != dragon && k < 13; k++) {
                while (used[card]) {
                    card++;
                }
                hands[seat][k] = card++;
            }
        }
        for (int seat = 0; seat < 4; seat++) {
            // Copied into the renderer's own arrays while the deal screen (12/2) shows, before the
            // tap that skips it.
            System.arraycopy(hands[seat], 0, host.renderer.handCards[seat], 0, 13);
        }
        host.tapAfterPause(240, 160);
        until(12, 7, 1, -1, 0);
    }

    /** Places the given cards of the hand into row `row` (3, 5 and 5 cards). */
    private void place(int row, int... cards) throws Exception {
        GameRenderer r = host.renderer;
        for (int c : cards) {
            int i = 0;
            while (r.handCards[0][i] != c) {
                i++;
            }
            // The card's place in the hand picks its sprite; the tap lands 10 right of and 40
            // below the sprite's corner.
            host.tapAfterPause(GameRenderer.tableCards[i].posX + 10, GameRenderer.tableCards[i].posY + 40);
        }
        // Tap points of the front, middle and back rows.
        int[][] zones = {{59, 199}, {208, 184}, {388, 199}};
        host.tapAfterPause(zones[row][0], zones[row][1]);
    }

    @Test
    public void storyEndsInRankingAndEnding() throws Exception {
        save(new int[] {1, 1, 1, 1}, false);
        continueToHand(null, 0);
        until(11, 11, 0, -1, 0);
        host.tapAfterPause(433, 292);
        until(11, 14, -1, 3, 40);
        // The player's record (character 15) heads the ranking.
        assertEquals(15, host.renderer.actors[0].characterNum);
        host.tapAfterPause(240, 160);
        until(13, 0, -1, -1, 0);
        until(13, 1, -1, -1, 0);
        // The flag is set only by the tap on the ending's second screen and is then stored as byte
        // 3 of cfg.
        assertTrue(!GameRenderer.storyCleared);
        host.tapAfterPause(240, 160);
        until(5, 2, -1, -1, 2);
        assertEquals(20, host.renderer.titleState);
        assertTrue(GameRenderer.storyCleared);
        byte[] cfg = Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "cfg").toPath());
        assertEquals(1, cfg[3]);
    }

    @Test
    public void freeModeEndsAtTheTitle() throws Exception {
        save(new int[] {1, 1, 1, 1}, true);
        continueToHand(null, 0);
        until(11, 11, 0, -1, 0);
        host.tapAfterPause(433, 292);
        until(11, 11, 4, 3, 0);
        until(5, 11, -1, -1, 2);
        assertEquals(20, host.renderer.titleState);
        // A free-mode game leaves the player's record (row 14) at 0.
        assertEquals(0, GameRenderer.characterRecords[14][0]);
    }

    @Test
    public void playerBrokeIsGameOver() throws Exception {
        // The player holds one chip, so losing the hand leaves seat 0 at zero or below.
        save(new int[] {1, 1000, 1000, 1000}, false);
        // A valid arrangement for the player; seat 1 gets the one-card-of-every-rank hand.
        continueToHand(new int[] {4, 17, 30, 5, 18, 31, 7, 20, 6, 19, 32, 8, 21}, 1);
        place(0, 4, 17, 30);
        place(1, 5, 18, 31, 7, 20);
        place(2, 6, 19, 32, 8, 21);
        until(12, 7, 15, -1, 0);
        // Check: the arrangement is accepted and the hand is compared.
        host.tapAfterPause(406, 120);
        until(11, 11, 0, -1, 0);
        host.tapAfterPause(433, 292);
        until(11, 12, -1, 2, 40);
        assertTrue(GameRenderer.seatChips[0] <= 0);
        host.tapAfterPause(240, 160);
        until(5, 12, -1, -1, 2);
        assertEquals(20, host.renderer.titleState);
    }
}

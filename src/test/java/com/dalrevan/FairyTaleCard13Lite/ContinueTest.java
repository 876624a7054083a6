package com.dalrevan.FairyTaleCard13Lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.GameEngine;

/** The title's "continue": the saved lobby, the "no save data" box, and the cfg settings bytes. */
@RunWith(RobolectricTestRunner.class)
public class ContinueTest {

    /** Taps, then lets 160 ms pass on a frame: the input takes a press again only after 150 ms. */
    private static void tap(GameStart.Host host, int x, int y) throws Exception {
        host.tap(x, y);
        // 160 ms is past the 150 ms the input needs before it takes a press again.
        Thread.sleep(160);
        host.frame();
    }

    private static void runTo(GameStart.Host host, int stage, int subScreen, int phase) {
        // Capped at 600 frames, so a state that never comes ends in the asserts rather than a
        // hang.
        int limit = host.frame + 600;
        while (host.frame < limit && !(GameRenderer.stage == stage && GameRenderer.subScreen == subScreen && GameRenderer.phase == phase)) {
            host.frame();
        }
    }

    /** From the logo to the title menu, then picks the item at y with a select and a confirm tap. */
    private static void titleItem(GameStart.Host host, int y) throws Exception {
        // The title menu must be up before the taps, or they land on the logo.
        while (host.frame < 200 && host.renderer.titleState != 20) {
            host.frame();
        }
        // The first tap selects the item, and the second confirms it.
        tap(host, 55, y);
        tap(host, 55, y);
        // The confirmed button bounces for four frames before its item starts.
        for (int i = 0; i < 4; i++) {
            host.frame();
        }
    }

    @Test
    public void continueOpensTheSavedLobby() throws Exception {
        // The record as the lobby's save writes it (FTCS13, 223 bytes, tag '(').
        byte[] record = new byte[223];
        // Byte 0 is the tag, 40 ('(').
        record[0] = 40;
        // The 41 ints take bytes 1..164. Byte 166 is the deck position, and the 14 order ints take
        // 167..222, which ends the 223 bytes.
        int[] ints = new int[41];
        // Ints 0..2 are seats and 3..6 chips; the rest stay 0 except 37..40.
        int[] seats = {8, 7, 13}, chips = {1500, 700, 1200, 600};
        System.arraycopy(seats, 0, ints, 0, 3);
        System.arraycopy(chips, 0, ints, 3, 4);
        ints[37] = 2000; // start score option
        ints[38] = 5;    // rate option
        ints[39] = 1;    // stage
        ints[40] = 2;    // round
        for (int i = 0; i < 41; i++) {
            GameEngine.writeInt32(ints[i], record, 1 + i * 4);
        }
        record[166] = 6; // deck position
        int[] order = {99, 99, 99, 99, 99, 99, 1, 0, 10, 12, 9, 6, 5, 11};
        for (int i = 0; i < 14; i++) {
            GameEngine.writeInt32(order[i], record, 167 + i * 4);
        }

        GameStart.Host host = new GameStart.Host();
        // The save is written straight into the file the lobby loads from.
        GameEngine.initFile("FTCS13");
        GameEngine.writeFile(record, 223);
        titleItem(host, 100);
        // Phase 1 is where the lobby's buttons wait for input.
        runTo(host, 11, 10, 1);

        assertEquals("lobby", 11, GameRenderer.stage);
        assertEquals(10, GameRenderer.subScreen);
        assertEquals("its buttons wait", 1, GameRenderer.phase);
        assertTrue(host.renderer.loadFromSave);
        assertArrayEquals(seats, GameRenderer.opponentIds);
        assertArrayEquals(chips, GameRenderer.seatChips);
        assertEquals(2000, host.renderer.stakeSettings.startScore);
        assertEquals(5, host.renderer.stakeSettings.rate);
        assertEquals(1, GameRenderer.storyStage);
        assertEquals(2, GameRenderer.roundIndex);
        assertEquals(6, GameRenderer.opponentCursor);
        // The order comes back unchanged, entry for entry.
        assertArrayEquals(order, GameRenderer.opponentOrder);

        // Leaving the lobby goes on to the next hand in stage 12.
        tap(host, 80, 260);
        runTo(host, 12, 0, 0);
        assertEquals("the next hand", 12, GameRenderer.stage);
    }

    @Test
    public void noSaveShowsTheBoxAndReturnsToTheTitle() throws Exception {
        GameStart.Host host = new GameStart.Host();
        titleItem(host, 100);
        assertEquals(11, GameRenderer.stage);
        assertEquals(10, GameRenderer.subScreen);
        // Phase 4 shows the box instead of loading.
        assertEquals("no save data", 4, GameRenderer.phase);
        while (host.frame < 600 && !(host.renderer.titleOverlayOpen && host.renderer.titleState == 20)) {
            host.frame();
        }
        assertEquals("title menu", 20, host.renderer.titleState);
        assertTrue("main menu", host.renderer.atTitle);
    }

    /** Each start is a new process: the settings bytes and the file flags start as declared. */
    private static GameStart.Host start() throws Exception {
        // Statics outlive a Host in one JVM, so they are set back to what a new process would
        // have.
        GameEngine.fileFlags = 0;
        // These are the same declared bytes every time, so only what was saved to cfg can change
        // the next start.
        System.arraycopy(new byte[] {1, -1, 3, 0}, 0, GameRenderer.configBytes, 0, 4);
        return new GameStart.Host();
    }

    @Test
    public void settingsBytesLastFromOneStartToTheNext() throws Exception {
        start();
        // A first start that changed nothing must leave the same settings to the second.
        GameStart.Host host = start();
        assertTrue("music on", host.renderer.soundOn);
        assertEquals(3, host.renderer.musicVolume);

        // Title item 3: settings; music off (key 10), then save (key 11).
        titleItem(host, 220);
        // titleState 96 is the settings screen.
        while (host.frame < 600 && host.renderer.titleState != 96) {
            host.frame();
        }
        host.frame();
        tap(host, 340, 132);
        tap(host, 101, 261);
        assertFalse(host.renderer.soundOn);

        host = start();
        // Read from the saved cfg when the game starts.
        assertFalse("music off read at start", host.renderer.soundOn);
        assertEquals(3, host.renderer.musicVolume);
        assertFalse(GameRenderer.storyCleared);
    }
}

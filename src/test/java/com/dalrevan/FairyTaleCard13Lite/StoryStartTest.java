package com.dalrevan.FairyTaleCard13Lite;

import static com.dalrevan.FairyTaleCard13Lite.GameStart.Host.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 9: a new story runs from the title menu, tap by tap, to the first hand on the table. */
@RunWith(RobolectricTestRunner.class)
public class StoryStartTest {
    private GameStart.Host host;

    /** From the start to the story intro's first page; returns its text window. */
    private GameState toTheIntro() throws Exception {
        host = new GameStart.Host();
        // Read once, so the checks below assume gameState stays the same object for the whole run.
        GameState window = GameRenderer.gameState;
        host.await("title menu", () -> GameRenderer.stage == 10 && host.renderer.titleState == 20);
        host.tapAfterPause(55, 40); // "new story"
        host.await("story intro, first page shown", () -> at(11, 0) && host.renderer.introStep == 6 && (window.flags & 0x4000000) != 0);
        return window;
    }

    @Test
    public void newStoryRunsToThePlayersTurn() throws Exception {
        GameState window = toTheIntro();
        GameRenderer r = host.renderer;
        assertEquals(0, window.startIndex);

        host.tapAfterPause(438, 220); // the page key: next page, then the text's end closes the window
        assertTrue("the page turned", window.startIndex > 0);
        assertTrue("the window closed", (window.flags & 0x1000000) != 0);
        assertTrue(at(11, 0));

        host.tapAfterPause(441, 25); // leave the intro
        host.await("stake screen ready", () -> at(11, 1) && GameRenderer.subPhase == 0);
        // Both stake values come from the tables, indexed by the current story stage.
        assertEquals(CardTables.startScores[GameRenderer.storyStage], r.stakeSettings.startScore);
        assertEquals(CardTables.scoreRates[GameRenderer.storyStage], r.stakeSettings.rate);

        host.tapAfterPause(300, 235); // start
        host.await("lobby", () -> at(11, 10) && GameRenderer.phase == 1);
        // Each of the four seats starts with the stake screen's start score, in seatChips and in
        // its actor alike.
        for (int seat = 0; seat < 4; seat++) {
            assertEquals(r.stakeSettings.startScore, GameRenderer.seatChips[seat]);
            assertEquals(r.stakeSettings.startScore, GameRenderer.actors[seat].chipCount);
        }

        host.tapAfterPause(80, 265); // continue
        host.await("hand setup", () -> at(12, 0));
        host.await("hand banner", () -> at(12, 1));
        host.await("deal", () -> at(12, 2));
        host.tapAfterPause(240, 160); // skip the deal
        host.await("player's turn", () -> at(12, 7));
        // The player's hand, at index 0, holds 13 cards at the first turn.
        assertEquals(13, r.handCounts[0]);
    }

    @Test
    public void aTextCodeTheWindowDoesNotKnowIsPassedOver() throws Exception {
        GameState window = toTheIntro();
        window.text = "a%Zb";
        // Both indexes go back to 0, so drawing starts at the first character of the text.
        window.startIndex = 0;
        window.readIndex = 0;
        window.flags = (window.flags & ~0x4000000) | 0x20000; // the whole text at once
        // Drawing runs on a daemon thread with a 10 s join. A loop stuck on the unknown code then
        // fails the assertion instead of hanging the run, and the stuck thread does not keep the
        // JVM alive.
        Thread draw = new Thread(host.renderer::drawDialog);
        draw.setDaemon(true);
        draw.start();
        draw.join(10000);
        assertFalse("the window still drawing", draw.isAlive());
        assertTrue("the text's end reached", (window.flags & 0x10000000) != 0);
    }
}

package com.dalrevan.FairyTaleCard13Lite;

import static com.dalrevan.FairyTaleCard13Lite.GameStart.Host.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 9: a new story runs from the title menu, tap by tap, to the first hand on the table. */
@RunWith(RobolectricTestRunner.class)
public class StoryStartTest {
    private GameStart.Host host;

    @Test
    public void newStoryRunsToThePlayersTurn() throws Exception {
        host = new GameStart.Host();
        GameRenderer r = host.renderer;
        GameState window = GameRenderer.dataStore;
        host.await("title menu", () -> GameRenderer.stage == 10 && r.gameState2 == 20);
        host.tapAfterPause(55, 40); // "new story"
        host.await("story intro, first page shown", () -> at(11, 0) && r.fxTimer == 6 && (window.flags & 0x4000000) != 0);
        assertEquals(0, window.startIndex);

        host.tapAfterPause(438, 220); // the page key: next page, then the text's end closes the window
        assertTrue("the page turned", window.startIndex > 0);
        assertTrue("the window closed", (window.flags & 0x1000000) != 0);
        assertTrue(at(11, 0));

        host.tapAfterPause(441, 25); // leave the intro
        host.await("stake screen ready", () -> at(11, 1) && GameRenderer.subPhase == 0);
        assertEquals(CardTables.intTableB[GameRenderer.currentCard], r.cardDeck.rank);
        assertEquals(CardTables.intTableC[GameRenderer.currentCard], r.cardDeck.suit);

        host.tapAfterPause(300, 235); // start
        host.await("lobby", () -> at(11, 10) && GameRenderer.phase == 1);
        for (int seat = 0; seat < 4; seat++) {
            assertEquals(r.cardDeck.rank, GameRenderer.cardTimers[seat]);
            assertEquals(r.cardDeck.rank, GameRenderer.actors[seat].variant);
        }

        host.tapAfterPause(80, 265); // continue
        host.await("hand setup", () -> at(12, 0));
        host.await("hand banner", () -> at(12, 1));
        host.await("deal", () -> at(12, 2));
        host.tapAfterPause(240, 160); // skip the deal
        host.await("player's turn", () -> at(12, 7));
        assertEquals(13, r.cardState[0]);
    }
}

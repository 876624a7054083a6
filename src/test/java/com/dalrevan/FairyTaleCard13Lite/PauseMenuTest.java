package com.dalrevan.FairyTaleCard13Lite;

import static com.dalrevan.FairyTaleCard13Lite.GameStart.Host.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.GameEngine;

/** Issue 13: the pause menu in a hand (resume, settings, help, title) and the title's settings. */
@RunWith(RobolectricTestRunner.class)
public class PauseMenuTest {
    private GameStart.Host host;

    /** The pause key (top right in a hand), then a pause-menu item: a first tap marks it, a second opens it. */
    private void pauseAndChoose(int itemY) throws InterruptedException {
        host.tapAfterPause(443, 25);
        host.await("pause menu", () -> at(12, 8) && host.renderer.pauseMenuStep == 10);
        host.tapAfterPause(90, itemY);
        // Resume, at y 82, opens on a single tap; every other item here takes the mark-then-open
        // pair.
        if (itemY != 82) {
            host.tapAfterPause(90, itemY);
        }
    }

    @Test
    public void pauseMenuAndSettings() throws Exception {
        host = new GameStart.Host();
        GameRenderer r = host.renderer;
        host.await("title menu", () -> GameRenderer.stage == 10 && r.titleState == 20);
        host.tapAfterPause(55, 40); // new story
        host.await("story intro", () -> at(11, 0) && r.introStep == 6 && (GameRenderer.gameState.flags & 0x4000000) != 0);
        host.tapAfterPause(438, 220);
        host.tapAfterPause(441, 25);
        host.await("stake screen", () -> at(11, 1) && GameRenderer.subPhase == 0);
        host.tapAfterPause(300, 235);
        host.await("lobby", () -> at(11, 10) && GameRenderer.phase == 1);
        host.tapAfterPause(80, 265);
        host.await("deal", () -> at(12, 2));
        host.tapAfterPause(240, 160);
        host.await("player's turn", () -> at(12, 7) && GameRenderer.phase == 1);
        // Kept so the resume check can show that the turn comes back at the same sub-phase.
        int subPhase = GameRenderer.subPhase;

        pauseAndChoose(142); // settings
        host.await("settings", () -> at(12, 18) && r.settingsStep == 10);
        host.tapAfterPause(340, 132); // music off
        assertFalse(r.soundOn);
        host.tapAfterPause(200, 195); // volume slider: x 200 is step 109, level 109 / (375 / max)
        // Integer division: with a stream maximum of 15, 375 / 15 = 25 and 109 / 25 = 4.
        int level = 109 / (375 / FairyTaleCard13Lite.audioManager.getStreamMaxVolume(3));
        assertEquals(level, FairyTaleCard13Lite.audioManager.getStreamVolume(3));
        host.tapAfterPause(101, 261); // save
        host.await("back in the hand", () -> at(12, 7));
        // The saved cfg holds the music flag in byte 0 (0 after music off) and the volume level in
        // byte 2.
        byte[] cfg = new byte[4];
        GameEngine.initFile("cfg");
        GameEngine.readFile(cfg, 4);
        assertEquals(0, cfg[0]);
        assertEquals(level, cfg[2]);

        pauseAndChoose(202); // help
        host.await("help", () -> at(11, 15) && r.messageStep == 10);
        host.tapAfterPause(25, 260); // scroll down
        // One scroll step moves a single line, or none when the help has no lines.
        assertEquals(Math.min(1, r.helpLineCount), r.helpScrollLine);
        host.tapAfterPause(430, 250); // close
        host.await("back in the hand", () -> at(12, 7));

        pauseAndChoose(82); // resume
        host.await("back in the hand", () -> at(12, 7));
        assertEquals(subPhase, GameRenderer.subPhase);
        assertEquals(1, GameRenderer.phase);

        pauseAndChoose(262); // back to the title
        host.await("title menu", () -> r.titleState == 20 && r.atTitle);

        host.tapAfterPause(55, 220); // title menu: settings
        // The first tap selects the settings button and the second opens it.
        host.tapAfterPause(55, 220);
        host.await("title settings", () -> r.titleState == 96 && r.settingsStep == 10);
        host.tapAfterPause(180, 132); // music on
        assertTrue(r.soundOn);
        // Restore reloads the saved settings, and those were saved with music off during the hand.
        host.tapAfterPause(384, 261); // restore and close: music off again, as saved
        host.await("title menu", () -> r.titleState == 20);
        assertFalse(r.soundOn);
    }
}

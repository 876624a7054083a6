/*
 * Starts the app through GameStart.Host and runs frames until the logo has handed over to the
 * title menu, stage 10 with titleState 20.
 */
package com.dalrevan.FairyTaleCard13Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs, each run through the activity and GameRenderer as the program joins them. */
@RunWith(RobolectricTestRunner.class)
public class GameFlowTest {

    @Test
    public void logoRunsToTheTitleMenu() throws Exception {
        GameStart.Host host = new GameStart.Host();
        assertEquals(0, GameRenderer.stage);
        // The 200-frame cap keeps a stalled logo from looping forever; it then fails on the
        // asserts below.
        while (host.frame < 200 && !(GameRenderer.stage == 10 && host.renderer.titleState == 20)) {
            host.frame();
        }
        assertEquals(10, GameRenderer.stage);
        assertEquals(20, host.renderer.titleState);
        assertTrue("the logo hands over to the title", host.renderer.isLoaded());
    }
}

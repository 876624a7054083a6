package com.dalrevan.FairyTaleCard13Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.util.GlCanvas;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuScreenTest {
    /**
     * A field, so JUnit builds a fresh MenuScreen for each test; within one test the same screen
     * is reused.
     */
    private final MenuScreen screen = new MenuScreen();

    @Before
    public void logicalScreenWithoutGl() {
        GlCanvas.logicalWidth = 480;
        GlCanvas.logicalHeight = 320;
        MenuScreen.renderer = new GlCanvas();   // gl == null: fills return before drawing
    }

    /** Runs frames as the game does (update, then draw) and returns the frame whose update reports the end. */
    private int framesUntilDone(int mode) {
        screen.initMode(mode);
        // Counting from 1 makes the result the frame whose update ended; -1 means no end within
        // 999 frames.
        for (int frame = 1; frame < 1000; frame++) {
            if (screen.update()) {
                return frame;
            }
            screen.draw();
        }
        return -1;
    }

    @Test
    public void curtainEndsThroughDrawOnly() {
        screen.initMode(5);
        // Updates alone never end the curtain, because its opening advances only in draw.
        for (int frame = 0; frame < 200; frame++) {
            assertFalse(screen.update());
        }
        // One frame sets the curtain up, then it opens 6 px a frame up to (32-10)*(480/32-1) = 308.
        assertEquals(54, framesUntilDone(5));
        assertEquals(308, screen.offset);
    }

    @Test
    public void squareGridsAndRaggedWipesEndInTheirTerminalMode() {
        // mode, frame of the end, terminal mode
        int[][] cases = {{2, 42, 11}, {3, 5, 10}, {14, 20, 10}};
        // One screen serves every case, so initMode must clear whatever the previous case left,
        // released arrays included.
        for (int[] c : cases) {
            assertEquals("mode " + c[0], c[1], framesUntilDone(c[0]));
            assertEquals(c[2], screen.mode);
            assertNull("arrays released", screen.rowProgress);
            assertTrue("stays done", screen.update());
        }
    }
}

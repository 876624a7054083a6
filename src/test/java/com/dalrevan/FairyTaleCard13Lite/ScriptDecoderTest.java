/*
 * Drives ScriptDecoder.step on a hand-built script and on the shipped ACT.bin, checking the
 * ScriptState fields that each step leaves behind. Both tests set the static ScriptDecoder.data
 * before creating a decoder, so the decoder reads whichever table was set last.
 */
package com.dalrevan.FairyTaleCard13Lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.util.GameEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScriptDecoderTest {

    @Test
    public void stepsSetCommandsRepeatsThenSwitchesBaseAndRestarts() {
        ScriptDecoder.data = new byte[] {
            1, 0, 0, 0,                 // P = 1; pos 0 table at 2P+2+0 = 4
            4, 0, 27, 0,                // base 0 at 4+4 = 8, base 1 at 4+27 = 31
            3, 0, 7, 16, 24,  4, 0, 2,  21, 0,  5, 0, 3,  127, 0,  4, 0, 5,  127, 0,  112, 0, 1,
            4, 0, 9,  127, 0,  4, 0, 1,  127, 0,  119, 0};
        // One state carries across all 13 ticks. The frame after each step is recorded, so the
        // repeat timing and the base switch show in a single array.
        ScriptDecoder decoder = new ScriptDecoder();
        ScriptState st = new ScriptState();
        byte[] frames = new byte[13];
        for (int tick = 0; tick < frames.length; tick++) {
            decoder.step(st);
            frames[tick] = st.frame;
            if (tick == 0) {
                assertEquals(7, st.imageId);
                assertEquals(24, st.height);
                assertEquals(1, st.effect);
            }
            // Tick 8 is the ninth step, the first whose frame (9) comes from base 1 in the
            // expected array.
            if (tick == 8) {
                assertEquals("'p' switches the base", 1, st.base);
                assertEquals(1, st.flags & 1);
            }
        }
        // After '5 3' every tick ended by 127 is held 3 more ticks; the new base starts from a reset state;
        // 'w' takes one tick and starts base 1 over.
        assertArrayEquals(new byte[] {2, 2, 2, 2, 5, 5, 5, 5, 5, 9, 1, 1, 9}, frames);
        assertEquals(0, st.imageId);
        assertEquals(1, st.base);
    }

    @Test
    public void shippedScriptsShowTheirImageCellOrSpriteFrame() {
        GameEngine engine = new GameEngine();
        engine.init(RuntimeEnvironment.getApplication());
        ScriptDecoder.data = engine.loadAsset("ACT.bin");
        // pos, base, steps, then imageId (or 1000 + .chr sheet), cell w, cell h, frame (cell/frame)
        int[][] cases = {
            {1, 0, 2, 31, 48, 48, 0}, {1, 23, 2, 33, 40, 40, 3}, {1, 52, 2, 89, 24, 24, 11},
            {1, 63, 2, 96, 16, 24, 0}, {1, 19, 2, 0, 0, 0, 7},
            {1, 11, 8, 32, 60, 60, 2}, {1, 17, 8, 32, 60, 60, 3},   // carousel moves end on bases 13 / 14
            {11, 0, 2, 1001, 0, 0, 0}, {17, 5, 2, 1007, 0, 0, 5}, {25, 13, 2, 1015, 0, 0, 13}};
        ScriptDecoder decoder = new ScriptDecoder();
        for (int[] c : cases) {
            // Each case gets a fresh state, so only pos, base and the step count decide the
            // result; most entries need two steps and the carousel ones need eight.
            ScriptState st = new ScriptState();
            st.pos = c[0];
            st.base = c[1];
            for (int i = 0; i < c[2]; i++) {
                decoder.step(st);
            }
            String at = "pos " + c[0] + " base " + c[1];
            // A value of 1000 or more here names a .chr sprite sheet rather than an image, and
            // those cases expect width and height 0.
            assertEquals(at, c[3], st.imageId);
            assertEquals(at, c[4], st.width);
            assertEquals(at, c[5], st.height);
            assertEquals(at, c[6], st.frame);
            assertEquals(at + " holds its picture", 1, st.flags & 1);
        }
    }
}

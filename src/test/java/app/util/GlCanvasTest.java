/*
 * Builds a 480 by 320 canvas for each test, with the GL object from glhost and a 20-pixel
 * Animator. It checks what the canvas computes by reading back its vertex buffer and pivot, or the
 * count that countLines returns.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import glhost.StandInGL;

/** The canvas every screen draws through: image rects and the line count of wrapped text. */
@RunWith(RobolectricTestRunner.class)
public class GlCanvasTest {
    private final GlCanvas canvas = new GlCanvas();

    @Before
    public void surface() {
        canvas.init(StandInGL.create(), new Animator(canvas, 20f), 480, 320, 480, 320);
    }

    @After
    public void noOffset() {
        canvas.setViewport(0, 0, 480, 320);
    }

    /** Left, top, right and bottom of the last rect drawn. */
    private float[] drawn() {
        // Vertex buffer slots 0 and 1 hold the first corner, and slots 6 and 7 the opposite one.
        return new float[] {canvas.vertexBuffer.get(0), canvas.vertexBuffer.get(1), canvas.vertexBuffer.get(6), canvas.vertexBuffer.get(7)};
    }

    @Test
    public void aWideImageKeepsItsSizeAndTheViewportOffsetCountsOnce() {
        SpriteImage wide = new SpriteImage();
        wide.image = new graphics.Texture(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        canvas.drawImage(wide, 5, 7);
        assertArrayEquals(new float[] {5, 7, 45, 27}, drawn(), 0);

        canvas.setViewport(10, 20, 480, 320);
        canvas.drawImageScaled(wide, 5, 7, 2f, 2f);
        // A scale of 2 leaves the vertices at the image's 40 by 20 size; only the offset (10, 20)
        // moves them, once: 5 + 10 = 15 and 7 + 20 = 27. The pivot is the moved rect's centre: 15
        // + 20 = 35 and 27 + 10 = 37.
        assertArrayEquals(new float[] {15, 27, 55, 47}, drawn(), 0);
        assertEquals("scaled about the image centre", 35f, canvas.pivotX, 0);
        assertEquals(37f, canvas.pivotY, 0);
        canvas.drawImageScaled(wide, 0, 0, 40, 20, 5, 7, 2f, 2f);
        assertArrayEquals(new float[] {15, 27, 55, 47}, drawn(), 0);
        assertEquals(35f, canvas.pivotX, 0);
        assertEquals(37f, canvas.pivotY, 0);
    }

    @Test
    public void textNarrowerThanOneGlyphOrEndingInAPercentSignIsCounted() throws Exception {
        int[] lines = new int[2];
        // Run on a daemon thread with a ten-second join, so a countLines that never returns fails
        // the test instead of hanging the run.
        Thread count = new Thread(() -> {
            lines[0] = canvas.countLines("abc", 0);
            lines[1] = canvas.countLines("ab%", 0);
        });
        count.setDaemon(true);
        count.start();
        count.join(10000);
        assertFalse("countLines still running", count.isAlive());
        assertTrue("a line a character", lines[0] >= 3);
        assertTrue(lines[1] >= 3);
    }
}

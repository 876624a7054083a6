/*
 * Exercises GameEngine's input and file helpers under Robolectric, which supplies the application
 * context that init needs. It covers the save file round trip, the UTF-8 text decoder and its two
 * format errors, touch zones mapped to direction bits and slots, and the per-slot press and repeat
 * timing.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.UTFDataFormatException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameEngineTest {

    @Test
    public void saveFileIsCreatedEmptyThenReadsBackWhatWasWritten() {
        new GameEngine().init(RuntimeEnvironment.getApplication());
        // initFile returns false for a file it had to create, and a fresh file reads back as
        // zeros.
        assertFalse("a new file is not an existing save", GameEngine.initFile("unit"));
        byte[] empty = new byte[4];
        GameEngine.readFile(empty, 4);
        assertArrayEquals(new byte[4], empty);

        byte[] data = new byte[8];
        // A negative value at an unaligned offset checks that writeInt32 and readInt32 agree on
        // byte order and sign.
        GameEngine.writeInt32(-123456, data, 2);
        GameEngine.writeFile(data, 8);
        assertTrue(GameEngine.initFile("unit"));
        byte[] back = new byte[8];
        GameEngine.readFile(back, 8);
        assertEquals(-123456, GameEngine.readInt32(back, 2));
    }

    @Test
    public void decodesUtf8AndDropsByteOrderMarks() throws Exception {
        // The byte order mark is dropped, a two-byte and a three-byte character decode, and the
        // "%N" markup is left for the text code.
        byte[] bytes = "\ufeffA\u00e9\u6e2c%N".getBytes(StandardCharsets.UTF_8);
        assertEquals("A\u00e9\u6e2c%N", GameEngine.decodeModifiedUtf8(bytes));
    }

    @Test(expected = UTFDataFormatException.class)
    public void truncatedThreeByteSequenceIsAFormatError() throws Exception {
        // 0xE6 starts a three-byte sequence, but only one continuation byte follows.
        GameEngine.decodeModifiedUtf8(new byte[] {'a', (byte) 0xE6, (byte) 0xB8});
    }

    @Test(expected = UTFDataFormatException.class)
    public void badContinuationByteIsAFormatError() throws Exception {
        // 0xC3 needs a continuation byte of the form 10xxxxxx, and 'a' is not one.
        GameEngine.decodeModifiedUtf8(new byte[] {(byte) 0xC3, 'a'});
    }

    private GameEngine padAt(int cx, int cy) {
        GameEngine input = new GameEngine();
        input.init(RuntimeEnvironment.getApplication());
        int[] x = new int[10], y = new int[10], w = new int[10], h = new int[10];
        // Zone 0 is the pad around (cx, cy); zone 1 is a 20-pixel button, tied to slot 25 below.
        x[0] = cx; y[0] = cy; w[0] = 50; h[0] = 50;
        x[1] = 300; y[1] = 100; w[1] = 20; h[1] = 20;
        input.setZones(x, y, w, h);
        input.setSlotIds(new int[] {25});
        return input;
    }

    @Test
    public void padTouchesPickTheirSectorAndButtonZonesTheirSlot() {
        GameEngine input = padAt(100, 100);
        // Each row is x, y and the expected bits: up 1, down 2, left 4, right 8, combined on
        // diagonals. (140, 60) is right of and above (100, 100), so it gives 8 | 1 = 9.
        int[][] touches = {{100, 60, 1}, {140, 60, 9}, {140, 100, 8}, {140, 140, 10}, {100, 140, 2}, {60, 140, 6}, {60, 100, 4}, {60, 60, 5}};
        for (int[] t : touches) {
            input.checkZones(t[0], t[1]);
            assertEquals("touch at " + t[0] + "," + t[1], t[2], GameEngine.dirFlags);
        }
        // Right sets the slot mapped to slotIds[15] (22), and nothing outside the pad.
        assertTrue(input.isFlagged(22));
        input.checkZones(10, 10);
        assertEquals(0, GameEngine.dirFlags);

        input.checkZones(305, 95);
        // The button zone sets bit 16 and its slot.
        assertEquals(16, GameEngine.dirFlags);
        assertTrue(input.isFlagged(25));
        input.releaseAllSlots();
        input.clearMarked();
        assertFalse("a released pad slot is cleared", input.isFlagged(22));
    }

    @Test
    public void slotCountsPressesAndRepeatsWhileHeld() {
        GameEngine input = new GameEngine();
        input.init(RuntimeEnvironment.getApplication());
        input.updateSlot(1000, 3, true);
        assertTrue(input.isJustPressed(3));
        assertTrue(input.isRepeat(3, 2));
        input.updateSlot(1034, 3, true);
        assertFalse("held, not pressed again", input.isJustPressed(3));
        assertFalse(input.isRepeat(3, 2));
        input.updateSlot(1068, 3, true);
        input.updateSlot(1102, 3, true);
        assertTrue("fourth frame held repeats every 2", input.isRepeat(3, 2));
        input.updateSlot(1136, 3, false);
        assertEquals(0, input.count[3]);
        // A quick second press (within 150 ms) follows the pattern to 2, which is not a fresh press.
        input.updateSlot(1200, 3, true);
        assertFalse(input.isJustPressed(3));
        input.updateSlot(1300, 3, false);
        input.updateSlot(1500, 3, false);
        // 1534 is more than 150 ms after the press at 1200, so this counts as a fresh press.
        input.updateSlot(1534, 3, true);
        assertTrue(input.isJustPressed(3));
    }
}

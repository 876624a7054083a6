/*
 * Checks ResourceLoader against the shipped image and sprite sheets. Every listed image id must
 * decode at its expected size, and an empty sheet entry must fall back to a PNG asset or to null.
 * Sprite sets must decode with their tiles and frames, and tinted copies must be cached apart from
 * untinted ones. The loader keeps its caches in static fields, so each test first replaces them
 * with empty ones; otherwise results would carry from one test into the next.
 */
package com.dalrevan.FairyTaleCard13Lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.util.GameEngine;
import app.util.SpriteImage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import util.BitmapCache;

@RunWith(RobolectricTestRunner.class)
public class ResourceLoaderTest {
    private final GameEngine engine = new GameEngine();
    private final ResourceLoader loader = new ResourceLoader();

    /**
     * Fresh arrays make every lookup a cache miss at the start of a test, so the assertSame and
     * assertNotSame checks below measure only what that test loaded.
     */
    @Before
    public void freshCaches() {
        engine.init(RuntimeEnvironment.getApplication());
        ResourceLoader.assetSource = engine;
        ResourceLoader.pakConfig = new BitmapCache(1);
        ResourceLoader.imageCache = new SpriteImage[2048];
        ResourceLoader.imageSheets = new byte[6][];
        ResourceLoader.spriteCache = new LevelData[128];
        ResourceLoader.spriteSlots = new LevelData[3][128];
        ResourceLoader.slotCounts = new byte[128];
        ResourceLoader.imageSlots = new ImageSlot[2048];
    }

    @Test
    public void everyListedImageLoadsFromTheShippedSheetsAtItsSize() {
        // first id, last id, width, height (CLASSES.md (D); script images are cell size x cells)
        int[][] sizes = {
            {1, 1, 200, 100}, {2, 2, 480, 320}, {4, 4, 660, 360}, {6, 6, 480, 320}, {7, 7, 264, 360},
            {10, 10, 28, 24}, {11, 11, 56, 28}, {12, 12, 102, 92}, {13, 13, 50, 84}, {14, 14, 432, 48},
            {15, 15, 16, 16}, {16, 16, 156, 16}, {17, 17, 174, 40}, {18, 18, 216, 24}, {19, 19, 60, 60},
            {27, 27, 216, 24}, {28, 30, 60, 60}, {31, 31, 48, 48}, {32, 32, 360, 60}, {33, 33, 240, 40},
            {34, 36, 216, 24}, {37, 40, 128, 128}, {41, 41, 216, 24}, {44, 44, 100, 24}, {46, 46, 16, 16},
            {48, 48, 90, 30}, {50, 50, 74, 56}, {51, 51, 64, 64}, {52, 52, 480, 320}, {53, 53, 60, 32},
            {54, 55, 74, 86}, {56, 56, 480, 320}, {57, 57, 240, 240}, {58, 58, 156, 16}, {59, 60, 74, 86},
            {61, 62, 208, 18}, {67, 67, 480, 320}, {68, 68, 480, 60}, {69, 71, 32, 32}, {72, 72, 64, 230},
            {73, 73, 32, 32}, {74, 74, 16, 16}, {83, 83, 95, 42}, {84, 85, 92, 64}, {86, 86, 192, 24},
            {87, 87, 600, 120}, {88, 88, 128, 32}, {89, 89, 288, 24}, {90, 90, 16, 174}, {91, 91, 520, 40},
            {92, 92, 124, 64}, {93, 93, 16, 16}, {96, 96, 16, 24}, {97, 104, 32, 32}, {131, 132, 110, 36},
            {133, 137, 100, 40}, {138, 138, 480, 320}, {141, 142, 90, 40}, {143, 146, 110, 40}, {147, 148, 130, 165},
            {153, 153, 104, 86}, {157, 157, 16, 24}, {158, 161, 100, 100}, {168, 171, 200, 48}, {178, 181, 200, 48},
            {188, 188, 60, 40}, {200, 202, 16, 16}, {210, 210, 60, 38}, {227, 227, 480, 320}, {230, 230, 110, 40}};
        // Each row covers an inclusive id range. Width and height are compared as one "WxH" string
        // so a failure shows both values, e.g. 60x60 expected for each of ids 28, 29 and 30.
        for (int[] s : sizes) {
            for (int id = s[0]; id <= s[1]; id++) {
                SpriteImage img = loader.loadImage(id);
                assertEquals("image " + id, s[2] + "x" + s[3], img.getWidth() + "x" + img.getHeight());
            }
        }
    }

    @Test
    public void emptySheetEntryFallsBackToItsPngAssetOrToNull() {
        byte[] shipped = engine.loadAsset("image1.bin");
        // The shipped sheet is read as a 4-byte count, then four-byte offsets, then data starting
        // 4 + 129*4 = 520 bytes in; entry 31 spans from its own offset to the next one.
        int start = 129 * 4 + 4, off = GameEngine.readInt32(shipped, 4 + 31 * 4);
        int len = GameEngine.readInt32(shipped, 4 + 32 * 4) - off;     // image 31, 48x48
        final byte[] png = new byte[len];
        System.arraycopy(shipped, start + off, png, 0, len);
        // As the second sheet (ids 128-255): N = 5 offsets; index 1 holds the PNG, indices 2 and 3 are empty.
        byte[] sheet = new byte[24 + len];
        int[] offsets = {0, 0, len, len, len};
        for (int i = 0; i < 5; i++) {
            GameEngine.writeInt32(offsets[i], sheet, 4 + 4 * i);
        }
        GameEngine.writeInt32(5, sheet, 0);
        System.arraycopy(png, 0, sheet, 24, len);
        ResourceLoader.imageSheets[2] = sheet;
        // Only image/130.png exists in this source and any other name gives null, which leaves id
        // 131 with no image at all.
        ResourceLoader.assetSource = new GameEngine() {
            @Override
            public byte[] loadAsset(String file) {
                return file.equals("image/130.png") ? png.clone() : null;
            }
        };
        SpriteImage plain = loader.loadTintedImage(130, 0);
        assertEquals("untinted, from the same PNG", 48, plain.getWidth());
        // The untinted load and the plain load of id 130 share one cache entry.
        assertSame(plain, loader.loadImage(130));
        assertEquals(48, loader.loadImage(129).getWidth());
        assertEquals(48, loader.loadImage(130).getHeight());
        assertNull(loader.loadImage(131));
    }

    @Test
    public void spriteSetLoadsTilesFramesAndSheetAndKeepsTintedCopiesApart() {
        LevelData yesNo = loader.loadSprite(2, 0, 0);
        assertEquals("tiles", 26, yesNo.tileCount);
        assertEquals("frames", 25, yesNo.frameCount);
        // Tiles hold four values each, with width and height at +2 and +3, and frame f points at
        // tile f+1; frame 23 therefore reads tiles[98] and tiles[99] and expects a 30x24 cell.
        for (int frame = 23; frame <= 24; frame++) {
            assertArrayEquals(new short[] {(short) (frame + 1)}, yesNo.partIds[frame]);
            int t = (frame + 1) * 4;
            assertEquals(30, yesNo.tiles[t + 2]);
            assertEquals(24, yesNo.tiles[t + 3]);
        }
        assertArrayEquals(new short[] {-80}, yesNo.partY[0]);
        assertEquals(1324, yesNo.sprite.getWidth());
        assertEquals(80, yesNo.sprite.getHeight());
        assertSame(yesNo, loader.loadSprite(2, 0, 0));

        // With 4 as the second argument the result follows the current tint: a repeated tint
        // returns the cached object, a new tint builds another, and the call with 0 keeps
        // returning the first set.
        loader.setTint(120, 40, 40);
        LevelData tinted = loader.loadSprite(2, 4, 0);
        assertNotSame(yesNo, tinted);
        assertEquals("the recoloured sheet still decodes", 1324, tinted.sprite.getWidth());
        assertSame(tinted, loader.loadSprite(2, 4, 0));
        loader.setTint(40, 120, 40);
        assertNotSame(tinted, loader.loadSprite(2, 4, 0));
        assertSame(yesNo, loader.loadSprite(2, 0, 0));
        // spriteSlots holds three rows per sprite id, so this is the first tint beyond them; its
        // result must still come back on a repeat call.
        loader.setTint(40, 40, 120);
        loader.loadSprite(2, 4, 0);
        loader.setTint(120, 120, 40);
        LevelData fourth = loader.loadSprite(2, 4, 0);
        assertSame("a fourth tint takes the last row", fourth, loader.loadSprite(2, 4, 0));
    }

    /**
     * With flag 0x10, loadTintedImage ignores the current tint: the object built under the first
     * tint is returned unchanged after the tint changes.
     */
    @Test
    public void anOriginalColourCopyIsFoundWhateverTheTint() {
        loader.setTint(120, 40, 40);
        SpriteImage original = loader.loadTintedImage(31, 0x10);
        assertEquals(48, original.getWidth());
        loader.setTint(40, 120, 40);
        assertSame(original, loader.loadTintedImage(31, 0x10));
    }
}

package com.dalrevan.FairyTaleCard13Lite;

import java.io.UTFDataFormatException;

import app.util.FrameCounter;
import app.util.GameEngine;
import app.util.GlCanvas;

/**
 * The message window: its typewriter state, the shared canvas, images and input it works with, and
 * the game's texts.
 */
public class GameState {
    static GlCanvas canvas;
    static ResourceLoader imageLoader;
    static FrameCounter frameClock;
    static GameEngine inputEngine;
    // Text and shadow colours picked by "%C<d>" and "%T<d>"; entry 0 is the default.
    static int[] colorTable = {0xFFFFFFFF, 0xFFFF4040, 0xFF40C0FF, 0xFF60FF60, 0xFFFFE040, 0xFFFF80FF, 0xFF80FFFF, 0xFFFFA040, 0xFFC0C0C0, 0xFF202020};
    /**
     * Indexed like colorTable; both have 10 entries, one per digit 0..9.
     */
    static int[] shadowTable = {0xFF000000, 0xFF400000, 0xFF002040, 0xFF004000, 0xFF404000, 0xFF400040, 0xFF004040, 0xFF402000, 0xFF303030, 0xFFE0E0E0};
    static StringBuffer labelBuffer = new StringBuffer(32);

    int level;
    int stageCount;
    int flags;
    Object saveData;
    Object actTable;
    String text;
    String label;
    int fontStyle;
    int lineHeight;
    int boxCols;
    int boxRows;
    int targetCols;
    int labelCols;
    int posX;
    int posY;
    int marginX;
    int marginY;
    int textColor;
    int shadowColor;
    int labelColor;
    int labelShadow;
    int startIndex;
    int readIndex;
    int delayCounter;
    int charDelay;
    short boxWidth;
    short boxHeight;
    long startTime;
    long lastTime;
    long currentTime;
    long limit;
    long ticks;

    /** A window of cols x rows 12-pixel cells; style bit 8 gives the alternate look. */
    static void drawBox(int x, int y, int cols, int rows, int style) {
        // Only bit 8 of style is read here.
        int fill = (style & 8) != 0 ? GlCanvas.packColor(40, 24, 64) : GlCanvas.packColor(16, 32, 72);
        // Cells are 12 pixels, so a 10 x 3 box covers 120 x 36 pixels from (x, y).
        canvas.fillRectClipped(x, y, x + cols * 12, y + rows * 12, fill);
        canvas.drawRect(x, y, x + cols * 12, y + rows * 12, GlCanvas.packColor(232, 232, 255));
    }

    /** A frame of cols x rows cells: 24 pixels for image 18, 18 for the others. */
    static void drawFrame(int x, int y, int cols, int rows, int flags, int id) {
        // flags is not read. A 5 x 2 frame of image 18 covers 120 x 48 pixels.
        int cell = id == 18 ? 24 : 18;
        canvas.fillRectClipped(x, y, x + cols * cell, y + rows * cell, GlCanvas.packColor(24, 24, 48));
        canvas.drawRect(x, y, x + cols * cell, y + rows * cell, GlCanvas.packColor(255, 224, 160));
    }

    /** The text with this id, from the asset "str<id>.txt". */
    String loadString(int id) {
        try {
            // For example, id 3 reads "str3.txt". A leading byte order mark is dropped.
            return GameEngine.decodeModifiedUtf8(inputEngine.loadAsset("str" + id + ".txt"));
        } catch (UTFDataFormatException e) {
            // Malformed text gives "" instead of an exception, so callers draw nothing for it.
            return "";
        }
    }
}

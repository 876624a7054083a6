package com.dalrevan.FairyTaleCard13Lite;

import app.util.SpriteImage;

/**
 * Tinted copies of one image id. Three are kept, but a fourth entry is needed: the copy is
 * written at index count before count is capped at 3.
 */
class ImageSlot {
    /**
     * Stays 0..3 once capped.
     */
    byte count;
    SpriteImage[] images = new SpriteImage[4];
    /**
     * These keys and mode are indexed like images, one entry per copy.
     */
    int[] redKey = new int[4];
    int[] greenKey = new int[4];
    int[] blueKey = new int[4];
    int[] mode = new int[4];
}

package com.dalrevan.FairyTaleCard13Lite;

import app.util.GlCanvas;
import app.util.SpriteImage;

/** Slot selection state and drawing of the slot icons. */
class Config {
    /** Pixel x for each slot icon. */
    static final int[] slotX = {40, 116, 192};
    /** Per-slot state (99 = empty). */
    static int[] slotState = {99, 99, 99};
    static int visibleCount;
    static int currentRow;
    static int hiddenFlags;
    static int hoverIndex;
    static int placedCount;

    static void chooseSlot(int current, int row) {
        // Nothing happens unless the row's slot state is exactly 0.
        if (slotState[row] != 0) return;
        for (int i = 0; i < 3; i++) {
            // The first empty slot other than current is picked; if there is none, current stays
            // selected.
            if (slotState[i] == 99 && i != current) {
                currentRow = i;
                return;
            }
        }
        currentRow = current;
    }

    static void drawSlots(GlCanvas canvas, ResourceLoader loader, Config[] configs) {
        if ((hiddenFlags & 0x1) != 0) return;
        SpriteImage icon = loader.loadImage(48);
        // visibleCount must not exceed 3, the length of slotX.
        for (int i = 0; i < visibleCount; ++i) {
            canvas.drawImageClipped(icon, 0, 14, 13, slotX[i], 130);
        }
    }

    /**
     * Count the entries of a row that are not 99.
     */
    static int countCards(int countIndex) {
        // Rows 0, 1 and 2 have 3, 5 and 5 entries; any other index throws.
        int[] counts = {3, 5, 5};
        int cnt = 0;
        for (int i = 0; i < counts[countIndex]; i++) {
            if (CardSprite.layouts[0][countIndex][i] != 99) cnt++;
        }
        return cnt;
    }
}

/*
 * Positions seated characters and draws their sprites, chip counts and speech balloons, using
 * shared static canvas and resource loader fields. layoutItems assigns seat slots and turn order.
 * drawLabel builds one balloon line and hands it to a TextPanel. setPose points the item's
 * ScriptState at a new script whenever the pose changes. draw counts the pose delay down each
 * frame, falls back to pose 0 when it runs out, then draws the overlays chosen by the flag bits.
 */
package com.dalrevan.FairyTaleCard13Lite;

import app.util.GlCanvas;
import app.util.SpriteImage;

class SpriteItem {
    static GlCanvas graphics;
    static ResourceLoader resources;
    int characterNum, turnOrder, delay, posX, posY, pose, chipCount, flags;
    ScriptState state;

    /**
     * indices and items need at least three entries; slots are taken from firstSeat mod 4, and
     * a remainder of 0 is skipped, so each call fills up to three of the four rotations.
     */
    static void layoutItems(SpriteItem[] items, int[] indices) {
        int[] posXs = {55, 235, 425};
        int[] posYs = {151, 108, 141};
        // Example with firstSeat 2: index 2 fills slot 1 with turnOrder 1, index 3 fills slot 2
        // with turnOrder 2, index 4 is skipped, and index 5 fills slot 0 with turnOrder 4, so turn
        // numbers keep counting past the skipped seat.
        int index = CardSprite.firstSeat;
        for (int i = 0; i < 4; i++) {
            int slotIdx = index % 4;
            if (slotIdx != 0) {
                slotIdx--;
                items[slotIdx].characterNum = indices[slotIdx] + 1;
                items[slotIdx].turnOrder = i + 1;
                items[slotIdx].posX = posXs[slotIdx];
                items[slotIdx].posY = posYs[slotIdx];
                items[slotIdx].flags = 1;
                items[slotIdx].delay = 0;
            }
            index++;
        }
    }

    void drawLabel(int alignMode, int page, int subIndex, TextPanel panel, int tableType, int entryIndex, int timer) {
        int[] dw = {1, 1, 1};
        int[] dh = {2, 2, 2};
        int[] barH = {8, 0, 2};
        int[] indent = {-25, 0, 0};
        int[] colorShift = {64, 16, 32};
        // The shift value chooses where TextPanel places its arrow: 64 near the left edge, 16 in
        // the middle, 32 near the right, matching the left, centred and right placements below.
        int effectFlags = colorShift[alignMode];
        StringBuffer[] lineBuf = new StringBuffer[1];
        String[] lines = new String[1];
        int alignedX;
        int panelW;
        int textH;
        int textV;
        int numStrings;
        lineBuf[0] = new StringBuffer(32);
        int tableId = CardTables.balloonGroups[tableType];
        String[][][] strTables = CardTables.balloonTexts;
        numStrings = entryIndex % strTables[tableId][page].length;
        // Width is rounded to 24-pixel cells plus four, the same rule TextPanel.setText uses; text
        // 100 pixels wide gives (4 + 4) * 24 = 192.
        panelW = (graphics.measureText(strTables[tableId][page][numStrings]) / 24 + 4) * 24;
        if (alignMode == 0) {
            alignedX = posX + indent[alignMode];
        } else {
            alignedX = (alignMode == 1) ? (indent[alignMode] + (GlCanvas.logicalWidth -
                    panelW >> 1)) : (GlCanvas.logicalWidth - panelW + indent[alignMode]);
        }
        setPose(subIndex, timer);
        textH = dw[alignMode];
        textV = dh[alignMode];
        lineBuf[0].delete(0, lineBuf[0].length());
        lineBuf[0].append(strTables[tableId][page][numStrings]);
        lines[0] = new String(lineBuf[0].toString());
        // Bits 14 make the panel centre its text, count down timer draws before clearing itself,
        // and use the alternate border image; dw and dh become the arrow offsets.
        panel.setText(lines, 1, alignedX, barH[alignMode], GlCanvas.packColor(0, 0, 0),
                GlCanvas.packColor(255, 255, 255), effectFlags | 14, textH, textV, timer);
    }

    void setPose(int page, int timer) {
        if (pose != page) {
            pose = page;
            delay = timer;
        }
        // The script index is offset by 10 from characterNum. Changing pos or base makes ScriptDecoder
        // restart on its next step.
        state.pos = characterNum + 10;
        state.base = pose;
    }

    boolean draw() {
        // Bit 64 hides the item entirely; false is also returned when a bit 16 or bit 8 marker is
        // drawn, true otherwise.
        if ((flags & 64) != 0) return false;

        // A negative delay neither counts down nor resets to page 0. setPose(0, -1) sets delay
        // to -1 only after a page change, so once on page 0 the reset runs every frame.
        if (delay > 0) {
            delay--;
        } else if (delay == 0) {
            setPose(0, -1);
        }

        int drawFlags = flags;
        SpriteImage img;
        if ((drawFlags & 2) != 0) {
            img = resources.loadImage(12);
            graphics.drawImage(img, posX - 51, posY - 92);
        }
        if ((drawFlags & 4) != 0) {
            img = resources.loadImage(44);
            graphics.drawImage(img, posX - 54, posY + 12);
            if ((drawFlags & 32) != 0) {
                CardHelper.drawNumberAligned(posX - 20, posY + 14, 1, chipCount, 5, 0, graphics, resources);
            } else {
                CardHelper.drawNumberAligned(posX - 20, posY + 14, 2, chipCount, 5, 0, graphics, resources);
            }
        }
        if ((drawFlags & 16) != 0) {
            img = resources.loadImage(84);
            graphics.drawImage(img, posX - 46, posY - 64 - 12);
            return false;
        }
        if ((drawFlags & 8) != 0) {
            img = resources.loadImage(85);
            graphics.drawImage(img, posX - 46, posY - 64 - 12);
            return false;
        }
        return true;
    }
}

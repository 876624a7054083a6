/*
 * Lays out and draws a bordered text panel built from 24-pixel tiles, with an optional pointer
 * arrow. setText stores the lines and computes the panel size and origin. drawText, called each
 * frame, draws the frame through drawFrame and then the lines; nothing is drawn until setText has
 * run with a non-null first line. When flag bit 4 is set, the panel counts down a lifetime on each
 * draw and clears itself when it runs out.
 */
package com.dalrevan.FairyTaleCard13Lite;

import app.util.GlCanvas;
import app.util.SpriteImage;

class TextPanel {
    GlCanvas graphics;
    ResourceLoader resources;
    byte fillImageId = 0;
    int fillColor = 0;
    int flags = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    private int originX = 0;
    private int originY = 0;
    private int foreColor = 0;
    private int shadowColor = 0;
    private int cellCountX = 0;
    private int cellCountY = 0;
    private int panelWidth = 0;
    private int panelHeight = 0;
    private int maxTextWidth = 0;
    private int lineCount = 0;
    private int lifetime = 0;
    String[] labels = new String[4];
    private String[] lines;

    void setText(String[] strings, int count, int x, int y, int color, int shadow, int flg, int offX, int offY, int life) {
        int i = 0;
        if (strings[0] == null) return;

        lineCount = count;
        // The array is kept by reference, so clear() later nulls the caller's own elements.
        lines = strings;
        offsetX = offX;
        offsetY = offY;
        originX = x;
        originY = y;
        foreColor = color;
        shadowColor = shadow;
        flags = flg;
        if ((flags & 4) != 0) lifetime = life;

        maxTextWidth = graphics.measureText(lines[0]);
        for (i = 1; i < count; i++) {
            if (lines[i] == null) break;
            if (maxTextWidth < graphics.measureText(lines[i])) {
                maxTextWidth = graphics.measureText(lines[i]);
            }
        }
        // Width gets four cells beyond the text, and height assumes 16 pixels per line plus two
        // cells: one line gives 16 / 24 + 2 = 2 rows, or 48 pixels, and three lines give 4 rows.
        cellCountX = maxTextWidth / 24 + 4;
        cellCountY = (count << 4) / 24 + 2;
        panelWidth = cellCountX * 24;
        panelHeight = cellCountY * 24;

        if ((flags & 1) != 0) {
            originX = GlCanvas.logicalWidth - panelWidth >> 1;
            originY = GlCanvas.logicalHeight - panelHeight >> 1;
        }
    }

    void clear() {
        if (lines == null) return;
        for (int i = 0; i < lines.length; i++) {
            lines[i] = null;
        }
        lines = null;
        lineCount = 0;
        labels[0] = null;
        labels[1] = null;
        labels[2] = null;
        labels[3] = null;
    }

    void drawFrame(int x, int y, int tileCols, int tileRows) {
        SpriteImage borderImg = (flags & 8) != 0 ? resources.loadImage(27) : resources.loadImage(18);
        SpriteImage fillImg = (flags & 128) != 0 ? resources.loadImage(fillImageId) : borderImg;
        SpriteImage arrowImg = resources.loadImage(74);
        int endX = x + (tileCols - 1) * 24;
        int endY = y + (tileRows - 1) * 24;

        graphics.setScale(1.1f, 1.1f);

        // Cell indices are used as a 3 by 3 layout matching where they are drawn: 0, 2, 6 and 8 at
        // the corners, 1 and 7 along the top and bottom, 3 and 5 down the sides; the interior is a
        // filled rectangle rather than tiles.
        graphics.drawImageClipped(fillImg, 0, 24, 24, x, y);
        graphics.drawImageClipped(fillImg, 2, 24, 24, endX, y);
        graphics.drawImageClipped(fillImg, 6, 24, 24, x, endY);
        graphics.drawImageClipped(fillImg, 8, 24, 24, endX, endY);

        int startColX = x + 24;
        int col = startColX;
        for (int i = 1; i < tileCols - 1; i++, col += 24) {
            graphics.drawImageClipped(fillImg, 1, 24, 24, col, y);
            graphics.drawImageClipped(fillImg, 7, 24, 24, col, endY);
        }

        if ((flags & 64) != 0) {
            graphics.drawImage(arrowImg, startColX + offsetX, endY + offsetY);
        } else if ((flags & 16) != 0) {
            // With 8 columns midX is 6, so the arrow lands three cells right of x.
            int midX = tileCols >= 2 ? tileCols - 2 : tileCols;
            graphics.drawImage(arrowImg, x + midX / 2 * 24 + offsetX, endY + offsetY);
        } else if ((flags & 32) != 0) {
            // After the loop col equals endX, so this arrow sits two cells left of the right
            // corner.
            graphics.drawImage(arrowImg, col - 48 + offsetX, endY + offsetY);
        }

        int startRowY = y + 24;
        for (int row = startRowY, i = 1; i < tileRows - 1; i++, row += 24) {
            graphics.drawImageClipped(fillImg, 3, 24, 24, x, row);
            graphics.drawImageClipped(fillImg, 5, 24, 24, endX, row);
        }

        graphics.drawFlags = 0;
        if ((flags & 128) != 0) {
            graphics.fillRectClipped(startColX, startRowY, endX, endY, fillColor);
        } else {
            graphics.fillRectClipped(startColX, startRowY, endX, endY, GlCanvas.packColor(255, 255, 255));
        }
    }

    void drawText() {
        int lineX = originX;
        int lineY = originY;

        if (lineCount <= 0 || lines == null) return;

        drawFrame(lineX, lineY, cellCountX, cellCountY);

        if ((flags & 2) != 0) {
            for (int i = 0; i < lineCount; i++) {
                int textX = lineX + (panelWidth - graphics.measureText(lines[i]) >> 1);
                // Each line is centred on its own width, and the block starts half a font height
                // above the panel's vertical middle.
                int textY = lineY + (panelHeight - GlCanvas.fontSize >> 1);
                graphics.drawTextOutlined(lines[i], textX, textY, foreColor, shadowColor);
                lineY += GlCanvas.fontSize;
            }
        } else {
            lineX += 10;
            for (int i = 0; i < lineCount; i++) {
                graphics.drawTextOutlined(lines[i], lineX, lineY, foreColor, shadowColor);
                lineY += GlCanvas.fontSize;
            }
        }

        // A lifetime of N allows N + 1 draws before clear() runs; after that lines is null and
        // drawText returns early.
        if ((flags & 4) != 0) {
            if (lifetime == 0) {
                clear();
            } else {
                lifetime--;
            }
        }
    }
}

/*
 * Animates a rectangle that grows from its current size toward maxWidth by maxHeight, holds for
 * holdFrames calls, then disappears. phase selects the step: 1 grows, 2 holds and may draw an
 * indicator image, and 3 stops all drawing. Phase 0 draws nothing until it is set to 1.
 */
package com.dalrevan.FairyTaleCard13Lite;

import app.util.GlCanvas;
import app.util.SpriteImage;

class TypewriterText {
    public StringBuffer text = new StringBuffer(32);
    public int curWidth  = 20;
    public int speed  = 30;
    public int curHeight  = 20;
    public int maxWidth   = 120;
    public int maxHeight  = 48;
    public int marginX  = 16;
    public int marginY  = 16;
    public int holdFrames  = 30;
    public int phase = 0;
    public int color = 16777215;
    public int layoutFlags = 24;
    private int frameCounter;

    void render(GlCanvas g, ResourceLoader resLoader) {
        int drawW, drawH;
        if (phase == 3) return;
        if (maxWidth > GlCanvas.logicalWidth) maxWidth = GlCanvas.logicalWidth;

        if (phase == 1) {
            if ((layoutFlags & 256) != 0 && text != null) {
                maxWidth = g.measureText(text.toString());
            }
            // Growth snaps to the limit one step early: from 20 with speed 30 and limit 120,
            // widths go 50, 80, then 120, because the third step reaches 110 and 110 + 30 exceeds
            // the limit.
            if (curWidth < maxWidth) {
                curWidth += speed;
                if (curWidth + speed > maxWidth) curWidth = maxWidth;
            }
            if (curHeight < maxHeight) {
                curHeight += speed;
                if (curHeight + speed > maxHeight) curHeight = maxHeight;
            }
            if (curWidth == maxWidth && curHeight == maxHeight) {
                frameCounter = 0;
                phase = 2;
            }
        } else if (phase == 2 && holdFrames >= 0) {
            // The counter is raised before the compare, so a holdFrames of 0 is never matched and
            // a negative value skips this branch; in both cases the box holds indefinitely.
            frameCounter++;
            if (frameCounter == holdFrames) {
                curWidth  = 0;
                curHeight = 0;
                phase = 3;
                return;
            }
        }

        if (phase == 1 || phase == 2) {
            drawW = curWidth;
            drawH = curHeight;
            int px = 0, py = 0;
            // Bits 1 and 2 centre the box horizontally and vertically; otherwise it sits at 0.
            if ((layoutFlags & 1) != 0) px += GlCanvas.logicalWidth - drawW >> 1;
            if ((layoutFlags & 2) != 0) py += GlCanvas.logicalHeight - drawH >> 1;
            g.setPaintColor(px, py, drawW, drawH, marginY, marginX, color);
            if (drawW > GlCanvas.logicalWidth)  drawW = GlCanvas.logicalWidth;
            if (drawH > GlCanvas.logicalHeight) drawH = GlCanvas.logicalHeight;
            if (drawW > 0 && drawH > 0) {
                GlCanvas.fillPaint.setColor(GlCanvas.opaqueMask | 0);
            }
            if (phase == 2 && (layoutFlags & 4) != 0) {
                SpriteImage indicator = resLoader.loadImage(50);
                if ((layoutFlags & 32) != 0) {
                    g.drawImage(indicator, 0, maxHeight - 1);
                } else {
                    g.drawImage(indicator, px, maxHeight - 1);
                }
            }
        }
    }
}

/*
 * Holds one card's drawing state and moves it toward a target position in hundredths of a pixel.
 * drawCards sorts a slice of a card array by sortKey and paints each visible card from one of two
 * sprite sheets. The sheet, cell and scale come from faceIndex, suitIndex and stateFlags, and a
 * second pass then redraws some cards unscaled. moveX and moveY advance one step per call and snap
 * to the target, and isAtTarget reports when both axes have arrived. The lookup tables are shared
 * statics that the first constructor fills.
 */
package com.dalrevan.FairyTaleCard13Lite;

import app.util.GlCanvas;
import app.util.SpriteImage;

class CardSprite {
   int posX;
   int posY;
   int targetX;
   int targetY;
   int deltaX;
   int deltaY;
   int subPixelX;
   int subPixelY;
   int faceIndex;
   int suitIndex;
   int ownerSeat;
   /**
    * Bit meanings as drawCards reads them: 8 hides the card and 4 lifts it 15 px. 2 and 16 draw
    * small fixed cells, and 1, 128, 32 and 64 select face scales 0.9, 0.8, 0.72 and 0.65, tested
    * in that order.
    */
   int stateFlags;
   int sortKey;
   static int[] steps13 = null;
   static int[] steps66 = null;
   static int deckSize = 0;
   static int firstSeat = 0;
   static final int[] suitRowY = new int[] { 0, 90, 180, 270 };
   static int bonusType = 0;
   static int[][][] layouts = new int[4][3][5];
   /**
    * Row 0 holds card indices and row 1 their sort keys; with 104 columns, animationCount must not
    * exceed 104.
    */
   static int[][] sortBuffer = new int[2][52 * 2];

   CardSprite() {
      if (steps13 == null) {
         steps13 = new int[16];
         for (int i = 0; i < steps13.length; ++i) {
            steps13[i] = i * 13;
         }
      }
      if (steps66 == null) {
         // Sheet cells are 66 wide, so steps66[n] is the x offset of column n.
         steps66 = new int[55];
         for (int i = 0; i < steps66.length; ++i) {
            steps66[i] = i * (int) 66;
         }
      }
   }

   static void drawCards(GlCanvas c, ResourceLoader equipment, CardSprite[] cards, int totalCount, int animationCount) {
      SpriteImage ua = equipment.loadImage(4);
      SpriteImage ub = equipment.loadImage(7);

      for (int ix = totalCount; ix < animationCount; ++ix) {
         sortBuffer[0][ix] = ix;
         // A null card gets key 0; the draw loop below skips it.
         sortBuffer[1][ix] = cards[ix] == null ? 0 : cards[ix].sortKey;
      }

      // Only indices totalCount..animationCount-1 are filled and sorted; both draw loops read row
      // 0 in the order the sort leaves it, so that order is the drawing order.
      CardHelper.quickSortPaired(sortBuffer[1], sortBuffer[0], totalCount, animationCount - 1);

      int len;
      int y;
      int x;
      int face;
      int status;
      int ix;

      for (int n = totalCount; n < animationCount; ++n) {
         ix = sortBuffer[0][n];
         if (cards[ix] == null)
            continue;

         if ((cards[ix].stateFlags & 8) != 0)
            continue;

         if (cards[ix].suitIndex > 3)
            continue;

         len = cards[ix].suitIndex;
         status = cards[ix].stateFlags;
         face = cards[ix].faceIndex;
         x = cards[ix].posX;
         y = cards[ix].posY;
         if ((status & 2) != 0) {
            c.drawImageAt(ub, 198, 90, 28, 36, x, y);
         } else if ((status & 16) != 0) {
            c.drawImageAt(ub, 198, 90, 23, 31, x, y);
         } else if ((status & 1) != 0) {
            if ((status & 4) != 0)
               y -= 15;
            // Faces 0-9 come from sheet ua at column face, faces 10 and up from ub at column
            // face-10, and the row is suitRowY[suit]. Example: face 12 of suit 2 reads the 66x90
            // cell at (132, 180) of ub.
            if ((face >= 10)) {
               c.drawImageScaled(ub, steps66[face - 10], suitRowY[len], (int) 66, 90, x, y, 0.9f, 0.9f);
            } else {
               c.drawImageScaled(ua, steps66[face], suitRowY[len], (int) 66, 90, x, y, 0.9f, 0.9f);
            }
         } else if ((status & 128) != 0) {
            if ((status & 4) != 0)
               y -= 15;
            if ((face >= 10)) {
               c.drawImageScaled(ub, steps66[face - 10], suitRowY[len], (int) 66, 90, x, y, 0.8f, 0.8f);
            } else {
               c.drawImageScaled(ua, steps66[face], suitRowY[len], (int) 66, 90, x, y, 0.8f, 0.8f);
            }
         } else if ((status & 32) != 0) {
            if ((status & 4) != 0)
               y -= 15;
            if ((face >= 10)) {
               c.drawImageScaled(ub, steps66[face - 10], suitRowY[len], (int) 66, 90, x, y, 0.72f, 0.72f);
            } else {
               c.drawImageScaled(ua, steps66[face], suitRowY[len], (int) 66, 90, x, y, 0.72f, 0.72f);
            }
         } else if ((status & 64) != 0) {
            if ((status & 4) != 0)
               y -= 15;
            if ((face >= 10)) {
               c.drawImageScaled(ub, steps66[face - 10], suitRowY[len], (int) 66, 90, x, y, 0.65f, 0.65f);
            } else {
               c.drawImageScaled(ua, steps66[face], suitRowY[len], (int) 66, 90, x, y, 0.65f, 0.65f);
            }
         } else {
            if ((status & 4) != 0)
               y -= 15;
            // With no size or scale bit set, a fixed 66x90 cell at column 3, row 0 of ub is drawn
            // unscaled.
            c.drawImageAt(ub, steps66[3], 0, (int) 66, 90, x, y);
         }
      }

      // second pass: cards flagged with bit 1 only are drawn again unscaled
      for (; totalCount < animationCount; ++totalCount) {
         ix = sortBuffer[0][totalCount];
         if (cards[ix] == null)
            continue;

         if ((cards[ix].stateFlags & 8) != 0)
            continue;

         if (cards[ix].suitIndex > 3)
            continue;

         len = cards[ix].suitIndex;
         status = cards[ix].stateFlags;
         face = cards[ix].faceIndex;
         x = cards[ix].posX;
         y = cards[ix].posY;
         // Bit 128 is not tested here, and in the first pass bit 1 is checked before 128, so a
         // card with both is drawn at 0.9 and then again at full size.
         if ((status & 2) == 0 && (status & 16) == 0 && (status & 32) == 0 && (status & 64) == 0 && (status & 1) != 0) {
            if ((status & 4) != 0)
               y -= 15;
            if ((face >= 10)) {
               c.drawImageAt(ub, steps66[face - 10], suitRowY[len], (int) 66, 90, x, y);
            } else {
               c.drawImageAt(ua, steps66[face], suitRowY[len], (int) 66, 90, x, y);
            }
         }
      }
   }

   /**
    * posX is rebuilt from subPixelX / 100 alone, so subPixelX must equal posX * 100 when a move
    * begins. Example: posX 0, deltaX 250, targetX 10 gives 2, 5, 7, 10, then snaps to 10; the
    * lookahead uses the truncated whole step, and the short cast keeps results within 16 bits.
    */
   void moveX() {
      if (this.deltaX == 0)
         return;

      if (this.deltaX > 0) {
         if (this.posX + this.deltaX / (int) 100 < this.targetX) {
            this.posX = (short) ((this.subPixelX += this.deltaX) / (int) 100);
            return;
         }
         this.posX = this.targetX;
         return;
      }
      // For a negative delta this mirrors the test above, snapping to targetX once the next whole
      // step would reach or pass it.
      if (this.targetX < this.posX + this.deltaX / (int) 100) {
         this.posX = (short) ((this.subPixelX += this.deltaX) / (int) 100);
         return;
      }
      this.posX = this.targetX;
   }

   /**
    * Same stepping as moveX, on the vertical axis.
    */
   void moveY() {
      if (this.deltaY == 0)
         return;

      if (this.deltaY > 0) {
         if (this.posY + this.deltaY / (int) 100 < this.targetY) {
            this.posY = (short) ((this.subPixelY += this.deltaY) / (int) 100);
            return;
         }
         this.posY = this.targetY;
         return;
      }
      if (this.targetY < this.posY + this.deltaY / (int) 100) {
         this.posY = (short) ((this.subPixelY += this.deltaY) / (int) 100);
         return;
      }
      this.posY = this.targetY;
   }

   boolean isAtTarget() {
      return this.posX == this.targetX && this.posY == this.targetY;
   }
}

/*
 * Runs full-screen transition effects: initMode picks an effect by number and sets up its state,
 * draw paints the current frame through the shared static renderer, and update advances the effect
 * one tick and returns true once it has finished. The grid effects grow or shrink 32-pixel
 * squares, the tile effects step through image 2, the curtain effects run a numbered step machine
 * over bars and bands, and the wipe effects sweep a ragged vertical edge across the screen. The
 * grid, tile and wipe effects end by switching to mode 10, where nothing is drawn, or mode 11,
 * where the screen is filled with colour 0. The renderer and assets statics must be set before
 * draw is called.
 */
package com.dalrevan.FairyTaleCard13Lite;

import app.util.GlCanvas;
import app.util.SpriteImage;
import java.util.Random;

class MenuScreen {
   /**
    * In grid modes, how many leading cells of each grid row are growing; in modes 14 and 15, one
    * random jitter of 0 to 19 pixels per screen row.
    */
   int[] rowProgress;
   int cols;
   public int originX;
   public int originY;
   /**
    * Position in the curtain step machine for modes 5 to 8; at 0, draw returns at once.
    */
   public int step;
   public int cellSize;
   public int srcWidth;
   public int height;
   public int speed;
   public int spacing;
   public int color;
   /**
    * Largest value offset may reach in a growing step; clamping to it ends that step.
    */
   public int limit;
   static GlCanvas renderer;
   static ResourceLoader assets;
   int mode;
   /**
    * Reused per mode: the number of active rows in modes 1 and 2, the value handed to
    * drawImageClipped in modes 12 and 13, and the x position of the wipe edge in modes 14 and 15.
    */
   int stage;
   int rows;
   /**
    * Growth of each grid cell, indexed [row][col]; a cell counts as done at 32.
    */
   int[][] cellGrowth;
   /**
    * Pixel start of grid index i (i times 32), used for both row tops and column lefts.
    */
   int[] colOffsets;
   /**
    * Current extent of the curtain bars or bands, moved by speed each frame.
    */
   public int offset;
   /**
    * Value 1 draws edge lines on the bands, value 2 marks the curtain finished, and value 4 holds
    * offset still.
    */
   int flags;
   int lineColor;
   /**
    * Lower edge that the bottom band rises from.
    */
   int bottomY;
   /**
    * Per-update growth of grid cells; raised to 24 for the wipe modes, where it moves the edge.
    */
   int increment = 8;
   static Random random = new Random();

   /**
    * Drops the work arrays once an effect ends; with rowProgress null, the grid branch of draw is
    * skipped.
    */
   void release() {
      this.rowProgress = null;
      this.cellGrowth = null;
      this.colOffsets = null;
   }

   /**
    * Resets the shared fields, then either configures a curtain (5 to 8) or wipe (14, 15) and
    * returns, or falls through to build the 32-pixel grid used by the other modes.
    */
   void initMode(int mode) {
      this.mode = mode;
      this.stage = 1;
      this.originX = 0;
      this.originY = 0;
      this.cellSize = 22;
      this.spacing = 2;
      this.speed = 2;
      this.step = 0;
      int screenWidth;
      int screenHeight;
      switch(mode) {
      case 5:
         // Mode 5: 32-pixel bars with spacing 10, starting at step 3; a 240-wide screen gives
         // limit (32 - 10) * (7 - 1) = 132.
         this.configure(0, 0, GlCanvas.logicalWidth, GlCanvas.logicalHeight, 32, 3, 6, 10, 0);
         return;
      case 6:
         // Mode 6 differs only in starting at step 1, which fills bars instead of clearing them.
         this.configure(0, 0, GlCanvas.logicalWidth, GlCanvas.logicalHeight, 32, 1, 6, 10, 0);
         return;
      case 7:
         screenWidth = GlCanvas.logicalWidth;
         screenHeight = GlCanvas.logicalHeight;
         // Mode 7 starts at step 7: both bands begin just past half the screen height and shrink
         // by 24 per frame, with edge lines and bottomY at the screen bottom.
         this.applyParams(0, 0, screenWidth, (screenHeight >> 1) + 3, 7, 24, 0, 0, 0, 1, 16777215, screenWidth, screenHeight);
         return;
      case 8:
         screenWidth = GlCanvas.logicalWidth;
         screenHeight = GlCanvas.logicalHeight;
         // Mode 8 starts at step 6: the bands grow by 24 per frame until each reaches limit, just
         // past half the screen height, so they meet.
         this.applyParams(0, 0, screenWidth, screenHeight, 6, 24, 0, (screenHeight >> 1) + 3, 0, 1, 16777215, screenWidth, screenHeight);
         return;
      case 13:
         this.stage = 0;
         break;
      case 12:
         this.stage = 4;
         break;
      case 14:
      case 15:
         this.stage = 0;
         this.rowProgress = new int[GlCanvas.logicalHeight];

         for(int row = 0; row < GlCanvas.logicalHeight; ++row) {
            // Masking off the sign bit keeps the remainder in 0 to 19.
            this.rowProgress[row] = (random.nextInt() & Integer.MAX_VALUE) % 20;
         }

         this.increment = 24;
         return;
      default:
         break;
      }

      // remaining modes work on a square grid of 32-pixel cells
      screenWidth = GlCanvas.logicalWidth;
      // Rounds up so a partial cell at the edge is covered: a 240-wide screen has 7 full cells
      // plus 16 pixels, so 8 columns.
      this.cols = screenWidth / 32;
      if(screenWidth % 32 > 0) {
         ++this.cols;
      }

      screenHeight = GlCanvas.logicalHeight;
      this.rows = screenHeight / 32;
      if(screenHeight % 32 > 0) {
         ++this.rows;
      }

      int columns = this.cols;
      int size = this.rows;
      if(columns > size) {
         size = columns;
      }

      // The arrays are square on the larger dimension, so colOffsets and cellGrowth can be indexed
      // by a row or a column.
      this.rowProgress = new int[size];
      this.cellGrowth = new int[size][size];
      this.colOffsets = new int[size];

      for(int row = 0; row < size; ++row) {
         // Each row starts with one growing cell; in modes 1 and 2, only rows below stage (at
         // first just row 0) actually grow.
         this.rowProgress[row] = 1;
         this.colOffsets[row] = row * 32;

         for(int col = 0; col < size; ++col) {
            this.cellGrowth[row][col] = 0;
         }
      }
   }

   /**
    * Paints one frame of the current mode; for grid modes it also detects completion and switches
    * the mode, so update sees the end on its next call.
    */
   void draw() {
      if(this.mode == 14) {
         this.stage += 3;
         // Everything right of the edge is filled, so the covered area shrinks as stage grows.
         renderer.fillRectClipped(this.stage, 0, GlCanvas.logicalWidth, GlCanvas.logicalHeight, 0);

         for(int row = 0; row < GlCanvas.logicalHeight; ++row) {
            // Jitter is re-rolled every frame; each pixel row extends the fill up to 19 pixels
            // left of stage.
            this.rowProgress[row] = (random.nextInt() & Integer.MAX_VALUE) % 20;
            int left = this.stage - this.rowProgress[row];
            int right = GlCanvas.logicalWidth;
            int bottom = row + 1;
            renderer.fillRectClipped(left, row, right, bottom, 0);
         }
      } else if(this.mode == 15) {
         this.stage += 3;
         // Mode 15 mirrors mode 14: the fill covers everything left of the edge and grows as stage
         // moves right.
         renderer.fillRectClipped(0, 0, this.stage, GlCanvas.logicalHeight, 0);

         for(int row = 0; row < GlCanvas.logicalHeight; ++row) {
            this.rowProgress[row] = (random.nextInt() & Integer.MAX_VALUE) % 20;
            int left = this.stage;
            int right = left + this.rowProgress[row];
            int bottom = row + 1;
            renderer.fillRectClipped(left, row, right, bottom, 0);
         }
      } else if(this.mode != 12 && this.mode != 13) {
         if(this.mode >= 5 && this.mode <= 8) {
            // Only steps below 5 draw vertical bars and need a bar count; a cellSize of 0 returns
            // early instead of dividing by zero.
            int currentStep = this.step;
            int count;
            if(currentStep < 5) {
               if(currentStep == 0) {
                  return;
               }

               int cell = this.cellSize;
               if(cell == 0) {
                  return;
               }

               // One extra bar covers the remainder: width 240 with cell 32 gives 8.
               count = this.srcWidth / cell + 1;
            } else {
               count = 0;
            }

            // Set-up steps 1, 3, 7, 10 and 12 set offset and move on; growing steps add speed
            // until limit and shrinking steps subtract it until 0, then set the finished flag.
            switch(currentStep) {
            case 1:
            case 3:
               this.offset = 0;
               this.step = currentStep + 1;
               break;
            case 2:
               if((this.flags & 4) == 0) {
                  this.offset += this.speed;
                  if(this.offset > this.limit) {
                     this.offset = this.limit;
                     // Step 15 keeps the fully grown bars on screen after finishing.
                     this.step = 15;
                     this.markFinished();
                  }
               }
               break;
            case 4:
               if((this.flags & 4) == 0) {
                  this.offset += this.speed;
                  if(this.offset > this.limit) {
                     this.offset = this.limit;
                     this.step = 0;
                     this.markFinished();
                  }
               }
               break;
            case 6:
               if((this.flags & 4) == 0) {
                  this.offset += this.speed;
                  if(this.offset > this.limit) {
                     this.offset = this.limit;
                     this.step = 9;
                     this.markFinished();
                  }
               }
               break;
            case 7:
            case 10:
            case 12:
               this.offset = this.height;
               this.step = currentStep + 1;
               break;
            case 8:
            case 13:
               if((this.flags & 4) == 0) {
                  this.offset -= this.speed;
                  if(this.offset < 0) {
                     this.offset = 0;
                     this.step = 0;
                     this.markFinished();
                  }
               }
               break;
            case 11:
               if((this.flags & 4) == 0) {
                  this.offset += this.speed;
                  if(this.offset > this.limit) {
                     this.offset = this.limit;
                     this.step = 14;
                     this.markFinished();
                  }
               }
               break;
            default:
               break;
            }

            // Draws from the step just set, so a set-up step already draws its first frame.
            switch(this.step) {
            case 2:
            case 15:
               for(int i = 0; i < count; ++i) {
                  int cell = this.cellSize;
                  int x = cell * i;
                  // With cell 32 and spacing 10, bar 2 starts at 10 - 20 + offset and is full once
                  // offset reaches 42, so bars fill from left to right.
                  int width = cell / 3 - this.spacing * i + this.offset;
                  int clipped = width < cell ? width : cell;
                  renderer.fillRectColor(this.originX + x, this.originY, clipped, this.height, this.color);
               }
               break;
            case 4:
               for(int i = 0; i < count; ++i) {
                  int cell = this.cellSize;
                  int shift = this.spacing * i;
                  // The bar slides right by offset as its width shrinks by the same amount, so its
                  // right edge stays at 32 * (i + 1); bar i vanishes at offset 32 + spacing * i.
                  int x = cell * i - shift + this.offset;
                  int width = shift + cell - this.offset;
                  int clipped = width > 0 ? width : 0;
                  renderer.fillRectColor(this.originX + x, this.originY, clipped, this.height, this.color);
               }
               break;
            case 6:
            case 8:
            case 9: {
               // One band hangs from originY and one rises from bottomY, both offset tall; each
               // line sits 3 pixels inside its band's inner edge.
               renderer.fillRectColor(this.originX, this.originY, this.srcWidth, this.offset, this.color);
               if((this.flags & 1) != 0) {
                  int lineY = this.originY + this.offset - 3;
                  renderer.drawRect(this.originX, lineY, this.srcWidth + this.originX, lineY, this.lineColor);
               }

               renderer.fillRectColor(this.originX, this.bottomY - this.offset, this.srcWidth, this.offset, this.color);
               if((this.flags & 1) != 0) {
                  int lineY = this.bottomY - this.offset + 3;
                  renderer.drawRect(this.originX, lineY, this.srcWidth, lineY, this.lineColor);
               }
               break;
            }
            case 11:
            case 13:
            case 14:
               // Shift binds looser than minus, so y is (bottomY - offset) / 2, centring the band
               // of height offset between 0 and bottomY.
               renderer.fillRectColor(this.originX, this.bottomY - this.offset >> 1, this.srcWidth, this.offset, this.color);
               break;
            default:
               break;
            }
         } else if(this.mode == 11) {
            // Mode 11 is the fully covered end state.
            renderer.fillRectClipped(0, 0, GlCanvas.logicalWidth, GlCanvas.logicalHeight, 0);
         } else if(this.rowProgress != null && this.mode != 10) {
            for(int row = 0; row < this.rows; ++row) {
               int top = this.colOffsets[row];

               for(int col = 0; col < this.cols; ++col) {
                  int left = this.colOffsets[col];
                  int size;
                  // Modes 1 and 3 shrink each square from 32, revealing; modes 2 and 4 grow it
                  // from 0, covering.
                  if(this.mode != 2 && this.mode != 4) {
                     if(this.mode == 1 || this.mode == 3) {
                        size = 32 - this.cellGrowth[row][col];
                     } else {
                        size = 0;
                     }
                  } else {
                     size = this.cellGrowth[row][col];
                  }

                  // Centres the square in its cell: size 10 gives an inset of (32 - 10) >> 1 = 11.
                  int inset = 32 - size >> 1;
                  int x = left + inset;
                  int y = top + inset;
                  renderer.fillRectClipped(x, y, x + size, y + size, 0);
               }
            }

            // The bottom-right cell finishes no earlier than any other, so its reaching 32 ends
            // the effect.
            if(this.cellGrowth[this.rows - 1][this.cols - 1] >= 32) {
               if(this.mode != 2 && this.mode != 4) {
                  this.mode = 10;
               } else {
                  this.mode = 11;
               }

               this.release();
            }
         }
      } else {
         // Modes 12 and 13 tile image 2 over every grid cell, passing stage as the second
         // drawImageClipped argument.
         SpriteImage image = assets.loadImage(2);

         for(int col = this.cols - 1; col >= 0; --col) {
            for(int row = this.rows - 1; row >= 0; --row) {
               renderer.drawImageClipped(image, this.stage, 32, 32, this.colOffsets[col], this.colOffsets[row]);
            }
         }
      }
   }

   /**
    * Advances the current mode one tick; curtain modes report the finished flag, while grid modes
    * 1 to 4 rely on draw to switch them to 10 or 11.
    */
   boolean update() {
      switch(this.mode) {
      case 1:
      case 2:
         for(int row = 0; row < this.stage; ++row) {
            for(int col = 0; col < this.rowProgress[row]; ++col) {
               int[] cells = this.cellGrowth[row];
               cells[col] += this.increment;
               if(cells[col] > 32) {
                  cells[col] = 32;
               }
            }

            int[] alphas = this.cellGrowth[row];
            int filled = this.rowProgress[row];
            // Once a row's newest cell reaches 16, the row takes one more column (every two
            // updates at increment 8); when this happens to a row's first cell, the next row
            // starts.
            if(alphas[filled - 1] >= 16 && filled < this.cols) {
               if(filled == 1) {
                  ++this.stage;
                  if(this.stage >= this.rows) {
                     this.stage = this.rows;
                  }
               }

               ++this.rowProgress[row];
            }
         }
         break;
      case 3:
      case 4:
         for(int row = 0; row < this.rows; ++row) {
            for(int col = 0; col < this.cols; ++col) {
               // There is no cap here; draw ends the effect once a cell reaches 32.
               this.cellGrowth[row][col] += this.increment;
            }
         }
         break;
      case 5:
      case 6:
      case 7:
      case 8:
         if((this.flags & 2) != 0) {
            this.release();
            return true;
         }
         return false;
      case 10:
      case 11:
         return true;
      case 12:
         // Stage runs from 4 down to -1 in mode 12 and from 0 up to 5 in mode 13, one step per
         // update.
         --this.stage;
         if(this.stage < 0) {
            this.release();
            this.mode = 10;
            return true;
         }
         return false;
      case 13:
         ++this.stage;
         if(this.stage > 4) {
            this.release();
            this.mode = 11;
            return true;
         }
         return false;
      case 14:
         this.stage += this.increment;
         // The 30-pixel margin exceeds the largest jitter of 19, so the ragged edge has fully
         // crossed; stage also gains 3 per draw.
         if(this.stage > GlCanvas.logicalWidth + 30) {
            this.release();
            this.mode = 10;
            return true;
         }
         break;
      case 15:
         this.stage += this.increment;
         if(this.stage > GlCanvas.logicalWidth + 30) {
            this.release();
            this.mode = 11;
            return true;
         }
         break;
      default:
         break;
      }

      return false;
   }

   /**
    * Spacing is capped at cellSize so the factor cellSize - spacing is not negative; limit is how
    * far offset travels.
    */
   void configure(int originX, int originY, int width, int height, int cellSize, int step, int speed, int spacing, int color) {
      this.flags = 0;
      if(spacing > cellSize) {
         spacing = cellSize;
      }

      int limit = this.limit = (cellSize - spacing) * (width / cellSize - 1);
      this.cellSize = cellSize;
      this.applyParams(originX, originY, width, height, step, speed, spacing, limit, color, 0, 0, 0, 0);
   }

   /**
    * cellSize is not set here, so configure sets it, while modes 7 and 8 keep the 22 from
    * initMode.
    */
   void applyParams(int originX, int originY, int width, int height, int step, int speed, int spacing, int limit, int color, int flags, int lineColor, int screenWidth, int bottomY) {
      this.step = step;
      this.originX = originX;
      this.originY = originY;
      this.srcWidth = width;
      this.height = height;
      this.spacing = spacing;
      this.speed = speed;
      this.color = color;
      this.limit = limit;
      this.flags = flags;
      this.lineColor = lineColor;
      this.bottomY = bottomY;
   }

   // flag bit 2 tells update() that the curtain animation has finished
   void markFinished() {
      this.flags |= 2;
   }
}

/*
 * Plain data holder for one level: a sprite, tint components, counts, and short arrays of tiles,
 * rows and part placements.
 */
package com.dalrevan.FairyTaleCard13Lite;

import app.util.SpriteImage;

class LevelData {
    SpriteImage sprite;
    int tileCount;
    int frameCount;
    int tintBlue;
    int variantKey;
    int tintRed;
    int tintGreen;
    short[] tiles;
    short[] rowsA;
    short[] rowsB;
    short[][] partIds;
    short[][] partX;
    short[][] partY;
}

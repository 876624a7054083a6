package com.dalrevan.FairyTaleCard13Lite;

import app.util.SpriteImage;

/**
 * Plain holder for one level's sprite, size, spawn point, offset and tile layers.
 */
class LevelData {
    SpriteImage sprite;
    int width;
    int height;
    int spawnX;
    int spawnY;
    int offsetX;
    int offsetY;
    short[] tiles;
    short[] rowsA;
    short[] rowsB;
    short[][] layerA;
    short[][] layerB;
    short[][] layerC;
}

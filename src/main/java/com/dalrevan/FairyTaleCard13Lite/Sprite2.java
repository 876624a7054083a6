package com.dalrevan.FairyTaleCard13Lite;

/**
 * Metadata for a packed image: its offset and length in bytes, its size, and its format.
 */
class Sprite2 {
   int offsetBytes;
   int pixelCount;
   int lengthBytes;
   byte format;
   byte depth;
   short originX;
   short cropX;
   short cropY;
   int flags;
   ScriptState buffer;
   int bitmapId;
}

/*
 * Loads images and character sprites from packed asset files, keeps them in static per-id caches,
 * and draws them to the shared canvas, with an optional palette recolor driven by tint values.
 * drawSpriteFrame calls loadSprite, which parses a sprite file into tile rectangles, per-frame
 * part lists and one embedded image; parts numbered 128 or more are fetched through
 * loadTintedImage instead. loadImage and loadTintedImage cut single images out of sheet files
 * using an offset table, falling back to a loose file. Tinted loads pass through recolorImage,
 * which reads the static flags and tint fields, so setTint and the flags given to a load decide
 * both the colors and which cached copy is reused. open starts a view intent on the UI thread and
 * tracks it in launching.
 */
package com.dalrevan.FairyTaleCard13Lite;

import android.content.Intent;
import android.net.Uri;

import app.util.GameEngine;
import app.util.GlCanvas;
import app.util.SpriteImage;
import util.BitmapCache;

/**
 * All caches, sheets, tint values and the mode flags are static, so every instance shares them;
 * instance methods read and write them through this.
 */
public class ResourceLoader
{
    /**
     * Source of asset bytes by path; loadSprite treats a null result as a missing file.
     */
    static GameEngine assetSource;
    static GlCanvas canvas;
    /**
     * pakSet selects the folder: 0 reads from pak1/ and maps image sheet 2 to image12.bin, any
     * other value reads from pak/.
     */
    static BitmapCache pakConfig;
    /**
     * Untinted images by id, so image ids must be below 2048.
     */
    static SpriteImage[] imageCache = new SpriteImage[2048];
    /**
     * Per-id recolored copies, each holding up to three images together with the tint they were
     * made with.
     */
    static ImageSlot[] imageSlots = new ImageSlot[2048];
    /**
     * Image sheets by sheet number (id >> 7) + 1, loaded once; clearImages and clearImage leave
     * them in place.
     */
    static byte[][] imageSheets = new byte[6][];
    /**
     * Sheets for ids 384 and up, indexed by ((id - 384) >> 7) + 1.
     */
    static byte[][] packSheets = new byte[8][];
    /**
     * Untinted sprites by id, so valid sprite ids run from 1 to 127.
     */
    static LevelData[] spriteCache = new LevelData[128];
    /**
     * Tinted or variant sprites stored as [row][id], with three rows per id.
     */
    static LevelData[][] spriteSlots = new LevelData[3][128];
    /**
     * Number of rows of spriteSlots in use for each id, from 0 to 3.
     */
    static byte[] slotCounts = new byte[128];
    /**
     * Tint per channel: an added offset for mode 0x1 and a percentage for mode 0x4. It is also
     * part of the key for cached tinted copies.
     */
    static int redTint;
    static int greenTint;
    static int blueTint;
    static StringBuffer pathBuffer = new StringBuffer(16);
    /**
     * Mode bits of the current load, read by recolorImage: 0x1 gray plus tint, 0x4 scale by tint
     * percent, 0x2 and 0x8 variant matching, 0x10 a plain copy kept apart from imageCache.
     */
    static int flags;
    /**
     * Built on the first recolorImage call and reused afterwards.
     */
    static long[] crcTable = null;
    /**
     * Three tables indexed by a channel value 0..255; their entries are summed into one gray level
     * for mode 0x1.
     */
    static int[][] grayWeights;
    boolean ready;
    /**
     * Set by open before posting to the UI thread, and cleared there once startActivity returns or
     * fails.
     */
    private boolean launching;
    /**
     * Rewrites the color chunk of an encoded image in place using the current flags and tint,
     * recomputes that chunk's checksum, and decodes the result. The search starts at offset and
     * uses length as an end index. Returns null for input of one byte or less, when the tag is not
     * found, or on any exception. Callers pass a fresh copy, so cached sheet bytes stay unchanged.
     */
    public static SpriteImage recolorImage(byte[] data, int offset, int length)
    {
        if ( data.length <= 1 )
        {
            return null;
        }
        if ( crcTable == null )
        {
            // Build a 256-entry CRC-32 lookup table by iterating each byte value
            // 0x00..0xFF, applying 8 rounds of polynomial reduction on the bits.
            crcTable = new long[256];
            for ( int i = 0; i < 256; i++ )
            {
                long crc = i;
                for ( int j = 0; j < 8; j++ )
                {
                    if ( (crc & 1L) == 1L )
                    {
                        crc = (crc >> 1) ^ 0xEDB88320L;
                    }
                    else
                    {
                        crc = crc >> 1;
                    }
                }
                crcTable[i] = crc;
            }
        }
        try
        {
            // Byte values of the four-byte chunk tag, written as lowercase hex strings so they can
            // be compared with Integer.toHexString of each byte.
            String[] checkType = new String[] { "50", "4c", "54", "45" };
            int chunkPos = 0;
            // Finds the first position where the four tag bytes appear in order; chunkPos stays 0
            // if there is none.
            for ( int i = offset; i < length; i++ )
            {
                if ( Integer.toHexString(data[i]).equals(checkType[0])
                        && Integer.toHexString(data[i + 1]).equals(checkType[1])
                        && Integer.toHexString(data[i + 2]).equals(checkType[2])
                        && Integer.toHexString(data[i + 3]).equals(checkType[3]) )
                {
                    chunkPos = i;
                    break;
                }
            }
            // A value of 0 is read as no tag found, which also covers a tag at index 0, where no
            // length field could precede it.
            if ( chunkPos == 0 )
            {
                return null;
            }
            // The chunk length field sits right before the tag
            int lengthPos = chunkPos - 4;
            // Reads the 4-byte big-endian chunk length and divides it by 3 bytes per color; for
            // example, bytes 00 00 00 30 give 48 and so 16 colors.
            int colorCount = ((data[lengthPos] << 24 & 0xFF000000) | (data[lengthPos + 1] << 16 & 0x00FF0000) | (data[lengthPos + 2] << 8 & 0x0000FF00) | (data[lengthPos + 3] & 0x000000FF)) / 3;
            int[] colorSet = new int[colorCount];
            // Color data starts 8 bytes after the length field, past the length and the tag;
            // readPos and writePos both start there.
            int writePos = lengthPos + 8;
            int readPos = writePos;
            for ( int i = 0; i < colorCount; i++ )
            {
                // Packs the three bytes as 0xRRGGBB.
                colorSet[i] = (data[readPos + 0] & 0x000000FF) << 16 | (data[readPos + 1] & 0x000000FF) << 8 | (data[readPos + 2] & 0x000000FF);
                readPos += 3;
                // Flag 0x1 turns the color into gray using the three grayWeights lookups, then adds
                // the tint values to each channel and clamps each one to 0..255. grayWeights must
                // be set up before this flag is used.
                if ( (flags & 0x1) != 0 )
                {
                    int color = colorSet[i];
                    // grayWeights[0] is indexed by the blue byte, [1] by green and [2] by red. The
                    // sum is used as a single gray level for all three channels.
                    int gray = grayWeights[0][color & 0x000000FF] + grayWeights[1][(color & 0x0000FF00) >> 8] + grayWeights[2][(color & 0x00FF0000) >> 16];
                    // Example: gray 120 with redTint 200 gives 320, clamped to 255; with redTint
                    // -150 it gives -30, clamped to 0.
                    int grayColor = gray << 16 | gray << 8 | gray;
                    int gColor = (grayColor & 0x0000FF00) >> 8;
                    int bColor = grayColor & 0x000000FF;
                    int rColor = ((grayColor & 0x00FF0000) >> 16) + redTint;
                    if ( rColor >= 255 ) rColor = 255;
                    if ( rColor <= 0 ) rColor = 0;
                    gColor = gColor + greenTint;
                    if ( gColor >= 255 ) gColor = 255;
                    if ( gColor <= 0 ) gColor = 0;
                    bColor = bColor + blueTint;
                    if ( bColor >= 255 ) bColor = 255;
                    if ( bColor <= 0 ) bColor = 0;
                    colorSet[i] = rColor << 16 | gColor << 8 | bColor;
                }
            }
            // Mode 0x4 scales each channel by its tint as a percentage and caps it at 250. For
            // example, red 200 with redTint 80 gives 160, and with redTint 150 gives 300, capped
            // to 250. It runs after mode 0x1, so with both bits set the gray result is then
            // scaled.
            if ( (flags & 0x4) != 0 )
            {
                for ( int i = 0; i < colorCount; i++ )
                {
                    int r = ((colorSet[i] & 0x00FF0000) >> 16) * redTint / 100;
                    int g = ((colorSet[i] & 0x0000FF00) >> 8) * greenTint / 100;
                    int b = (colorSet[i] & 0x000000FF) * blueTint / 100;
                    if ( r > 250 ) r = 250;
                    if ( g > 250 ) g = 250;
                    if ( b > 250 ) b = 250;
                    colorSet[i] = r << 16 | g << 8 | b;
                }
            }
            // Writes the recolored entries back over the same bytes. After this loop writePos
            // points just past the color data, where the checksum is stored.
            for ( int i = 0; i < colorCount; i++ )
            {
                data[writePos + 0] = (byte) (colorSet[i] >> 16);
                data[writePos + 1] = (byte) (colorSet[i] >> 8);
                data[writePos + 2] = (byte) colorSet[i];
                writePos += 3;
            }
            // Recompute the chunk checksum over tag and color data
            long crc = 0xFFFFFFFFL;
            // With 16 colors, pos runs over 4 tag bytes plus 48 color bytes, 52 in all.
            int pos = lengthPos + 4;
            int end = (pos + 4) + colorCount * 3;
            while ( pos < end )
            {
                crc = crcTable[((int) crc ^ data[pos++]) & 0xFF] ^ (crc >> 8);
            }
            crc = crc ^ 0xFFFFFFFF;
            // Stored big-endian in the four bytes right after the color data.
            data[writePos] = (byte) ((crc >> 24) & 0x000000FF);
            data[writePos + 1] = (byte) ((crc >> 16) & 0x000000FF);
            data[writePos + 2] = (byte) ((crc >> 8) & 0x000000FF);
            data[writePos + 3] = (byte) ((crc) & 0x000000FF);
            // The image is decoded from the modified buffer.
            return new SpriteImage(data, offset, length);
        }
        catch ( Exception e )
        {
            return null;
        }
    }
    /**
     * Empties the untinted sprite cache and every used variant row, dropping each sprite's tile,
     * part and image arrays. Rows in spriteSlots keep their emptied objects, but slotCounts is
     * reset to 0, so loadSprite no longer searches them and overwrites them on the next miss.
     */
    void clearSpriteSlots()
    {
        for ( int i = 0; i < spriteCache.length; i++ )
        {
            if ( i >= 0 )
            {
                if ( spriteCache[i] != null )
                {
                    spriteCache[i].tileCount = 0;
                    spriteCache[i].tiles = null;
                    for ( int j = 0; j < spriteCache[i].frameCount; j++ )
                    {
                        spriteCache[i].partIds[j] = null;
                        spriteCache[i].partX[j] = null;
                        spriteCache[i].partY[j] = null;
                    }
                    spriteCache[i].frameCount = 0;
                    spriteCache[i].partIds = null;
                    spriteCache[i].partX = null;
                    spriteCache[i].partY = null;
                    spriteCache[i].sprite = null;
                    spriteCache[i] = null;
                }
                // Only rows below slotCounts[i] were filled by loadSprite, so only those are
                // emptied.
                for ( int j = 0; j < slotCounts[i]; j++ )
                {
                    if ( spriteSlots[j][i] != null )
                    {
                        spriteSlots[j][i].tileCount = 0;
                        spriteSlots[j][i].tiles = null;
                        for ( int k = 0; k < spriteSlots[j][i].frameCount; k++ )
                        {
                            spriteSlots[j][i].partIds[k] = null;
                            spriteSlots[j][i].partX[k] = null;
                            spriteSlots[j][i].partY[k] = null;
                        }
                        spriteSlots[j][i].frameCount = 0;
                        spriteSlots[j][i].partIds = null;
                        spriteSlots[j][i].partX = null;
                        spriteSlots[j][i].partY = null;
                        spriteSlots[j][i].sprite = null;
                    }
                }
                slotCounts[i] = 0;
            }
        }
    }
    /**
     * Drops every untinted image and every tinted copy, walking ids from the top down. The loaded
     * sheet bytes in imageSheets and packSheets are kept, so later loads cut from them without
     * reading the files again.
     */
    public void clearImages()
    {
        int i = imageCache.length;
        while ( --i >= 0 )
        {
            imageCache[i] = null;
            if ( imageSlots[i] != null )
            {
                for ( int j = 0; j < imageSlots[i].count; j++ )
                {
                    imageSlots[i].images[j] = null;
                }
                imageSlots[i] = null;
            }
        }
    }
    /**
     * Drops one id's untinted image and its tinted copies; ids outside 0..2047 are ignored.
     */
    public void clearImage(int id)
    {
        if ( id >= 0 && id < imageCache.length )
        {
            imageCache[id] = null;
            if ( imageSlots[id] != null )
            {
                for ( int j = 0; j < imageSlots[id].count; j++ )
                {
                    imageSlots[id].images[j] = null;
                }
                imageSlots[id] = null;
            }
        }
    }
    /**
     * Sprites with flags of 0 are cached once per id in spriteCache. Any positive flags store a
     * separate copy in spriteSlots, keyed by the current tint or by variant. A call with flags
     * sets the shared flags field that recolorImage reads.
     */
    public LevelData loadSprite(int id, int flags, int variant)
    {
        // Ids of 0 or below return null; valid ids run up to 127, the size of the caches.
        if ( id <= 0 )
        {
            return null;
        }
        LevelData sprite = null;
        // Set before any lookup so that recolorImage, called later in this method, sees the same
        // mode; the value stays set after return.
        this.flags = flags;
        if ( flags > 0 )
        {
            boolean found = false;
            for ( int i = 0; i < slotCounts[id]; i++ )
            {
                if ( spriteSlots[i][id] != null )
                {
                    // For tint flags (0x1 or 0x4), the tint at load time is stored in
                    // tintRed/tintGreen/tintBlue and is matched here against the current tint.
                    if ( (this.flags & 0x5) != 0 )
                    {
                        if ( spriteSlots[i][id].tintRed == redTint && spriteSlots[i][id].tintGreen == greenTint && spriteSlots[i][id].tintBlue == blueTint )
                        {
                            sprite = spriteSlots[i][id];
                            found = true;
                            break;
                        }
                    }
                    else if ( (this.flags & 0xa) != 0 )
                    {
                        if ( spriteSlots[i][id].variantKey == variant )
                        {
                            sprite = spriteSlots[i][id];
                            found = true;
                            break;
                        }
                    }
                }
            }
            if ( found )
            {
                return sprite;
            }
        }
        else if ( spriteCache[id] != null )
        {
            return spriteCache[id];
        }
        byte[] data = null;
        // pakSet 0 reads pak1/<id>.chr and any other value reads pak/<id>.chr; for id 42 that is
        // pak1/42.chr. pathBuffer is reused, so it is emptied first.
        if ( pakConfig.pakSet == 0 )
        {
            data = this.assetSource.loadAsset(pathBuffer.delete(0, 16).append("pak1/").append(id).append(".chr").toString());
        }
        else
        {
            data = this.assetSource.loadAsset(pathBuffer.delete(0, 16).append("pak/").append(id).append(".chr").toString());
        }
        // A missing file returns null before any cache entry is created.
        if ( data == null )
        {
            return null;
        }
        if ( this.flags > 0 )
        {
            // Each miss takes the next of the three variant rows for this id; once all three are
            // in use, the last row is taken again.
            if ( slotCounts[id] >= 3 )
            {
                slotCounts[id] = 2;
            }
            // The new row records the tint and variant now current, which later lookups compare
            // against.
            spriteSlots[slotCounts[id]][id] = new LevelData();
            sprite = spriteSlots[slotCounts[id]][id];
            sprite.tintRed = redTint;
            sprite.tintGreen = greenTint;
            sprite.tintBlue = blueTint;
            sprite.variantKey = variant;
            slotCounts[id]++;
        }
        else
        {
            spriteCache[id] = new LevelData();
            sprite = spriteCache[id];
        }
        // Byte 10 holds the tile count read as unsigned: (byte) 0xC8 is -56, and (-56 + 256) &
        // 0xFF gives 200. Each tile is four 16-bit values, 8 bytes, starting at byte 11.
        sprite.tileCount = data[10] + 256 & 0xFF;
        sprite.tiles = new short[sprite.tileCount * 4];
        for ( int i = 0; i < sprite.tileCount; i++ )
        {
            sprite.tiles[i * 4] = GameEngine.readShort(data, 11 + i * 8);
            sprite.tiles[i * 4 + 1] = GameEngine.readShort(data, 11 + (i * 8 + 2));
            sprite.tiles[i * 4 + 2] = GameEngine.readShort(data, 11 + (i * 8 + 4));
            sprite.tiles[i * 4 + 3] = GameEngine.readShort(data, 11 + (i * 8 + 6));
        }
        // The frame count byte follows the tiles; with 2 tiles it sits at 11 + 16 = 27.
        int off = 11 + sprite.tileCount * 8;
        sprite.frameCount = data[off++] + 256 & 0xFF;
        sprite.partIds = new short[sprite.frameCount][];
        sprite.partX = new short[sprite.frameCount][];
        sprite.partY = new short[sprite.frameCount][];
        sprite.rowsA = new short[sprite.frameCount];
        sprite.rowsB = new short[sprite.frameCount];
        // Each frame has a row count byte, then 6 bytes per row: a part id, an x offset and a y
        // offset.
        for ( int i = 0; i < sprite.frameCount; i++ )
        {
            int rows = data[off++] + 256 & 0xFF;
            short[] pa = (sprite.partIds[i] = new short[rows]);
            short[] pb = (sprite.partX[i] = new short[rows]);
            short[] pc = (sprite.partY[i] = new short[rows]);
            for ( int j = 0; j < rows; j++ )
            {
                pa[j] = GameEngine.readShort(data, off);
                off += 2;
                pb[j] = GameEngine.readShort(data, off);
                off += 2;
                pc[j] = GameEngine.readShort(data, off);
                off += 2;
            }
        }
        // The embedded image follows, with an unsigned 16-bit length. Tinted copies go through
        // recolorImage so their palette is recolored.
        int pngLen = GameEngine.toUnsigned(GameEngine.readShort(data, off));
        off += 2;
        byte[] pngData = new byte[pngLen];
        // The image gets its own buffer of exactly pngLen bytes, so recolorImage can edit it in
        // place.
        System.arraycopy(data, off, pngData, 0, pngLen);
        if ( this.flags > 0 )
        {
            // If recolorImage returns null, sprite.sprite stays null and drawSpriteFrame skips the
            // tile parts.
            sprite.sprite = recolorImage(pngData, 0, pngLen);
        }
        else
        {
            sprite.sprite = new SpriteImage(pngData, 0, pngLen);
        }
        if ( sprite.sprite != null )
        {
            sprite.sprite.getWidth();
            sprite.sprite.getHeight();
        }
        return sprite;
    }
    /**
     * Returns the untinted image for id, from imageCache or by cutting it from a sheet, and caches
     * it. Ids of 384 and above are tried first in the pak sheets. If that entry is empty, the id
     * is looked up in the numbered image sheets, and if that entry is also empty, in the loose
     * file image/<id>.png. Any exception clears the entry and returns null.
     */
    public SpriteImage loadImage(int id)
    {
        if ( id <= 0 )
        {
            return null;
        }
        if ( imageCache[id] != null )
        {
            return imageCache[id];
        }
        try
        {
            int packCapacity;
            // For id 500: localId is 116, the sheet is 1 and the index is 116, so with pakSet 0
            // the bytes come from pak1/img1.bin.
            if ( id >= 384 )
            {
                int localId = id - 384;
                packCapacity = (localId >> 7) + 1;
                if ( packSheets[packCapacity] == null )
                {
                    if ( pakConfig.pakSet == 0 )
                    {
                        packSheets[packCapacity] = this.assetSource.loadAsset("pak1/img" + packCapacity + ".bin");
                    }
                    else
                    {
                        packSheets[packCapacity] = this.assetSource.loadAsset("pak/img" + packCapacity + ".bin");
                    }
                }
                byte[] sheet = packSheets[packCapacity];
                int index = localId & 0x7f;
                // The entry count is the first byte read as unsigned. The offset table begins at
                // byte 4 with one 4-byte value per entry, so index 3 reads its start at byte 16
                // and its end at byte 20. Image data begins after that table: a readInt32 value of
                // 10 at byte 0 puts startPos at 44.
                int imgCount = sheet[0] + 256 & 0xFF;
                int startPos = GameEngine.readInt32(sheet, 0) * 4 + 4;
                int off = GameEngine.readInt32(sheet, index * 4 + 4);
                int end = GameEngine.readInt32(sheet, (index + 1) * 4 + 4);
                int len = end - off;
                int dataOff = startPos + off;
                // An empty entry, or an index past the count, falls through to the image sheets.
                if ( len > 0 && index < imgCount )
                {
                    byte[] raw = new byte[len];
                    System.arraycopy(packSheets[packCapacity], dataOff, raw, 0, len);
                    imageCache[id] = new SpriteImage(raw, 0, len);
                    return imageCache[id];
                }
            }
            // For id 200: the sheet is (200 >> 7) + 1 = 2 and the index is 72. With pakSet 0,
            // sheet 2 is read from image12.bin; otherwise it is read from image2.bin.
            packCapacity = (id >> 7) + 1;
            if ( imageSheets[packCapacity] == null )
            {
                int packId = packCapacity;
                if ( pakConfig.pakSet == 0 )
                {
                    if ( packCapacity == 2 )
                    {
                        packId += 10;
                    }
                }
                imageSheets[packCapacity] = this.assetSource.loadAsset("image" + packId + ".bin");
            }
            byte[] sheet = imageSheets[packCapacity];
            int index = id & 0x7f;
            int imgCount = sheet[0] + 256 & 0xFF;
            int startPos = GameEngine.readInt32(sheet, 0) * 4 + 4;
            int off = GameEngine.readInt32(sheet, index * 4 + 4);
            int end = GameEngine.readInt32(sheet, (index + 1) * 4 + 4);
            int len = end - off;
            int dataOff = startPos + off;
            if ( len > 0 && index < imgCount )
            {
                byte[] raw = new byte[len];
                System.arraycopy(sheet, dataOff, raw, 0, len);
                imageCache[id] = new SpriteImage(raw, 0, len);
            }
            else
            {
                // Loose-file fallback; a null result ends in the catch below and returns null.
                byte[] raw = this.assetSource.loadAsset("image/" + id + ".png");
                int rawLen = raw.length;
                imageCache[id] = new SpriteImage(raw, 0, rawLen);
            }
            return imageCache[id];
        }
        catch ( Exception e )
        {
            imageCache[id] = null;
            return null;
        }
    }
    /**
     * Like loadImage, but flags above 0 build or reuse a recolored copy kept in imageSlots. That
     * copy is keyed by the current tint for modes 0x1 and 0x4, or by mode[i] being 0 for 0x2, 0x8
     * and 0x10. Flags of 0 or below use imageCache as loadImage does.
     */
    public SpriteImage loadTintedImage(int id, int flags)
    {
        if ( id <= 0 )
        {
            return null;
        }
        this.flags = flags;
        SpriteImage img = null;
        if ( flags > 0 )
        {
            boolean found = false;
            if ( imageSlots[id] != null )
            {
                // Searches the newest copies first, from count - 1 down to 0.
                for ( int i = imageSlots[id].count; --i >= 0; )
                {
                    if ( imageSlots[id].images[i] != null )
                    {
                        if ( (this.flags & (0x1 | 0x4)) != 0 )
                        {
                            if ( imageSlots[id].redKey[i] == redTint && imageSlots[id].greenKey[i] == greenTint && imageSlots[id].blueKey[i] == blueTint )
                            {
                                img = imageSlots[id].images[i];
                                found = true;
                                break;
                            }
                        }
                        else if ( (this.flags & (0x8 | 0x2 | 0x10)) != 0 )
                        {
                            if ( imageSlots[id].mode[i] == 0 )
                            {
                                img = imageSlots[id].images[i];
                                found = true;
                                break;
                            }
                        }
                    }
                }
            }
            if ( found )
            {
                return img;
            }
        }
        else if ( imageCache[id] != null )
        {
            return imageCache[id];
        }
        this.flags = flags;
        // Even for flags 0, a miss claims the next slot index and records the current tint there;
        // the count stops growing at 3.
        if ( imageSlots[id] == null )
        {
            imageSlots[id] = new ImageSlot();
            imageSlots[id].count = 0;
        }
        ImageSlot slot = imageSlots[id];
        // slotIdx is taken before the increment, so the first load uses index 0, the second uses
        // 1, and so on.
        byte slotIdx = slot.count;
        slot.redKey[slotIdx] = redTint;
        slot.greenKey[slotIdx] = greenTint;
        slot.blueKey[slotIdx] = blueTint;
        slot.count++;
        if ( slot.count >= 3 )
        {
            slot.count = 3;
        }
        try
        {
            int postfix;
            boolean usePack = false;
            if ( id >= 384 )
            {
                int localId = id - 384;
                postfix = (localId >> 7) + 1;
                if ( packSheets[postfix] == null )
                {
                    if ( pakConfig.pakSet == 0 )
                    {
                        packSheets[postfix] = this.assetSource.loadAsset("pak1/img" + postfix + ".bin");
                    }
                    else
                    {
                        packSheets[postfix] = this.assetSource.loadAsset("pak/img" + postfix + ".bin");
                    }
                }
                byte[] sheet = packSheets[postfix];
                int index = localId & 0x7f;
                int imgCount = sheet[0] + 256 & 0xFF;
                int startPos = GameEngine.readInt32(sheet, 0) * 4 + 4;
                int off = GameEngine.readInt32(sheet, index * 4 + 4);
                int end = GameEngine.readInt32(sheet, (index + 1) * 4 + 4);
                int len = end - off;
                int dataOff = startPos + off;
                if ( len > 0 && index < imgCount )
                {
                    byte[] raw = new byte[len];
                    System.arraycopy(packSheets[postfix], dataOff, raw, 0, len);
                    if ( this.flags <= 0 )
                    {
                        imageCache[id] = new SpriteImage(raw, 0, len);
                        return imageCache[id];
                    }
                    // Mode 0x10 keeps an unrecolored copy in the slot, separate from imageCache.
                    if ( (this.flags & 0x10) != 0 )
                    {
                        slot.images[slotIdx] = new SpriteImage(raw, 0, len);
                        return slot.images[slotIdx];
                    }
                    slot.images[slotIdx] = recolorImage(raw, 0, len);
                    img = slot.images[slotIdx];
                    // usePack skips the image-sheet lookup below, so this path returns with flags
                    // still set.
                    usePack = true;
                }
            }
            // Reached for ids below 384 and for pak entries that were empty.
            if ( !usePack )
            {
                postfix = (id >> 7) + 1;
                if ( imageSheets[postfix] == null )
                {
                    int packId = postfix;
                    if ( pakConfig.pakSet == 0 )
                    {
                        if ( postfix == 2 )
                        {
                            packId += 10;
                        }
                    }
                    imageSheets[postfix] = this.assetSource.loadAsset("image" + packId + ".bin");
                }
                byte[] sheet = imageSheets[postfix];
                int index = id & 0x7f;
                int imgCount = sheet[0] + 256 & 0xFF;
                int startPos = GameEngine.readInt32(sheet, 0) * 4 + 4;
                int off = GameEngine.readInt32(sheet, index * 4 + 4);
                int end = GameEngine.readInt32(sheet, (index + 1) * 4 + 4);
                int len = end - off;
                int dataOff = startPos + off;
                if ( len > 0 && index < imgCount )
                {
                    byte[] raw = new byte[len];
                    System.arraycopy(sheet, dataOff, raw, 0, len);
                    if ( this.flags > 0 )
                    {
                        if ( (this.flags & 0x10) != 0 )
                        {
                            slot.images[slotIdx] = new SpriteImage(raw, 0, len);
                        }
                        else
                        {
                            slot.images[slotIdx] = recolorImage(raw, 0, len);
                        }
                        img = slot.images[slotIdx];
                    }
                    else
                    {
                        imageCache[id] = new SpriteImage(raw, 0, len);
                        img = imageCache[id];
                    }
                }
                else
                {
                    byte[] raw = this.assetSource.loadAsset("image/" + id + ".png");
                    int rawLen = raw.length;
                    // Flags 0 keep the plain image in imageCache, as loadImage does.
                    if ( this.flags <= 0 )
                    {
                        imageCache[id] = new SpriteImage(raw, 0, rawLen);
                        return imageCache[id];
                    }
                    if ( (this.flags & 0x10) != 0 )
                    {
                        slot.images[slotIdx] = new SpriteImage(raw, 0, rawLen);
                    }
                    else
                    {
                        slot.images[slotIdx] = recolorImage(raw, 0, rawLen);
                    }
                    img = slot.images[slotIdx];
                }
                // Clears the shared flags so that later recolorImage calls do not reuse this tint
                // mode.
                this.flags = 0;
            }
            return img;
        }
        catch ( Exception e )
        {
            imageCache[id] = null;
            return null;
        }
    }
    /**
     * Sets the tint for the next tinted load and for its cache key. Copies made under an earlier
     * tint stay cached and are found again when that tint is set back.
     */
    public void setTint(int r, int g, int b)
    {
        redTint = r;
        greenTint = g;
        blueTint = b;
    }
    /**
     * Draws without tint or variant, using the untinted sprite cache.
     */
    void drawSprite(int id, int frame, int x, int y, int effect)
    {
        drawSpriteFrame(id, frame, x, y, effect, 0, 0);
    }
    /**
     * Draws one frame by walking its parts; frame must be below the sprite's frameCount. Each part
     * draws either a tile rectangle cut from the sprite image or, for part ids of 128 and above, a
     * whole separate image.
     */
    void drawSpriteFrame(int id, int frame, int x, int y, int effect, int flags, int variant)
    {
        // Without a variant, the 0x2 and 0x8 bits are cleared, so loadSprite matches rows by tint
        // or uses the plain cache instead of keying on variant 0.
        if ( variant == 0 )
        {
            flags &= ~0xa;
        }
        LevelData spr = loadSprite(id, flags, variant);
        if ( spr == null )
        {
            return;
        }
        short[] tiles = spr.tiles;
        short[] poses = spr.partIds[frame];
        short[] xs = spr.partX[frame];
        short[] ys = spr.partY[frame];
        for ( int k = 0; k < poses.length; k++ )
        {
            // The part id is read as unsigned; 0 marks an empty part.
            int index = GameEngine.toUnsigned(poses[k]);
            if ( index <= 0 )
            {
                continue;
            }
            if ( index >= 128 )
            {
                // Part id 130 maps to image id 130 - 128 + 384 = 386, the third entry of pak sheet
                // 1, loaded with the same flags.
                SpriteImage srcimg = loadTintedImage(GameEngine.toUnsigned(poses[k]) - 128 + 384, flags);
                if ( srcimg != null )
                {
                    int offx = xs[k];
                    int offy = ys[k];
                    int srcw = srcimg.getWidth();
                    // Effect 1 mirrors horizontally: an offset of 10 with width 20 becomes -30, so
                    // the part lands on the other side of x.
                    if ( effect == 1 )
                    {
                        offx = -(offx + srcw);
                    }
                    float scaleX = 1.1f;
                    float scaleY = 1.1f;
                    // The scale is set before each draw and drawFlags is reset to 0 after it, so
                    // no state carries over to the next part.
                    canvas.setScale(scaleX, scaleY);
                    canvas.drawTexturedRect(srcimg, 0, 0, srcw, srcimg.getHeight(), x + offx, y + offy, effect);
                    canvas.drawFlags = 0;
                }
                continue;
            }
            // Each tile holds four shorts, so tile n starts at tiles[n * 4]: x and y, then width
            // and height read as unsigned.
            index = index << 2;
            if ( index > 0 )
            {
                int sx = tiles[index];
                int sy = tiles[index + 1];
                int sw = GameEngine.toUnsigned(tiles[index + 2]);
                int sh = GameEngine.toUnsigned(tiles[index + 3]);
                int offx = xs[k];
                int offy = ys[k];
                if ( effect == 1 )
                {
                    offx = -(offx + sw);
                }
                if ( spr.sprite != null )
                {
                    float scaleX = 1.1f;
                    float scaleY = 1.1f;
                    canvas.setScale(scaleX, scaleY);
                    canvas.drawTexturedRect(spr.sprite, sx, sy, sw, sh, x + offx, y + offy, effect);
                    canvas.drawFlags = 0;
                }
            }
        }
    }
    /**
     * Draws a sub-rectangle of image id, passing effect to loadTintedImage as the mode flags. With
     * key 1 it uses drawTexturedRect, with key as its effect argument; otherwise it uses
     * drawImageAt.
     */
    void drawImage(int id, int sx, int sy, int w, int h, int dx, int dy, int key, int effect)
    {
        SpriteImage img = loadTintedImage(id, effect);
        if ( key == 1 )
        {
            canvas.drawTexturedRect(img, sx, sy, w, h, dx, dy, key);
        }
        else
        {
            canvas.drawImageAt(img, sx, sy, w, h, dx, dy);
        }
    }

    /** True from open() until the activity it starts has been launched. */
    boolean isLaunching()
    {
        return launching;
    }

    /** Opens url in a viewer, as a view intent from the game's activity. */
    void open(final String url)
    {
        // Set before posting, so isLaunching is already true when open returns.
        launching = true;
        FairyTaleCard13Lite.instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Any failure to start the activity is ignored; launching is cleared either
                    // way.
                    GameRenderer.appContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                catch ( Exception e )
                {
                }
                launching = false;
            }
        });
    }
}

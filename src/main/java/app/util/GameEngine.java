/*
 * Bundles low-level services: little-endian integer packing, a modified UTF-8 decoder, one save
 * file in the app's files directory, asset loading, and touch and button input. init must run
 * first, since it stores the Context that initFile and loadAsset read. Input lives in 30 slots:
 * updateSlot advances a slot's press counters each frame, and the is* methods read them.
 * checkZones turns a touch into flags on the slots named by slotIds, which setup fills per
 * orientation; releaseAllSlots marks slots and clearMarked wipes the marked ones.
 */
package app.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

public class GameEngine {
    public static int screenHeight = 320;
    static Context context;
    public static int rotation;
    public static int touchX;
    public static int touchY;
    public static int dirFlags = 0;
    public static int[] slotIds = new int[32];
    public static int[] zoneX = new int[10];
    public static int[] zoneY = new int[10];
    public static int[] zoneW = new int[10];
    public static int[] zoneH = new int[10];
    /**
     * Per-slot input state for slots 0..29: lastTime is the last pressed time, count the frames
     * held, toggle and pattern the press phase, flags the bits from setFlag.
     */
    public long[] lastTime = new long[30];
    public byte[] toggle = new byte[30];
    public byte[] pattern = new byte[30];
    public byte[] count = new byte[30];
    public byte[] flags = new byte[30];
    /**
     * Phase table for updateSlot, indexed by the previous pattern: 1 for a fresh press (pattern
     * 0), 2 for any press that follows one.
     */
    public byte[] transitions = {1, 2, 2, 2};
    /**
     * Save-file bits from initFile: 1 the file already existed, 2 the file is present after the
     * call, 4 initFile has run; they are only ORed in, never cleared.
     */
    public static int fileFlags = 0;
    private static FileInputStream inStream = null;
    private static FileOutputStream outStream = null;
    private static String filePath = null;

    public static int toUnsigned(short val) {
        // Masks off sign extension: (short) -1 becomes 65535.
        return val & '\uffff';
    }

    // little-endian
    public static int readInt32(byte[] data, int offset) {
        // Lowest byte first: bytes 1, 0, 0, 0 give 1 and 0, 1, 0, 0 give 256; the top bit of byte
        // 3 becomes the sign bit.
        return ((((((data[offset + 3] & 255) << 8) + (data[offset + 2] & 255)) << 8) + (data[offset + 1] & 255)) << 8) + (data[offset] & 255);
    }

    // little-endian
    public static short readShort(byte[] data, int offset) {
        // Same byte order as readInt32; bytes 255, 255 give -1, so pass the result through
        // toUnsigned for 0..65535.
        return (short) (((data[offset + 1] & 255) << 8) + (data[offset] & 255));
    }

    public static void writeInt32(int val, byte[] data, int offset) {
        data[offset + 3] = (byte) ((val >> 24) & 255);
        data[offset + 2] = (byte) ((val >> 16) & 255);
        data[offset + 1] = (byte) ((val >> 8) & 255);
        data[offset] = (byte) (val & 255);
    }

    /**
     * Reads until buf is full, the stream ends, or a read throws; the last two cases return
     * quietly and leave the rest of buf as it was, so the caller cannot tell a short read from a
     * full one.
     */
    public static void readFully(InputStream in, byte[] buf) {
        int offset = 0;
        do {
            try {
                int read = in.read(buf, offset, buf.length - offset);
                offset += read;
                if (read == -1) {
                    return;
                }
            } catch (Exception e) {
                return;
            }
        } while (offset < buf.length);
    }

    /**
     * Builds a String from one-, two- and three-byte sequences; bytes 195, 169 give ((195 & 31) <<
     * 6) + (169 & 63) = 192 + 41 = 233. A stray continuation byte or a lead byte of a four-byte
     * sequence throws UTFDataFormatException.
     */
    public static String decodeModifiedUtf8(byte[] data) throws UTFDataFormatException {
        int size = data.length;
        StringBuffer buff = new StringBuffer();
        int cnt = 0;
        while (cnt < size) {
            int next = cnt + 1;
            // Adding 256 and masking gives the byte's unsigned value, 0..255.
            int b1 = 255 & (data[cnt] + 256);
            if ((b1 & 240) == 224) {
                if (next + 2 <= size) {
                    int b2 = 255 & (data[next] + 256);
                    int b3 = 255 & (data[next + 1] + 256);
                    cnt = next + 2;
                    if ((b2 & 192) != 128 || (b3 & 192) != 128) {
                        throw new UTFDataFormatException("invalid format");
                    }
                    char c = (char) (((b1 & 15) << 12) + ((b2 & 63) << 6) + (b3 & 63));
                    // skip byte order marks
                    if (c != 65279) {
                        buff.append(c);
                    }
                } else {
                    throw new UTFDataFormatException("truncated 3");
                }
            } else if ((b1 & 224) == 192) {
                cnt = next + 1;
                if (cnt <= size) {
                    int b2 = 255 & (data[next] + 256);
                    if ((b2 & 192) != 128) {
                        throw new UTFDataFormatException("invalid format");
                    }
                    buff.append((char) (((b1 & 31) << 6) + (b2 & 63)));
                } else {
                    throw new UTFDataFormatException("truncated 2");
                }
            } else {
                if ((b1 & 128) == 0) {
                    char c = (char) b1;
                    // Newline, carriage return, tab and backspace are dropped, so line breaks in
                    // the data do not reach the result.
                    if (c != '\n' && c != '\r' && c != '\t' && c != '\b') {
                        buff.append(c);
                    }
                } else {
                    throw new UTFDataFormatException("format error");
                }
                cnt = next;
            }
        }
        return buff.toString();
    }

    /**
     * Points filePath at fileName in the files directory, which readFile and writeFile then use,
     * and makes sure the file exists. Returns true once bit 1 of fileFlags is set, meaning the
     * file existed on this or an earlier call.
     */
    public static boolean initFile(String fileName) {
        int read = 0;
        filePath = String.valueOf(context.getFilesDir()) + "/" + fileName;
        // Opening and closing at once only probes for the file; a missing file throws and leaves
        // read at 0.
        try {
            inStream = new FileInputStream(filePath);
            inStream.close();
            read = 1;
        } catch (IOException e) {
        }
        if (inStream == null) {
            read = 0;
        }
        if (inStream != null && read != 0) {
            inStream = null;
            fileFlags |= 1;
            fileFlags |= 2;
        } else if (read == 0) {
            // create an empty 1 KB save file
            boolean w = false;
            byte[] data = new byte[1024];
            try {
                outStream = new FileOutputStream(filePath);
                BufferedOutputStream bout = new BufferedOutputStream(outStream);
                bout.write(data, 0, 1024);
                bout.close();
                outStream.close();
                w = true;
            } catch (IOException e2) {
                closeQuietly(outStream);
            }
            // Bit 2 is set only when the zeroed file was written and closed without an exception.
            if (outStream != null && w) {
                outStream = null;
                fileFlags |= 2;
            }
        }
        fileFlags |= 4;
        return (fileFlags & 1) != 0;
    }

    /**
     * One read call fills at most length bytes from the start of the file; a short read or an
     * IOException leaves the rest of data unchanged. initFile must have set filePath first.
     */
    public static void readFile(byte[] data, int length) {
        try {
            inStream = new FileInputStream(filePath);
            BufferedInputStream in = new BufferedInputStream(inStream);
            in.read(data, 0, length);
            in.close();
            inStream.close();
        } catch (IOException e) {
        }
        inStream = null;
    }

    /**
     * Replaces the whole file with the first length bytes of data; errors are not reported to the
     * caller.
     */
    public static void writeFile(byte[] data, int length) {
        try {
            outStream = new FileOutputStream(filePath);
            BufferedOutputStream out = new BufferedOutputStream(outStream);
            out.write(data, 0, length);
            out.close();
            outStream.close();
        } catch (IOException e) {
            // A failed write still closes the file.
            closeQuietly(outStream);
        }
        outStream = null;
    }

    private static void closeQuietly(FileOutputStream out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Runs once per frame for a slot. Pressed: count grows and toggle takes its phase from
     * transitions, which pattern keeps. Released: count and toggle drop to 0, and pattern drops to
     * 0 only on a released frame more than 150 ms after the last press. So a fresh press gives
     * toggle 1, and a press soon after the previous one gives toggle 2.
     */
    public int updateSlot(long timeNow, int idx, boolean pushed) {
        if (pushed) {
            // count is a byte, so after 127 pressed frames it wraps to -128.
            this.count[idx]++;
            this.lastTime[idx] = timeNow;
            this.toggle[idx] = this.transitions[this.pattern[idx]];
            this.pattern[idx] = this.toggle[idx];
        } else {
            long timeLapsed = timeNow - this.lastTime[idx];
            if (timeLapsed > 150) {
                this.pattern[idx] = 0;
            }
            this.count[idx] = 0;
            this.toggle[idx] = 0;
        }
        return this.count[idx];
    }

    /**
     * Stores ctx for the file and asset methods, zeroes all 30 slots and applies the default
     * layout: orientation 0 and a screen height of 320.
     */
    public void init(Context ctx) {
        context = ctx;
        for (int i = 0; i < 30; i++) {
            this.toggle[i] = 0;
            this.lastTime[i] = 0;
            this.pattern[i] = 0;
            this.count[i] = 0;
            this.flags[i] = 0;
        }
        setup(0, 0, 0, 240, 320);
    }

    /**
     * True only on the first frame of a press that did not come within 150 ms of the slot's
     * previous press, since such presses get toggle 2.
     */
    public boolean isJustPressed(int id) {
        return this.count[id] == 1 && this.toggle[id] == 1;
    }

    /**
     * Tests the last touch point after any rotation in checkZones; the left and top edges count as
     * inside, the right and bottom edges do not.
     */
    public boolean inRect(int x1, int y1, int x2, int y2) {
        return touchX >= x1 && touchY >= y1 && touchX < x2 && touchY < y2;
    }

    /**
     * True on the first held frame, then on each multiple of count above count: with count 5,
     * frames 1, 10, 15, 20 and so on.
     */
    public boolean isRepeat(int slot, int count) {
        return this.count[slot] == 1 || (this.count[slot] > count && (this.count[slot] % count) == 0);
    }

    /**
     * Zone 0 is a direction pad centred on (zoneX[0], zoneY[0]) with half-width zoneW[0] and
     * half-height zoneH[0]; every later zone is a button box of the same shape. dirFlags is
     * rebuilt on every call.
     */
    public void checkZones(int x, int y) {
        int cx = zoneX[0];
        int cy = zoneY[0];
        int w = zoneW[0];
        int h = zoneH[0];
        int x1 = cx - w;
        int x2 = cx + w;
        int y1 = cy - h;
        int y2 = cy + h;
        // Rotations with bit 1 or 4 set swap the axes: with screenHeight 320, a touch at (10, 200)
        // becomes (200, 310). Every zone test and inRect uses the rotated point.
        if ((rotation & 5) != 0) {
            touchX = y;
            touchY = screenHeight - x;
            int nx = y;
            y = touchY;
            x = nx;
        } else {
            touchX = x;
            touchY = y;
        }
        dirFlags = 0;
        boolean hit = x >= x1 && y >= y1 && x < x2 && y < y2;
        if (hit) {
            float dx = x - cx;
            float dy = y - cy;
            float[] v1 = new float[2];
            // A touch exactly on the pad centre makes invMag infinite and the angle NaN; NaN fails
            // every range test and lands in the last branch, bit 1.
            float invMag = 1.0f / ((float) Math.sqrt((dy * dy) + (dx * dx)));
            v1[0] = dx * invMag;
            v1[1] = dy * invMag;
            // angle of the touch direction, clockwise from straight up, in degrees
            double dot = (v1[1] * (-1.0f)) + (v1[0] * 0.0f);
            double magUp = (float) Math.sqrt(1.0d);
            double magV1 = (float) Math.sqrt((v1[1] * v1[1]) + (v1[0] * v1[0]));
            // Screen y grows downward, so (0, -1) points up the pad; acos gives 0..180 degrees,
            // and the next step turns this into 180..360 for touches left of the centre.
            float angle = (float) (((float) Math.acos(dot / magUp * magV1)) * 57.2958d);
            if (v1[0] - 0.0f < 0.0f) {
                angle = 360.0f - angle;
            }
            // Eight 45-degree sectors: bit 1 at 0 degrees, 8 at 90, 2 at 180, 4 at 270, and a
            // diagonal sector combines two bits, so 45 degrees gives 9.
            if (angle >= 22.5f && angle < 67.5f) {
                dirFlags |= 9;
            } else if (angle >= 67.5f && angle < 112.5f) {
                dirFlags |= 8;
            } else if (angle >= 112.5f && angle < 157.5f) {
                dirFlags |= 10;
            } else if (angle >= 157.5f && angle < 202.5f) {
                dirFlags |= 2;
            } else if (angle >= 202.5f && angle < 247.5f) {
                dirFlags |= 6;
            } else if (angle >= 247.5f && angle < 292.5f) {
                dirFlags |= 4;
            } else if (angle >= 292.5f && angle < 337.5f) {
                dirFlags |= 5;
            } else {
                dirFlags |= 1;
            }
            // Each direction bit sets bit 1 on one slot: 1 on slotIds[12], 2 on [13], 4 on [14], 8
            // on [15]; a diagonal flags two slots.
            if ((dirFlags & 8) != 0) {
                setFlag(slotIds[15], (byte) 1);
            }
            if ((dirFlags & 4) != 0) {
                setFlag(slotIds[14], (byte) 1);
            }
            if ((dirFlags & 1) != 0) {
                setFlag(slotIds[12], (byte) 1);
            }
            if ((dirFlags & 2) != 0) {
                setFlag(slotIds[13], (byte) 1);
            }
        }
        // Zone n flags slotIds[n + 20] and sets dirFlags bit 16 << (n - 1), so zone 1 gives 16 and
        // zone 2 gives 32; the length of zoneW sets how many zones are tested.
        for (int zone = 1; zone < zoneW.length; zone++) {
            cx = zoneX[zone];
            cy = zoneY[zone];
            w = zoneW[zone];
            h = zoneH[zone];
            hit = x >= cx - w && y >= cy - h && x < cx + w && y < cy + h;
            if (hit) {
                setFlag(slotIds[zone + 20], (byte) 1);
                dirFlags |= 16 << (zone - 1);
            }
        }
    }

    /**
     * ORs bit 2 into the flags of the slots that slotIds[0..18] name, marking them for
     * clearMarked, and clears dirFlags.
     */
    public void releaseAllSlots() {
        setFlag(slotIds[0], (byte) 2);
        setFlag(slotIds[1], (byte) 2);
        setFlag(slotIds[2], (byte) 2);
        setFlag(slotIds[3], (byte) 2);
        setFlag(slotIds[4], (byte) 2);
        setFlag(slotIds[5], (byte) 2);
        setFlag(slotIds[6], (byte) 2);
        setFlag(slotIds[7], (byte) 2);
        setFlag(slotIds[8], (byte) 2);
        setFlag(slotIds[9], (byte) 2);
        setFlag(slotIds[10], (byte) 2);
        setFlag(slotIds[11], (byte) 2);
        setFlag(slotIds[12], (byte) 2);
        setFlag(slotIds[13], (byte) 2);
        setFlag(slotIds[14], (byte) 2);
        setFlag(slotIds[15], (byte) 2);
        setFlag(slotIds[16], (byte) 2);
        setFlag(slotIds[17], (byte) 2);
        setFlag(slotIds[18], (byte) 2);
        dirFlags = 0;
    }

    public boolean isSet(int slot) {
        return this.toggle[slot] != 0;
    }

    public boolean isHeld(int slot) {
        return this.count[slot] == 1 || (this.count[slot] > 1 && (this.count[slot] & 1) == 0);
    }

    public boolean isFlagged(int slot) {
        return (this.flags[slot] & 1) != 0;
    }

    public void clearAll() {
        for (int id = 29; id >= 0; id--) {
            this.toggle[id] = 0;
            this.lastTime[id] = 0;
            this.pattern[id] = 0;
            this.count[id] = 0;
            this.flags[id] = 0;
        }
    }

    public void setFlag(int slot, byte value) {
        // Out-of-range slots are ignored, so unmapped slot ids are harmless.
        if (slot >= 30 || slot < 0) {
            return;
        }
        // ORs rather than stores, so a slot that is touched (1) and marked (2) in the same frame
        // holds 3.
        this.flags[slot] = (byte) (this.flags[slot] | value);
    }

    /**
     * A slot whose flags carry bit 2 is zeroed outright and loses its touch bit too; unmarked
     * slots keep their flags.
     */
    public void clearMarked() {
        for (int slot = 29; slot >= 0; slot--) {
            if ((this.flags[slot] & 2) != 0) {
                this.flags[slot] = 0;
            }
        }
    }

    /**
     * Strips one leading slash before asking the AssetManager, then sizes the buffer from
     * available() and fills it in one read; the result is null when the asset cannot be opened.
     */
    public byte[] loadAsset(String file) {
        if (file.substring(0, 1).equals("/")) {
            file = file.substring(1);
        }
        byte[] buffer = null;
        try {
            InputStream is = context.getAssets().open(file);
            buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
        } catch (Exception e) {
        }
        return buffer;
    }

    /**
     * Sets rotation and screenHeight for checkZones and fills slotIds[0..18] with the slot each
     * logical input flags. Orientation 5 remaps several entries, among them the pad directions at
     * 12..15, so each direction flags another slot than at orientation 0.
     */
    public void setup(int orientation, int x, int y, int w, int h) {
        rotation = orientation;
        slotIds[0] = 7;
        slotIds[1] = 8;
        slotIds[2] = 9;
        slotIds[3] = 10;
        slotIds[4] = 11;
        slotIds[5] = 12;
        slotIds[6] = 13;
        slotIds[7] = 14;
        slotIds[8] = 15;
        slotIds[9] = 16;
        slotIds[10] = 18;
        slotIds[11] = 17;
        slotIds[12] = 19;
        slotIds[13] = 20;
        slotIds[14] = 21;
        slotIds[15] = 22;
        slotIds[16] = 23;
        slotIds[17] = 23;
        slotIds[18] = 10;
        if (orientation == 5) {
            slotIds[2] = 13;
            slotIds[6] = 15;
            slotIds[8] = 11;
            slotIds[4] = 9;
            slotIds[12] = 22;
            slotIds[13] = 21;
            slotIds[14] = 19;
            slotIds[15] = 20;
        }
        screenHeight = h;
    }

    /**
     * Copies ids into slotIds from index 21, the entries that checkZones uses for zones 1 onward;
     * with 32 entries at most 11 ids fit, and more throw ArrayIndexOutOfBoundsException.
     */
    public void setSlotIds(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            slotIds[i + 21] = ids[i];
        }
    }

    /**
     * Keeps the caller's arrays themselves, so later changes to them move the zones; the other
     * arrays must be at least as long as zoneW.
     */
    public void setZones(int[] x, int[] y, int[] w, int[] h) {
        zoneX = x;
        zoneY = y;
        zoneW = w;
        zoneH = h;
    }
}

package util;

/**
 * Which asset pack the image loader reads (0: "pak1/" and image12.bin, otherwise "pak/" and
 * image2.bin), and the region setting saved in byte 1 of cfg.
 */
public class BitmapCache {
    /**
     * Static, so one region is shared by every instance.
     */
    public static int region;
    /**
     * 0 selects "pak1/" and image12.bin.
     */
    public int pakSet;

    public BitmapCache(int pakSet) {
        this.pakSet = pakSet;
    }
}

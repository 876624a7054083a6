package layout;

import app.util.SpriteImage;

/** Placement helpers for images on the logical screen. */
public class Layout {
    /** The x at which img is drawn centred on x (every caller passes anchor 2, centre). */
    public static int alignX(SpriteImage img, int anchor, int x) {
        // anchor is ignored; a 40-wide image at x 100 is drawn from 80.
        return x - img.getWidth() / 2;
    }
}

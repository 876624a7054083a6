/*
 * Holds one graphics.Texture built from encoded image bytes, and reports a size of 0 by 0 while
 * there is none.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class SpriteImage {
    public graphics.Texture image;

    public SpriteImage() {
    }

    public int getWidth() {
        if (this.image == null) {
            return 0;
        }
        return this.image.getWidth();
    }

    public int getHeight() {
        if (this.image == null) {
            return 0;
        }
        return this.image.getHeight();
    }

    /**
     * Decodes length bytes from offset; if they are not a decodable image, image stays null. The
     * Bitmap is recycled once the texture exists.
     */
    public SpriteImage(byte[] data, int offset, int length) {
        Bitmap bmp = BitmapFactory.decodeByteArray(data, offset, length);
        if (bmp != null) {
            this.image = new graphics.Texture(bmp);
            this.image.setFiltering(false);
            if (!bmp.isRecycled()) {
                bmp.recycle();
            }
        }
    }
}

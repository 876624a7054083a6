/*
 * Converts the bitmap's ARGB pixels once into an RGBA byte buffer. On bind it uploads that buffer
 * to the GL object passed in, creating a texture there, and after that only binds it; a different
 * GL object causes a fresh upload.
 */
package graphics;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

/**
 * Keeps a copy of a bitmap's pixels, since the bitmap is recycled at once and no GL context exists
 * yet; the pixels go to GL on the first bind, and again on a new context.
 */
public class Texture {
    private final int width;
    private final int height;
    private final ByteBuffer pixels;
    private boolean smooth = true;
    private GL10 uploadedTo;
    private int textureId;

    public Texture(Bitmap bmp) {
        width = bmp.getWidth();
        height = bmp.getHeight();
        int[] argb = new int[width * height];
        bmp.getPixels(argb, 0, width, 0, 0, width, height);
        pixels = ByteBuffer.allocateDirect(argb.length * 4).order(ByteOrder.nativeOrder());
        for (int c : argb) {
            // Each ARGB int becomes R, G, B, A bytes, the order GL_RGBA with unsigned bytes
            // expects: 0x80FF2010 becomes FF 20 10 80.
            pixels.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
        }
        // Rewound so the upload reads from the first pixel.
        pixels.position(0);
    }

    public void setFiltering(boolean smooth) {
        this.smooth = smooth;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void bind(GL10 gl) {
        if (uploadedTo != gl) {
            int[] ids = new int[1];
            gl.glGenTextures(1, ids, 0);
            textureId = ids[0];
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
            // Filtering is read only at upload, so calling setFiltering after the first bind
            // changes nothing until a new GL object is used.
            int filter = smooth ? GL10.GL_LINEAR : GL10.GL_NEAREST;
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
            uploadedTo = gl;
            return;
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
    }
}

/*
 * Draws textured and solid 2D quads, rectangle outlines and text through fixed-function OpenGL ES
 * 1.x, using an orthographic projection with the origin at the top-left and y growing downward.
 * init must run first: it stores the GL10 handle and the text renderer, sets the GL state,
 * allocates the two eight-float direct buffers that each quad is written into, and sets the
 * projection. Each quad draw adds the static offsetX/offsetY to its position and fills the shared
 * buffers. applyTransform then turns the call's type bits, plus the instance drawFlags, into a
 * color, blend function, scale and rotation inside a pushed matrix. Viewport sizes, offsets, scale
 * factors and paints are static and shared by all instances, while alpha, scale, pivot and color
 * are per instance and read by the next draw.
 */
package app.util;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import graphics.Texture;

public class GlCanvas {
    /**
     * Views over native-order direct memory, which GL reads when glDrawArrays runs; each holds
     * four 2D points in triangle-strip or line-loop order.
     */
    FloatBuffer texCoordBuffer;
    ByteBuffer byteBuffer;
    FloatBuffer vertexBuffer;
    public static int opaqueMask = Color.BLACK; //0xff << 8 * 3
    public static int surfaceWidth;
    public static int surfaceHeight;
    public static int logicalWidth;
    public static int logicalHeight;
    public static float screenScaleX = 1;
    public static float screenScaleY = 1;
    public static int offsetX;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static int canvasHeight;
    public static int fontSize = 20;
    
    public GL10 gl;

    private Animator textRenderer;

    public static Paint textPaint;
    public static Paint fillPaint;

    private Rect textBounds = null;

    /**
     * The same buffers as vertexBuffer and texCoordBuffer, handed to glVertexPointer and
     * glTexCoordPointer.
     */
    private Buffer vertexPointer;
    private Buffer texCoordPointer;

    /**
     * Only their lengths are read, to size the direct buffers to 8 floats (32 bytes) each.
     */
    float[] vertexCoords = new float[8];
    float[] texCoords = new float[8];
    float alpha;
    float scaleX;
    float scaleY;
    float pivotX;
    float pivotY;
    /**
     * Bits ORed into every textured draw's type and read by applyTransform: 0x100 alpha, 0x1000
     * scale, 0x2000 scale about pivot. They stay set until a scaled draw resets drawFlags to 0.
     */
    public int drawFlags;
    public static boolean additiveEnabled = true;
    public static boolean outlineEnabled = true;
    public static boolean dirty;
    public int color;

    /**
     * Components must be 0..255, since they are shifted without masking; packColor(255, 128, 0)
     * gives 0xFFFF8000.
     */
    public static int packColor(int r, int g, int b) {
        return opaqueMask | (r << 16) | (g << 8) | b;
    }

    /**
     * Starts at 0, so a first setZoom(0) changes nothing.
     */
    int lastZoomed = 0;

    /**
     * The view height shrinks by the zoomed width. With canvasHeight 480 and zoomedWidth 80,
     * viewHeight becomes 400 and screenScaleY becomes logicalHeight / 400. The projection is then
     * rebuilt for the new view size.
     */
    public void setZoom(int zoomedWidth) {
        if (lastZoomed == zoomedWidth) return;

        lastZoomed = zoomedWidth;

        scaledWidth = zoomedWidth;
        viewHeight = canvasHeight - scaledWidth;

        screenScaleX = logicalWidth / (float) viewWidth;
        screenScaleY = logicalHeight / (float) viewHeight;

        applyViewport(gl, viewWidth, viewHeight, logicalWidth, logicalHeight);
    }

    /**
     * Sets bit 0x100 so applyTransform uses this alpha. a = 128 gives 0.502, and it stays in force
     * until drawFlags is cleared.
     */
    public void setAlpha(int a) {
        drawFlags|=0x100;
        alpha=a/255f;
    }

    /**
     * Fixed at ten entries, which caps how many regions setRegionTable keeps.
     */
    public static int[] regionLefts = new int[10];
    public static int[] regionTops = new int[10];
    public static int[] regionRights = new int[10];
    public static int[] regionBottoms = new int[10];

    public static int scaledWidth;

    /**
     * Changes no GL state; it only updates the static offsets, logical size and scale factors.
     * Before init sets viewWidth and viewHeight, the division is by zero and gives infinite or NaN
     * factors.
     */
    public void setViewport(int x, int y, int iw, int ih) {
        offsetX = x;
        offsetY = y;
        logicalWidth = iw;
        logicalHeight = ih;
        screenScaleX = logicalWidth / (float) viewWidth;
        screenScaleY = logicalHeight / (float) viewHeight;
    }

    /**
     * Bit 0x1000 alone scales about the drawn rectangle's centre; the pivot is used only when
     * 0x2000 is also set.
     */
    public void setScale(float sx, float sy) {
        scaleX = sx;
        scaleY = sy;
        drawFlags|=0x1000;
    }

    /**
     * Copies min(src_right.length, 10) entries, so the other three source arrays must be at least
     * that long or the copy throws.
     */
    public void setRegionTable(int[] src_left, int[] src_top, int[] src_right, int[] src_bottom, boolean b) {
        for (int i = 0; i < src_right.length && i < regionRights.length; i++) {
            regionLefts[i] = src_left[i];
            regionTops[i] = src_top[i];
            regionRights[i] = src_right[i];
            regionBottoms[i] = src_bottom[i];
        }
    }

    /**
     * The surface size sets the pixel viewport, while glOrthof maps logical units onto it with
     * top=0 and bottom=logicalHeight, which puts y downward. Both matrices are reset, so any
     * earlier transform is lost.
     */
    public void applyViewport(GL10 gl10, int surfaceWidth, int surfaceHeight, int logicalWidth, int logicalHeight) {
        gl10.glViewport(0, 0, surfaceWidth, surfaceHeight);
        gl10.glMatrixMode(GL10.GL_PROJECTION);
        gl10.glLoadIdentity();
        gl10.glOrthof(0f, logicalWidth, logicalHeight, 0f, -1f, 1f);
        gl10.glMatrixMode(GL10.GL_MODELVIEW);
        gl10.glLoadIdentity();
        gl10.glEnable(GL10.GL_TEXTURE_2D);
    }

    /**
     * The font size is read from the renderer, so renderer must already be built; textPaint keeps
     * its own size of 20, which measureText uses.
     */
    public void init(GL10 gl, Animator renderer, int w, int h, int sw, int sh) {
        this.gl = gl;
        textRenderer = renderer;

        // Setups the default font
        textPaint = null;
        textPaint = new Paint();
        textPaint.setTextSize(20);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setStyle(Paint.Style.FILL);
        textBounds = null;

        fontSize = textRenderer.fontSize;
        textBounds = new Rect();
        Rect charBounds = new Rect();

        fillPaint = null;
        fillPaint = new Paint();
        fillPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        fillPaint.setAntiAlias(true);
        fillPaint.setFilterBitmap(true);

        // Equals Color.BLACK, so packColor and setPaintColor keep producing opaque colors.
        opaqueMask = 0xFF << 24;

        textPaint.getTextBounds("A", 0, 1, charBounds);

        textPaint.getTextBounds("測",0,1,textBounds);

        offsetX = 0;
        offsetY = 0;
        scaledWidth = 0;

        additiveEnabled = true;
        outlineEnabled = true;

        dirty=false;
        // These are replaced by sw and sh below, so after init the view size equals the logical
        // size, and w and h only reach the log line.
        viewWidth=w;
        viewHeight=h;
        canvasHeight=h;

        Log.d("", sw + "," + sh + "real wh:" + viewWidth + "," + viewHeight);

        logicalWidth=sw;
        logicalHeight=sh;
        surfaceWidth=sw;
        surfaceHeight=sh;

        // Depth test, dithering and lighting are off because all drawing is flat 2D in submission
        // order.
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

        gl.glClearColor(0f, 0f, 0f, 1f);

        gl.glShadeModel(GL10.GL_FLAT);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_DITHER);
        gl.glDisable(GL10.GL_LIGHTING);
        
        gl.glEnable(GL10.GL_TEXTURE_2D);
        // Blending starts disabled; glBlendFunc calls elsewhere only choose the function.
        gl.glDisable(GL10.GL_BLEND);

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        // Both client arrays stay enabled for the canvas's life; untextured draws turn off
        // GL_TEXTURE_2D instead of disabling the coordinate array.
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        String str = gl.glGetString(GL10.GL_VERSION);

        str = gl.glGetString(GL10.GL_EXTENSIONS);

        if (str.contains("GL_OES_vertex_buffer_object")) Log.d("", "SupportVBO");

        // The second allocation reuses the byteBuffer field; the first block stays reachable
        // through vertexBuffer.
        byteBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();

        byteBuffer = ByteBuffer.allocateDirect(texCoords.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        texCoordBuffer = byteBuffer.asFloatBuffer();

        vertexPointer = vertexBuffer;
        texCoordPointer = texCoordBuffer;

        viewWidth = sw;
        viewHeight = sh;
        canvasHeight = sh;

        applyViewport(gl, sw, sh, sw, sh);
    }

    /**
     * GL post-multiplies, so the rotation calls, made last, act on vertices first and scaling acts
     * after. Without a pivot bit both centre on (x + w/2, y + h/2); a 40x20 quad at (100, 50)
     * turns about (120, 60).
     */
    void applyTransform(GL10 gl10, int w, int h, int x, int y, int flags) {
        int rotate = 0;

        // An angle flag turns on rotation unless the rotation flag is already set.
        if ((flags & 0x100000) == 0) {
            if ((flags & 0x200000) != 0) {
                rotate = 90;
                flags |= 0x100000;
            } else if ((flags & 0x400000) != 0) {
                rotate = 180;
                flags |= 0x100000;
            } else if ((flags & 0x800000) != 0) {
                rotate = 270;
                flags |= 0x100000;
            }
        }

        float scx, scy;
        scx = scy = 1;
        
        if ((flags & 0x1000) != 0) {
            scx = scaleX;
            scy = scaleY;
        }

        // The blend function is reset on each call so a previous draw's choice does not carry
        // over; 0x20 switches to additive only while additiveEnabled is set.
        gl10.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        if ((flags & 0x20) != 0 && additiveEnabled) {
            gl10.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
        }

        float r, g, b, a;
        r = g = b = a = 1;

        // Color 0x80FF8000 gives a = 0.502, r = 1, g = 0.502, b = 0. Without 0x10, 0x40 or 0x80
        // the quad is drawn in plain white.
        if ((flags & 0x10) != 0) {
            a = ((color >> 24) & 0xFF) / 255f;
            r = ((color >> 16) & 0xFF) / 255f;
            g = ((color >> 8) & 0xFF) / 255f;
            b = ((color) & 0xFF) / 255f;
        } else if ((flags & 0x40) != 0) {
            gl10.glBlendFunc(GL10.GL_SRC_COLOR, GL10.GL_ONE_MINUS_SRC_ALPHA);
            a = ((color >> 24) & 0xFF) / 255f;
            r = ((color >> 16) & 0xFF) / 255f;
            g = ((color >> 8) & 0xFF) / 255f;
            b = ((color) & 0xFF) / 255f;
        } else if ((flags & 0x80) != 0) {
            gl10.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

            a = ((color >> 24) & 0xFF) / 255f;
            r = ((color >> 16) & 0xFF) / 255f;
            g = ((color >> 8) & 0xFF) / 255f;
            b = ((color) & 0xFF) / 255f;
        }

        // The alpha field overrides the color's alpha. With additive 0x20, r, g and b are set to
        // that alpha so the ONE/ONE sum fades by the same amount.
        if ((flags & 0x100) != 0) {
            a = alpha;
            if ((flags & 0x20) != 0) {
                r = g = b = a;
            } else gl10.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        }

        gl10.glColor4f(r, g, b, a);

        int rx = w / 2 + x;
        int ry = h / 2 + y;

        if ((flags & 0x1000) != 0) {
            if ((flags & 0x2000) != 0) gl10.glTranslatef(pivotX, pivotY, 0);
            else gl10.glTranslatef(rx, ry, 0);

            // The z factor is 0, which flattens depth; all vertices lie at z = 0 anyway.
            gl10.glScalef(scx, scy, 0);

            if ((flags & 0x2000) != 0) gl10.glTranslatef(-pivotX, -pivotY, 0);
            else gl10.glTranslatef(-rx, -ry, 0);
        }

        if ((flags & 0x100000) != 0) {
            if ((flags & 0x4000) != 0) gl10.glTranslatef(pivotX, pivotY, 0);
            else gl10.glTranslatef(rx, ry, 0);

            gl10.glRotatef(rotate, 0.0f, 0.0f, 1.0f);

            if ((flags & 0x4000) != 0) gl10.glTranslatef(-pivotX, -pivotY, 0);
            else gl10.glTranslatef(-rx, -ry, 0);
        }
    }

    /**
     * Regions lie side by side on the top row: region 3 of width 16 starts at u = 48.
     */
    public void drawRegion(SpriteImage img, int region_id, int width, int height, int x, int y, int transform) {
        if (img == null) return;
        this.drawTexturedRect(img, region_id * width, 0, width, height, x, y, transform);
    }

    public int drawCount = 0;

    /**
     * The position is offset first, so rotation and scale centres follow the offset too. UVs are
     * pixel positions over texture size: u = 32, w = 16 on a 64-wide texture give 0.5 and 0.75.
     */
    public void drawTexturedRect(SpriteImage img, int u, int v, int w, int h, int x, int y, int type) {
        if (img == null || gl == null) return;

        drawCount++;

        x += offsetX;
        y += offsetY;

        Texture tex = img.image;

        if (tex == null) return;

        tex.bind(gl);

        float texWidth = tex.getWidth();
        float texHeight = tex.getHeight();

        float tx1, tx2, ty1, ty2;

        tx1 = u / texWidth;
        tx2 = (u + w) / texWidth;
        ty1 = v / texHeight;
        ty2 = (v + h) / texHeight;

        // drawFlags are merged here, so setAlpha or setScale affect every textured draw until they
        // are cleared.
        type |= this.drawFlags;

        // Bits 1 and 4 both swap tx1 and tx2, mirroring the image horizontally; v stays unchanged.
        if ((type & 1) != 0) {
            putTexCoords(tx2, ty1, tx1, ty1, tx2, ty2, tx1, ty2);
        } else if ((type & 4) != 0) {
            putTexCoords(tx2, ty1, tx1, ty1, tx2, ty2, tx1, ty2);
        } else {
            putTexCoords(tx1, ty1, tx2, ty1, tx1, ty2, tx2, ty2);
        }

        float px1, px2, py1, py2;
        px1 = x;
        py1 = y;
        px2 = x + w;
        py2 = y + h;

        // Strip order is top-left, top-right, bottom-left, bottom-right, which makes two triangles
        // covering the rectangle.
        putVertices(px1, py1, px2, py1, px1, py2, px2, py2);

        bindVertexPointer(gl);

        if (gl != null) {
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordPointer);
        }

        // The push/pop keeps applyTransform's scale and rotation to this quad only.
        gl.glPushMatrix();
        applyTransform(gl, w, h, x, y, type);

        // Re-enabled on each call because fillQuad and drawRect turn texturing off.
        gl.glEnable(GL10.GL_TEXTURE_2D);

        if(gl != null) gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        gl.glPopMatrix();

        // Resets the GL color so later draws are not tinted.
        gl.glColor4f(1, 1, 1, 1);
    }

    /**
     * Draws an image onto the canvas.
     *
     * @param image
     *            The {@link SpriteImage} to be drawn onto the canvas.
     * @param posx
     *            The horizontal position where the image will be drawn.
     * @param posy
     *            The vertical position where the image will be drawn.
     */
    public void drawImage(SpriteImage image, int posx, int posy) {
        if (image == null) return;
        // Uses the whole image as the source rectangle, with no transform bits beyond drawFlags.
        this.drawTexturedRect(image, 0, 0, image.getWidth(), image.getHeight(), posx, posy, 0);
    }

    /**
     * Draws an image scaled about its center.
     *
     * @param image
     *            The {@link SpriteImage} to be drawn onto the canvas.
     * @param posx
     *            The horizontal position where the image will be drawn.
     * @param posy
     *            The vertical position where the image will be drawn.
     * @param scaleX
     *            Factor to scale the image by on the X-axis.
     * @param scaleY
     *            Factor to scale the image by on the Y-axis.
     */
    public void drawImageScaled(SpriteImage image, int posx, int posy, float scaleX, float scaleY) {
        if (image == null) return;

        int w = image.getWidth();
        int h = image.getHeight();

        this.scaleX = scaleX;
        this.scaleY = scaleY;
        // The pivot is the image centre in offset-adjusted coordinates, where drawTexturedRect
        // adds the offset to posx; w=40 gives a pivot 20 to the right of it.
        pivotX = posx + offsetX + (w >> 1);
        pivotY = posy + offsetY + (h >> 1);
        this.drawFlags |= 0x1000 | 0x2000;
        this.drawTexturedRect(image, 0, 0, w, h, posx, posy, 0);
        // Clears all of drawFlags, including an alpha bit set earlier by setAlpha.
        this.drawFlags = 0;
    }

    /**
     * Draws the region of the image of the index specified by the parameter subImage onto the
     * canvas.
     *
     * @param image
     *            The {@link SpriteImage} to be drawn onto the canvas.
     * @param subImage
     *            The region index; the region starts at subImage * regionWidth on the X-axis.
     * @param regionWidth
     *            The width of the region to be drawn.
     * @param regionHeight
     *            The height of the region to be drawn.
     * @param posx
     *            The horizontal position where the image will be drawn.
     * @param posy
     *            The vertical position where the image will be drawn.
     */
    public void drawImageClipped(SpriteImage image, int subImage, int regionWidth, int regionHeight, int posx, int posy) {
        if (image == null) return;
        this.drawTexturedRect(image, subImage * regionWidth, 0, regionWidth, regionHeight, posx, posy, 0);
    }

    /**
     * Draws the region of the image specified by the parameters from left, top, width, height
     * onto the canvas.
     *
     * @param image
     *            The {@link SpriteImage} to be drawn onto the canvas.
     * @param left
     *            Point on the X-axis to start drawing the image.
     * @param top
     *            Point on the Y-axis to start drawing the image.
     * @param width
     *            Width of the region to draw.
     * @param height
     *            Height of the region to draw.
     * @param posx
     *            The horizontal position where the image region will be drawn.
     * @param posy
     *            The vertical position where the image region will be drawn.
     */
    public void drawImageAt(SpriteImage image, int left, int top, int width, int height, int posx, int posy) {
        if (image == null) return;
        this.drawTexturedRect(image, left, top, width, height, posx, posy, 0);
    }

    public void drawImageScaled(SpriteImage image, int left, int top, int width, int height, int posx, int posy, float scaleX, float scaleY) {
        if (image == null) return;

        this.scaleX = scaleX;
        this.scaleY = scaleY;
        // drawTexturedRect adds the offset to posx and posy, so only the pivot takes it here.
        pivotX = posx + offsetX + (width >> 1);
        pivotY = posy + offsetY + (height >> 1);
        this.drawFlags |= 0x1000 | 0x2000;
        this.drawTexturedRect(image, left, top, width, height, posx, posy, 0);
        // Resets every draw flag, not only the two set above.
        this.drawFlags = 0;
    }

    /**
     * prepareText runs once and its result is reused for every copy. Shadows in color2 go one
     * pixel down and one down-right, then the main text is drawn over them.
     */
    public void drawTextOutlined(String txt, int x, int y, int color, int color2) {
        textRenderer.glyph.whiteout();
        if (!outlineEnabled) {
            textRenderer.prepareText(txt);
            textRenderer.drawString(txt, x, y, color);
        }
        else {
            textRenderer.prepareText(txt);
            textRenderer.drawString(txt, x, y + 1, color2);
            textRenderer.drawString(txt, x + 1, y + 1, color2);
            textRenderer.drawString(txt, x, y, color);
            textRenderer.counter=0;
        }
    }

    /**
     * Five color2 copies surround the text on the left, top and bottom sides plus the down-right
     * corner, and the main color is drawn last so it stays on top.
     */
    public void drawTextStroked(String txt, int x, int y, int color, int color2){
        textRenderer.glyph.whiteout();
        if (!outlineEnabled) {
            textRenderer.prepareText(txt);
            textRenderer.drawString(txt, x, y, color);
        }
        else {
            textRenderer.prepareText(txt);
            textRenderer.drawString(txt, x, y - 1, color2);
            textRenderer.drawString(txt, x - 1, y, color2);
            textRenderer.drawString(txt, x - 1, y + 1, color2);
            textRenderer.drawString(txt, x, y + 1, color2);
            textRenderer.drawString(txt, x + 1, y + 1, color2);
            textRenderer.drawString(txt, x, y, color);
        }
    }

    public void fillRectClipped(int x1, int y1, int x2, int y2, int color) {
        x1+=offsetX;
        x2+=offsetX;
        y1+=offsetY;
        y2+=offsetY;
        if (x2 < x1) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
        }
        if (y2 < y1) {
            int swap = y1;
            y1 = y2;
            y2 = swap;
        }
        // Truncating alpha gives 0 below 1.0 and 0 is replaced by 0xFF; alpha 1.0 gives 255. So
        // for alpha in 0..1 the fill alpha is 0xFF.
        int a = (int) alpha;
        a = a * 0xFF;
        int w = x2 - x1;
        int h = y2 - y1;
        if (a == 0) a = 0xFF;
        int colorBackup = this.color;
        // Only the RGB of the argument is kept; this.color is borrowed for fillQuad and restored
        // afterwards.
        this.color = color & 0xFFFFFF;
        this.color = this.color | (a << 24);
        fillQuad(x1, y1, w, h);
        this.color = colorBackup;
    }

    public void drawRect(int x1, int y1, int x2, int y2, int color) {
        x1+=offsetX;
        x2+=offsetX;
        y1+=offsetY;
        y2+=offsetY;
        if (x2 < x1) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
        }
        if (y2 < y1) {
            int swap = y1;
            y1 = y2;
            y2 = swap;
        }
        // The shift is signed, so 0x80FF0000 gives a = -128, but a << 24 restores the same top
        // byte. A zero alpha is taken to mean opaque 0xFF.
        int a = (color & ~0xFFFFFF) >> 24;
        if (a == 0) a = 0xFF;
        int colorBackup = this.color;
        this.color = (a << 24) | (color & 0xFFFFFF);
        int w = x2 - x1;
        int h = y2 - y1;
        int flags = this.drawFlags;

        float px1, px2, py1, py2;
        px1 = x1;
        py1 = y1;
        px2 = x1 + w;
        py2 = y1 + h;

        // Vertices go around the edge (top-left, bottom-left, bottom-right, top-right) because
        // GL_LINE_LOOP joins them in sequence, unlike the strip order used for fills.
        putVertices(px1, py1, px1, py2, px2, py2, px2, py1);
        bindVertexPointer(gl);

        gl.glPushMatrix();
        // Bit 0x10 is always added so the line takes this.color as its tint.
        applyTransform(gl, w, h, x1, y1, flags | 0x10);
        gl.glDisable(GL10.GL_TEXTURE_2D);

        gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, 4);

        gl.glPopMatrix();
        gl.glColor4f(1, 1, 1, 1);
        this.color = colorBackup;
    }

    public void drawChar(char ch, int x, int y, int color, int color2, int type) {
        textRenderer.prepareText(ch+"");

        int id;

        // The single-character string makes charIds[0] that character's glyph id, which every copy
        // below reuses.
        id=textRenderer.charIds[0];

        textRenderer.glyph.whiteout();

        // With outlines off, type 1 skips all the shadow passes.
        if(!outlineEnabled) type=1;

        if (type == 3) {
            textRenderer.drawGlyph(ch, x, y + 1, color2, id);
            textRenderer.drawGlyph(ch, x + 1, y + 1, color2, id);
            textRenderer.drawGlyph(ch, x, y, color, id);
        }
        if (type == 6)
        {
        textRenderer.drawGlyph(ch, x, y - 1, color2, id);
        textRenderer.drawGlyph(ch, x - 1, y, color2, id);
        textRenderer.drawGlyph(ch, x - 1, y + 1, color2, id);
        textRenderer.drawGlyph(ch, x, y + 1, color2, id);
        textRenderer.drawGlyph(ch, x + 1, y + 1, color2, id);
        textRenderer.drawGlyph(ch, x, y, color, id);
        }
        if(type==8)
        {
            textRenderer.drawGlyph(ch, x + 1, y, color2, id);
            textRenderer.drawGlyph(ch, x - 1, y, color2, id);
            textRenderer.drawGlyph(ch, x - 1, y + 1, color2, id);
            textRenderer.drawGlyph(ch, x, y - 1, color2, id);
            textRenderer.drawGlyph(ch, x + 2, y, color2, id);
            textRenderer.drawGlyph(ch, x, y + 1, color2, id);
            textRenderer.drawGlyph(ch, x + 1, y + 1, color2, id);

            textRenderer.drawGlyph(ch, x, y, color, id);
        }
        else textRenderer.drawGlyph(ch, x, y, color, id);
    }

    /**
     * The offset is added before the size check; a zero or negative width or height draws nothing.
     */
    public void fillRectColor(int x, int y, int width, int height, int color) {
        x+=offsetX;
        y+=offsetY;
        if(width<=0||height<=0) return;
        int a = (int) alpha;
        a = a * 0xFF;
        if (a == 0) a = 0xFF;
        int colorBackup = this.color;
        this.color = color & 0xFFFFFF;
        this.color = this.color | (a << 24);
        fillQuad(x, y, width, height);
        this.color = colorBackup;
    }

    /**
     * Only fillPaint's color changes, and only when the clamped width and height are positive. Any
     * alpha in color is replaced by opaqueMask, so 0x00123456 becomes 0xFF123456.
     */
    public void setPaintColor(int sx, int sy, int width, int height, int fx, int fy, int color) {
        if (width > logicalWidth) width = logicalWidth;
        if (height > logicalHeight) height = logicalHeight;
        if ((width <= 0) || (height <= 0)) return;
        fillPaint.setColor(opaqueMask | (color & 0xFFFFFF));
    }

    /**
     * Returns whatever the renderer's drawTextBlock reports.
     */
    public int drawText(String text, int lineHeight, int unused, int wrapWidth, int firstLine, int maxLines, int x, int y, int color, int unused2) {
        // The logical height is passed as the height lines are clipped to.
        return textRenderer.drawTextBlock(text, lineHeight, unused, wrapWidth, firstLine, maxLines, logicalHeight, x, y, color, unused2);
    }

    public void drawTextLine(String text, int lineHeight, int wrapWidth, int firstLine, int maxLines, int x, int y, int color) {
        // Unlike drawText, the clip height here is a fixed 320 rather than logicalHeight, and the
        // result is dropped.
        textRenderer.drawTextBlock(text, lineHeight, 0, wrapWidth, firstLine, maxLines, 320, x, y, color, 0);
    }

    /**
     * Texturing is turned off, so the quad is filled with this.color through the forced 0x10 bit.
     * The drawFlags transforms still apply.
     */
    public void fillQuad(int x, int y, int w, int h) {
        if (gl == null) return;

        int flags = this.drawFlags;

        float px1, px2, py1, py2;
        px1 = x;
        py1 = y;
        px2 = x + w;
        py2 = y + h;

        putVertices(px1, py1, px2, py1, px1, py2, px2, py2);
        bindVertexPointer(gl);

        gl.glPushMatrix();
        applyTransform(gl, w, h, x, y, flags | 0x10);
        gl.glDisable(GL10.GL_TEXTURE_2D);

        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        gl.glPopMatrix();
        gl.glColor4f(1, 1, 1, 1);
    }

    public int measureChar(char c) {
        // The width comes from textPaint at its own text size and is truncated to whole pixels.
        return (int) textPaint.measureText(c+"");
    }

    public int measureText(String str) {

        return (int) textPaint.measureText(str);
    }

    /**
     * Counts lines split at each "%Q" marker and wraps long segments by width. Null gives 0 and an
     * empty string gives 1. With width 10 and 4-unit letters, "abcd" measures 16 and breaks before
     * 'c' when the sum reaches 12. That gives lines "ab" and "cd", so 2.
     */
    public int countLines(String text, int width) {
        if (text == null) {
            return 0;
        }
        int lines = 0;
        int fpos;
        int spos = 0;
        int w;
        do {
            int epos;
            fpos = text.indexOf("%Q", spos);
            if (fpos != -1) epos = fpos;
            else epos = text.length();

            int size = epos - spos;
            w = -1;

            if (size > 0) {
                int size2 = spos + size;
                // Wrapping is attempted only when the whole segment is at least width wide;
                // otherwise w stays -1 and the segment counts as one line.
                if (measureText(text.substring(spos, size2)) >= width) {
                    int spos2 = spos;
                    w = 0;
                    while (spos2 < size2) {
                        char c = text.charAt(spos2);
                        if ((c == '%') && (spos2 + 1 < text.length()) && (text.charAt(spos2 + 1) == 'Q')) {
                            spos2 += 2;
                            break;
                        }
                        w += measureChar(c);
                        // A line holds at least one character, even one wider than width.
                        if (w >= width && spos2 > spos) {
                            break;
                        }
                        spos2++;
                    }
                    // w becomes the number of characters kept on this line, which becomes the next
                    // start below.
                    w = spos2 - spos;
                }
            }

            // A segment too wide for the line is cut where it overflows.
            if (w >= 0) {
                // The -2 balances the +2 below that normally skips a "%Q", so the next line begins
                // right at the cut.
                fpos = spos + w - 2;
                size = w;
            }
            if (size >= 0) {
                spos = fpos + 2;
                lines++;
            }
            // After a cut the count goes on, even where fpos came to -1 (a cut of one character
            // at the start).
        } while (fpos != -1 || w >= 0);
        return lines;
    }

    /**
     * Absolute puts leave the buffer position at 0, which is where GL starts reading the pointer.
     */
    public void putTexCoords(float v1, float v2, float v3, float v4, float v5, float v6, float v7, float v8) {
        texCoordBuffer.put(0, v1);
        texCoordBuffer.put(1, v2);
        texCoordBuffer.put(2, v3);
        texCoordBuffer.put(3, v4);
        texCoordBuffer.put(4, v5);
        texCoordBuffer.put(5, v6);
        texCoordBuffer.put(6, v7);
        texCoordBuffer.put(7, v8);
    }

    public void putVertices(float v1, float v2, float v3, float v4, float v5, float v6, float v7, float v8) {
        vertexBuffer.put(0, v1);
        vertexBuffer.put(1, v2);
        vertexBuffer.put(2, v3);
        vertexBuffer.put(3, v4);
        vertexBuffer.put(4, v5);
        vertexBuffer.put(5, v6);
        vertexBuffer.put(6, v7);
        vertexBuffer.put(7, v8);
    }

    /**
     * Stride 0 means the two floats per vertex are packed with no gap.
     */
    public void bindVertexPointer(GL10 gl10) {
        if (gl10 == null) return;
        gl10.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexPointer);
    }
}

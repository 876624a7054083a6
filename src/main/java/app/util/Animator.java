package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.HashMap;

import graphics.Texture;

/**
 * Text renderer for GlCanvas: rasterises each string once into a white texture and draws it
 * through the canvas, tinted with the colour asked for.
 */
public class Animator {
    public int fontSize;
    public final Glyph glyph = new Glyph();
    /**
     * Entry 0 holds the images index of the text prepared last. -1 means none, and drawString then
     * prepares its own text.
     */
    public int[] charIds = new int[1];
    public int counter;

    private final GlCanvas canvas;
    private final Paint paint = new Paint();
    private final HashMap<String, Integer> ids = new HashMap<>();
    private final ArrayList<SpriteImage> images = new ArrayList<>();

    public Animator(GlCanvas canvas, float size) {
        this.canvas = canvas;
        fontSize = (int) size;
        paint.setTextSize(size);
        paint.setAntiAlias(true);
        paint.setColor(0xFFFFFFFF);
    }

    /** The glyph surface; whiteout drops what the last prepareText put on it. */
    public class Glyph {
        public void whiteout() {
            charIds[0] = -1;
        }
    }

    public void prepareText(String text) {
        Integer id = ids.get(text);
        if (id == null) {
            Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
            // Bitmap.createBitmap rejects a zero size, and an empty string measures 0, so both
            // sides are at least 1.
            int w = Math.max(1, (int) Math.ceil(paint.measureText(text)));
            int h = Math.max(1, metrics.descent - metrics.ascent);
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // The ascent is negative, so the baseline at -ascent puts the tallest glyph's top at
            // row 0. For example, ascent -19 and descent 5 give a 24-pixel bitmap with the
            // baseline at row 19.
            new Canvas(bmp).drawText(text, 0, -metrics.ascent, paint);
            SpriteImage img = new SpriteImage();
            img.image = new Texture(bmp);
            // Texture copied the pixels in its constructor, so the bitmap can go at once.
            bmp.recycle();
            // An id is an index into images; ids and images are only ever cleared together, so
            // they stay in step.
            id = images.size();
            images.add(img);
            ids.put(text, id);
        }
        charIds[0] = id;
    }

    public void drawString(String text, int x, int y, int color) {
        // This draws whatever was prepared last; text is used only when nothing is prepared.
        if (charIds[0] < 0) {
            prepareText(text);
        }
        drawGlyph(' ', x, y, color, charIds[0]);
    }

    public void drawGlyph(char c, int x, int y, int color, int id) {
        SpriteImage img = images.get(id);
        int colorBackup = canvas.color;
        // The alpha byte of color is forced to opaque.
        canvas.color = 0xFF000000 | color;
        canvas.drawTexturedRect(img, 0, 0, img.getWidth(), img.getHeight(), x, y, 0x10);
        // Restored so later draws keep the canvas colour they set.
        canvas.color = colorBackup;
        counter++;
    }

    /**
     * Draws text broken into lines at "%Q", "%N" and where a line reaches wrapWidth, from line
     * firstLine on, at most maxLines lines, lineHeight apart from (x, y); lines outside 0..clipHeight
     * are skipped. Returns the number of lines drawn.
     */
    public int drawTextBlock(String text, int lineHeight, int unused, int wrapWidth, int firstLine, int maxLines, int clipHeight, int x, int y, int color, int unused2) {
        if (text == null) {
            return 0;
        }
        ArrayList<String> lines = new ArrayList<>();
        // "%N" breaks like "%Q". The -1 keeps trailing empty parts, so "a%Qb%N" gives "a", "b" and
        // a blank line.
        for (String part : text.replace("%N", "%Q").split("%Q", -1)) {
            int start = 0;
            for (int i = 1; i <= part.length(); i++) {
                // The i == length test comes first, so measureText never runs past the end. Each
                // line keeps at least one character, even when wrapWidth is 0.
                if (i == part.length() || paint.measureText(part, start, i + 1) > wrapWidth) {
                    lines.add(part.substring(start, i));
                    start = i;
                }
            }
            // The loop adds nothing for an empty part, so a blank line is added here to keep the
            // line numbering.
            if (part.isEmpty()) {
                lines.add(part);
            }
        }
        int drawn = 0;
        for (int i = firstLine; i < lines.size() && i < firstLine + maxLines; i++) {
            int lineY = y + (i - firstLine) * lineHeight;
            // Blank and clipped lines still take their place and count against maxLines, but are
            // not counted in drawn.
            if (lineY + lineHeight < 0 || lineY > clipHeight || lines.get(i).isEmpty()) {
                continue;
            }
            // Sets charIds[0], so the drawString below draws this line rather than a stale one.
            prepareText(lines.get(i));
            drawString(lines.get(i), x, lineY, color);
            drawn++;
        }
        return drawn;
    }

    public void reset() {
        ids.clear();
        images.clear();
        // -1 makes the next drawString prepare its text, since the old ids no longer exist.
        charIds[0] = -1;
    }
}

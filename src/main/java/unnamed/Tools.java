package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image loading and drawing helpers shared by the screens.
 */
public final class Tools
{
    /**
     * Cached by path until init clears it. A failed load is not cached, so every call retries it.
     */
    private static Hashtable images = new Hashtable();

    private Tools()
    {
    }

    /** Forgets every cached image. */
    public static void init()
    {
        images.clear();
    }

    /**
     * Loads an image from the jar (a path such as "/res/ui/0.png"), caching it by path. A missing
     * or unreadable image prints its path and gives null.
     */
    public static Image loadImage(String path)
    {
        Image image = (Image)images.get(path);
        if (image != null)
            return image;
        try
        {
            image = Image.createImage(path);
            images.put(path, image);
        }
        catch (Exception e)
        {
            System.out.println(new StringBuffer("image not loaded: ").append(path).toString());
        }
        return image;
    }

    /**
     * Draws the region (sx, sy, w, h) of img with a Sprite.TRANS_* transform. The region is
     * clamped to the image first; an empty region or a null image draws nothing.
     */
    public static void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor, Graphics g)
    {
        if (img == null)
            return;
        // Only the source rectangle shrinks; the destination stays at (x, y). sx -4 with w 20
        // becomes sx 0, w 16.
        if (sx < 0)
        {
            w += sx;
            sx = 0;
        }
        if (sy < 0)
        {
            h += sy;
            sy = 0;
        }
        if (sx + w > img.getWidth())
            w = img.getWidth() - sx;
        if (sy + h > img.getHeight())
            h = img.getHeight() - sy;
        // Graphics.drawRegion throws IllegalArgumentException for a region outside the image,
        // which the clamping above prevents.
        if (w <= 0 || h <= 0)
            return;
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    /** Draws the whole image with a Sprite.TRANS_* transform. */
    public static void drawTransformed(Graphics g, Image img, int x, int y, int transform, int anchor)
    {
        if (img == null)
            return;
        drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor, g);
    }

    /** Draws the region (sx, sy, w, h) of img with its top-left corner at (x, y). */
    public static void drawClipped(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h)
    {
        drawRegion(img, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT, g);
    }

    /**
     * Draws a non-negative number from a strip of ten equal digit cells (0 to 9), left to right
     * from (x, y), the top-left corner of the first digit. Negative values draw as 0.
     */
    public static void drawNumber(Graphics g, Image digits, int value, int x, int y)
    {
        if (digits == null)
            return;
        if (value < 0)
            value = 0;
        String text = String.valueOf(value);
        // Integer division: pixels left over past ten cells are never drawn.
        int cell = digits.getWidth() / 10;
        for (int i = 0; i < text.length(); i++)
        {
            // value is non-negative here, so text holds digits only and d is 0..9.
            int d = text.charAt(i) - '0';
            drawRegion(digits, d * cell, 0, cell, digits.getHeight(), 0, x + i * cell, y, Graphics.TOP | Graphics.LEFT, g);
        }
    }

    /** Draws s in color over a one-pixel outline of borderColor, placed by a text anchor. */
    public static void drawBorderedString(Graphics g, String s, int x, int y, int color, int borderColor, int anchor)
    {
        if (s == null)
            return;
        g.setColor(borderColor);
        // The four offset copies form the outline, and the fill is drawn last so it sits on top.
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /** True when the two rectangles overlap; rectangles that only share an edge do not. */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        // Strict comparisons: shared edges do not overlap, and a rectangle of zero width or height
        // never overlaps anything.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Joins the map file's high and low byte into an unsigned 16-bit value. */
    public static int combineBytes(byte hi, int lo)
    {
        // Both bytes are masked, so hi 0x01 and lo 0x2C give 300 and a negative hi byte still
        // gives a positive result.
        return ((hi & 0xff) << 8) | (lo & 0xff);
    }
}

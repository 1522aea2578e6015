package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The camera: scrolls viewports over the tile layers, moves sprites with collision against the
 * map and solid objects, and paints the map, its backdrop and the sprites.
 */
public final class MapView
{
    /** Set when the view moves; the game clears it. */
    public boolean needsRedraw;

    private Viewport[] viewports;
    private TileLayer[] layers;
    private Sprite[] sprites;

    public void setViewports(Viewport[] viewports)
    {
        this.viewports = viewports;
    }

    public void setLayers(TileLayer[] layers)
    {
        this.layers = layers;
    }

    /** The sprites moveSprite moves by index and tests for solid objects. */
    public void setSprites(Sprite[] sprites)
    {
        this.sprites = sprites;
    }

    /** Clamps every viewport to the map once layers and viewports are set. */
    public void build()
    {
        if (viewports == null)
            return;
        for (int i = 0; i < viewports.length; i++)
            scroll(i, 0, 0, 0);
        needsRedraw = true;
    }

    /** Forgets the sprites and puts the views back at the map's origin. */
    public void reset()
    {
        sprites = null;
        if (viewports != null)
            for (int i = 0; i < viewports.length; i++)
            {
                viewports[i].x = 0;
                viewports[i].y = 0;
            }
        needsRedraw = true;
    }

    /** Moves viewport vp by (dx, dy), kept inside layer's map. */
    public void scroll(int vp, int layer, int dx, int dy)
    {
        Viewport v = viewports[vp];
        int x = v.x + dx;
        int y = v.y + dy;
        // A missing or out-of-range layer leaves the move unbounded.
        if (layers != null && layer < layers.length && layers[layer] != null)
        {
            // When the map is narrower than the view, max is negative. The low bound is checked
            // last, so the view pins at 0: a map 160 wide under a view 176 wide gives max -16 and
            // x 0.
            x = clamp(x, layers[layer].width() - v.width);
            y = clamp(y, layers[layer].height() - v.height);
        }
        // Only a real change flags a redraw, so a scroll stopped at the edge costs nothing.
        if (x != v.x || y != v.y)
            needsRedraw = true;
        v.x = x;
        v.y = y;
    }

    private static int clamp(int value, int max)
    {
        if (value > max)
            value = max;
        if (value < 0)
            value = 0;
        return value;
    }

    /** World x of viewport 0. */
    public int getX()
    {
        return viewports[0].x;
    }

    /** World y of viewport 0. */
    public int getY()
    {
        return viewports[0].y;
    }

    /** True when the sprite's drawn frame (box 0) lies wholly outside viewport 0. */
    public boolean outOfView(Sprite s)
    {
        if (s == null)
            return true;
        Viewport v = viewports[0];
        // A box 0 with no size counts as one pixel, so such a sprite is still judged by its
        // position.
        return !Tools.intersects(s.posX + s.boxX[0], s.posY + s.boxY[0], s.boxW[0] > 0 ? s.boxW[0] : 1, s.boxH[0] > 0 ? s.boxH[0] : 1,
                v.x, v.y, v.width, v.height);
    }

    public boolean outOfViewAt(Sprite[] list, int i)
    {
        return list == null || outOfView(list[i]);
    }

    /**
     * Moves sprites[index] by (dx, dy) as far as it can: a step is refused when it puts the feet
     * point off a walkable (non-empty) map cell, or makes box 2 overlap box 2 of an active solid
     * object (role 1, mode 0) it did not already overlap; the hero (sprite 0) also stays inside
     * viewport 0, so a locked camera holds it in the arena. The sprite is marked blocked when the
     * whole move could not be made. A sprite standing off the walkable cells moves freely.
     */
    public void moveSprite(int index, int vp, int dx, int dy)
    {
        if (sprites == null || index < 0 || index >= sprites.length || sprites[index] == null)
            return;
        if (dx == 0 && dy == 0)
            return;
        Sprite s = sprites[index];
        // One probe per pixel along the longer axis. With dx 5 and dy -2 there are five probes,
        // and y moves -2*k/5 at probe k: 0, 0, -1, -1, -2, since division truncates toward zero.
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        int done = 0;
        int x0 = s.posX;
        int y0 = s.posY;
        for (int k = 1; k <= steps; k++)
        {
            // The walk stops at the first refused probe; later probes are not tried even if they
            // would pass.
            if (!canStand(index, s, x0 + dx * k / steps, y0 + dy * k / steps))
                break;
            done = k;
        }
        s.posX = x0 + dx * done / steps;
        s.posY = y0 + dy * done / steps;
        s.wasBlocked = done < steps;
    }

    private boolean canStand(int index, Sprite s, int x, int y)
    {
        // Layer 0 alone decides walkability. The test also needs the current cell to be walkable,
        // which is why a sprite already off the grid moves freely.
        if (layers != null && layers[0] != null && layers[0].cellAt(x, y) == 0 && layers[0].cellAt(s.posX, s.posY) != 0)
            return false;
        // Both viewport edges are allowed, so the hero's x ranges over v.x to v.x + width
        // inclusive.
        if (index == 0 && (x < viewports[0].x || x > viewports[0].x + viewports[0].width))
            return false;
        for (int i = 0; i < sprites.length; i++)
        {
            Sprite o = sprites[i];
            if (i == index || o == null || !o.active || o.role != 1 || o.info[1] != 0)
                continue;
            int ox = o.posX + o.boxX[2];
            int oy = o.posY + o.boxY[2];
            // Only an overlap the move would newly create blocks it, so a sprite already inside a
            // solid box can still move out.
            if (Tools.intersects(x + s.boxX[2], y + s.boxY[2], s.boxW[2], s.boxH[2], ox, oy, o.boxW[2], o.boxH[2])
                    && !Tools.intersects(s.posX + s.boxX[2], s.posY + s.boxY[2], s.boxW[2], s.boxH[2], ox, oy, o.boxW[2], o.boxH[2]))
                return false;
        }
        return true;
    }

    /** Draws the tile grid inside viewport vp. */
    public void paintMap(Graphics g, int vp)
    {
        if (layers == null)
            return;
        Viewport v = viewports[vp];
        for (int i = 0; i < layers.length; i++)
            if (layers[i] != null)
                layers[i].paint(g, v.x, v.y, v.width, v.height);
    }

    /**
     * Draws the backdrop along the top of the map, repeated across the view and scrolling at half
     * the camera's speed.
     */
    public void paintBackground(Graphics g, int vp, Image img)
    {
        if (img == null)
            return;
        Viewport v = viewports[vp];
        int w = img.getWidth();
        // Starts at minus half the camera x modulo the image width, so the first copy covers the
        // left edge. With v.x 300 and w 128, 150 % 128 gives 22, and copies go at -22, 106, 234
        // until x reaches the view width.
        for (int x = -((v.x / 2) % w); x < v.width; x += w)
            g.drawImage(img, x, -v.y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws one active sprite at its world position. */
    public void paintSprite(Graphics g, int vp, Sprite s)
    {
        if (s == null || !s.active)
            return;
        Viewport v = viewports[vp];
        // Kept on the sprite so later screen-position math uses the same offset as this draw.
        s.drawOffsetX = -v.x;
        s.drawOffsetY = -v.y;
        s.paint(g, s.posX - v.x, s.posY - v.y);
    }

    /** Draws the active sprites of list, lower feet (greater posY) in front. */
    public void paintSprites(Graphics g, int vp, Sprite[] list)
    {
        if (list == null)
            return;
        Sprite[] order = new Sprite[list.length];
        int n = 0;
        for (int i = 0; i < list.length; i++)
        {
            Sprite s = list[i];
            if (s == null || !s.active)
                continue;
            int j = n++;
            // Insertion sort with a strict comparison: sprites with equal posY keep list order,
            // and the later one draws on top.
            while (j > 0 && order[j - 1].posY > s.posY)
            {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = s;
        }
        for (int i = 0; i < n; i++)
            paintSprite(g, vp, order[i]);
    }

    /** Draws the active sprites of list at their positions taken as screen coordinates. */
    public void paintOverlay(Graphics g, int vp, Sprite[] list)
    {
        if (list == null)
            return;
        // Viewport vp is not applied here.
        for (int i = 0; i < list.length; i++)
            if (list[i] != null && list[i].active)
                list[i].paint(g, list[i].posX, list[i].posY);
    }
}

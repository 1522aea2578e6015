package unnamed;

import javax.microedition.lcdui.Graphics;

import actionengine.GameScreen;

/**
 * Map tiles, each a region of one of GameScreen.resourceImages, in the order the map file lists
 * them.
 */
public final class TileSet
{
    /** Per tile: sx, sy, w, h, image slot. */
    private int[][] tiles;
    private int count;

    public TileSet(int capacity)
    {
        tiles = new int[capacity][];
    }

    /** Adds the next tile: the region (x, y, w, h) of resourceImages[slot]. */
    public void addTile(int x, int y, int w, int h, int slot)
    {
        // Tiles past the capacity are dropped, and their indices later draw nothing.
        if (count < tiles.length)
            tiles[count++] = new int[] {x, y, w, h, slot & 0xff};
    }

    /** Draws tile i with its top-left corner at screen (x, y); unknown tiles draw nothing. */
    public void draw(Graphics g, int i, int x, int y)
    {
        if (i < 0 || i >= count)
            return;
        int[] t = tiles[i];
        // A slot past the loaded images draws nothing; a null image in range is skipped by
        // drawRegion.
        if (t[4] < GameScreen.resourceImages.length)
            Tools.drawRegion(GameScreen.resourceImages[t[4]], t[0], t[1], t[2], t[3], 0, x, y, Graphics.TOP | Graphics.LEFT, g);
    }
}

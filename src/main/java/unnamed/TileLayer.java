package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The map grid. A cell byte of 0 is empty (not walkable, nothing drawn); n > 0 is tile n - 1 of
 * the TileSet. The static sizes describe the map loaded last.
 */
public final class TileLayer
{
    public static int tileWidth;
    public static int tileHeight;
    /** Grid rows. */
    public static int rows;
    /** Cells in the widest row. */
    public static int columns;

    private TileSet tiles;
    private byte[][] grid;

    /**
     * The last five values (view origin, view size in tiles, scroll margin, layer flags) come from
     * the map loader and are not needed: the layer is drawn straight from the grid.
     */
    public TileLayer(TileSet tiles, byte[][] grid, int tileW, int tileH, int originX, int viewColumns, int viewRows, int margin, int flags)
    {
        this.tiles = tiles;
        this.grid = grid;
        // Static, so every new layer overwrites the sizes, and width() and height() of all layers
        // follow the map loaded last.
        tileWidth = tileW;
        tileHeight = tileH;
        rows = grid.length;
        // Rows may differ in length; cellAt treats cells past a short row's end as empty.
        columns = 0;
        for (int r = 0; r < grid.length; r++)
            if (grid[r].length > columns)
                columns = grid[r].length;
    }

    /** Map width in pixels. */
    public int width()
    {
        return columns * tileWidth;
    }

    /** Map height in pixels. */
    public int height()
    {
        return rows * tileHeight;
    }

    /** The cell at world pixel (x, y); 0 outside the grid. */
    public int cellAt(int x, int y)
    {
        // Needed because division truncates toward zero: x -5 with 16-pixel tiles would otherwise
        // land in column 0.
        if (x < 0 || y < 0)
            return 0;
        int r = y / tileHeight;
        int c = x / tileWidth;
        if (r >= grid.length || c >= grid[r].length)
            return 0;
        // Masking makes bytes 128..255 read as cells 128..255, not negative.
        return grid[r][c] & 0xff;
    }

    /** Draws the cells inside the view (world rectangle vx, vy, w, h) at screen (0, 0). */
    public void paint(Graphics g, int vx, int vy, int w, int h)
    {
        // The -1 keeps a view ending exactly on a tile edge from including the next row. vy 0, h
        // 160 and 16-pixel tiles give rows 0..9.
        int r1 = (vy + h - 1) / tileHeight;
        int c1 = (vx + w - 1) / tileWidth;
        for (int r = vy / tileHeight; r <= r1 && r < grid.length; r++)
            for (int c = vx / tileWidth; c <= c1 && c < grid[r].length; c++)
            {
                int cell = grid[r][c] & 0xff;
                if (cell != 0)
                    tiles.draw(g, cell - 1, c * tileWidth - vx, r * tileHeight - vy);
            }
    }
}

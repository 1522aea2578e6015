package unnamed;

/**
 * A view onto the map: its world position (x, y) and its size in pixels.
 */
public final class Viewport
{
    /** World position of the view's top-left corner. */
    public int x;
    /**
     * Only x, y, width and height are kept; the tile size, layer and sound arguments are dropped.
     */
    public int y;
    public int width;
    public int height;

    /**
     * x and y are the start position (MapView clamps it to the map). The tile size, layer index
     * and sound flag are accepted for the map loader and not needed here.
     */
    public Viewport(int x, int y, int width, int height, int tileWidth, int tileHeight, int layer, boolean sound)
    {
        // x and y are stored as given, with no clamping here.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}

/*
 * Draws a grid of tile indexes from a 64 by 64 pixel sheet of 8 by 8 tiles held as 4444 pixels.
 * setGridSize and loadTileset each set a flag, and drawTiles does nothing until both have run.
 * setTile fills cells, indexed by column then row.
 */
package ValroLor;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{

    public static final int FLAG_ONE = 1;
    public static final int FLAG_GRID = 2;
    public static final int FLAG_IMAGE = 4;
    public static final int FLAG_ALL = -1;
    public static final int FLAG_EXTRA = 8;
    public static final int FLAG_SIXTEEN = 16;
    public static final int FLAG_HIGH = 1 << 14;
    /**
     * Bit set holding FLAG_GRID and FLAG_IMAGE, set by setGridSize and loadTileset.
     */
    private int flags;
    protected short pixels[];
    protected int tileWidth;
    protected int tileHeight;
    private byte[][] tiles;
    protected int columns;
    protected int rows;

    public TileMap()
    {
    }

    public TileMap(int numCols, int numRows, Image imgBuf, int width, int height)
    {
        setGridSize(numCols, numRows);
        loadTileset(imgBuf, width, height);
    }

    public void drawTiles(Graphics g, int offsetX, int offsetY)
    {
        int curX, clipWidth = g.getClipWidth();
        int curY, clipHeight = g.getClipHeight();
        int startX, startY;
        int x, y, col, row, t;
        int clipX = -offsetX;
        int clipY = -offsetY;

        // The first column and its sub-tile shift are computed in 8-pixel units: offsetX 20 gives
        // startX 2 and curX -4. A negative offset starts drawing at column 0, that many pixels to
        // the right.
        if (clipX < 0)
        {
            startX = -clipX >> 3;
            curX = -(-clipX & 7);
        }
        else
        {
            startX = 0;
            curX = clipX;
        }

        if (clipY < 0)
        {
            startY = -clipY >> 3;
            curY = -(-clipY & 7);
        }
        else
        {
            startY = 0;
            curY = clipY;
        }

        if ((flags & (FLAG_IMAGE | FLAG_GRID)) == (FLAG_IMAGE | FLAG_GRID))
        {
            if (startX < columns && startY < rows && curX < clipWidth && curY < clipHeight)
            {
                row = startY;
                y = curY;
                col = startX;
                x = curX;
                // walk the visible cells row by row
                do
                {
                    do
                    {
                        t = tiles[col][row];
                        // Cell value 0 is empty, and value v draws sheet tile v - 1, so only
                        // values 1..64 are drawn. Bytes set above 127 read back negative.
                        if (t > 0)
                        {
                            --t;
                            if (t < 8 * 8)
                                drawTile(g, x, y, t);
                        }
                        x += tileWidth;
                        col++;
                    }
                    while (x < clipWidth && col < columns);
                    x = curX;
                    col = startX;
                    y += tileHeight;
                    row++;
                }
                while (y < clipHeight && row < rows);
            }
        }
    }

    public void drawTile(Graphics g, int x, int y, int index)
    {
        if (index >= 0)
        {
            // Tile n starts at (n % 8) * 8 + (n / 8) * 8 * 64 with scanline 64, so tile 10 starts
            // at 16 + 512 = 528.
            DirectUtils.getDirectGraphics(g).drawPixels(pixels, true,
                    ((index % (64 / 8)) * 8) + (index / (64 / 8)) * 8 * 64, 64, x, y, 8, 8, 0, 4444);
        }
    }

    public void setGridSize(int i_columns, int i_rows)
    {
        tiles = new byte[i_columns][i_rows];
        columns = i_columns;
        rows = i_rows;
        flags |= FLAG_GRID;
    }

    public void setTile(int i_col, int i_row, int tileIndex)
    {
        // The index is cast to a byte, so values above 127 wrap.
        tiles[i_col][i_row] = (byte) tileIndex;
    }

    public void loadTileset(Image image, int width, int height)
    {
        pixels = new short[64 * 64];
        DirectUtils.getDirectGraphics(image.getGraphics()).getPixels(pixels, 0, 64, 0, 0, 64, 64, 4444);
        tileWidth = width;
        tileHeight = height;
        flags |= FLAG_IMAGE;
    }
}

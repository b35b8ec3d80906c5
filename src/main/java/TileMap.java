/*
 * Stores a grid of byte tile codes and draws only the cells overlapping a 176 by 204 view, with
 * frame images and per-frame draw offsets taken from a SpriteSheet. Code 0 leaves a cell empty and
 * code n draws frame n-1. paint derives the view from the Graphics translation minus offsetX and
 * offsetY, and keeps its loop state in static fields shared by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{

    public TileMap(int pWidth, int pHeight, SpriteSheet sheet, int tWidth, int tHeight)
    {
        tileImages = sheet.frames;
        tileDx = sheet.xOffsets;
        tileDy = sheet.yOffsets;
        mapWidth = pWidth;
        mapHeight = pHeight;
        tiles = new byte[mapWidth * mapHeight];
        tileWidth = tWidth;
        tileHeight = tHeight;
        mapPixelWidth = tileWidth * mapWidth;
        mapPixelHeight = tileHeight * mapHeight;
    }

    public void release()
    {
        tiles = null;
        tileDy = null;
        tileDx = null;
        tileImages = null;
    }

    /**
     * x and y are tile coordinates with no bounds check; the byte is sign-extended, so codes
     * stored above 127 read back negative.
     */
    public int getTile(int x, int y)
    {
        return tiles[y * mapWidth + x];
    }

    public final int getTileHeight()
    {
        return tileHeight;
    }

    public final int getTileWidth()
    {
        return tileWidth;
    }

    public final int getMapWidth()
    {
        return mapWidth;
    }

    public final int getMapHeight()
    {
        return mapHeight;
    }

    public void paint(Graphics g)
    {
        // View rectangle in map pixels: with tileWidth 16 and viewLeft 40, firstCol is 2, and
        // lastCol is clamped to the last column when the view passes the map's right edge.
        viewLeft = -g.getTranslateX() - offsetX;
        viewTop = -g.getTranslateY() - offsetY;
        viewRight = viewLeft + 176;
        viewBottom = viewTop + 204;
        firstCol = viewLeft <= 0 ? 0 : viewLeft / tileWidth;
        firstRow = viewTop <= 0 ? 0 : viewTop / tileHeight;
        lastCol = viewRight <= mapPixelWidth ? (viewRight - 1) / tileWidth : mapWidth - 1;
        lastRow = viewBottom <= mapPixelHeight ? (viewBottom - 1) / tileHeight : mapHeight - 1;
        tileRowIndex = firstRow * mapWidth;
        drawStartX = firstCol * tileWidth + offsetX;
        drawStartY = firstRow * tileHeight + offsetY;
        // firstRow itself is the row counter, so it holds lastRow + 1 once painting ends.
        for(; firstRow <= lastRow; firstRow++)
        {
            drawX = drawStartX;
            for(int col = firstCol; col <= lastCol; col++)
            {
                tileId = tiles[tileRowIndex + col];
                if(tileId != 0)
                {
                    // Codes start at 1, so one is subtracted to index the frame arrays; anchor 20
                    // is TOP | LEFT.
                    tileId--;
                    g.drawImage(tileImages[tileId], drawX + tileDx[tileId], drawStartY + tileDy[tileId], 20);
                }
                drawX += tileWidth;
            }

            tileRowIndex += mapWidth;
            drawStartY += tileHeight;
        }

    }

    public void setTile(int x, int y, int tile)
    {
        // Only the low 8 bits of tile are kept.
        tiles[y * mapWidth + x] = (byte)tile;
    }

    byte[] tiles;
    int tileWidth;
    int tileHeight;
    int mapWidth;
    int mapHeight;
    int mapPixelWidth;
    int mapPixelHeight;
    int offsetX;
    int offsetY;
    short[] tileDx;
    short[] tileDy;
    Image[] tileImages;
    static int viewLeft;
    static int viewTop;
    static int viewRight;
    static int viewBottom;
    static int firstCol;
    static int firstRow;
    static int lastCol;
    static int lastRow;
    static int tileRowIndex;
    static int drawStartX;
    static int drawStartY;
    static int tileId;
    static int drawX;
}

/*
 * Holds a byte tile map read from a packed stream and draws a scrolling view through an off-screen
 * buffer one view wide and high. The buffer wraps around like a ring: tile (tx, ty) goes into
 * buffer cell (tx mod viewCols, ty mod viewRows), which setTile and drawView both use. drawView
 * redraws the whole buffer on the first draw or after a jump of more than one tile, and otherwise
 * only the newly exposed edge column and row. It then blits the buffer four times so the wrap seam
 * falls where the view needs it. setTileSet must be called before drawing, and loadMap resets the
 * origin to force a full redraw.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    private byte[] tiles;
    private int mapWidth;
    private int mapHeight;
    /**
     * One image sized viewCols by viewRows tiles.
     */
    private Image[] buffer;
    private Image[] tileImages;
    private int tileWidth;
    private int tileHeight;
    private int viewCols;
    private int viewRows;
    /**
     * Top-left map tile held by the buffer at the last drawView; -1 after resetOrigin.
     */
    private int originX;
    private int originY;
    private Graphics bufferGraphics;
    /**
     * When set, the view is clamped inside the map; when clear, negative positions wrap.
     */
    private boolean clampX;
    private boolean clampY;

    public TileMap() {
        clampX = true;
        clampY = true;
    }

    public final void release() {
        tiles = null;
        tileImages = null;
        bufferGraphics = null;
        buffer = null;
    }

    public final void setTileSet(Image[] tileSet, int cols, int rows) {
        // Every tile is taken to be the size of tileSet[0]; 12 columns of 16-pixel tiles give a
        // 192-pixel buffer width.
        int bufWidth = cols * tileSet[0].getWidth();
        int bufHeight = rows * tileSet[0].getHeight();
        // The buffer is kept when its size already matches, so repeated calls with the same
        // geometry allocate nothing.
        if (buffer == null || buffer[0].getWidth() != bufWidth || buffer[0].getHeight() != bufHeight) {
            buffer = new Image[1];
            buffer[0] = Image.createImage(bufWidth, bufHeight);
            bufferGraphics = buffer[0].getGraphics();
        }
        tileImages = tileSet;
        tileWidth = tileSet[0].getWidth();
        tileHeight = tileSet[0].getHeight();
        viewCols = cols;
        viewRows = rows;
    }

    public final byte[] getTiles() { return tiles; }

    public final int getMapWidth() { return mapWidth; }

    public final int getMapHeight() { return mapHeight; }

    /**
     * -1 makes the next drawView redraw the whole buffer when clampX is set.
     */
    public final void resetOrigin() {
        originX = -1;
        originY = -1;
    }

    /**
     * The cached cell is repainted only if the tile is inside the buffered view. tileNum, read
     * as 0 to 255, must index tileImages.
     */
    public final void setTile(int tx, int ty, byte tileNum) {
        tiles[tx + ty * mapWidth] = tileNum;
        if (tx >= originX && tx < originX + viewCols &&
            ty >= originY && ty < originY + viewRows) {
            Graphics g = bufferGraphics;
            // Buffer cell by ring position; with viewCols 12, tile column 30 maps to 30 % 12 = 6,
            // so sx is 96 for 16-pixel tiles.
            int sx = (tx % viewCols) * tileWidth;
            int sy = (ty % viewRows) * tileHeight;
            g.drawImage(tileImages[tileNum & 0xFF], sx, sy, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawView(Graphics g, int vx, int vy, int vw, int vh, int px, int py) {
        if (clampX) {
            // Stops the view at the right edge; with a 40-tile map of 16-pixel tiles (640 pixels)
            // and vw 176, px is at most 464.
            if (px < 0) px = 0;
            else if (px >= mapWidth * tileWidth - vw) px = mapWidth * tileWidth - vw;
        } else if (px < 0) {
            // Wraps a negative position into the map when clamping is off.
            px = px % (mapWidth * tileWidth) + mapWidth * tileWidth;
        }
        if (clampY) {
            if (py < 0) py = 0;
            else if (py >= mapHeight * tileHeight - vh) py = mapHeight * tileHeight - vh;
        } else if (py < 0) {
            py = py % (mapHeight * tileHeight) + mapHeight * tileHeight;
        }
        // Splits the pixel position into a tile and an offset inside it; px 100 with 16-pixel
        // tiles gives tx 6 and leftOffset 4.
        int tx = px / tileWidth;
        int ty = py / tileHeight;
        int leftOffset = px % tileWidth;
        int topOffset = py % tileHeight;
        int dx = tx - originX;
        int dy = ty - originY;
        // Redraw the whole buffer on the first draw or after a jump of more than one tile;
        // otherwise only the newly exposed edge column and row are drawn.
        if ((originX == -1 && clampX) || dx > 1 || dx < -1 || dy > 1 || dy < -1) {
            Graphics gb = bufferGraphics;
            // Buffer position of tile tx, which is (tx mod viewCols) * tileWidth.
            int bufPx = (px - leftOffset) % buffer[0].getWidth();
            int bufPy = (py - topOffset) % buffer[0].getHeight();
            // Splits the buffer at the ring's wrap point. With viewCols 12 and tx 30, mx is 6 and
            // remX is 6: tiles 30 to 35 fill buffer columns 6 to 11 and tiles 36 to 41 fill
            // columns 0 to 5.
            int mx = tx % viewCols;
            int my = ty % viewRows;
            int remX = viewCols - mx;
            int remY = viewRows - my;
            // Four blocks: right-bottom, right-top, left-bottom and left-top of the wrap point.
            drawTiles(gb, bufPx, bufPy, tx, ty, remX, remY);
            drawTiles(gb, bufPx, bufPy - my * tileHeight, tx, ty + remY, remX, my);
            drawTiles(gb, bufPx - mx * tileWidth, bufPy, tx + remX, ty, mx, remY);
            drawTiles(gb, bufPx - mx * tileWidth, bufPy - my * tileHeight, tx + remX, ty + remY, mx, my);
        } else if (dx != 0 || dy != 0) {
            Graphics gb = bufferGraphics;
            int edgeCol = -1, edgeRow = -1;
            // Scrolling left exposes the view's first column (offset 0); scrolling right exposes
            // its last (viewCols - 1).
            if (tx < originX) edgeCol = 0;
            else if (tx > originX) edgeCol = viewCols - 1;
            if (ty < originY) edgeRow = 0;
            else if (ty > originY) edgeRow = viewRows - 1;
            if (edgeCol != -1) {
                int srcTx = (tx + edgeCol) % mapWidth;
                int bufPx = (px - leftOffset + edgeCol * tileWidth) % buffer[0].getWidth();
                int bufPy = (py - topOffset) % buffer[0].getHeight();
                int idx = srcTx + ty * mapWidth;
                // Rows below the map's bottom are taken from its top. With mapHeight 20, ty 15 and
                // viewRows 8, count is 5; after row 19 the index is reduced modulo mapWidth to row
                // 0 of the same column.
                int count = viewRows;
                if (ty + count > mapHeight) count = mapHeight - ty;
                int nextRow = 0;
                for (int r = 0; r < viewRows; r++) {
                    if (!clampY) idx %= tiles.length;
                    byte t = tiles[idx];
                    gb.drawImage(tileImages[t & 0xFF], bufPx, bufPy, Graphics.TOP | Graphics.LEFT);
                    idx += mapWidth;
                    bufPy += tileHeight;
                    // Wraps the buffer row to the top of the ring.
                    if (bufPy >= buffer[0].getHeight()) bufPy = 0;
                    if (r == count - 1) idx %= mapWidth;
                }
            }
            if (edgeRow != -1) {
                int srcTy = (ty + edgeRow) % mapHeight;
                int bufPx = (px - leftOffset) % buffer[0].getWidth();
                int bufPy = (py - topOffset + edgeRow * tileHeight) % buffer[0].getHeight();
                int idx = tx + srcTy * mapWidth;
                int count = viewCols;
                // Same wrap across the map's right edge: with mapWidth 40, tx 35 and viewCols 12,
                // count is 5, and after column 39 subtracting mapWidth returns to column 0 of the
                // same row.
                if (tx + count > mapWidth) count = mapWidth - tx;
                for (int c = 0; c < viewCols; c++) {
                    if (!clampX) idx %= tiles.length;
                    byte t = tiles[idx];
                    gb.drawImage(tileImages[t & 0xFF], bufPx, bufPy, Graphics.TOP | Graphics.LEFT);
                    idx++;
                    bufPx += tileWidth;
                    if (bufPx >= buffer[0].getWidth()) bufPx = 0;
                    if (c == count - 1) idx -= mapWidth;
                }
            }
        }
        // Recorded after the buffer update so the next call measures its scroll from this view.
        originX = tx;
        originY = ty;
        int bufPx = (px - leftOffset) % buffer[0].getWidth();
        int bufPy = (py - topOffset) % buffer[0].getHeight();
        // Places the buffer so tile tx's cell lands at vx - leftOffset; the copies one buffer
        // width right and one height down cover the part of the view past the ring's wrap point.
        g.drawImage(buffer[0], vx - leftOffset - bufPx, vy - topOffset - bufPy, Graphics.TOP | Graphics.LEFT);
        g.drawImage(buffer[0], vx - leftOffset - bufPx, vy - topOffset - bufPy + buffer[0].getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawImage(buffer[0], vx - leftOffset - bufPx + buffer[0].getWidth(), vy - topOffset - bufPy, Graphics.TOP | Graphics.LEFT);
        g.drawImage(buffer[0], vx - leftOffset - bufPx + buffer[0].getWidth(), vy - topOffset - bufPy + buffer[0].getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a cols by rows block of map tiles from (tx, ty) into the buffer at (px, py).
     */
    private void drawTiles(Graphics g, int px, int py, int tx, int ty, int cols, int rows) {
        // Trims by just one column or row when the block would run past the map's edge.
        if (tx + cols > mapWidth) cols--;
        if (ty + rows > mapHeight) rows--;
        int dy = py;
        int idx = tx + ty * mapWidth;
        for (int r = 0; r < rows; r++) {
            int dx = px;
            int ti = idx;
            for (int c = 0; c < cols; c++) {
                byte tNum = tiles[ti];
                g.drawImage(tileImages[tNum & 0xFF], dx, dy, Graphics.TOP | Graphics.LEFT);
                dx += tileWidth;
                ti++;
            }
            dy += tileHeight;
            idx += mapWidth;
        }
    }

    /**
     * Format: short width, short height, a byte of bits per tile, then ints of packed tiles.
     */
    public final void loadMap(DataInputStream dis) throws Exception {
        mapWidth = dis.readShort();
        mapHeight = dis.readShort();
        byte bitsPerTile = dis.readByte();
        // Reuses the array when the tile count is unchanged.
        if (tiles == null || tiles.length != mapWidth * mapHeight) {
            tiles = new byte[mapWidth * mapHeight];
        }
        // Tiles are packed into ints: four 8-bit or eight 4-bit values each.
        int tilesPerInt;
        int tileBits;
        int mask;
        // Any value other than 8 is read as 4-bit tiles.
        if (bitsPerTile == 8) { tilesPerInt = 4; tileBits = 8; mask = 0xFF; }
        else { tilesPerInt = 8; tileBits = 4; mask = 0x0F; }
        int ti = 0;
        while (ti < mapWidth * mapHeight) {
            int packed = dis.readInt();
            // When the tile count is not a multiple of tilesPerInt, the last int's extra slots are
            // read and dropped.
            for (int s = 0; s < tilesPerInt && ti < tiles.length; s++, ti++) {
                // The first tile sits in the highest bits: for 4-bit tiles, 0x12345678 gives tiles
                // 1 through 8 in order.
                tiles[ti] = (byte)((packed >> (32 - (s + 1) * tileBits)) & mask);
            }
        }
        // Forces the next drawView to redraw the whole buffer from the new map.
        resetOrigin();
    }
}

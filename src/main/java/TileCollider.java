/**
 * Checks an axis-aligned box moving by (dx, dy) against a tile map and works out how far it may
 * move. setMap stores the map and a table of collision flags per tile number. checkMoveWithTypes
 * tests X first, then Y using the X offset already allowed, and leaves the allowed moves in
 * offsetX and offsetY for getOffsetX and getOffsetY. Positions wrap around the map edges. A
 * nonzero flag blocks, except that bit 0x2 lets rightward moves through, 0x4 leftward, 0x8
 * downward and 0x10 upward.
 */
public final class TileCollider {

    private int offsetX;
    private int offsetY;
    private byte[] tiles;
    private int tilesWide;
    private int tilesHigh;
    private int tileWidth;
    private int tileHeight;
    /**
     * Indexed by the signed tile byte, so tile values in the map must be 0 to 127.
     */
    private byte[] tileTypes;
    /**
     * Number of fixed-point fraction bits; 0 means plain pixels.
     */
    private int shift;
    private boolean hitX;
    private boolean hitY;

    public TileCollider() {
        shift = 0;
        hitX = false;
        hitY = false;
    }

    public final void clear() {
        tiles = null;
    }

    public final void setMap(byte[] tileMap, int mapWidth, int mapHeight, int tileW, int tileH, byte[] collisionTable) {
        tiles = tileMap;
        tilesWide = mapWidth;
        tilesHigh = mapHeight;
        tileWidth = tileW;
        tileHeight = tileH;
        tileTypes = collisionTable;
    }

    public final int getOffsetX() { return offsetX; }

    public final int getOffsetY() { return offsetY; }

    public final void setShift(int bits) { shift = bits; }

    public final byte[] getTileTypes() { return tileTypes; }

    public final boolean checkMove(int px, int py, int width, int height, int dx, int dy) {
        return checkMoveWithTypes(px, py, width, height, dx, dy, tileTypes);
    }

    // Positions and sizes are fixed point, scaled by 2^shift.
    public final boolean checkMoveWithTypes(int px, int py, int width, int height, int dx, int dy, byte[] collisionTable) {
        // Distance from the box's top-left to its last covered unit; with shift 4 a 16-pixel width
        // of 256 gives sw 240, or 15 pixels.
        int sw = width - (1 << shift);
        int sh = height - (1 << shift);
        offsetX = dx;
        offsetY = dy;
        hitX = false;
        hitY = false;
        // Map size in fixed point; 20 tiles of 16 pixels with shift 4 give 320 << 4 = 5120.
        int mw = (tilesWide * tileWidth) << shift;
        int mh = (tilesHigh * tileHeight) << shift;
        // Wraps a position into the map, so px -100 with mw 5120 becomes -100 + 5120 = 5020.
        if (px < 0) px = px % mw + mw;
        else if (px >= mw) px = px % mw;
        if (py < 0) py = py % mh + mh;
        else if (py >= mh) py = py % mh;
        if (dx != 0) {
            int startX = px;
            int endX = px + dx;
            // The leading edge is tested: the right edge when moving right, the left edge
            // otherwise.
            if (dx > 0) { startX += sw; endX += sw; }
            // Division happens before the shift, which gives the tile column; with tileWidth 16
            // and shift 4, 5020 / 16 = 313 and 313 >> 4 = 19.
            int fromColumn = startX / tileWidth >> shift;
            int toColumn = endX / tileWidth >> shift;
            // Tiles are tested only when the leading edge enters a new column; a move inside one
            // column never collides.
            if (fromColumn != toColumn) {
                // Rows covered by the box's height, from top row to bottom row.
                int tileY = py / tileHeight >> shift;
                int lastTileY = (py + sh) / tileHeight >> shift;
                int tileIdx = toColumn + tileY * tilesWide;
                while (tileY <= lastTileY) {
                    int flags = collisionTable[tiles[tileIdx]];
                    if (flags != 0) {
                        if (dx > 0 && (flags & 0x2) == 0) {
                            // Puts the box's right edge one pixel before tile column toColumn.
                            offsetX = (toColumn * tileWidth - (sw >> shift) - (px >> shift) - 1) << shift;
                            hitX = true;
                            break;
                        } else if (dx < 0 && (flags & 0x4) == 0) {
                            // Moves the box back to the left edge of its current column; with a
                            // tile of 16 << 4 = 256 and px 5020, 5020 % 256 = 156, giving offsetX
                            // -156 and an x of 4864, the start of column 19.
                            offsetX = -(px % (tileWidth << shift));
                            hitX = true;
                            break;
                        }
                    }
                    // Steps down one row, wrapping to the top row past the map's last row.
                    if (tileIdx + tilesWide < tiles.length) {
                        tileIdx += tilesWide;
                    } else {
                        tileIdx = (tileIdx + tilesWide) % tiles.length;
                    }
                    tileY++;
                }
            }
        }
        if (dy != 0) {
            int startY = py;
            int endY = py + dy;
            if (dy > 0) { startY += sh; endY += sh; }
            int fromRow = startY / tileHeight >> shift;
            int toRow = endY / tileHeight >> shift;
            if (fromRow != toRow) {
                // Uses px + offsetX, the X position after the horizontal result.
                int tileX = (px + offsetX) / tileWidth >> shift;
                int lastTileX = (px + offsetX + sw) / tileWidth >> shift;
                int tileIdx = tileX + toRow * tilesWide;
                int col = tileX;
                while (tileX <= lastTileX) {
                    if (tileIdx >= tiles.length) tileIdx %= tiles.length;
                    int flags = collisionTable[tiles[tileIdx]];
                    if (flags != 0) {
                        if (dy > 0 && (flags & 0x8) == 0) {
                            // Puts the box's bottom edge one pixel above tile row toRow.
                            offsetY = (toRow * tileHeight - (sh >> shift) - (py >> shift) - 1) << shift;
                            hitY = true;
                            break;
                        } else if (dy < 0 && (flags & 0x10) == 0) {
                            // The minus binds to py first; Java's remainder keeps the dividend's
                            // sign, so this equals -(py mod tile height) and moves the top up to
                            // its row's top edge.
                            offsetY = -py % (tileHeight << shift);
                            hitY = true;
                            break;
                        }
                    }
                    // col tracks the map column, so stepping past the last column subtracts
                    // tilesWide to stay in the same row at column 0.
                    col++;
                    tileX++;
                    tileIdx++;
                    if (col == tilesWide) {
                        col = 0;
                        tileIdx -= tilesWide;
                    }
                }
            }
        }
        return hitX || hitY;
    }
}

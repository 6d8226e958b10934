import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * TileCollider as GameScreen3 drives it: 12x12 tiles, positions in sixteenths of a pixel
 * (shift 4), a box given by its top-left corner and size.
 */
public class TileColliderTest {

    private static final int U = 16;

    /** A 6x5 map of open tile 0, with a floor of tile 1 on row 4. */
    private static byte[] map() {
        byte[] tiles = new byte[6 * 5];
        for (int x = 0; x < 6; x++) tiles[x + 4 * 6] = 1;
        return tiles;
    }

    private static TileCollider collider(byte[] tiles, byte[] flags) {
        TileCollider c = new TileCollider();
        c.setMap(tiles, 6, 5, 12, 12, flags);
        c.setShift(4);
        return c;
    }

    @Test
    public void aWallStopsTheBoxOnePixelBeforeItAndDirectionBitsLetMovesThrough() {
        byte[] tiles = map();
        tiles[3 + 2 * 6] = 2;                       // a wall tile at column 3, row 2
        byte[] flags = new byte[44];
        flags[1] = 1;
        flags[2] = 1;
        TileCollider c = collider(tiles, flags);
        // An 11x18 box whose right edge is at x=30 moves 4 px right, into column 3 (x=36).
        int px = 20 * U, py = 18 * U;
        assertTrue(c.checkMove(px, py, 11 * U, 18 * U, 8 * U, 0));
        assertEquals((35 - 30) * U, c.getOffsetX());
        // Moving left from column 4 into the wall stops at its right edge.
        assertTrue(c.checkMove(50 * U, py, 11 * U, 18 * U, -4 * U, 0));
        assertEquals(-(2 * U), c.getOffsetX());
        // 0x2 lets moves to the right pass, but not moves to the left.
        flags[2] = 0x2 | 1;
        assertFalse(c.checkMove(px, py, 11 * U, 18 * U, 8 * U, 0));
        assertEquals(8 * U, c.getOffsetX());
        assertTrue(c.checkMove(50 * U, py, 11 * U, 18 * U, -4 * U, 0));
        flags[2] = 0x4 | 1;
        assertFalse(c.checkMove(50 * U, py, 11 * U, 18 * U, -4 * U, 0));
        // A move that stays inside one tile column is never tested.
        flags[2] = 1;
        assertFalse(c.checkMove(25 * U, py, 11 * U, 18 * U, -U, 0));
    }

    @Test
    public void aOneWayFloorHoldsFromAboveAndLetsJumpsAndOtherTablesThrough() {
        byte[] tiles = map();
        for (int x = 0; x < 6; x++) tiles[x + 2 * 6] = 2;   // a one-way floor on row 2
        byte[] flags = new byte[44];
        flags[1] = 1;
        flags[2] = 0x16;
        TileCollider c = collider(tiles, flags);
        // Falling onto row 2 (y=24) from just above: the feet stop on its top.
        assertTrue(c.checkMove(12 * U, 4 * U, 11 * U, 18 * U, 0, 6 * U));
        assertEquals((23 - 21) * U, c.getOffsetY());
        // Jumping up through it from below is not stopped.
        assertFalse(c.checkMove(12 * U, 38 * U, 11 * U, 10 * U, 0, -6 * U));
        // The same fall against a table that holds only the flag-1 tiles (falling rocks) passes.
        byte[] onlyFloors = new byte[44];
        onlyFloors[1] = 1;
        assertFalse(c.checkMoveWithTypes(12 * U, 4 * U, 11 * U, 18 * U, 0, 6 * U, onlyFloors));
        // ...and stops on the flag-1 floor of row 4 (y=48).
        assertTrue(c.checkMoveWithTypes(12 * U, 28 * U, 11 * U, 18 * U, 0, 6 * U, onlyFloors));
        assertEquals((47 - 45) * U, c.getOffsetY());
        // A flag-1 ceiling stops a jump at the tile edge.
        flags[2] = 1;
        assertTrue(c.checkMove(12 * U, 38 * U, 11 * U, 10 * U, 0, -6 * U));
        assertEquals(-(2 * U), c.getOffsetY());
    }

    @Test
    public void positionsAndScansWrapAroundTheMap() {
        byte[] tiles = map();
        tiles[5 + 1 * 6] = 1;                         // a block at the right edge, row 1
        byte[] flags = new byte[44];
        flags[1] = 1;
        TileCollider c = collider(tiles, flags);
        // A box at x=-20 px lies at x=52 px, in column 4, and moving right meets column 5.
        assertTrue(c.checkMove(-20 * U, 12 * U, 6 * U, 6 * U, 4 * U, 0));
        // A box reaching below the map bottom scans on from row 0: the block at row 1 stops it.
        tiles[0 + 4 * 6] = 0;
        assertFalse(c.checkMove(13 * U, 40 * U, 6 * U, 12 * U, -4 * U, 0));
        tiles[0 + 1 * 6] = 1;
        assertTrue(c.checkMove(13 * U, 40 * U, 6 * U, 48 * U, -4 * U, 0));
        // A move down that spans the right edge tests column 0 as well.
        tiles[0 + 3 * 6] = 1;
        assertTrue(c.checkMove(66 * U, 20 * U, 10 * U, 10 * U, 0, 8 * U));
    }
}

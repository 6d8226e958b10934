import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TileMap as GameScreen3 drives it: 12x12 tiles, a 12x12-tile ring buffer, a 128x128 view.
 */
public class TileMapTest {

    private static Image[] tileSet;

    @BeforeClass
    public static void switchOn() throws Exception {
        Phone.on();
        tileSet = new Image[256];
        for (int i = 0; i < tileSet.length; i++) {
            tileSet[i] = Image.createImage(12, 12);
            Graphics g = tileSet[i].getGraphics();
            g.setColor(colour(i));
            g.fillRect(0, 0, 12, 12);
        }
    }

    private static int colour(int tile) {
        return tile << 16 | (255 - tile) << 8 | 77;
    }

    private static TileMap load(int w, int h, int bits, int[] words) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(w);
        out.writeShort(h);
        out.writeByte(bits);
        for (int word : words) out.writeInt(word);
        TileMap map = new TileMap();
        map.setTileSet(tileSet, 12, 12);
        map.loadMap(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return map;
    }

    /** A 20x15 map of 8-bit tiles, tile (x, y) = (x + 3y) % 44. */
    private static TileMap patterned() throws Exception {
        int[] words = new int[20 * 15 / 4];
        for (int i = 0; i < 20 * 15; i++) {
            words[i / 4] |= ((i % 20 + 3 * (i / 20)) % 44) << (24 - 8 * (i % 4));
        }
        return load(20, 15, 8, words);
    }

    /** Draws the view at (px, py) and checks a grid of its pixels against the map's tiles. */
    private static void assertView(TileMap map, int px, int py, int shownX, int shownY) {
        Image screen = Image.createImage(128, 128);
        map.drawView(screen.getGraphics(), 0, 0, 128, 128, px, py);
        int[] rgb = new int[128 * 128];
        screen.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        byte[] tiles = map.getTiles();
        for (int sy = 0; sy < 128; sy += 5) {
            for (int sx = 0; sx < 128; sx += 5) {
                int tile = tiles[(shownX + sx) / 12 + (shownY + sy) / 12 * map.getMapWidth()] & 0xFF;
                assertEquals("view (" + px + "," + py + ") pixel (" + sx + "," + sy + ")",
                        colour(tile), rgb[sx + sy * 128] & 0xFFFFFF);
            }
        }
    }

    @Test
    public void scrollingRedrawsTheExposedEdgesOfTheRingBuffer() throws Exception {
        TileMap map = patterned();
        for (int p = 0; p <= 40; p += 3) assertView(map, p, 0, p, 0);
        for (int p = 0; p <= 16; p += 2) assertView(map, 40, p, 40, p);
        for (int p = 40; p >= 0; p -= 4) assertView(map, p, p / 3, p, p / 3);
        // A jump of several tiles redraws the whole buffer.
        assertView(map, 100, 10, 100, 10);
        // A changed tile in view is drawn at once; one out of view when it scrolls in.
        map.setTile(9, 2, (byte) 43);
        map.setTile(0, 3, (byte) 42);
        assertView(map, 100, 10, 100, 10);
        for (int p = 100; p >= 0; p -= 5) assertView(map, p, 10, p, 10);
    }

    @Test
    public void theViewStopsAtTheMapEdges() throws Exception {
        TileMap map = patterned();
        assertView(map, -30, -7, 0, 0);
        assertView(map, 500, 500, 20 * 12 - 128, 15 * 12 - 128);
    }

    @Test
    public void fourBitMapsHoldEightTilesAWord() throws Exception {
        TileMap map = load(11, 11, 4, wordsOf(0x12345678, 16));
        byte[] tiles = map.getTiles();
        assertEquals(121, tiles.length);
        assertEquals(1, tiles[0]);
        assertEquals(8, tiles[7]);
        assertEquals(1, tiles[8]);
        assertEquals(8, tiles[119]);
        assertEquals(1, tiles[120]);
        assertView(map, 0, 0, 0, 0);
        // An 8-bit map of the same words: the bytes as they are, one tile each.
        tiles = load(11, 11, 8, wordsOf(0x01020304, 31)).getTiles();
        assertEquals(1, tiles[0]);
        assertEquals(4, tiles[3]);
        assertEquals(1, tiles[120]);
        // Tiles 128 to 255 of an 8-bit map are drawn, whole and at the scrolled edges.
        TileMap high = load(20, 15, 8, wordsOf(0x80C1FF7F, 75));
        assertView(high, 0, 0, 0, 0);
        assertView(high, 30, 20, 30, 20);
    }

    private static int[] wordsOf(int word, int count) {
        int[] words = new int[count];
        java.util.Arrays.fill(words, word);
        return words;
    }
}

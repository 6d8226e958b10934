/*
 * Plays level 2 from a new game through Phone. Each test puts the player on chosen cells, presses
 * or holds keys, and checks fields of the game screen, read by reflection, or pixels of its
 * 128x128 view. Positions are pixels after dropping four fraction bits, and cells are 12 pixels
 * square, so row 11 is y 132. A wait polls until its condition holds and fails with a timeout
 * naming what it awaited. Each test starts its own run, and off() ends it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** Level 2, played on the phone: each thing it holds, from the start of a new game. */
public class PlayTest {

    private static final int FLOOR = 0x825A32, HERO = 0xDCAA78;

    private Phone phone;

    @After
    public void off() throws Exception {
        if (phone != null) phone.off();
    }

    private Phone newGame() throws Exception {
        phone = Phone.start();
        phone.newGame();
        return phone;
    }

    /**
     * playerX carries four fraction bits, so 384 >> 4 gives 24 pixels, the left edge of cell 2.
     */
    private int x() { return phone.gameInt("playerX") >> 4; }

    private int y() { return phone.gameInt("playerY") >> 4; }

    private short[] data(String name) { return (short[]) phone.game(name); }

    /** Throws the dart and waits for it to come back. */
    private void throwDart() throws Exception {
        // Waiting for an empty hand first makes each call one whole throw, from hand to return.
        Phone.waitFor("the dart in hand", () -> phone.gameInt("dartState") == 0);
        phone.tap('5');
        Phone.waitFor("the dart back", () -> phone.gameInt("dartState") == 0);
    }

    @Test
    public void newGameStartsLevelTwoAtItsStartCell() throws Exception {
        newGame();
        assertEquals(2, phone.gameInt("stage"));
        assertEquals(2 * 12, x());
        assertEquals(11 * 12, y());
        assertEquals(FLOOR, Phone.view(phone.screen(), 4, 120));
        // With sound on, the melody plays in play.
        assertEquals(0, phone.call(phone.game("sound"), "getState"));
    }

    @Test
    public void pauseStopsPlayAndContinueResumesWhereItWas() throws Exception {
        newGame();
        phone.hold('6', 300);
        int x = x();
        phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the command list", () -> phone.current() instanceof javax.microedition.lcdui.List);
        assertEquals("继续", phone.labels().get(0));
        // animTick standing still for 300 ms while the list shows proves the loop stopped. After
        // Continue it must pass tick + 5, and x must be unchanged since no key is held.
        int tick = phone.gameInt("animTick");
        Thread.sleep(300);
        assertEquals(tick, phone.gameInt("animTick"));
        phone.choose("继续");
        Phone.waitFor("play again", () -> phone.gameInt("animTick") > tick + 5);
        assertEquals(phone.world(), phone.current());
        assertEquals(x, x());
    }

    @Test
    public void walkingStopsAtWallsLandsOnFloorsAndDropsThroughAOneWayFloor() throws Exception {
        newGame();
        // From x 24, holding 4 stops at 12, so cell 0 blocks.
        phone.hold('4', 400);
        assertEquals(12, x());
        phone.press('6');
        // The player walks right until x reaches 100 pixels. A jump must then land standing,
        // action 0, on row 9, y 108, and a short 8 drops back to row 11.
        Phone.waitFor("under the one-way floor", () -> x() >= 100);
        phone.release('6');
        phone.tap('2');
        Phone.waitFor("landing on the one-way floor", () -> y() == 9 * 12 && phone.gameInt("playerAction") == 0);
        phone.hold('8', 100);
        Phone.waitFor("dropping to the floor below", () -> y() == 11 * 12 && phone.gameInt("playerAction") == 0);
        // Held 8 on a flag-1 floor does not drop.
        phone.hold('8', 200);
        assertEquals(11 * 12, y());
    }

    @Test
    public void theDartFliesAtTheNearestEnemyHurtsItAndComesBack() throws Exception {
        newGame();
        // At column 39 enemy2 wakes, and index 0 of its data, its state, rises above 0.
        phone.placeAt(39, 11);
        Phone.waitFor("the enemy awake", () -> data("enemy2Data")[0] > 0);
        phone.tap('5');
        Phone.waitFor("the dart thrown", () -> phone.gameInt("dartState") == 1);
        // The throw records target type 4, and the single hit must leave index 4 of enemy2's data
        // at 2.
        assertEquals(4, phone.gameInt("dartTargetType"));
        Phone.waitFor("the dart back", () -> phone.gameInt("dartState") == 0);
        assertEquals(2, data("enemy2Data")[4]);
    }

    @Test
    public void weaponOneJumpsHigherAndWeaponTwoFlies() throws Exception {
        newGame();
        phone.placeAt(21, 11);
        int normal = jumpHeight();
        phone.hold('6', 200);
        phone.readDialog();
        assertEquals(1, phone.gameInt("weaponIndex"));
        int higher = jumpHeight();
        assertTrue(normal + " then " + higher, normal < 32 && higher > 48);
        // The item keys cycle through the unlocked weapons only.
        phone.tap('#');
        assertEquals(0, phone.gameInt("weaponIndex"));
        phone.tap('*');
        assertEquals(1, phone.gameInt("weaponIndex"));
        phone.placeAt(23, 11);
        phone.hold('6', 200);
        phone.readDialog();
        assertEquals(2, phone.gameInt("weaponIndex"));
        // Holding 2 with weapon 2 must leave the player in action 8, more than 10 pixels above y
        // 132, and level for 200 ms. Key 5 then ends the flight: the player drops to 132 and goes
        // back to weapon 0.
        phone.hold('2', 400);
        Thread.sleep(100);
        assertEquals(8, phone.gameInt("playerAction"));
        assertTrue(y() < 11 * 12 - 10);
        int flying = y();
        Thread.sleep(200);
        assertEquals(flying, y());
        phone.tap('5');
        Phone.waitFor("the flight to end", () -> y() == 11 * 12);
        assertEquals(0, phone.gameInt("weaponIndex"));
    }

    /**
     * Samples y every 5 ms for 1.5 s and keeps the least value, since y grows downward. A floor of
     * 132 and a top of 100 give a height of 32.
     */
    private int jumpHeight() throws Exception {
        Phone.waitFor("standing", () -> phone.gameInt("playerAction") == 0);
        int floor = y(), top = floor;
        phone.tap('2');
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            top = Math.min(top, y());
            Thread.sleep(5);
        }
        return floor - top;
    }

    @Test
    public void pickupsRefillAHeartAndAddAKeyAHeartContainerAndWeaponsWithMessages() throws Exception {
        newGame();
        // From column 12, with right held throughout, the spikes take hearts from 5 to 4 and a
        // pickup refills them to 5. Key 6 stays pressed while readDialog taps 0, so walking goes
        // on between messages 3, 2, 4 and 5.
        phone.placeAt(12, 11);
        phone.press('6');
        Phone.waitFor("the spikes", () -> phone.gameInt("heartsLeft") == 4);
        Phone.waitFor("the refill", () -> phone.gameInt("heartsLeft") == 5);
        int[] messages = {3, 2, 4, 5};
        for (int id : messages) {
            Phone.waitFor("a pickup message", () -> phone.gameInt("gameState") == 6);
            assertEquals(id, phone.gameInt("eventId"));
            phone.readDialog();
        }
        phone.release('6');
        // After the walk there must be two keys, six heart slots and weapons 1 and 2 unlocked, and
        // row 2 of keyTiles must start with -1.
        assertEquals(2, phone.gameInt("keyCount"));
        assertEquals(6, phone.gameInt("maxHearts"));
        boolean[] unlocked = (boolean[]) phone.game("weaponUnlocked");
        assertTrue(unlocked[1] && unlocked[2]);
        assertEquals(-1, ((byte[][]) phone.game("keyTiles"))[2][0]);
    }

    @Test
    public void anEventOpensPagesOfTextWithAPortraitAndFiresOnce() throws Exception {
        newGame();
        // Column 26 opens event 6. 100 ms later, view pixel (20, 25) must hold the HERO colour.
        phone.placeAt(26, 11);
        phone.hold('6', 150);
        Phone.waitFor("the event", () -> phone.gameInt("gameState") == 6);
        assertEquals(6, phone.gameInt("eventId"));
        Thread.sleep(100);
        assertEquals(HERO, Phone.view(phone.screen(), 20, 25));
        Set<Integer> pages = new HashSet<Integer>();
        // Each page's eventId is collected every 350 ms until the dialog closes. The set must be
        // exactly {6, 7}. Tile (27, 10) then reads 0, and a second walk over the cell leaves
        // gameState at 1.
        while (phone.gameInt("gameState") == 6) {
            pages.add(phone.gameInt("eventId"));
            Thread.sleep(350);
            phone.tap('0');
        }
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(6, 7)), pages);
        assertEquals(0, tile(27, 10));
        phone.placeAt(26, 11);
        phone.hold('6', 150);
        Thread.sleep(200);
        assertEquals(1, phone.gameInt("gameState"));
    }

    @Test
    public void spikesFireAndFallingRocksCostHeartsWithABlinkAndVibration() throws Exception {
        newGame();
        phone.placeAt(13, 11);
        phone.hold('6', 100);
        Phone.waitFor("the spikes", () -> phone.gameInt("heartsLeft") == 4);
        // Right after the hit there must be a blink timer above 1500 and exactly one vibration
        // request.
        assertTrue(phone.gameInt("invulnTimer") > 1500);
        assertEquals(1, phone.statics("com.nokia.mid.ui.DeviceControl", "vibraRequests"));
        Thread.sleep(500);
        assertEquals("no second hit while blinking", 4, phone.gameInt("heartsLeft"));
        // The fire pillar at column 47 is awaited rather than checked at once, since no hit lands
        // while the player still blinks.
        phone.placeAt(47, 11);
        Phone.waitFor("the fire pillar", () -> phone.gameInt("heartsLeft") < 4);
        // Column 52 starts the earthquake, rockfallState 1, then rocks: state 2 with index 0 of
        // rockData at 2.
        phone.placeAt(52, 11);
        Phone.waitFor("the earthquake", () -> phone.gameInt("rockfallState") == 1);
        Phone.waitFor("falling rocks", () -> phone.gameInt("rockfallState") == 2 && data("rockData")[0] == 2);
    }

    @Test
    public void enemiesWakeWalkAttackAndDieToDarts() throws Exception {
        newGame();
        phone.type("77772888339442555337777");   // invincible, so that the fight does not end it
        phone.placeAt(39, 11);
        Set<Integer> seen = watch("enemy2Data");
        assertTrue("woke, walked and attacked: " + seen, (seen.contains(4) || seen.contains(5))
                && (seen.contains(104) || seen.contains(105)));
        // throwDart blocks inside the condition, so each poll is a full throw, and the wait ends
        // when enemy2's state reads -1.
        Phone.waitFor("enemy2 dead", () -> {
            throwDart();
            return data("enemy2Data")[0] == -1;
        });
        phone.placeAt(53, 11);
        seen = watch("enemy1Data");
        // Showing itself (100, 101) goes by in a few paints; idle (4) follows it.
        assertTrue("woke, fell, showed itself, walked and attacked: " + seen, seen.containsAll(java.util.Arrays.asList(5, 4))
                && (seen.contains(2) || seen.contains(3)) && (seen.contains(104) || seen.contains(105)));
        // A walking enemy1 only flashes when hit: the dart is thrown when it is not walking.
        Phone.waitFor("enemy1 dead", () -> {
            int state = data("enemy1Data")[0];
            if (state != 2 && state != 3) throwDart();
            return (Boolean) phone.game("rescueDone");
        });
    }

    /** The states an enemy goes through in three seconds. */
    private Set<Integer> watch(String enemy) throws Exception {
        Set<Integer> seen = new HashSet<Integer>();
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            seen.add((int) data(enemy)[0]);
            Thread.sleep(2);
        }
        return seen;
    }

    @Test
    public void aDartOnTheSwitchOpensItsDoorAndAnotherShutsIt() throws Exception {
        newGame();
        // A dart from column 31 reaches the switch: door tile (36, 10) becomes 27 and the player
        // walks through to column 38.
        phone.placeAt(31, 11);
        throwDart();
        Phone.waitFor("the door open", () -> tile(36, 10) == 27);
        phone.press('6');
        Phone.waitFor("through the door", () -> phone.cellX() >= 38);
        phone.release('6');
        phone.placeAt(31, 11);
        Thread.sleep(500);
        throwDart();
        // The second throw sets the tile to 30, and 800 ms of walking right must then stop at
        // column 35 or less.
        Phone.waitFor("the door shut", () -> tile(36, 10) == 30);
        phone.press('6');
        Thread.sleep(800);
        phone.release('6');
        assertTrue(phone.cellX() <= 35);
    }

    private int tile(int x, int y) throws Exception {
        // getTiles is read row by row at 62 tiles a row, level 2's width, so tile(36, 10) is index
        // 36 + 620 = 656.
        return ((byte[]) phone.call(phone.game("tileMap"), "getTiles"))[x + y * 62];
    }

    @Test
    public void eightInTheCaveLoadsTheLinkedLevelAtItsSpawn() throws Exception {
        newGame();
        // From column 59, key 8 enters level 3, which spawns at cell (2, 11) on a map 40 wide.
        phone.placeAt(59, 11);
        phone.tap('8');
        Phone.waitFor("level 3", () -> phone.gameInt("stage") == 3 && phone.gameInt("gameState") == 1);
        assertEquals(2 * 12, x());
        assertEquals(11 * 12, y());
        assertEquals(40, phone.call(phone.game("tileMap"), "getMapWidth"));
    }
}

/*
 * Plays the game past level 2 on a Phone. The tests cover paying or refusing the pay points
 * through SmsBilling, beating both bosses, game over at two stages, saving on quit, cheat codes
 * and loading each level directly. Helpers reach level 3 through the cave at column 59 and fight a
 * boss by stepping toward it and throwing darts. off() sets SmsBilling back to refusing before
 * ending the run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

/** The stages, the bosses, game over, saving and the pay points, played on the phone. */
public class StoryTest {

    /**
     * INVINCIBLE sets cheatUnlocked, and a later KEY raises keyCount from 2 to 3 in the cheat
     * test.
     */
    private static final String INVINCIBLE = "77772888339442555337777", KEY = "555885533";

    private Phone phone;

    @After
    public void off() throws Exception {
        // toStageThree(false) never sets SmsBilling itself, so it relies on this reset.
        SmsBilling.setAccepting(false);
        if (phone != null) phone.off();
    }

    private int x() { return phone.gameInt("playerX") >> 4; }

    private short[] boss() { return (short[]) phone.game("bossData"); }

    private boolean payDialog() throws Exception { return (Boolean) phone.statics("GameScreen3", "inDialog"); }

    /** Enters the cave of level 2; the billing stand-in pays the pay point or refuses it. */
    private void toStageThree(boolean pay) throws Exception {
        phone = Phone.start();
        phone.newGame();
        phone.placeAt(59, 11);
        phone.tap('8');
        Phone.waitFor("level 3", () -> phone.gameInt("stage") == 3 && phone.gameInt("gameState") == 1);
        Phone.waitFor("the pay point", this::payDialog);
        if (pay) {
            SmsBilling.setAccepting(true);
            // With SmsBilling accepting, SELECT on the pay dialog pays and closes it.
            phone.tap(Phone.SELECT);
            Phone.waitFor("the pay point paid", () -> !payDialog());
        }
    }

    /** Walks at the boss and throws darts at it until a dialog opens. */
    private void fightBoss() throws Exception {
        Phone.waitFor("the boss beaten", () -> {
            // Each poll steps 30 ms toward the boss and then throws. With the boss at 100 and the
            // player at 90, 114 > 90, so the player steps right.
            int bossX = boss()[1] >> 4;
            phone.hold(bossX + 14 > x() ? '6' : '4', 30);
            phone.tap('5');
            return phone.gameInt("gameState") == 6;
        });
    }

    @Test
    public void theBossesFreeAFriendThenSinkAndTheGameIsWon() throws Exception {
        toStageThree(true);
        phone.type(INVINCIBLE);
        for (int i = 0; i < 6; i++) phone.type(KEY);
        phone.placeAt(9, 11);
        fightBoss();
        // The first boss ends with event 8 of type 1. After it is read, index 0 of doorData must
        // turn to 1.
        assertEquals(8, phone.gameInt("eventId"));
        assertEquals(1, phone.gameInt("eventType"));
        phone.readDialog();
        Phone.waitFor("the door opened by the hidden switch", () -> ((byte[]) phone.game("doorData"))[0] == 1);
        phone.placeAt(36, 11);
        phone.tap('8');
        // SmsBilling is still accepting from toStageThree, so SELECT pays level 4's pay point.
        Phone.waitFor("level 4", () -> phone.gameInt("stage") == 4 && payDialog());
        phone.tap(Phone.SELECT);
        phone.placeAt(9, 11);
        fightBoss();
        // The second boss is left in state 2 with event 9. The game then returns to the title at
        // stage 0, and the list offers New game first.
        assertEquals(2, boss()[0]);
        assertEquals(9, phone.gameInt("eventId"));
        phone.readDialog();
        Phone.waitFor("the title", () -> phone.current() == Phone.get(phone.midlet(), "menu"));
        assertEquals(0, phone.gameInt("stage"));
        phone.tap('5');
        Phone.waitFor("the command list", () -> phone.current() instanceof List);
        assertEquals("新游戏", phone.labels().get(0));
    }

    @Test
    public void gameOverAtStageThreeOffersContinueAtTheLastSpawnWithFullHearts() throws Exception {
        toStageThree(true);
        // Placing the player at column 14 with one heart ends the game. The banner pixel is
        // checked at y 128 - 28 = 100 of the view.
        phone.setGame("heartsLeft", 1);
        phone.placeAt(14, 11);
        Phone.waitFor("the game over banner", () -> phone.gameInt("gameState") == 2);
        Thread.sleep(100);
        assertEquals(0x6E2432, Phone.view(phone.screen(), 64, 128 - 2 * 14));
        Phone.waitFor("the command list", () -> phone.current() instanceof List);
        // Continue restarts level 3 at its spawn, x 24, with hearts refilled to maxHearts.
        assertEquals("继续", phone.labels().get(0));
        phone.choose("继续");
        Phone.waitFor("play again", () -> phone.current() == phone.world() && phone.gameInt("gameState") == 1);
        assertEquals(3, phone.gameInt("stage"));
        assertEquals(24, x());
        assertEquals(phone.gameInt("maxHearts"), phone.gameInt("heartsLeft"));
    }

    @Test
    public void gameOverAtStageTwoOffersOnlyANewGame() throws Exception {
        phone = Phone.start();
        phone.newGame();
        phone.setGame("heartsLeft", 1);
        phone.placeAt(13, 11);
        phone.hold('6', 100);
        Phone.waitFor("the game over banner", () -> phone.gameInt("gameState") == 2);
        Phone.waitFor("the command list", () -> phone.current() instanceof List);
        assertEquals("新游戏", phone.labels().get(0));
    }

    @Test
    public void quitSavesAndAfterARestartContinueResumesTheSavedStageWithoutAskingToPayAgain() throws Exception {
        toStageThree(true);
        // The code typed after KEY sets weapon 1 in the cheat test. After the restart, Continue
        // must bring back stage 3, x 24, two keys and weapons 0 and 1, with no pay dialog within
        // 300 ms.
        phone.type(KEY);
        phone.type("3337776664433777");
        phone.restart();
        assertEquals("继续", phone.labels().get(0));
        phone.choose("继续");
        Phone.waitFor("play", () -> phone.current() == phone.world() && phone.gameInt("gameState") == 1);
        assertEquals(3, phone.gameInt("stage"));
        assertEquals(24, x());
        assertEquals(2, phone.gameInt("keyCount"));
        assertArrayEquals(new boolean[] {true, true, false, false, false, false}, (boolean[]) phone.game("weaponUnlocked"));
        Thread.sleep(300);
        assertFalse("a paid stage is not asked again", payDialog());
    }

    @Test
    public void anUnpaidSendEndsTheGameAndADeclineAsksAgainOnContinue() throws Exception {
        phone = Phone.start();
        phone.newGame();
        phone.type(INVINCIBLE);
        phone.type(KEY);
        phone.placeAt(53, 11);
        // Each poll throws only when enemy1 is outside states 2 and 3 and the dart is in hand,
        // until the pay dialog opens.
        Phone.waitFor("enemy1 dead and the pay point", () -> {
            int state = ((short[]) phone.game("enemy1Data"))[0];
            if (state != 2 && state != 3 && phone.gameInt("dartState") == 0) phone.tap('5');
            return payDialog();
        });
        Thread.sleep(100);
        // View pixel (64, 12) must be 0, black. SELECT while SmsBilling refuses ends the game and
        // shows a list with New game first.
        assertEquals("the pay text's box", 0, Phone.view(phone.screen(), 64, 12));
        phone.tap(Phone.SELECT);
        Phone.waitFor("the command list", () -> phone.current() instanceof List);
        assertEquals("新游戏", phone.labels().get(0));
        phone.off();

        toStageThree(false);
        // In a second run on fresh record stores, Continue after pausing must bring the refused
        // pay dialog back. animTick passing tick + 10 shows that play runs beneath it.
        phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the command list", () -> phone.current() instanceof List);
        phone.choose("继续");
        Phone.waitFor("the pay point again", this::payDialog);
        int tick = phone.gameInt("animTick");
        Phone.waitFor("play going on under it", () -> phone.gameInt("animTick") > tick + 10);
    }

    @Test
    public void cheatCodesMatchTheLastKeysTyped() throws Exception {
        phone = Phone.start();
        phone.newGame();
        String[] codes = {INVINCIBLE, "223326633887", "3337776664433777", KEY, "22555222255777766688555", "777793333855566688833"};
        String[] fields = {"cheatUnlocked", "weaponIndex", "weaponIndex", "keyCount", "maxHearts", "heartsLeft"};
        // Each code is typed at column 2 and its field compared, with the code as the failure
        // message. The two weapon codes leave 2 and then 1.
        Object[] values = {true, 2, 1, 2, 6, 6};
        for (int i = 0; i < codes.length; i++) {
            phone.placeAt(2, 11);
            phone.type(codes[i]);
            assertEquals(codes[i], values[i], phone.game(fields[i]));
        }
        // A code broken by another key does nothing; one typed across the end of the key history
        // still counts.
        phone.type("55588550" + "3");
        assertEquals(2, phone.gameInt("keyCount"));
        // Thirty 0 keys fill the history before KEY, which must still raise keyCount to 3.
        phone.type("000000000000000000000000000000");
        phone.type(KEY);
        assertEquals(3, phone.gameInt("keyCount"));
    }

    @Test
    public void everyLevelLoadsFromItsOffsetOnLaterLoadsToo() throws Exception {
        phone = Phone.start();
        phone.newGame();
        // loadLevel is called directly by reflection while play is paused, from level 4 down to 0.
        phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor("the game paused", () -> phone.current() instanceof List);
        Thread.sleep(200);
        // Each row gives map width, map height, spawn column and spawn row. For example, level 2's
        // 62 by 12 map spawns at x 24, y 132.
        int[][] expected = {{11, 11, 1, 10}, {11, 11, 1, 10}, {62, 12, 2, 11}, {40, 12, 2, 11}, {24, 12, 2, 11}};
        for (int level = 4; level >= 0; level--) {
            java.lang.reflect.Method load = phone.world().getClass().getDeclaredMethod("loadLevel", int.class);
            load.setAccessible(true);
            load.invoke(phone.world(), level);
            Object map = phone.game("tileMap");
            assertEquals(expected[level][0], phone.call(map, "getMapWidth"));
            assertEquals(expected[level][1], phone.call(map, "getMapHeight"));
            assertEquals(expected[level][2] * 12, x());
            assertEquals(expected[level][3] * 12, phone.gameInt("playerY") >> 4);
            assertEquals("the last record read is the zone list", level == 2 ? 4 : 0, ((byte[]) phone.game("zoneData")).length);
        }
    }
}

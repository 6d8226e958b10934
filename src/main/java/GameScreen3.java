/*
 * Runs one side-scrolling platform stage inside a fixed 128 by 128 pixel view. updateFrame steps a
 * small state machine (0 loading, 1 playing, 2 lost all hearts, 6 dialog open), and drawScene
 * paints the picture that matches the state. Positions are fixed point with four fraction bits
 * (pixel << 4) on a 12-pixel tile grid. The player, enemies, boss, rocks, fire pillars, doors,
 * traps and event tiles each live in flat arrays with a fixed stride per record; loadLevel fills
 * them from level.bin, and the update methods move them against the TileCollider. Key handlers
 * mostly set input bits and one-shot flags that updatePlayer reads on the next step. Progress is
 * written to a record store on every tick, and a paid-stage gate can hold the game in a prompt
 * that drawHud shows until a soft key answers it.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Supplies the hooks it overrides from GameScreen: initialize, start, resume, stop, onTick,
 * updateFrame, drawScene, the key callbacks and keyPressed. All game state lives in the fields
 * below and is shared by the update and draw methods.
 */
public final class GameScreen3 extends GameScreen
{
    // input bits
    private final static int UP = 2;
    private final static int DOWN = 4;
    private final static int LEFT = 8;
    private final static int RIGHT = 16;
    private final static int FIRE = 32;
    /**
     * These two bits are set only by the diagonal number keys 3 and 1. updateMoveDirection treats
     * either one like UP held together with a side bit.
     */
    private final static int UP_RIGHT = 64;
    private final static int UP_LEFT = 128;
    // some constants
    private final static int FRAME_INTERVAL = 20;
    /**
     * Tile size in pixels. World coordinates are these pixels shifted left by 4, so one cell is
     * 192 fixed-point units wide and high.
     */
    private final static int MAP_CELL_WIDTH = 12;
    private final static int MAP_CELL_HEIGHT = 12;
    /**
     * Player box in pixels. The collision calls use the same box as 176 by 288 fixed-point units,
     * with playerX at its left edge and playerY at its bottom edge.
     */
    private final static int PLAYER_WIDTH = 11;
    private final static int PLAYER_HEIGHT = 18;

    /**
     * playing and gameOver are what isPlaying and isGameOver report. restartPending makes the next
     * resume reload the stage even when nothing was unloaded, and the constructor sets it so the
     * first resume always loads.
     */
    private boolean gameOver;
    private boolean playing;
    private boolean restartPending;
    // some variables
    private int stage;
    /**
     * Milliseconds gathered since the last simulated step. updateFrame steps only once this
     * reaches FRAME_INTERVAL, and loadLevel sets it to 40 so the first step after a load runs at
     * once.
     */
    private int frameTimer;
    /**
     * Counts frames only while a dialog is open (state 6). drawPortrait derives its overlay timing
     * from it.
     */
    private int animCounter;
    /**
     * Base unit of 24 from which initialize derives every speed, and by which flameOffsets are
     * scaled.
     */
    private int tileUnitX;
    private int tileUnitY;
    /**
     * Camera dead-zone distances in pixels. loadLevel sets all four to 62 and clampCamera reads
     * them.
     */
    private int marginLeft;
    private int marginTop;
    private int marginX;
    private int marginY;
    /**
     * Top-left corner of the 128-pixel view in map pixels, not fixed point. clampCamera keeps it
     * between 0 or minCamera and maxCamera.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Pixels the camera moves per frame while it eases toward its dead zone.
     */
    private int scrollStepX;
    private int scrollStepY;
    /**
     * Current and maximum hearts. A heart container pickup raises maxHearts with no limit, but the
     * cheat stops at 8. The HUD draws one icon for every slot up to maxHearts.
     */
    private int heartsLeft;
    private int maxHearts;
    /**
     * Milliseconds of damage immunity left. loseHeart sets it to 2000, updatePlayer subtracts each
     * step's time, and every damage check tests for <= 0.
     */
    private int invulnTimer;
    private boolean started;
    /**
     * Bit set of held directions and fire, using the bits above. A press sets a bit and a release
     * clears it.
     */
    private int inputMask;
    /**
     * One-shot flags set on a key press and consumed by updatePlayer. actionPressed lets the
     * player enter a cave, and firePressed throws the dart or switches the weapon.
     */
    private boolean actionPressed;
    private boolean firePressed;
    /**
     * Selected slot in weaponUnlocked, which has six slots. In updatePlayer, 0 throws the dart, 1
     * raises the jump speed, and 2 turns an up press into the gravity-free actions 7 and 8.
     */
    private int weaponIndex;
    private boolean[] weaponUnlocked;
    /**
     * Starts at 1, and each key picked up adds one. Every dart hit removes keyCount hit points, so
     * keys also raise damage. The HUD shows keyCount - 1 key icons.
     */
    private int keyCount;
    /**
     * Player position in fixed point: the left edge and the bottom edge of the 11 by 18 pixel box.
     */
    private int playerX;
    private int playerY;
    /**
     * Frame counter shared by all sprite animations. Only updatePlayer (state 1) and
     * updateFailTimer (state 2) advance it, so sprites pause while a dialog is open.
     */
    private int animTick;
    /**
     * Countdown timers in milliseconds for the water, spike and event-tile cycles in animateTiles.
     */
    private int waterTimer;
    private int spikeTimer;
    private int animTimer;
    /**
     * 0 quiet, 1 shaking before rocks fall, 2 rocks falling, 3 winding down until every rock is
     * idle. checkZones and updateBoss set it, and updateRocks advances it.
     */
    private int rockfallState;
    /**
     * Pixel offsets added to the camera only when the tile map is drawn, during the shaking phase.
     */
    private int shakeX;
    private int shakeY;
    /**
     * Set when the boss lands from a jump. While it is set, leaving the rock zone no longer stops
     * the rockfall. Only loadLevel clears it.
     */
    private boolean bossAwake;
    /**
     * Countdown in milliseconds for the shake phase. updateRocks switches to falling rocks when it
     * crosses 1000, and reloads it with 3000 afterwards.
     */
    private int shakeTimer;
    private int jumpSpeed;
    /**
     * Player's vertical speed in fixed-point units per step. A jump can start only while it is 0,
     * which the landing code restores each step the player stands on ground.
     */
    private int verticalSpeed;
    /**
     * Sprite cell index. Values below 5 face left and 5 or more face right, and the aiming and
     * idle code also use this as the facing direction.
     */
    private int playerFrame;
    private int moveSpeed;
    private int halfMoveSpeed;
    private int backMoveSpeed;
    private int slowMoveSpeed;
    private int gravity;
    /**
     * Milliseconds spent in state 2. After 3000, updateFailTimer reports game over.
     */
    private int failCounter;
    private int levelCount;
    private int bannerTicks;
    /**
     * Level to load on the next loading step. resetState sets it, and it also selects the
     * per-stage pickup tables.
     */
    private int loadLevelIndex;
    /**
     * Movement mode: 0 stand, 1 walk left, 2 walk right, 3, 4 and 5 jump left, up and right, 6
     * fall, 7 and 8 gravity-free movement facing left and right.
     */
    private int playerAction;
    /**
     * True from the start of a diagonal jump until the player presses a plain horizontal
     * direction. While it is true, the jump keeps drifting to its side.
     */
    private boolean airborne;
    /**
     * Direction taken from inputMask, each -1, 0 or 1, and recomputed by updateMoveDirection after
     * every press and release.
     */
    private int moveX;
    private int moveY;
    /**
     * Slot in eventData that animateTiles blinks next. It advances by 2 and wraps.
     */
    private int eventCursor;
    /**
     * Set to -1 when a dialog opens and lowered by elapsed time, so -300 means open for 300 ms.
     * drawPortrait and drawBanner also read it.
     */
    private int eventTimer;
    /**
     * Offset of the active eventData record, or -1 for pickup messages, which have a single page
     * and never read eventData.
     */
    private int eventIndex;
    /**
     * Pages left in the open dialog, counting the page now shown.
     */
    private int eventRemaining;
    /**
     * Page style. Types 1 and 2 choose their own tint and a portrait on the right. Type 0 uses the
     * default tint and the hero portrait on the left.
     */
    private int eventType;
    private int eventId;
    private int stateTicks;
    /**
     * 0 loading, 1 playing, 2 lost all hearts, 6 dialog open. nextState is the state entered once
     * loading ends.
     */
    private int gameState;
    private int nextState;
    /**
     * Dart position, target and speed in fixed point. dartState is 0 while the dart rests at the
     * player, 1 while it flies out and 2 while it returns.
     */
    private int dartX;
    private int dartY;
    private int dartTargetX;
    private int dartTargetY;
    private int dartState;
    /**
     * Outbound budget for the dart. It starts at 912 and shrinks by each step's distance, and
     * below zero the dart turns back.
     */
    private int dartRange;
    private int dartSpeed;
    /**
     * Cell where the player appears when a cave leads into a level, or -1 to use the level's own
     * start cell. Saved together with the stage.
     */
    private byte spawnX;
    private byte spawnY;
    /**
     * Records of [cell index, page count, then a (text id, type) pair per page]. A used record's
     * cell becomes -1.
     */
    private short[] eventData;
    /**
     * Triples of [cell index, phase, rate] for the swinging tiles 33 to 35.
     */
    private short[] animTiles;
    /**
     * Cell indices of the water tiles (13 to 15) and spike tiles (41, 42) that loadLevel found.
     */
    private short[] waterTiles;
    private short[] spikeTiles;
    private int maxVelocity;
    private int rockMinSpeed;
    private int rockMaxSpeed;
    /**
     * Record offset and kind of the dart's target: 0 none, 1 trap, 2 item, 3 enemy1, 4 enemy2, 5
     * boss.
     */
    private int dartTargetIndex;
    private int dartTargetType;
    private int dartMaxSpeed;
    /**
     * Counts rising steps of a jump and then counts back down while falling; reaching zero ends
     * the jump.
     */
    private int jumpTimer;
    private Random random;
    private String bannerText;
    /**
     * Per-tile collision types from level.bin. fullySolidFlags is a copy with only type 1 set,
     * passed to checkMoveWithTypes for rocks and falling enemies.
     */
    private byte[] solidFlags;
    private byte[] fullySolidFlags;
    /**
     * When true, the rockfall starts while the player is outside every listed zone instead of
     * inside one.
     */
    private boolean zoneInverted;
    /**
     * Zone records are [first x, end x, first y, end y] in cells, with the end excluded.
     */
    private int zoneStride;
    private byte[] zoneData;
    /**
     * Five bytes per cave: cell x, cell y, target stage, spawn x, spawn y.
     */
    private byte[] caveData;
    /**
     * Variable-length records: [cooldown, cell x, cell y, door count, door numbers...]. Every loop
     * over them steps by 4 plus the door count.
     */
    private byte[] trapData;
    /**
     * Nine shorts per item. Slot 0 is the state, slot 4 starts at 1, and slots 7 and 8 come from
     * the file.
     */
    private short[] itemData;
    /**
     * Seven shorts per enemy: state, x, y, sprite frame, hit points, hurt timer, and a timer or
     * fall speed.
     */
    private short[] enemy1Data;
    /**
     * Eight shorts per enemy: the enemy1 layout plus a vertical speed in slot 7.
     */
    private short[] enemy2Data;
    /**
     * Thirteen shorts per boss: state, x, y, frame, hit points, hurt timer, timer, jump speed or
     * sink start y, second figure x and y, release flag, dialog record number, and trap to fire.
     */
    private short[] bossData;
    /**
     * Six bytes per door block: state 0 or 1, cell x, cell y, width, height, and an animation
     * value whose half is the tile drawn (60 gives tile 30, 54 gives tile 27).
     */
    private byte[] doorData;
    /**
     * Five shorts per pillar: state (-1 cooling, 0 waiting, 1 burning), x, y, elapsed
     * milliseconds, and an unused slot.
     */
    private short[] firePillarData;
    /**
     * Eight rocks of rockStride shorts each: state (0 idle, 1 landed, 2 falling), x, y, fall
     * speed, landed timer.
     */
    private short[] rockData;
    private int rockStride;
    /**
     * A new game starts here. Saves keep a game only for stages above it, and a cave leading below
     * it changes stage without queueing a reload.
     */
    private int firstStage = 2;
    /**
     * Each of the four dart images stays for two draws.
     */
    private int[] dartFrameSequence = {0, 0, 1, 1, 2, 2, 3, 3};
    private int dartFrameIndex = 0;
    /**
     * Player's left edge on screen from the last draw. The enemy draw code compares against it to
     * start attacks.
     */
    private int playerScreenX = 0;
    private int keyHistoryIndex;
    // some objects
    private TileMap tileMap;
    /**
     * Collision helper. Whenever checkMove or checkMoveWithTypes returns true, the callers replace
     * the move they wanted with getOffsetX and getOffsetY.
     */
    private TileCollider mover;
    /**
     * The 44 cell images cut from tiles.png. null means the level has to be reloaded on resume.
     */
    private Image[] tileImages;
    private Image spriteSheet;
    private Image playerImage;
    private Image enemy1MoveImage;
    private Image enemy2MoveImage;
    private Image bossImage;
    private Image fireImage;
    private Image friendImage;
    private Image itemImage;
    private Image heroImage;
    private Image friendPortraitImage;
    private Image bossPortraitImage;
    private Image[] dartFrames = new Image[4];
    /**
     * Per-level pickup tables from level.bin, indexed by stage: pairs of cell x and y for refills,
     * keys and heart containers, and triples of x, y and weapon for weapons. A taken entry's x
     * becomes -1, and saveGame stores these tables so pickups stay taken.
     */
    private byte[][] refillTiles;
    private byte[][] keyTiles;
    private byte[][] heartTiles;
    private byte[][] weaponTiles;
    /**
     * Text box built on the first loading step and reused for every dialog.
     */
    private ScrollableText dialog;
    /**
     * Horizontal pixel offsets that make the fire pillar segments wobble, read once from
     * level.bin.
     */
    private byte[] flameOffsets;

    /**
     * Only sets defaults. Level-dependent arrays are built in initialize and loadLevel.
     */
    public GameScreen3()
    {
        gameOver = false;
        restartPending = true;
        rockStride = 5;
        zoneStride = 4;
        maxHearts = 5;
        bannerText = null;
        started = false;
        // 32 slots is more than the longest cheat code (23 digits), so a whole code always fits in
        // the ring.
        keyHistory = new int[32];
        cheatUnlocked = false;
    }

    /**
     * Sets up the shared helpers and every speed, then restores a saved game if one exists. It
     * must run before start or resume, because both use weaponUnlocked and the speeds.
     */
    public final void initialize(Object param) throws Exception
    {
        super.initialize(param);
        random = new Random(System.currentTimeMillis());
        tileMap = new TileMap();
        mover = new TileCollider();
        tileUnitX = 24;
        tileUnitY = 24;
        // Physics per step in fixed point from the unit 24: jumpSpeed is -(2376) >> 4 = -149
        // because the arithmetic shift rounds down, maxVelocity 60, moveSpeed 24*45/30 = 36 then
        // *90/100 = 32, gravity 36*60/100 = 21.
        jumpSpeed = -(99 * tileUnitY) >> 4;
        maxVelocity = 40 * tileUnitY >> 4;
        moveSpeed = tileUnitX * 45 / 30 * 90 / 100;
        gravity = tileUnitY * 45 / 30 * 60 / 100;
        // Derived speeds: dart 96, enemy1 walk 10, enemy2 walk 16, rocks from 32, gravity-free
        // movement 70% of 32 = 22.
        dartMaxSpeed = moveSpeed * 3;
        backMoveSpeed = moveSpeed / 3;
        halfMoveSpeed = moveSpeed / 2;
        rockMinSpeed = moveSpeed;
        rockMaxSpeed = moveSpeed;
        slowMoveSpeed = 70 * moveSpeed / 100;
        scrollStepX = 1;
        scrollStepY = 1;
        weaponUnlocked = new boolean[6];
        // A missing or unreadable save leaves the defaults set in the constructor.
        try
        {
            loadGame();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Loads the shared images once (playerImage null means none are loaded yet), and the enemy,
     * boss, fire and second-figure images only when the current level has such records. It must
     * run after loadLevel has filled those arrays. The first failing image load skips all the
     * loads after it.
     */
    private void loadSprites()
    {
        // Clearing these first makes the level-specific loads below happen again on every call, so
        // each level gets images for its own objects.
        enemy1MoveImage = null;
        enemy2MoveImage = null;
        bossImage = null;
        fireImage = null;
        friendImage = null;
        try
        {
            // The shared images, portraits and dart frames fb0.png to fb3.png are loaded only when
            // the player strip is missing.
            if (playerImage == null)
            {
                playerImage = Image.createImage("/player.png");
                spriteSheet = Image.createImage("/sprite.png");
                itemImage = Image.createImage("/item.png");
                heroImage = Image.createImage("/hero.png");
                friendPortraitImage = Image.createImage("/save.png");
                bossPortraitImage = Image.createImage("/boss.png");
                for (int i = 0; i < dartFrames.length; ++i)
                {
                    dartFrames[i] = Image.createImage("/fb" + i + ".png");
                }
            }
            // The live, attack and die strips are loaded with the move strip. drawEnemies1 and
            // drawEnemies2 draw them in the animation states.
            if (enemy1MoveImage == null && enemy1Data.length > 0)
            {
                enemy1MoveImage = Image.createImage("/enemy1_move.png");
                enemy1LiveImage = Image.createImage("/enemy1_live.png");
                enemy1AttackImage = Image.createImage("/enemy1_attack.png");
                enemy1DieImage = Image.createImage("/enemy1_die.png");
            }
            if (enemy2MoveImage == null && enemy2Data.length > 0)
            {
                enemy2MoveImage = Image.createImage("/enemy2_move.png");
                enemy2LiveImage = Image.createImage("/enemy2_live.png");
                enemy2AttackImage = Image.createImage("/enemy2_attack.png");
                enemy2DieImage = Image.createImage("/enemy2_die.png");
            }
            if (bossImage == null && bossData.length > 0)
            {
                bossImage = Image.createImage("/boss_img.png");
            }
            if (fireImage == null && firePillarData.length > 0)
            {
                fireImage = Image.createImage("/fire.png");
            }
            // The second figure belongs to the boss, so it loads whenever the level has a boss
            // record.
            if (friendImage == null && bossData.length > 0)
            {
                friendImage = Image.createImage("/friend.png");
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Drops every level table and image so stop() frees memory. tileImages becomes null, which
     * makes resume() reload the stage. The pickup tables, solidFlags, flameOffsets and dialog are
     * kept.
     */
    private void unloadSprites()
    {
        tileMap.release();
        mover.clear();
        caveData = null;
        itemData = null;
        enemy1Data = null;
        enemy2Data = null;
        bossData = null;
        firePillarData = null;
        trapData = null;
        doorData = null;
        rockData = null;
        zoneData = null;
        animTiles = null;
        waterTiles = null;
        spikeTiles = null;
        eventData = null;
        tileImages = null;
        spriteSheet = null;
        playerImage = null;
        enemy1MoveImage = null;
        enemy2MoveImage = null;
        bossImage = null;
        fireImage = null;
        friendImage = null;
        heroImage = null;
        friendPortraitImage = null;
        bossPortraitImage = null;
    }

    /**
     * Handles a key press in two modes. Normally it feeds the cheat matcher and then sets input
     * bits or switches weapon. Once a dialog has been open 300 ms, any key advances the dialog
     * instead.
     */
    public final void onKeyPress(int keyCode, int action)
    {
        // normal input unless an event dialog has been open for more than 300 ms
        if (gameState != 6 || eventTimer >= -300)
        {
            int index = 0;
            // keyCode - '0' turns the number keys into 0 to 9, the values the codes are made of.
            keyHistory[keyHistoryIndex] = keyCode - '0';
            // match the most recent keys against the cheat codes
            for (; index < cheatCodes.length; ++index)
            {
                int historyPos = keyHistoryIndex;
                int[] entry = cheatCodes[index];
                int i = entry.length - 1;
                for (; i >= 0; --i)
                {
                    if (entry[i] != keyHistory[historyPos])
                    {
                        break;
                    }
                    --historyPos;
                    if (historyPos < 0)
                    {
                        historyPos = keyHistory.length - 1;
                    }
                }
                if (i < 0)
                {
                    // Code 0 stops heart loss, 1 and 2 unlock and select weapons 2 and 1, 3 adds a
                    // key up to 8, 4 adds a heart slot up to 8, and 5 restores one heart. Code 6
                    // matches and has no effect.
                    switch (index)
                    {
                        case 0:
                            cheatUnlocked = true;
                            break;
                        case 1:
                            weaponIndex = 2;
                            weaponUnlocked[2] = true;
                            break;
                        case 2:
                            weaponIndex = 1;
                            weaponUnlocked[1] = true;
                            break;
                        case 3:
                            if (keyCount < 8)
                            {
                                ++keyCount;
                            }
                            break;
                        case 4:
                            if (maxHearts < 8)
                            {
                                ++maxHearts;
                            }
                            break;
                        case 5:
                            if (heartsLeft < maxHearts)
                            {
                                ++heartsLeft;
                            }
                            break;
                        default:
                            break;
                    }
                    // Only the first matching code is applied for each press.
                    break;
                }
            }
            // The ring advances after matching, so the next press overwrites the oldest entry.
            keyHistoryIndex = (keyHistoryIndex + 1) % keyHistory.length;
            // Number keys are tested before game actions, so a digit that is also a game action
            // counts only as the digit. Keys 8 and 5 also set the one-shot actionPressed and
            // firePressed.
            if (keyCode == Canvas.KEY_NUM2)
            {
                inputMask |= UP;
            }
            else if (keyCode == Canvas.KEY_NUM6)
            {
                inputMask |= RIGHT;
            }
            else if (keyCode == Canvas.KEY_NUM4)
            {
                inputMask |= LEFT;
            }
            else if (keyCode == Canvas.KEY_NUM3)
            {
                inputMask |= UP_RIGHT;
            }
            else if (keyCode == Canvas.KEY_NUM1)
            {
                inputMask |= UP_LEFT;
            }
            else if (keyCode == Canvas.KEY_NUM8)
            {
                actionPressed = true;
                inputMask |= DOWN;
            }
            else if (keyCode == Canvas.KEY_NUM5)
            {
                firePressed = true;
                inputMask |= FIRE;
            }
            else if (keyCode == Canvas.KEY_STAR)
            { // previous weapon
                // Steps backward to the next unlocked slot, wrapping around. Locked slots count as
                // tries, so with every slot locked the loop ends back at the start after six
                // tries. Leaving weapon 2 forces action 6, which ends gravity-free movement and
                // makes the player fall.
                int previousWeapon = weaponIndex;
                int count = weaponUnlocked.length;
                int tried = 0;
                while (tried < count)
                {
                    weaponIndex--;
                    if (weaponIndex < 0)
                    {
                        weaponIndex = count - 1;
                    }
                    if (!weaponUnlocked[weaponIndex])
                    {
                        ++tried;
                        continue;
                    }
                    if (previousWeapon != weaponIndex && previousWeapon == 2)
                    {
                        playerAction = 6;
                    }
                    break;
                }
            }
            else if (keyCode == Canvas.KEY_POUND)
            { // next weapon
                // The same search as the star key, moving forward through the slots.
                int previousWeapon = weaponIndex;
                int count = weaponUnlocked.length;
                int tried = 0;
                while (tried < count)
                {
                    ++weaponIndex;
                    if (weaponIndex >= count)
                    {
                        weaponIndex = 0;
                    }
                    if (!weaponUnlocked[weaponIndex])
                    {
                        ++tried;
                        continue;
                    }
                    if (previousWeapon != weaponIndex && previousWeapon == 2)
                    {
                        playerAction = 6;
                    }
                    break;
                }
            }
            else if (action == Canvas.UP)
            {
                inputMask |= UP;
            }
            else if (action == Canvas.RIGHT)
            {
                inputMask |= RIGHT;
            }
            else if (action == Canvas.LEFT)
            {
                inputMask |= LEFT;
            }
            else if (action == Canvas.DOWN)
            {
                actionPressed = true;
                inputMask |= DOWN;
            }
            else if (action == Canvas.FIRE)
            {
                firePressed = true;
                inputMask |= FIRE;
            }
            // Recomputes moveX and moveY so updatePlayer sees the new direction on its next step.
            updateMoveDirection();
        }
        else
        {
            // Resetting the timer means the next page also ignores advance presses for its first
            // 300 ms.
            eventTimer = -1;
            // When scrollDown returns false, the current page is done. eventRemaining drops, and
            // the next (text id, type) pair is at eventIndex + 2 + (pages - remaining) * 2.
            // Example: a 3-page record at offset 10 shows its second page from slots 14 and 15.
            // Pickup messages have one page, so they close at once and never index eventData with
            // eventIndex -1.
            if (!dialog.scrollDown())
            {
                eventRemaining--;
                if (eventRemaining > 0)
                {
                    int page = eventIndex + 2 + (eventData[eventIndex + 1] - eventRemaining) * 2;
                    eventId = eventData[page];
                    eventType = eventData[page + 1];
                    dialog.wrapText(GameMIDlet.getMenuString(eventId));
                }
                else
                {
                    gameState = 1;
                }
            }
        }

    }

    /**
     * Turns inputMask into one direction with a fixed priority: up-right, up-left, up, down, left,
     * right. So down plus left gives down only, and a diagonal key counts like up plus a side.
     */
    private void updateMoveDirection()
    {
        moveX = 0;
        moveY = 0;
        if (((inputMask & UP) != 0) && ((inputMask & RIGHT) != 0) || ((inputMask & UP_RIGHT) != 0))
        {
            moveX = 1;
            moveY = -1;
        }
        else
        {
            if (((inputMask & UP) != 0) && ((inputMask & LEFT) != 0) || ((inputMask & UP_LEFT) != 0))
            {
                moveX = -1;
                moveY = -1;
            }
            else if ((inputMask & UP) != 0)
            {
                moveY = -1;
            }
            else if ((inputMask & DOWN) != 0)
            {
                moveY = 1;
            }
            else if ((inputMask & LEFT) != 0)
            {
                moveX = -1;
            }
            else if ((inputMask & RIGHT) != 0)
            {
                moveX = 1;
            }
        }
    }

    /**
     * Mirror of onKeyPress without the cheat matcher or the weapon keys. The one-shot flags are
     * not cleared here because updatePlayer consumes them itself.
     */
    public final void onKeyRelease(int keyCode, int action)
    {
        if (keyCode == Canvas.KEY_NUM2)
        {
            inputMask &= ~UP;
        }
        else if (keyCode == Canvas.KEY_NUM6)
        {
            inputMask &= ~RIGHT;
        }
        else if (keyCode == Canvas.KEY_NUM4)
        {
            inputMask &= ~LEFT;
        }
        else if (keyCode == Canvas.KEY_NUM3)
        {
            inputMask &= ~UP_RIGHT;
        }
        else if (keyCode == Canvas.KEY_NUM1)
        {
            inputMask &= ~UP_LEFT;
        }
        else if (keyCode == Canvas.KEY_NUM8)
        {
            inputMask &= ~DOWN;
        }
        else if (keyCode == Canvas.KEY_NUM5)
        {
            inputMask &= ~FIRE;
        }
        else if (action == Canvas.UP)
        {
            inputMask &= ~UP;
        }
        else if (action == Canvas.RIGHT)
        {
            inputMask &= ~RIGHT;
        }
        else if (action == Canvas.LEFT)
        {
            inputMask &= ~LEFT;
        }
        else if (action == Canvas.DOWN)
        {
            inputMask &= ~DOWN;
        }
        else if (action == Canvas.FIRE)
        {
            inputMask &= ~FIRE;
        }
        updateMoveDirection();
    }

    /**
     * Begins a new game at firstStage. It clears the pickup tables so loadLevel reads them again
     * from level.bin, resets hearts, keys and weapons, and queues a load that ends in the playing
     * state. super.start() runs only after that state is ready.
     */
    public final void start()
    {
        restartPending = false;
        gameOver = false;
        playing = true;
        stage = firstStage;
        spawnX = -1;
        spawnY = -1;
        // null tables make loadLevel rebuild the untouched per-level pickup lists from the file.
        refillTiles = null;
        keyTiles = null;
        heartTiles = null;
        weaponTiles = null;
        maxHearts = 5;
        keyCount = 1;
        // Only the first weapon is unlocked at the start of a new game.
        weaponUnlocked[0] = true;
        weaponUnlocked[1] = false;
        weaponUnlocked[2] = false;
        weaponUnlocked[3] = false;
        weaponUnlocked[4] = false;
        weaponUnlocked[5] = false;
        heartsLeft = maxHearts;
        weaponIndex = 0;
        inputMask = 0;
        resetState(stage, 1);
        super.start();
    }

    /**
     * Input is cleared because releases made while paused were never seen.
     */
    public final void resume()
    {
        inputMask = 0;
        moveX = 0;
        moveY = 0;
        // Reloading refills heartsLeft but keeps keys, weapons and taken pickups, so continuing
        // after a loss keeps progress.
        if (restartPending || gameState == 2 || tileImages == null)
        { // after game over, or after stop() unloaded the level
            restartPending = false;
            gameOver = false;
            playing = true;
            heartsLeft = maxHearts;
            weaponIndex = 0;
            resetState(stage, 1);
        }
        super.resume();
    }

    /**
     * Queues a level load without loading anything itself. gameState 0 makes the next step of
     * updateFrame call loadLevel and then switch to the given state.
     */
    private void resetState(int levelIndex, int state)
    {
        gameState = 0;
        stateTicks = 0;
        nextState = state;
        loadLevelIndex = levelIndex;
    }

    /**
     * Parses level.bin in the order it is laid out: shared tables, per-level pickup lists, a table
     * of offsets, then the chosen level's map and object lists. Shared parts are read only on the
     * first load and skipped afterwards, so the stream position comes out the same either way.
     * Every exception is swallowed and leaves whatever was built before it.
     */
    private void loadLevel(int levelIndex)
    {
        caveData = null;
        itemData = null;
        enemy1Data = null;
        enemy2Data = null;
        bossData = null;
        firePillarData = null;
        trapData = null;
        doorData = null;
        rockData = null;
        zoneData = null;
        animTiles = null;
        waterTiles = null;
        spikeTiles = null;
        eventData = null;
        tileMap.release();
        mover.clear();
        DataInputStream in = null;
        try
        {
            in = new DataInputStream(getClass().getResourceAsStream("/level.bin"));
            byte solidCount = in.readByte();
            // The solid table is rebuilt only when its size changes. fullySolidFlags marks type 1
            // only.
            if (solidFlags == null || solidFlags.length != solidCount)
            {
                solidFlags = new byte[solidCount];
                fullySolidFlags = new byte[solidCount];
                for (int i = 0; i < solidCount; ++i)
                {
                    solidFlags[i] = in.readByte();
                    if (solidFlags[i] == 1)
                    {
                        fullySolidFlags[i] = 1;
                    }
                    else
                    {
                        fullySolidFlags[i] = 0;
                    }
                }
            }
            else
            {
                in.skip(solidCount);
            }
            byte flameCount = in.readByte();
            // Offsets scale by tileUnitX / 24, which is 1 with the current unit.
            if (flameOffsets == null)
            {
                flameOffsets = new byte[flameCount];
                for (int j = 0; j < flameOffsets.length; ++j)
                {
                    flameOffsets[j] = (byte) (in.readByte() * tileUnitX / 24);
                }
            }
            else
            {
                in.skip(flameCount);
            }
            // matrixBytes is the byte size of the pickup block, and is used to skip that block
            // once the tables already exist.
            levelCount = in.readByte();
            short matrixBytes = in.readShort();
            // Pickup tables that already exist, from an earlier load or from a save, are kept, so
            // taken pickups stay taken.
            if (refillTiles == null)
            {
                refillTiles = new byte[levelCount][];
                keyTiles = new byte[levelCount][];
                heartTiles = new byte[levelCount][];
                weaponTiles = new byte[levelCount][];
                for (int k = 0; k < levelCount; ++k)
                {
                    int refillLen = in.readByte() * 2;
                    refillTiles[k] = new byte[refillLen];
                    for (int l = 0; l < refillLen; l += 2)
                    {
                        refillTiles[k][l] = in.readByte();
                        refillTiles[k][l + 1] = in.readByte();
                    }
                    int keyLen = in.readByte() * 2;
                    keyTiles[k] = new byte[keyLen];
                    for (int m = 0; m < keyLen; m += 2)
                    {
                        keyTiles[k][m] = in.readByte();
                        keyTiles[k][m + 1] = in.readByte();
                    }
                    int heartLen = in.readByte() * 2;
                    heartTiles[k] = new byte[heartLen];
                    for (int n = 0; n < heartLen; n += 2)
                    {
                        heartTiles[k][n] = in.readByte();
                        heartTiles[k][n + 1] = in.readByte();
                    }
                    int weaponLen = in.readByte() * 3;
                    weaponTiles[k] = new byte[weaponLen];
                    for (int index5 = 0; index5 < weaponLen; index5 += 3)
                    {
                        weaponTiles[k][index5] = in.readByte();
                        weaponTiles[k][index5 + 1] = in.readByte();
                        weaponTiles[k][index5 + 2] = in.readByte();
                    }
                }
            }
            else
            {
                in.skip(matrixBytes);
            }
            // The offset table holds levelCount - 1 shorts. For level k >= 1 the code skips k - 1
            // entries, reads entry k and skips that many bytes, so that entry must cover the rest
            // of the table plus every earlier level's data. For level 0 it skips the whole table
            // and the map follows directly.
            if (levelIndex != 0)
            {
                in.skip((levelIndex - 1) * 2);
                matrixBytes = in.readShort();
                in.skip(matrixBytes);
            }
            else
            {
                in.skip((levelCount - 1) * 2);
            }
            // TileMap parses the map from the current stream position, and the object lists follow
            // right after it.
            tileMap.setTileSet(tileImages, MAP_CELL_WIDTH, MAP_CELL_HEIGHT);
            tileMap.loadMap(in);
            // Start cell to fixed point is cell * 12 << 4, so cell 5 gives 960. A cave's spawn
            // cell overrides it.
            playerX = in.readByte() * MAP_CELL_WIDTH << 4;
            playerY = in.readByte() * MAP_CELL_HEIGHT << 4;
            if (spawnX != -1)
            {
                playerX = spawnX * MAP_CELL_WIDTH << 4;
                playerY = spawnY * MAP_CELL_HEIGHT << 4;
            }
            // Caves keep their five bytes as stored. updatePlayer matches the first two against
            // the player's cell.
            caveData = new byte[in.readByte() * 5];
            for (int index7 = 0; index7 < caveData.length; index7 += 5)
            {
                caveData[index7] = in.readByte();
                caveData[index7 + 1] = in.readByte();
                caveData[index7 + 2] = in.readByte();
                caveData[index7 + 3] = in.readByte();
                caveData[index7 + 4] = in.readByte();
            }
            // Items keep only two bytes from the file, in slots 7 and 8. Slot 4 starts at 1.
            itemData = new short[9 * in.readByte()];
            for (int index8 = 0; index8 < itemData.length; index8 += 9)
            {
                itemData[index8] = 0;
                itemData[index8 + 4] = 1;
                itemData[index8 + 7] = in.readByte();
                itemData[index8 + 8] = in.readByte();
            }
            // Enemy x and y are the file's cell converted to fixed point. enemy1 starts with 2 hit
            // points and state 0.
            enemy1Data = new short[7 * in.readByte()];
            for (int index9 = 0; index9 < enemy1Data.length; index9 += 7)
            {
                enemy1Data[index9] = 0;
                enemy1Data[index9 + 4] = 2;
                enemy1Data[index9 + 1] = (short) (in.readByte() * MAP_CELL_WIDTH << 4);
                enemy1Data[index9 + 2] = (short) (in.readByte() * MAP_CELL_HEIGHT << 4);
            }
            // enemy2 starts with 3 hit points and state 0.
            enemy2Data = new short[8 * in.readByte()];
            for (int index10 = 0; index10 < enemy2Data.length; index10 += 8)
            {
                enemy2Data[index10] = 0;
                enemy2Data[index10 + 4] = 3;
                enemy2Data[index10 + 1] = (short) (in.readByte() * MAP_CELL_WIDTH << 4);
                enemy2Data[index10 + 2] = (short) (in.readByte() * MAP_CELL_HEIGHT << 4);
            }
            // The boss gets 30 hit points, which is the health bar's full width. Slots 10 to 12
            // hold the release flag, the dialog record number and the trap to fire.
            bossData = new short[13 * in.readByte()];
            for (int index11 = 0; index11 < bossData.length; index11 += 13)
            {
                bossData[index11] = 0;
                bossData[index11 + 4] = 30;
                bossData[index11 + 1] = (short) (in.readByte() * MAP_CELL_WIDTH << 4);
                bossData[index11 + 2] = (short) (in.readByte() * MAP_CELL_HEIGHT << 4);
                bossData[index11 + 10] = in.readByte();
                bossData[index11 + 11] = in.readByte();
                bossData[index11 + 12] = in.readByte();
            }
            // Pillars start in state 0 and wait for the player to come near.
            firePillarData = new short[5 * in.readByte()];
            for (int index12 = 0; index12 < firePillarData.length; index12 += 5)
            {
                firePillarData[index12] = 0;
                firePillarData[index12 + 1] = (short) (in.readByte() * MAP_CELL_WIDTH << 4);
                firePillarData[index12 + 2] = (short) (in.readByte() * MAP_CELL_HEIGHT << 4);
            }
            // Rocks are not in the file. The level always gets eight idle slots.
            rockData = new short[8 * rockStride];
            for (int index12 = 0; index12 < rockData.length; index12 += rockStride)
            {
                rockData[index12] = 0;
            }
            // Per-level state is reset after the player position is known and before the camera is
            // placed.
            rockfallState = 0;
            shakeX = 0;
            shakeY = 0;
            bossAwake = false;
            shakeTimer = 0;
            bannerText = null;
            bannerTicks = 0;
            dartState = 0;
            firePressed = false;
            eventCursor = 0;
            verticalSpeed = 0;
            jumpTimer = 0;
            playerFrame = 5;
            failCounter = 0;
            airborne = false;
            moveX = 0;
            moveY = 0;
            playerAction = 0;
            invulnTimer = 0;
            actionPressed = false;
            int mapWidth = tileMap.getMapWidth();
            // The array length is the second byte minus the first. Each record's cell is marked
            // with tile 36 so updatePlayer can detect it.
            byte tileStartIndex = in.readByte();
            eventData = new short[in.readByte() - tileStartIndex];
            int eventPos = 0;
            while (eventPos < eventData.length)
            {
                byte tileX = in.readByte();
                byte tileY = in.readByte();
                eventData[eventPos] = (short) (tileX + tileY * mapWidth);
                eventData[eventPos + 1] = in.readByte();
                short eventCount = eventData[eventPos + 1];
                eventPos += 2;
                int k = 0;
                while (k < eventCount)
                {
                    eventData[eventPos] = in.readByte();
                    eventData[eventPos + 1] = in.readByte();
                    k++;
                    eventPos += 2;
                }
                // Records with a negative cell get no map tile, but they can still be reached by
                // counting records, as updateBoss does.
                if (tileX >= 0 && tileY >= 0)
                {
                    tileMap.setTile(tileX, tileY, (byte) 36);
                }
            }
            // Here the length is the sum of the two bytes. Each trap's cell becomes tile 32.
            byte trapStartIndex = in.readByte();
            trapData = new byte[in.readByte() + trapStartIndex];
            int trapPos = 0;
            while (trapPos < trapData.length)
            {
                byte tileX = in.readByte();
                byte tileY = in.readByte();
                byte trapLength = in.readByte();
                trapData[trapPos] = 0;
                trapData[trapPos + 1] = tileX;
                trapData[trapPos + 2] = tileY;
                trapData[trapPos + 3] = trapLength;
                trapPos += 4;
                int k = 0;
                while (k < trapLength)
                {
                    trapData[trapPos] = in.readByte();
                    k++;
                    trapPos++;
                }
                if (tileX >= 0 && tileY >= 0)
                {
                    tileMap.setTile(tileX, tileY, (byte) 32);
                }
            }
            // Doors show tile 30 in state 0 and 27 in state 1 at once. The animation value starts
            // at that state's end point, so toggleDoors leaves the door alone until a trap flips
            // it.
            doorData = new byte[in.readByte() * 6];
            for (int index18 = 0; index18 < doorData.length; index18 += 6)
            {
                byte doorState = in.readByte();
                byte firstDoorTileX = in.readByte();
                byte firstDoorTileY = in.readByte();
                byte doorWidthTiles = in.readByte();
                byte doorHeightTiles = in.readByte();
                doorData[index18] = doorState;
                doorData[index18 + 1] = firstDoorTileX;
                doorData[index18 + 2] = firstDoorTileY;
                doorData[index18 + 3] = doorWidthTiles;
                doorData[index18 + 4] = doorHeightTiles;
                if (doorState == 0)
                {
                    doorData[index18 + 5] = 60;
                }
                else
                {
                    doorData[index18 + 5] = 54;
                }
                for (int doorX = firstDoorTileX; doorX < firstDoorTileX + doorWidthTiles; ++doorX)
                {
                    for (int doorY = firstDoorTileY; doorY < firstDoorTileY + doorHeightTiles; ++doorY)
                    {
                        if (doorState == 0)
                        {
                            tileMap.setTile(doorX, doorY, (byte) 30);
                        }
                        else
                        {
                            tileMap.setTile(doorX, doorY, (byte) 27);
                        }
                    }
                }
            }
            // A single flag read before the zone count says whether the zones below are inverted.
            zoneInverted = in.readBoolean();
            zoneData = new byte[in.readByte() * zoneStride];
            for (int index20 = 0; index20 < zoneData.length; index20 += zoneStride)
            {
                zoneData[index20 + 0] = in.readByte();
                zoneData[index20 + 1] = in.readByte();
                zoneData[index20 + 2] = in.readByte();
                zoneData[index20 + 3] = in.readByte();
            }
            // Two passes over the map: first count each animated kind, then fill arrays of exactly
            // that size with cell indices.
            byte[] tiles = tileMap.getTiles();
            int animCount = 0;
            int waterCount = 0;
            int spikeCount = 0;
            for (int i = 0; i < tiles.length; ++i)
            {
                switch (tiles[i])
                {
                    case 13:
                    case 14:
                    case 15:
                        ++waterCount;
                        break;
                    case 33:
                    case 34:
                    case 35:
                        ++animCount;
                        break;
                    case 41:
                    case 42:
                        ++spikeCount;
                        break;
                    default:
                        break;
                }
            }
            animTiles = new short[animCount * 3];
            int animIndex = 0;
            waterTiles = new short[waterCount];
            int waterIndex = 0;
            spikeTiles = new short[spikeCount];
            int spikeIndex = 0;
            for (int j = 0; j < tiles.length; ++j)
            {
                switch (tiles[j])
                {
                    case 13:
                    case 14:
                    case 15:
                        waterTiles[waterIndex] = (short) j;
                        ++waterIndex;
                        break;
                    case 33:
                    case 34:
                    case 35:
                        animTiles[animIndex * 3] = (short) j;
                        animTiles[animIndex * 3 + 1] = 0;
                        // Rate 16 is the resting speed. Walking across the tile raises it to 64,
                        // and animateTiles lets it fall back.
                        animTiles[animIndex * 3 + 2] = 16;
                        ++animIndex;
                        break;
                    case 41:
                    case 42:
                        spikeTiles[spikeIndex] = (short) j;
                        ++spikeIndex;
                        break;
                    default:
                        break;
                }
            }
            // Collision data is handed over only after every tile change above, so doors, event
            // tiles and traps are included.
            mover.setMap(tileMap.getTiles(), tileMap.getMapWidth(), tileMap.getMapHeight(), MAP_CELL_WIDTH, MAP_CELL_HEIGHT, solidFlags);
            scrollFixX = false;
            scrollFixY = false;
            marginLeft = 62;
            marginTop = 62;
            marginX = 62;
            marginY = 62;
            mover.setShift(4);
            // The first camera puts the player's centre (pixel + 5) 62 pixels from the left edge
            // and the player's bottom half a display height below the top, then clamps to the map.
            cameraX = (playerX >> 4) + 5 - marginLeft;
            cameraY = (playerY >> 4) - getHeight() / 2;
            minCameraY = 0;
            // A limit is the map size minus the 128-pixel view, never below 0. Example: a map 40
            // cells wide gives maxCameraX = 40*12 - 128 = 352.
            maxCameraY = tileMap.getMapHeight() * MAP_CELL_HEIGHT - 128;
            if (maxCameraY < 0)
            {
                maxCameraY = 0;
            }
            minCameraX = 0;
            maxCameraX = tileMap.getMapWidth() * MAP_CELL_WIDTH - 128;
            if (maxCameraX < 0)
            {
                maxCameraX = 0;
            }
            if (cameraX < minCameraX)
            {
                cameraX = minCameraX;
            }
            if (cameraX > maxCameraX)
            {
                cameraX = maxCameraX;
            }
            if (cameraY < minCameraY)
            {
                cameraY = minCameraY;
            }
            if (cameraY > maxCameraY)
            {
                cameraY = maxCameraY;
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (Exception e)
            {
            }
        }

        // 40 is at least FRAME_INTERVAL, so the next call of updateFrame steps at once.
        frameTimer = 40;
    }

    /**
     * Saves progress on every tick. saveGame itself swallows failures, so the game goes on.
     */
    public final void onTick()
    {
        try
        {
            saveGame();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Past the first stage, stop marks the game as still playing so a later resume continues it.
     * unloadSprites then nulls tileImages, which makes that resume reload the stage.
     */
    public final void stop()
    {
        if (stage > firstStage)
        {
            playing = true;
            gameOver = false;
        }
        unloadSprites();
        super.stop();
    }

    /**
     * The 2000 ms of immunity means one touch costs one heart. With the first cheat active the
     * count stays the same, so the test for zero only passes after a real loss. State 2 starts the
     * 3-second countdown in updateFailTimer, and the save runs at once.
     */
    private void loseHeart()
    {
        VibraControl.vibrate(100, 50);
        invulnTimer = 2000;
        if (!cheatUnlocked)
        {
            heartsLeft--;
        }
        if (heartsLeft == 0)
        {
            failCounter = 0;
            gameState = 2;
            saveGame();
        }
    }

    /**
     * Returns the trapData offset of the nearest trap cell ahead of a fixed-point point, or -1.
     * Distance is counted in cells as |dy| plus dx toward the facing side; traps behind are
     * skipped, and traps in the same column count. Example: facing right from cell (10,5), a trap
     * at (13,6) scores 3 + 1 = 4.
     */
    private int findNearestTrap(int centerX, int centerY, int direction)
    {
        int nearest = -1;
        int nearestDistance = 0xFFFFFF;
        // Fixed point to cell divides by 12 and then by 16, so 1920 (120 px) is cell 10.
        int cellX = centerX / MAP_CELL_WIDTH >> 4;
        int cellY = centerY / MAP_CELL_HEIGHT >> 4;

        for (int i = 0; i < trapData.length; i += 4 + trapData[i + 3])
        {
            // Traps with a negative x have no cell and are never aimed at.
            if (trapData[i + 1] < 0)
            {
                continue;
            }
            int diffX = trapData[i + 1] - cellX;
            int diffY = trapData[i + 2] - cellY;
            if (diffY < 0)
            {
                diffY = -diffY;
            }
            if (direction > 0 && diffX > -1)
            {
                if (nearestDistance > diffX + diffY)
                {
                    nearestDistance = diffX + diffY;
                    nearest = i;
                }
                continue;
            }
            if (direction < 0 && diffX < 1)
            {
                int distance = -diffX;
                if (nearestDistance > distance + diffY)
                {
                    nearestDistance = distance + diffY;
                    nearest = i;
                }
            }
        }

        return nearest;
    }

    /**
     * The same search over short records with x and y in slots 1 and 2, in fixed-point units. Only
     * records with a positive state count. The 10-unit slack, less than a pixel, lets a sprite
     * level with the point count in either direction. Returns the record offset or -1.
     */
    private int findNearestSprite(short[] array, int stride, int centerX, int centerY, int direction)
    {
        int nearest = -1;
        int nearestDistance = 0xFFFFFF;

        for (int i = 0; i < array.length; i += stride)
        {
            if (array[i] <= 0)
            {
                continue;
            }

            int diffX = array[i + 1] - centerX;
            int diffY = array[i + 2] - centerY;
            if (diffY < 0)
            {
                diffY = -diffY;
            }
            if (direction > 0 && diffX > -10)
            {
                if (nearestDistance > diffX + diffY)
                {
                    nearestDistance = diffX + diffY;
                    nearest = i;
                    continue;
                }
                continue;
            }

            if (direction < 0 && diffX < 10)
            {
                int distance = -diffX;
                if (nearestDistance > distance + diffY)
                {
                    nearestDistance = distance + diffY;
                    nearest = i;
                }
            }
        }

        return nearest;
    }

    /**
     * Moves each door's animation value one step per frame toward its state's end point (60 for
     * state 0, 54 for state 1) and redraws the whole block with tile value / 2. Example: flipping
     * to state 0 from 54 runs 55 to 60 over six frames, showing tiles 27, 28, 28, 29, 29, 30.
     */
    private void toggleDoors()
    {
        int i = 0;
        while (i < doorData.length)
        {
            int direction = 0;
            if (doorData[i] == 0 && doorData[i + 5] != 60)
            {
                direction = 1;
            }
            else if (doorData[i] == 1 && doorData[i + 5] != 54)
            {
                direction = -1;
            }
            if (direction != 0)
            {
                doorData[i + 5] += direction;

                // Halving lets each tile stay for two frames of the six-step run.
                byte tileId = (byte) (doorData[i + 5] >> 1);
                byte doorTileX = doorData[i + 1];
                byte doorTileY = doorData[i + 2];
                byte doorWidthTiles = doorData[i + 3];
                byte doorHeightTiles = doorData[i + 4];
                for (int doorX = doorTileX; doorX < doorTileX + doorWidthTiles; ++doorX)
                {
                    for (int doorY = doorTileY; doorY < doorTileY + doorHeightTiles; ++doorY)
                    {
                        tileMap.setTile(doorX, doorY, tileId);
                    }
                }
            }
            i += 6;
        }

    }

    /**
     * Lowers every trap cooldown by one per frame and fires a trap when a flying dart aimed at a
     * trap (target type 1) is inside its cell. The cell is taken from the dart's point (dartX +
     * 80, dartY - 64), which aimWeapon lines up with the trap.
     */
    private void updateTraps()
    {
        int playerTileX = (dartX + 80) / MAP_CELL_WIDTH >> 4;
        int playerTileY = (dartY - 64) / MAP_CELL_HEIGHT >> 4;

        for (int i = 0; i < trapData.length; i += trapData[i + 3] + 4)
        {
            if (trapData[i] > 0)
            {
                trapData[i]--;
            }
            // A trap on cooldown cannot fire again until the 20 frames set by triggerTrap have
            // passed.
            if (dartTargetType == 1)
            {
                if (dartState == 1 || dartState == 2)
                {
                    if (trapData[i] <= 0)
                    {
                        if (playerTileX == trapData[i + 1] && playerTileY == trapData[i + 2])
                        {
                            triggerTrap(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves a flying dart toward its target. The axis with the larger gap moves dartSpeed and the
     * other moves a proportional share, and each axis snaps to the target instead of overshooting.
     * Example: gaps of 300 and 100 at speed 96 give steps of 96 and 32. The zero guards avoid
     * dividing by zero.
     */
    private void updateDart()
    {
        int centerX = playerX + 80;
        int centerY = playerY - 144;

        if (dartState == 1 || dartState == 2)
        {
            int dx = dartTargetX - dartX;
            int dy = dartTargetY - dartY;
            if (dx < 0)
            {
                dx = -dx;
            }
            if (dy < 0)
            {
                dy = -dy;
            }
            if (dx == 0)
            {
                dx = 1;
            }
            if (dy == 0)
            {
                dy = 1;
            }

            int stepX;
            int stepY;
            if (dx < dy)
            {
                stepX = dartSpeed * dx / dy;
                stepY = dartSpeed;
            }
            else
            {
                stepY = dartSpeed * dy / dx;
                stepX = dartSpeed;
            }


            if (dartTargetX > dartX)
            {
                dartX += stepX;
                if (dartX > dartTargetX)
                {
                    dartX = dartTargetX;
                }
            }
            else if (dartTargetX < dartX)
            {
                dartX -= stepX;
                if (dartX < dartTargetX)
                {
                    dartX = dartTargetX;
                }
            }

            if (dartTargetY > dartY)
            {
                dartY += stepY;
                if (dartY > dartTargetY)
                {
                    dartY = dartTargetY;
                }
            }
            else if (dartTargetY < dartY)
            {
                dartY -= stepY;
                if (dartY < dartTargetY)
                {
                    dartY = dartTargetY;
                }
            }

            // Outbound, the dart spends range and keeps aiming at the chosen sprite's current
            // position, so it follows moving targets. Once both gaps are zero, both steps equal
            // dartSpeed, so at speed 96 the dart burns 192 range per frame and turns back within
            // five frames.
            if (dartState == 1)
            {
                dartRange -= stepX + stepY;
                switch (dartTargetType)
                {
                    case 2:
                        dartTargetX = itemData[dartTargetIndex + 1] + 80 - 80;
                        dartTargetY = itemData[dartTargetIndex + 2] - 64 + 64;
                        break;
                    case 3:
                        dartTargetX = enemy1Data[dartTargetIndex + 1] + 80 - 80;
                        dartTargetY = enemy1Data[dartTargetIndex + 2] - 96 + 64;
                        break;
                    case 4:
                        dartTargetX = enemy2Data[dartTargetIndex + 1] + 96 - 80;
                        dartTargetY = enemy2Data[dartTargetIndex + 2] - 96 + 64;
                        break;
                    case 5:
                        dartTargetX = bossData[dartTargetIndex + 1] + 224 - 80;
                        dartTargetY = bossData[dartTargetIndex + 2] - 176 + 64;
                        break;
                    default:
                        break;
                }
                // Running out of range turns the dart back at full speed. Hits on enemies and the
                // boss set state 2 the same way.
                if (dartRange < 0)
                {
                    dartSpeed = dartMaxSpeed;
                    dartState = 2;
                }
            }
            else if (dartState == 2)
            {
                // On the way back the target is the dart's rest spot at the player, (playerX,
                // playerY - 80). The dart counts as caught within 48 units (3 px) on both axes,
                // from 32 * 24 >> 4.
                dartTargetX = centerX - 80;
                dartTargetY = centerY + 64;
                if (dartSpeed > dartMaxSpeed)
                {
                    dartSpeed = dartMaxSpeed;
                }
                int diffX = dartX - dartTargetX;
                int diffY = dartY - dartTargetY;
                int catchDistanceX = 32 * tileUnitX >> 4;
                int catchDistanceY = 32 * tileUnitY >> 4;
                if (dartSpeed < 16 || diffX < catchDistanceX && diffX > -catchDistanceX && diffY < catchDistanceY && diffY > -catchDistanceY)
                {
                    dartState = 0;
                }
            }
        }
    }

    /**
     * One playing step for the player and everything tied to it: rock zone, rocks, doors, traps,
     * dart, input, movement with collision, sprite frame, then pickups and the effect of the tile
     * under the player's centre. The dart is aimed from the position before this step's move, and
     * pickups use the position after it.
     */
    private void updatePlayer(int deltaTime, int availableTime)
    {
        animTick++;
        checkZones();
        updateRocks(deltaTime);
        toggleDoors();
        updateTraps();
        updateDart();
        // While the dart is idle it is aimed again each step, so it starts from the player and
        // takes the current best target when thrown.
        if (dartState != 1 && dartState != 2)
        {
            aimWeapon();
        }
        // Fire and up share this block because weapon 2 uses up to start gravity-free movement.
        if (firePressed || moveY < 0)
        {
            // Weapon 0 throws only when the dart is idle. Weapons 1 and 2 switch back to 0 when
            // fire is pressed and set the dart flying whatever its state.
            if (firePressed && weaponIndex == 0 && dartState == 0)
            {
                dartState = 1;
            }
            else if (weaponIndex == 2)
            {
                if (firePressed)
                {
                    weaponIndex = 0;
                    dartState = 1;
                    if (playerAction == 7 || playerAction == 8)
                    {
                        playerAction = 6;
                    }
                }
                if (moveY < 0)
                {
                    if (playerFrame < 5)
                    {
                        playerAction = 7;
                    }
                    else
                    {
                        playerAction = 8;
                    }
                }
            }
            else if (weaponIndex == 1 && firePressed)
            {
                weaponIndex = 0;
                dartState = 1;
            }
            firePressed = false;
        }
        // Works on a local copy that is written back to playerAction after collisions and frame
        // selection.
        int action = playerAction;
        invulnTimer -= deltaTime;
        // Jumps start only from standing or walking with zero vertical speed. Up-left gives 3,
        // up-right 5 and up alone 4. Weapon 1 multiplies the jump speed by 1.65, so -149 becomes
        // -245 and the jump stays at the -60 cap for longer.
        if (action == 0 || action == 1 || action == 2)
        {
            if (moveY < 0 && moveX < 0 && verticalSpeed == 0)
            {
                action = 3;
                airborne = true;
                verticalSpeed = jumpSpeed;
                jumpTimer = 0;
                if (weaponIndex == 1)
                {
                    verticalSpeed = verticalSpeed * 165 / 100;
                }
            }
            else if (moveY < 0 && moveX > 0 && verticalSpeed == 0)
            {
                action = 5;
                airborne = true;
                verticalSpeed = jumpSpeed;
                jumpTimer = 0;
                if (weaponIndex == 1)
                {
                    verticalSpeed = verticalSpeed * 165 / 100;
                }
            }
            else if (moveY < 0 && verticalSpeed == 0)
            {
                action = 4;
                verticalSpeed = jumpSpeed;
                jumpTimer = 0;
                if (weaponIndex == 1)
                {
                    verticalSpeed = verticalSpeed * 165 / 100;
                }
            }
            else if (moveX < 0)
            {
                action = 1;
            }
            else if (moveX > 0)
            {
                action = 2;
            }
            else if (moveX == 0)
            {
                action = 0;
            }
        }
        // Gravity-free actions keep their mode and only turn to face the held side.
        if (action == 7 || action == 8)
        {
            if (moveX < 0)
            {
                action = 7;
            }
            else if (moveX > 0)
            {
                action = 8;
            }
        }
        int dx = 0;
        int dy = 0;
        // Horizontal step for each action. Diagonal jumps keep drifting while airborne, and
        // pressing a plain side moves that way and ends the drift.
        switch (action)
        {
            case 1:
                dx = -moveSpeed;
                break;
            case 2:
                dx = moveSpeed;
                break;
            case 3:
            case 5:
                if (moveX < 0 && moveY == 0)
                {
                    dx = -moveSpeed;
                    airborne = false;
                    break;
                }
                if (moveX > 0 && moveY == 0)
                {
                    dx = moveSpeed;
                    airborne = false;
                    break;
                }
                if (airborne)
                {
                    if (action == 3)
                    {
                        dx = -moveSpeed;
                        break;
                    }
                    dx = moveSpeed;
                }
                break;
            case 4:
            case 6:
                if (moveX < 0)
                {
                    dx = -moveSpeed;
                    break;
                }
                if (moveX > 0)
                {
                    dx = moveSpeed;
                }
                break;
            case 7:
            case 8:
                if (moveX < 0)
                {
                    dx = -slowMoveSpeed;
                }
                else if (moveX > 0)
                {
                    dx = slowMoveSpeed;
                }
                if (moveY < 0)
                {
                    dy = -slowMoveSpeed;
                    break;
                }
                if (moveY > 0)
                {
                    dy = slowMoveSpeed;
                }
                break;
            default:
                break;
        }
        // Gravity acts on every action except 7 and 8. The speed grows by 21 per step and is
        // clamped to ±60, and the step is 1.5 times that. Example: from rest, 0 + 21 gives a step
        // of 31 units; at the cap the step is 90, about 5.6 px.
        if (action != 7 && action != 8)
        {
            verticalSpeed += gravity;
            int fall;
            if (verticalSpeed < -maxVelocity)
            {
                fall = -maxVelocity;
            }
            else if (verticalSpeed > maxVelocity)
            {
                fall = maxVelocity;
            }
            else
            {
                fall = verticalSpeed;
            }
            dy = fall * 45 / 30;
        }
        // keep the player inside the map
        if (playerX + dx < 0)
        {
            dx = -playerX;
        }
        else if (playerX + 176 + dx > (tileMap.getMapWidth() * MAP_CELL_WIDTH - 1 << 4))
        {
            dx = (tileMap.getMapWidth() * MAP_CELL_WIDTH - 1 << 4) - (playerX + 176);
        }
        // The top of the box (playerY - 288) may not go above 0, and hitting it also cancels the
        // upward speed.
        if (playerY - 288 + dy < 0)
        {
            dy = -(playerY - 288);
            verticalSpeed = 0;
        }
        else if (playerY > (tileMap.getMapHeight() * MAP_CELL_HEIGHT - 1 << 4))
        {
            dy = (tileMap.getMapHeight() * MAP_CELL_HEIGHT - 1 << 4) - playerY;
        }
        boolean landed = false;
        // When the mover shortens the vertical step, a negative step has hit a ceiling and a
        // positive one has landed; landing ends any jump, fall or gravity-free action. Gravity
        // adds a downward step every frame, so a standing player lands again each frame, which
        // keeps verticalSpeed at 0.
        if (mover.checkMove(playerX, playerY - 288, 176, 288, dx, dy))
        {
            if (dy != mover.getOffsetY())
            {
                if (dy < 0)
                {
                    verticalSpeed = 0;
                }
                else
                {
                    landed = true;
                    if (action == 6 || action == 3 || action == 4 || action == 5 || action == 7 || action == 8)
                    {
                        action = 0;
                    }
                    verticalSpeed = 0;
                }
            }
            dx = mover.getOffsetX();
            dy = mover.getOffsetY();
        }
        // Anything moving down that did not land and is not jumping or gravity-free becomes
        // falling.
        if (!landed && action != 6 && dy > 0 && action != 3 && action != 4 && action != 5 && action != 8 && action != 7)
        {
            action = 6;
        }
        // pressing down drops through ground that is not fully solid
        if (moveY > 0 && action != 6 && action != 7 && action != 8)
        {
            // Checks the two cells under the feet, at the box's left and right edges. Only when
            // neither is type 1 does the player drop, moving one extra pixel (16 units) down into
            // the platform.
            int leftCell = (playerX + dx >> 4) / MAP_CELL_WIDTH;
            int rightCell = ((playerX + dx >> 4) + PLAYER_WIDTH - 1) / MAP_CELL_WIDTH;
            int cellRow = (playerY + dy >> 4) / MAP_CELL_HEIGHT;
            byte[] tiles = tileMap.getTiles();
            byte leftTile = tiles[leftCell + cellRow * tileMap.getMapWidth()];
            byte rightTile = tiles[rightCell + cellRow * tileMap.getMapWidth()];
            if (mover.getTileTypes()[leftTile] != 1 && mover.getTileTypes()[rightTile] != 1)
            {
                action = 6;
                dy += 16;
            }
        }
        // Left-facing frames are 0 to 4 and right-facing 5 to 9. Standing uses 2 or 7, or 4 or 9
        // while the dart is out, and walking alternates two frames every 3 ticks.
        switch (action)
        {
            case 0:
                if (playerFrame < 5)
                {
                    playerFrame = 2;
                    if (dartState != 0)
                    {
                        playerFrame = 4;
                    }
                    break;
                }
                playerFrame = 7;
                if (dartState != 0)
                {
                    playerFrame = 9;
                }
                break;
            case 1:
                playerFrame = 0 + animTick / 3 % 2;
                break;
            case 2:
                playerFrame = 5 + animTick / 3 % 2;
                break;
            case 3:
            case 5:
                if (moveX < 0 && moveY == 0)
                {
                    playerFrame = 0;
                }
                else if (moveX > 0 && moveY == 0)
                {
                    playerFrame = 5;
                }
                else if (action == 3)
                {
                    playerFrame = 0;
                }
                else
                {
                    playerFrame = 5;
                }
                // jumpTimer counts the rising steps and then counts down while falling. When it is
                // back at 0 the jump becomes standing, and the next step's gravity check turns
                // that into a fall if there is no ground. Example: 7 steps up and 7 down, then
                // action 0.
                if (verticalSpeed <= 0)
                {
                    jumpTimer++;
                    break;
                }
                jumpTimer--;
                if (jumpTimer == 0)
                {
                    action = 0;
                }
                break;
            case 4:
                if (moveX < 0)
                {
                    playerFrame = 0;
                }
                else if (moveX > 0)
                {
                    playerFrame = 5;
                }
                else if (playerFrame < 5)
                {
                    playerFrame = 1;
                }
                else
                {
                    playerFrame = 6;
                }
                if (verticalSpeed <= 0)
                {
                    jumpTimer++;
                    break;
                }
                jumpTimer--;
                if (jumpTimer == 0)
                {
                    action = 0;
                }
                break;
            case 6:
                if (moveX < 0)
                {
                    playerFrame = 0;
                    break;
                }
                if (moveX > 0)
                {
                    playerFrame = 5;
                    break;
                }
                if (playerFrame < 5)
                {
                    playerFrame = 1;
                    break;
                }
                playerFrame = 6;
                break;
            case 7:
                playerFrame = 3;
                break;
            case 8:
                playerFrame = 8;
                break;
            default:
                break;
        }
        playerAction = action;
        playerX += dx;
        playerY += dy;
        // Pickups and tile effects use the cell that holds the player's centre point, 5 px right
        // of the left edge and 9 px above the bottom.
        int pixelX = playerX >> 4;
        int pixelY = playerY >> 4;
        int cellX = (pixelX + 5) / MAP_CELL_WIDTH;
        int cellY = (pixelY - 9) / MAP_CELL_HEIGHT;
        int cellIndex = cellX + cellY * tileMap.getMapWidth();
        byte tile = tileMap.getTiles()[cellIndex];
        byte[] refills = refillTiles[stage];
        // A refill is only taken when a heart is missing, so a player at full hearts leaves it in
        // place.
        for (int k = 0; k < refills.length; k += 2)
        {
            if (refills[k] == cellX && refills[k + 1] == cellY && heartsLeft < maxHearts)
            {
                refills[k] = -1;
                heartsLeft++;
            }
        }
        byte[] keys = keyTiles[stage];
        for (int k = 0; k < keys.length; k += 2)
        {
            if (keys[k] == cellX && keys[k + 1] == cellY)
            {
                keys[k] = -1;
                // Only the first key (keyCount still 1) opens a one-page message; later keys are
                // silent.
                if (keyCount == 1)
                {
                    eventTimer = -1;
                    dialog.wrapText(GameMIDlet.getMenuString(3));
                    eventIndex = -1;
                    eventType = 0;
                    eventRemaining = 1;
                    eventId = 3;
                    gameState = 6;
                }
                keyCount++;
            }
        }
        byte[] hearts = heartTiles[stage];
        for (int k = 0; k < hearts.length; k += 2)
        {
            if (hearts[k] == cellX && hearts[k + 1] == cellY)
            {
                hearts[k] = -1;
                // The message appears only for the first heart container, while maxHearts is still
                // 5.
                if (maxHearts == 5)
                {
                    eventTimer = -1;
                    dialog.wrapText(GameMIDlet.getMenuString(2));
                    eventIndex = -1;
                    eventType = 0;
                    eventRemaining = 1;
                    eventId = 2;
                    gameState = 6;
                }
                maxHearts++;
            }
        }
        byte[] weapons = weaponTiles[stage];
        for (int k = 0; k < weapons.length; k += 3)
        {
            if (weapons[k] == cellX && weapons[k + 1] == cellY)
            {
                weapons[k] = -1;
                weaponUnlocked[weapons[k + 2]] = true;
                byte weapon = weapons[k + 2];
                // Leaving weapon 2 forces a fall before the new weapon is selected.
                if (weaponIndex == 2)
                {
                    playerAction = 6;
                }
                weaponIndex = weapon;
                eventTimer = -1;
                // The message id is 4 + weapon - 1, so weapon 1 shows text 4 and weapon 3 shows
                // text 6.
                dialog.wrapText(GameMIDlet.getMenuString(4 + weaponIndex - 1));
                eventIndex = -1;
                eventType = 0;
                eventRemaining = 1;
                eventId = 4 + weaponIndex - 1;
                gameState = 6;
                // the same weapon disappears from every level
                for (int level = 0; level < weaponTiles.length; level++)
                {
                    byte[] levelWeapons = weaponTiles[level];
                    for (int n = 0; n < levelWeapons.length; n += 3)
                    {
                        if (weaponTiles[level][n + 2] == weapon)
                        {
                            weaponTiles[level][n] = -1;
                        }
                    }
                }
            }
        }
        switch (tile)
        {
            // Walking across a swing tile speeds up its animation. Standing still on it does not.
            case 33:
            case 34:
            case 35:
                for (int k = 0; k < animTiles.length; k += 3)
                {
                    if (animTiles[k] == cellIndex && dx != 0)
                    {
                        animTiles[k + 2] = 64;
                    }
                }
                break;
            case 36:
            case 37:
                // The event tile is cleared first, then its record's cell becomes -1 so it can
                // neither trigger nor blink again.
                tileMap.setTile(cellX, cellY, (byte) 0);
                for (int k = 0; k < eventData.length; k += 2 + eventData[k + 1] * 2)
                {
                    if (eventData[k] == cellIndex)
                    {
                        eventTimer = -1;
                        eventIndex = k;
                        eventRemaining = eventData[k + 1];
                        eventId = eventData[k + 2];
                        eventType = eventData[k + 3];
                        dialog.wrapText(GameMIDlet.getMenuString(eventId));
                        gameState = 6;
                        eventData[k] = -1;
                        break;
                    }
                }
                break;
            case 38:
            case 39:
                // A cave needs a down press in this same step. The stage and spawn cell are set,
                // and only playable stages queue a reload.
                if (!actionPressed)
                {
                    break;
                }
                for (int k = 0; k < caveData.length; k += 5)
                {
                    if (cellX == caveData[k] && cellY == caveData[k + 1])
                    {
                        stage = caveData[k + 2];
                        spawnX = caveData[k + 3];
                        spawnY = caveData[k + 4];
                        if (stage >= firstStage)
                        {
                            resetState(stage, 1);
                        }
                        break;
                    }
                }
                break;
            case 40:
            case 41:
            case 42:
                // Hazard tiles 40 to 42 cost a heart unless the player is still immune.
                if (invulnTimer <= 0)
                {
                    loseHeart();
                }
                break;
            default:
                break;
        }
        // actionPressed is one-shot. eventTimer keeps counting down, and the dialog code reads how
        // far it has run.
        actionPressed = false;
        eventTimer -= deltaTime;
    }

    /**
     * Sets a 20-frame cooldown and flips the state of every listed door; door number * 6 is that
     * door's offset in doorData. toggleDoors then animates the change, and calling this again
     * flips the doors back.
     */
    private void triggerTrap(int trapIndex)
    {
        trapData[trapIndex] = 20;
        byte doorCount = trapData[trapIndex + 3];
        int i = trapIndex + 4;
        int k = 0;
        while (k < doorCount)
        {
            int doorIndex = trapData[i] * 6;
            if (doorData[doorIndex] == 0)
            {
                doorData[doorIndex] = 1;
            }
            else
            {
                doorData[doorIndex] = 0;
            }
            ++k;
            ++i;
        }
    }

    /**
     * After 3000 ms in the lost state the screen stops playing and reports game over. animTick
     * keeps running so sprites still animate meanwhile.
     */
    private void updateFailTimer(int deltaTime, int availableTime)
    {
        animTick++;
        failCounter += deltaTime;
        if (failCounter > 3000)
        {
            playing = false;
            gameOver = true;
        }
    }

    // Camera scroll parameters
    private boolean scrollFixX;
    /**
     * True while the camera is moving toward the player on that axis. Hitting a map limit turns it
     * off.
     */
    private boolean scrollFixY;
    private int minCameraX;
    private int maxCameraX;
    private int minCameraY;
    private int maxCameraY;

    /**
     * Keeps the focus (the player's centre, in pixels) inside a dead zone. While following, the
     * camera stops once the focus is at least marginX from both edges (62 to 66 px in), snaps when
     * it is nearer than 4/5 of the margin (49 px), and otherwise moves scrollStep per frame.
     * Example: a focus 55 px from the left edge moves the camera 1 px per frame until it is at 62;
     * one at 40 snaps to 49 at once.
     */
    private void clampCamera(int focusX, int focusY, int viewX, int viewY, int viewWidth, int viewHeight)
    {
        if (!scrollFixX)
        {
            scrollFixX = focusX - viewX < marginLeft || viewX + viewWidth - focusX < marginLeft + 12;
        }

        if (!scrollFixY)
        {
            scrollFixY = focusY - viewY < marginTop || viewY + viewHeight - focusY < marginTop + 1;
        }

        if (scrollFixX)
        {
            if (focusX - viewX >= marginX && viewX + viewWidth - focusX >= marginX)
            {
                scrollFixX = false;
            }
            else if (focusX - viewX < marginX * 4 / 5)
            {
                cameraX = focusX - marginX * 4 / 5;
            }
            else if (viewX + viewWidth - focusX < marginX * 4 / 5)
            {
                cameraX = focusX + marginX * 4 / 5 - viewWidth;
            }
            else if (focusX - viewX < marginX)
            {
                cameraX -= scrollStepX;
            }
            else if (viewX + viewWidth - focusX < marginX)
            {
                cameraX += scrollStepX;
            }
        }

        if (scrollFixY)
        {
            if (focusY - viewY >= marginY && viewY + viewHeight - focusY >= marginY)
            {
                scrollFixY = false;
            }
            else if (focusY - viewY < marginY * 4 / 5)
            {
                cameraY = focusY - marginY * 4 / 5;
            }
            else if (viewY + viewHeight - focusY < marginY * 4 / 5)
            {
                cameraY = focusY + marginY * 4 / 5 - viewHeight;
            }
            else if (focusY - viewY < marginY)
            {
                cameraY -= scrollStepY;
            }
            else if (viewY + viewHeight - focusY < marginY)
            {
                cameraY += scrollStepY;
            }
        }

        // Clamp camera to map limits
        if (cameraX < 0)
        {
            cameraX = 0;
            scrollFixX = false;
        }
        else if (cameraX > maxCameraX)
        {
            cameraX = maxCameraX;
            scrollFixX = false;
        }

        if (cameraY < minCameraY)
        {
            cameraY = minCameraY;
            scrollFixY = false;
            return;
        }
        if (cameraY > maxCameraY)
        {
            cameraY = maxCameraY;
            scrollFixY = false;
        }
    }

    /**
     * Steps the game only after FRAME_INTERVAL has built up, then passes all the built-up time as
     * deltaTime, so slow frames move the timers further. Example: calls 12 ms apart step on every
     * second call with deltaTime 24.
     */
    public final void updateFrame(int deltaTime, int availableTime)
    {
        frameTimer += deltaTime;
        if (frameTimer < FRAME_INTERVAL)
        {
            return;
        }
        // started lets drawScene paint the game only after the first real step.
        started = true;
        deltaTime = frameTimer;
        frameTimer = 0;
        switch (gameState)
        {
            case 0:
                stateTicks++;
                // stateTicks is always positive here, so loading happens on the first step in
                // state 0.
                if (stateTicks > 0)
                {
                    if (loadLevelIndex >= 0)
                    {
                        // Tile images survive level changes and are rebuilt only after stop() has
                        // cleared them.
                        if (tileImages == null)
                        {
                            try
                            {
                                tileImages = loadTileImages();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                        loadLevel(loadLevelIndex);
                        // Sprites load after the level because they depend on which object lists
                        // are non-empty.
                        loadSprites();
                    }
                    if (dialog == null)
                    {
                        // The text box is placed relative to the hero portrait's height, so it
                        // needs heroImage from loadSprites.
                        int y = 89 - heroImage.getHeight() / 3 - 8;
                        dialog = new ScrollableText(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 108, y);
                    }
                    gameState = nextState;
                }
                break;
            case 1:
                // Enemies move before the player, so their contact checks use the player's
                // position from the previous step.
                updateEnemies1(deltaTime);
                updateEnemies2(deltaTime);
                updateBoss(deltaTime);
                updateFirePillars(deltaTime);
                animateTiles(deltaTime, availableTime);
                updatePlayer(deltaTime, availableTime);
                break;
            case 2:
                updateFailTimer(deltaTime, availableTime);
                break;
            case 6:
                // Only timers and the portrait counter run while a dialog is open. A long frame,
                // over 50 ms, adds a second count.
                eventTimer = eventTimer - deltaTime;
                animCounter++;
                if (deltaTime > 50)
                {
                    animCounter++;
                }
                break;
            default:
                break;
        }
        // The camera follows in every state, using the player's centre in pixels and the 128 by
        // 128 view.
        clampCamera((playerX >> 4) + 5, (playerY >> 4) - 9, cameraX, cameraY, 128, 128);
    }

    /**
     * Advances tile animations by writing new tile ids into the map. Swing tiles are updated one
     * per step in turn: phase += rate, rate falls by one toward 16, and phase / 64 modulo 4 picks
     * 33, 34, 35, 34 for a back-and-forth cycle. Example: at rate 16 a tile changes its picture
     * every fourth visit.
     */
    private void animateTiles(int deltaTime, int availableTime)
    {
        if (animTiles.length != 0)
        {
            int width = tileMap.getMapWidth();
            int index = animTick % (animTiles.length / 3);
            short tileIndex = animTiles[index * 3];
            int tx = tileIndex % width;
            int ty = tileIndex / width;
            animTiles[index * 3 + 1] = (short) (animTiles[index * 3 + 1] + animTiles[index * 3 + 2]);
            if (animTiles[index * 3 + 2] > 16)
            {
                animTiles[index * 3 + 2] = (short) (animTiles[index * 3 + 2] - 1);
            }
            int pos = animTiles[index * 3 + 1] / 64 % 4;
            byte newTile = 33;
            if (pos == 1)
            {
                newTile = 34;
            }
            else if (pos == 2)
            {
                newTile = 35;
            }
            else if (pos == 3)
            {
                newTile = 34;
            }
            tileMap.setTile(tx, ty, newTile);
        }

        // Water cycles 13, 14, 15 every 100 ms and spikes swap 41 and 42 every 142 ms. With no
        // such tiles the timers just keep falling.
        waterTimer = waterTimer - deltaTime;
        if (waterTimer < 0)
        {
            if (waterTiles.length != 0)
            {
                waterTimer = 100;
                byte[] map = tileMap.getTiles();
                int mapWidth = tileMap.getMapWidth();
                for (int i = 0; i < waterTiles.length; i++)
                {
                    short tileIndex = waterTiles[i];
                    int tx = tileIndex % mapWidth;
                    int ty = tileIndex / mapWidth;
                    byte newTile = map[tileIndex];
                    if (newTile == 13)
                    {
                        newTile = 14;
                    }
                    else if (newTile == 14)
                    {
                        newTile = 15;
                    }
                    else if (newTile == 15)
                    {
                        newTile = 13;
                    }
                    tileMap.setTile(tx, ty, newTile);
                }

            }
        }
        spikeTimer = spikeTimer - deltaTime;
        if (spikeTimer < 0)
        {
            if (spikeTiles.length != 0)
            {
                spikeTimer = 142;
                byte[] tiles = tileMap.getTiles();
                int mapWidth = tileMap.getMapWidth();
                for (int i = 0; i < spikeTiles.length; i++)
                {
                    short tileIndex = spikeTiles[i];
                    int tx = tileIndex % mapWidth;
                    int ty = tileIndex / mapWidth;
                    byte newTile = tiles[tileIndex];
                    if (newTile == 41)
                    {
                        newTile = 42;
                    }
                    else if (newTile == 42)
                    {
                        newTile = 41;
                    }
                    tileMap.setTile(tx, ty, newTile);
                }
            }

        }
        // Event tiles blink between 36 and 37. One even slot of eventData is handled per step, so
        // the whole array is spread over about 333 ms; negative values are skipped. Example: 12
        // slots give a step every 27 ms.
        animTimer -= deltaTime;
        if (animTimer < 0)
        {
            if (eventData.length != 0)
            {
                animTimer = 333 / eventData.length;
                byte[] tiles = tileMap.getTiles();
                int mapWidth = tileMap.getMapWidth();
                short cell = eventData[eventCursor];
                eventCursor = (eventCursor + 2) % eventData.length;
                if (cell >= 0)
                {
                    int tx = cell % mapWidth;
                    int ty = cell / mapWidth;
                    byte tile = tiles[cell];
                    if (tile == 36)
                    {
                        tile = 37;
                    }
                    else if (tile == 37)
                    {
                        tile = 36;
                    }
                    tileMap.setTile(tx, ty, tile);
                }
            }
        }
    }

    /**
     * Puts the idle dart back at the player, at (playerX, playerY - 80), with range 912, and picks
     * its target. The default is straight ahead by the range; otherwise it takes the nearest item,
     * enemy or boss within range by Manhattan distance, or a trap when none of those is in reach.
     * The result is clamped so the target is never beyond the default point ahead, nor more than
     * the range above or below.
     */
    private void aimWeapon()
    {
        int centerX = playerX + 80;
        int centerY = playerY - 144;
        dartX = centerX - 80;
        dartY = centerY + 64;
        dartRange = 912;
        dartTargetX = dartX + dartRange;
        dartTargetY = dartY;
        dartSpeed = dartMaxSpeed;
        if (playerFrame < 5)
        {
            dartTargetX = dartX - dartRange;
        }
        int searchX = centerX;
        if (playerFrame < 5)
        {
            searchX += 117;
        }
        else
        {
            searchX -= 117;
        }
        // The search point sits 117 units (about 7 px) behind the player's centre, so targets
        // level with the player still count as ahead.
        int item = findNearestSprite(itemData, 9, searchX, dartY, playerFrame >= 5 ? 1 : -1);
        int enemy1 = findNearestSprite(enemy1Data, 7, searchX, dartY, playerFrame >= 5 ? 1 : -1);
        int enemy2 = findNearestSprite(enemy2Data, 8, searchX, dartY, playerFrame >= 5 ? 1 : -1);
        int boss = findNearestSprite(bossData, 13, searchX, dartY, playerFrame >= 5 ? 1 : -1);
        int trap = findNearestTrap(searchX, dartY, playerFrame >= 5 ? 1 : -1);
        int bestX = dartTargetX;
        int bestY = dartTargetY;
        int range = dartRange;
        int bestDistance = dartRange;
        int type = 0;
        int index = 0;
        // Later candidates win ties because the test is <=, so the check order item, enemy1, boss,
        // enemy2 settles equal distances.
        if (item != -1)
        {
            int x = itemData[item + 1] + 80 - 80;
            int y = itemData[item + 2] - 64 + 64;
            int distX = dartX - x;
            if (distX < 0)
            {
                distX = -distX;
            }
            int distY = dartY - y;
            if (distY < 0)
            {
                distY = -distY;
            }
            if (distX + distY < range && distX + distY <= bestDistance)
            {
                bestDistance = distX + distY;
                bestX = x;
                bestY = y;
                type = 2;
                index = item;
            }
        }
        if (enemy1 != -1)
        {
            int x = enemy1Data[enemy1 + 1] + 80 - 80;
            int y = enemy1Data[enemy1 + 2] - 96 + 64;
            int distX = dartX - x;
            if (distX < 0)
            {
                distX = -distX;
            }
            int distY = dartY - y;
            if (distY < 0)
            {
                distY = -distY;
            }
            if (distX + distY < range && distX + distY <= bestDistance)
            {
                bestDistance = distX + distY;
                bestX = x;
                bestY = y;
                type = 3;
                index = enemy1;
            }
        }
        if (boss != -1)
        {
            int x = bossData[boss + 1] + 224 - 80;
            int y = bossData[boss + 2] - 176 + 64;
            int distX = dartX - x;
            if (distX < 0)
            {
                distX = -distX;
            }
            int distY = dartY - y;
            if (distY < 0)
            {
                distY = -distY;
            }
            if (distX + distY < range && distX + distY <= bestDistance)
            {
                bestDistance = distX + distY;
                bestX = x;
                bestY = y;
                type = 5;
                index = boss;
            }
        }
        if (enemy2 != -1)
        {
            int x = enemy2Data[enemy2 + 1] + 96 - 80;
            int y = enemy2Data[enemy2 + 2] - 96 + 64;
            int distX = dartX - x;
            if (distX < 0)
            {
                distX = -distX;
            }
            int distY = dartY - y;
            if (distY < 0)
            {
                distY = -distY;
            }
            if (distX + distY < range && distX + distY <= bestDistance)
            {
                bestDistance = distX + distY;
                bestX = x;
                bestY = y;
                type = 4;
                index = enemy2;
            }
        }
        // a trap switch is only aimed at when nothing else is in reach
        if (type == 0 && trap != -1)
        {
            // The trap aim point is the cell's centre column (x * 192 + 96) at 2 px above its
            // bottom, shifted by the dart's own offsets so updateTraps finds the same cell.
            int x = trapData[trap + 1] * 192 + 96 - 80;
            int y = (trapData[trap + 2] * 12 + 12 << 4) - 96 + 64;
            int distX = dartX - x;
            if (distX < 0)
            {
                distX = -distX;
            }
            int distY = dartY - y;
            if (distY < 0)
            {
                distY = -distY;
            }
            if (distX + distY < range && distX + distY <= bestDistance)
            {
                bestX = x;
                bestY = y;
                type = 1;
                index = trap;
            }
        }
        // Example: facing right with the dart at x 1000, the default target is 1912, so a target
        // at 2100 is pulled back to 1912.
        if (playerFrame >= 5 && bestX > dartTargetX)
        {
            bestX = dartTargetX;
        }
        else if (playerFrame < 5 && bestX < dartTargetX)
        {
            bestX = dartTargetX;
        }
        // The vertical clamp keeps the target within dartRange units above or below the throw
        // height.
        if (bestY > dartTargetY + dartRange)
        {
            bestY = dartTargetY + dartRange;
        }
        else if (bestY < dartTargetY - dartRange)
        {
            bestY = dartTargetY - dartRange;
        }
        dartTargetX = bestX;
        dartTargetY = bestY;
        dartTargetType = type;
        dartTargetIndex = index;
    }

    /**
     * Drives the rockfall. In state 1 the screen shakes for 2 s (shakeTimer from 3000 down past
     * 1000), weakening as the timer falls, and then state 2 spawns the rocks. Falling rocks drop
     * by their speed, land on fully solid tiles for 800 ms, and are recycled inside the view.
     * State 3 lets each rock finish, and returns to 0 when all are idle.
     */
    private void updateRocks(int deltaTime)
    {
        if (rockfallState == 1)
        {
            shakeTimer -= deltaTime;
            if (shakeTimer < 1000 && shakeTimer + deltaTime >= 1000)
            {
                rockfallState = 2;
                shakeTimer = 3000;
                spawnRocks();
                shakeX = 0;
                shakeY = 0;
            }
            else
            {
                // Shake amplitude: strength = timer * 256 / 3000, random % 3 gives -2 to 2, times
                // strength >> 8. Example: at 1500 ms the strength is 128, so offsets are -1 to 1
                // px.
                int strength = (shakeTimer << 8) / 3000;
                shakeX = random.nextInt() % 3 * strength >> 8;
                shakeY = random.nextInt() % 3 * strength >> 8;
            }
        }
        int centerX = playerX + 80;
        int centerY = playerY - 144;
        int active = rockData.length / rockStride;
        for (int i = 0; i < rockData.length; i += rockStride)
        {
            if (rockData[i] == 2)
            {
                rockData[i + 2] += rockData[i + 3];
                // Rocks still above the view's top fall without collision or damage, and during
                // the wind-down they are removed there.
                if (rockData[i + 2] >> 4 > cameraY)
                {
                    if (mover.checkMoveWithTypes(rockData[i + 1], rockData[i + 2] - 144, 160, 144, 0, rockData[i + 3], fullySolidFlags))
                    {
                        rockData[i] = 1;
                        rockData[i + 2] += mover.getOffsetY();
                        rockData[i + 4] = 800;
                    }
                    else if (rockData[i + 2] > (cameraY + 128 << 4))
                    {
                        // A rock that passed the view's bottom without landing moves to a new
                        // random column of the view, 192 px (3072 units) higher.
                        int offset = random.nextInt() % 128;
                        if (offset < 0)
                        {
                            offset = -offset;
                        }
                        rockData[i + 1] = (short) (cameraX + offset << 4);
                        rockData[i + 2] -= 3072;
                    }
                    // Hit when the centres are within 5 px horizontally and 13 px vertically, and
                    // only while the player is not immune.
                    int diffX = centerX - (rockData[i + 1] + 80);
                    int diffY = rockData[i + 2] - 64 - centerY;
                    if (diffX >= -80 && diffX <= 80 && diffY >= -208 && diffY <= 208 && invulnTimer <= 0)
                    {
                        loseHeart();
                    }
                }
                else if (rockfallState == 3)
                {
                    rockData[i] = 0;
                }
            }
            else if (rockData[i] == 1)
            {
                // A landed rock waits 800 ms, then is thrown again from above the view unless the
                // rockfall is winding down.
                rockData[i + 4] -= deltaTime;
                if (rockData[i + 4] <= 0)
                {
                    if (rockfallState != 3)
                    {
                        rockData[i] = 2;
                        int offset = random.nextInt() % 128;
                        if (offset < 0)
                        {
                            offset = -offset;
                        }
                        rockData[i + 1] = (short) (cameraX + offset << 4);
                        // Lifts the rock in 64-px steps until it is above the view's top by more
                        // than 18 px.
                        while (rockData[i + 2] > (cameraY - 18 << 4))
                        {
                            rockData[i + 2] -= 1024;
                        }
                    }
                    else
                    {
                        rockData[i] = 0;
                    }
                }
            }
            else if (rockData[i] == 0)
            {
                active--;
            }
        }
        // active counts rocks not in state 0, so the wind-down ends only when all eight are idle.
        if (rockfallState == 3 && active == 0)
        {
            rockfallState = 0;
        }
    }

    /**
     * Starts the rockfall when the player's centre cell enters a zone, or leaves every zone when
     * zoneInverted is set. It ends the rockfall when the player is out, unless the boss is awake.
     * Coming back during the wind-down restarts the shake.
     */
    private void checkZones()
    {
        boolean isInsideZone = false;
        int playerTileX = ((playerX >> 4) + 5) / MAP_CELL_WIDTH;
        int playerTileY = ((playerY >> 4) - 9) / MAP_CELL_HEIGHT;

        for (int i = 0; i < zoneData.length; i += zoneStride)
        {
            if (playerTileX >= zoneData[i] && playerTileX < zoneData[i + 1] && playerTileY >= zoneData[i + 2] && playerTileY < zoneData[i + 3])
            {
                isInsideZone = true;
                break;
            }
        }

        if (zoneInverted)
        {
            isInsideZone = !isInsideZone;
        }

        if (isInsideZone && (rockfallState == 0 || rockfallState == 3))
        {
            shakeTimer = 3000;
            rockfallState = 1;
        }
        else if (!bossAwake && !isInsideZone && (rockfallState == 1 || rockfallState == 2))
        {
            shakeX = 0;
            shakeY = 0;
            rockfallState = 3;
        }
    }

    /**
     * Throws every rock that is idle, or that is landed or falling outside the visible band; rocks
     * already falling in view keep going. New rocks start up to 53 px above the view's top at a
     * random column of it, with a speed of 32 to 63 units per step.
     */
    private void spawnRocks()
    {
        for (int i = 0; i < rockData.length; i += rockStride)
        {
            if (rockData[i] != 2 && rockData[i] != 1 || rockData[i + 2] >> 4 < cameraY || rockData[i + 2] >> 4 > cameraY + 128 - 9)
            {
                rockData[i] = 2;
                random.nextInt();
                int dist = random.nextInt() % 128;
                if (dist < 0)
                {
                    dist = -dist;
                }
                rockData[i + 1] = (short) (cameraX + dist << 4);
                rockData[i + 2] = (short) (random.nextInt() % 54 << 4);
                int speed = random.nextInt() % rockMaxSpeed;
                if (speed < 0)
                {
                    speed = -speed;
                }
                rockData[i + 3] = (short) (rockMinSpeed + speed);
                if (rockData[i + 2] > 0)
                {
                    rockData[i + 2] = (short) (-rockData[i + 2]);
                }
                rockData[i + 2] += cameraY << 4;
            }
        }

    }

    /**
     * Falling rocks alternate frames 0 and 1 every 6 ticks, offset by slot. Landed rocks show a
     * random frame from 13 to 15 on each draw.
     */
    private void drawRocks(Graphics graphics)
    {
        for (int i = 0; i < rockData.length; i += rockStride)
        {
            if (rockData[i] == 2)
            {
                drawSpriteFrame(graphics, (rockData[i + 1] >> 4) - cameraX, (rockData[i + 2] >> 4) - cameraY, 0 + (animTick / 6 + i & 1));
            }
            else if (rockData[i] == 1)
            {
                int sx = (rockData[i + 1] >> 4) - cameraX;
                int sy = (rockData[i + 2] >> 4) - cameraY;
                int offset = random.nextInt() % 3;
                if (offset < 0)
                {
                    offset = -offset;
                }
                drawSpriteFrame(graphics, sx, sy, 13 + offset);
            }
        }
    }

    /**
     * Centres the 128 by 128 play area on the display, and everything drawn after it uses those
     * coordinates. The loading text shows in state 0, and the game is not drawn before the first
     * update step.
     */
    public final void drawScene(Graphics graphics)
    {
        graphics.translate((getWidth() - 128) / 2, (getHeight() - 128) / 2);

        if (gameState == 0)
        {
            drawLoading(graphics);
            return;
        }
        if (!started)
        {
            return;
        }
        GameScreen2.soundRestart = true;
        drawGame(graphics);
    }

    /**
     * Loading screen: black area with menu text 0 centred just below the middle.
     */
    private void drawLoading(Graphics graphics)
    {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String title = GameMIDlet.getMenuString(0);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(255, 255, 255);
        graphics.drawString(title, 64, 67, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Draws the map (offset by the shake), then drawHud's objects or payment prompt, then hearts,
     * keys, the weapon icon and any overlay on top.
     */
    private void drawGame(Graphics graphics)
    {
        graphics.setClip(0, 0, 128, 128);
        tileMap.drawView(graphics, 0, 0, 128, 128, cameraX + shakeX, cameraY + shakeY);

        drawHud(graphics, 0, 0);
        if (spriteSheet != null)
        {
            // Hearts run from x 2 in 8-px steps, full ones first and then empty slots. Example: 4
            // of 6 puts full hearts at 2 to 26 and empty ones at 34 and 42.
            int x = 2;
            for (int hp = 0; hp < heartsLeft; ++hp)
            {
                drawSpriteFrame(graphics, x, 8, 2);
                x += 8;
            }
            for (int hp = heartsLeft; hp < maxHearts; ++hp)
            {
                drawSpriteFrame(graphics, x, 8, 4);
                x += 8;
            }
        }
        if (spriteSheet != null)
        {
            // Keys are right-aligned, and there are keyCount - 1 icons because the count starts at
            // 1.
            int x = 128 - (keyCount - 1) * 8 - 2;
            for (int i = 0; i < keyCount - 1; ++i)
            {
                drawSpriteFrame(graphics, x, 9, 5);
                x += 8;
            }
        }
        if (itemImage != null)
        {
            graphics.setClip(2, 10, 10, 9);
            // itemImage holds 20 px per weapon (two 10-px frames), and the clip shows the first
            // frame of the selected one.
            int x = 2 - weaponIndex * 2 * 10;
            graphics.drawImage(itemImage, x, 10, Graphics.TOP | Graphics.LEFT);
        }
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if (gameState == 2)
        {
            graphics.setClip(0, 0, 128, 128);
            graphics.setFont(font);
            drawBanner(graphics, GameMIDlet.getMenuString(1), 0, 0);
        }
        if (gameState == 6)
        {
            graphics.setClip(0, 0, 128, 128);
            graphics.setFont(font);
            // The dialog tint depends on the page type, and it is drawn half transparent through
            // DirectGraphics.
            int r, g, b;
            switch (eventType)
            {
                case 1:
                    r = 29;
                    g = 88;
                    b = 95;
                    break;
                case 2:
                    r = 115;
                    g = 22;
                    b = 112;
                    break;
                default:
                    r = 110;
                    g = 36;
                    b = 50;
                    break;
            }
            DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
            // Packs the colour as ARGB with alpha 0x80, red in bits 16 to 23, green in 8 to 15 and
            // blue in 0 to 7.
            dg.setARGBColor(b | g << 8 | r << 16 | 0x80000000);
            graphics.fillRect(6, 28, 116, 96);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(6, 28, 115, 95);
            dialog.drawText(graphics, 10, 39);
            // Type 0 shows the hero at the left. Types 1 and 2 put the second figure or the boss
            // at the right, inset by a fifth of the image width.
            if (eventType == 0)
            {
                drawPortrait(graphics, 6 + heroImage.getWidth() / 5, 14, heroImage, 21, 10, 11, 7, 3, 8, 15, 9, 5);
                return;
            }
            if (eventType == 1)
            {
                drawPortrait(graphics, 122 - friendPortraitImage.getWidth() / 5 - friendPortraitImage.getWidth(), 14, friendPortraitImage, 21, 6, 9, 7, 3, 7, 15, 5, 1);
                return;
            }
            if (eventType == 2)
            {
                drawPortrait(graphics, 122 - bossPortraitImage.getWidth() / 5 - bossPortraitImage.getWidth(), 14, bossPortraitImage, 21, 4, 8, 11, 2, 1, 10, 19, 10);
            }
        }
    }

    /**
     * Draws the first frame (the top heightPerFrame rows) of a portrait strip, then may overlay
     * two small regions cut from lower rows. The first overlay shows while animCounter / 16 % 4 is
     * 1, and the second on odd animCounter / 4 during the dialog's first 3 s. Each overlay clips a
     * rectangle and shifts the image up so the region comes from further down the strip.
     */
    private void drawPortrait(Graphics graphics, int x, int y, Image image, int heightPerFrame, int clipOffsetX, int clipOffsetY, int clipWidth, int clipHeight, int eyeOffsetX, int eyeOffsetY, int eyeWidth, int eyeHeight)
    {
        graphics.setClip(x, y, image.getWidth(), heightPerFrame);
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        if (animCounter / 16 % 4 == 1)
        {
            graphics.setClip(x + clipOffsetX, y + clipOffsetY, clipWidth, clipHeight);
            int top = y - heightPerFrame;
            graphics.drawImage(image, x + clipOffsetX, top + clipOffsetY, Graphics.TOP | Graphics.LEFT);
            y = top + heightPerFrame;
        }
        if (animCounter / 4 % 2 == 1 && eventTimer > -3000)
        {
            graphics.setClip(x + eyeOffsetX, y + eyeOffsetY, eyeWidth, eyeHeight);
            graphics.drawImage(image, x + eyeOffsetX, y - (heightPerFrame + clipHeight) + eyeOffsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a one-line banner near the bottom. Text wider than the view is shown from its start
     * for 6 ticks, then moves 1 px per tick, then holds. Example: a 160-px banner sits at x 0,
     * reaches -31 by tick 38 and rests at -32. The tick count resets when a different String
     * object is passed.
     */
    private void drawBanner(Graphics graphics, String text, int startX, int startY)
    {
        if (bannerText != text)
        {
            bannerText = text;
            bannerTicks = 0;
        }
        ++bannerTicks;
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int bannerWidth = font.stringWidth(text) + 4;
        int bannerHeight = font.getHeight() + 2;
        int bannerX = (128 - bannerWidth) / 2;
        int bannerY = 128 - bannerHeight * 2 - 2;
        // text wider than the screen scrolls from its right end to its left end
        if (bannerWidth > 128)
        {
            if (bannerTicks < 7)
            {
                bannerX += (bannerWidth - 128) / 2;
            }
            else if (bannerTicks < 7 + bannerWidth - 128)
            {
                bannerX += (bannerWidth - 128) / 2 - bannerTicks + 7;
                if (eventTimer > 0)
                {
                    eventTimer = 1000;
                }
            }
            else
            {
                bannerX -= (bannerWidth - 128) / 2;
            }
        }
        graphics.setColor(110, 36, 50);
        graphics.fillRect(startX + bannerX, startY + bannerY, bannerWidth, bannerHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, startX + bannerX + 2, startY + bannerY + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the playfield objects: player, dart, pillars, enemies, boss, rocks, pickups and traps.
     * First it checks the pay gate: reaching stage 2 after a rescue, or stage 3 or 4, sets
     * payStage once and opens the prompt if that stage is not paid. The step that changes payStage
     * draws no objects.
     */
    private void drawHud(Graphics graphics, int offsetX, int offsetY)
    {
        if (inDialog)
        {
            drawMessage(graphics, payStage);
            return;
        }
        if (payStage != 1 && stage == 2 && rescueDone)
        {
            payStage = 1;
            if (!hasPaid(payStage))
            {
                inDialog = true;
            }
        }
        else if (payStage != 2 && stage == 3)
        {
            payStage = 2;
            if (!hasPaid(payStage))
            {
                inDialog = true;
            }
        }
        else if (payStage != 3 && stage == 4)
        {
            payStage = 3;
            if (!hasPaid(payStage))
            {
                inDialog = true;
            }
        }
        else
        {
            // Player and dart are hidden in the lost state, and everything else still draws.
            if (gameState != 2)
            {
                // The player strip is read as rows of 11-px frames: offset = frame * 11, column =
                // offset % width, row = offset / width. Example: in a 55-px-wide image, frame 7 is
                // offset 77, which is column 22 of row 1.
                int x = offsetX + (playerX >> 4) - cameraX;
                int y = offsetY + (playerY >> 4) - cameraY - PLAYER_HEIGHT;
                if (playerAction == 7 || playerAction == 8)
                {
                    y += animTick / 8 & 1;
                    if ((animTick & 1) == 0)
                    {
                        int sparkX = offsetX + (playerX >> 4) - cameraX;
                        int sparkY = offsetY + (playerY >> 4) - cameraY + 7 + (animTick / 8 & 1);
                        sparkX += 2;
                        drawSpriteFrame(graphics, sparkX, sparkY, 16);
                    }
                }
                // While immune, the player blinks on and off every two ticks.
                if (invulnTimer <= 0 || (animTick / 2 & 1) == 0)
                {
                    graphics.setClip(x, y, PLAYER_WIDTH, PLAYER_HEIGHT);
                    // Recorded on every draw of the player, so the enemy draw code compares
                    // against this frame's position.
                    playerScreenX = x;
                    int frameOffset = playerFrame * PLAYER_WIDTH;
                    int px = x - frameOffset % playerImage.getWidth();
                    int py = y - frameOffset / playerImage.getWidth() * PLAYER_HEIGHT;
                    graphics.drawImage(playerImage, px, py, Graphics.TOP | Graphics.LEFT);
                }
                if (dartState == 1 || dartState == 2)
                {
                    int fx = offsetX + (dartX >> 4) - cameraX;
                    int fy = offsetY + (dartY >> 4) - cameraY - 9;
                    // dartFrameIndex advances once per draw, not per update, through the
                    // eight-step sequence.
                    if (dartFrameIndex >= dartFrameSequence.length - 1)
                    {
                        dartFrameIndex = 0;
                    }
                    else
                    {
                        dartFrameIndex++;
                    }
                    graphics.setClip(0, 0, 128, 128);
                    // f is 0 or 1 and shifts the dart by one pixel, making it jitter.
                    int f = animTick >> 2 & 1;
                    int px = fx - f % dartFrames[dartFrameSequence[dartFrameIndex]].getWidth();
                    int py = fy - f / dartFrames[dartFrameSequence[dartFrameIndex]].getWidth() * 9;
                    graphics.drawImage(dartFrames[dartFrameSequence[dartFrameIndex]], px, py, Graphics.TOP | Graphics.LEFT);
                }
            }
            drawFirePillars(graphics);
            drawEnemies1(graphics, enemy1MoveImage, enemy1Data, 7, 16, 20);
            drawEnemies2(graphics, enemy2MoveImage, enemy2Data, 8, 19, 20);
            if (bossData.length > 0)
            {
                // Sinking boss: the clip height shrinks as y passes the sink start stored in slot
                // 7, so the sprite disappears downward.
                if (bossData[0] == 2)
                { // sinking boss
                    int x = (bossData[1] >> 4) - cameraX;
                    int y = (bossData[2] >> 4) - cameraY - 23;
                    graphics.setClip(x, y, 29, 23 - (bossData[2] - bossData[7] >> 4));
                    int px = x - 29 * bossData[3];
                    graphics.drawImage(bossImage, px, y, Graphics.TOP | Graphics.LEFT);
                    if (bossData[5] > 0)
                    {
                        drawSparks(graphics, (bossData[1] >> 4) - cameraX - 3, (bossData[2] >> 4) - cameraY + 3, 35, 29, 3, 0);
                    }
                }
                if (bossData[0] == 1)
                {
                    drawEnemyGroup(graphics, bossImage, bossData, 13, 29, 23);
                }
                // The second figure is drawn at slots 8 and 9 from its release (state 1) on. In
                // state -1 the boss itself is no longer drawn.
                if (bossData[0] == 1 || bossData[0] == -1)
                {
                    int x = (bossData[8] >> 4) - cameraX;
                    int y = (bossData[9] >> 4) - cameraY - 16;
                    graphics.setClip(x, y, 12, 16);
                    graphics.drawImage(friendImage, x, y, Graphics.TOP | Graphics.LEFT);
                }
                if (bossData[0] > 0 && bossData[0] != 1 && bossData[0] != -1 && bossData[0] != 2)
                {
                    drawEnemyGroup(graphics, bossImage, bossData, 13, 29, 23);
                    graphics.setClip(offsetX, offsetY, 128, 128);
                    // The health bar is 38 px at 30 hit points. Example: 15 hp gives 19 px of fill
                    // and 20 px of background.
                    int healthWidth = 38 * bossData[4] / 30;
                    graphics.setColor(208, 85, 0);
                    graphics.fillRect(45, 122, healthWidth, 3);
                    graphics.setColor(50, 50, 95);
                    graphics.fillRect(44 + healthWidth + 1, 122, 39 - healthWidth, 3);
                    graphics.setColor(255, 240, 205);
                    graphics.drawRect(44, 121, 40, 4);
                }
            }
            drawRocks(graphics);
            // Pickups are drawn at their cell's bottom edge minus 2 px, and taken ones, with x -1,
            // are skipped.
            byte[] tiles = refillTiles[stage];
            for (int k = 0; k < tiles.length; k += 2)
            {
                if (tiles[k] >= 0)
                {
                    drawSpriteFrame(graphics, tiles[k] * MAP_CELL_WIDTH - cameraX, (tiles[k + 1] + 1) * MAP_CELL_HEIGHT - cameraY - 2, 2 + animTick / 8 % 2);
                }
            }
            // Keys are skipped before drawing when they are outside the view.
            tiles = keyTiles[stage];
            for (int k = 0; k < tiles.length; k += 2)
            {
                if (tiles[k] >= 0)
                {
                    int px = tiles[k] * MAP_CELL_WIDTH - cameraX;
                    int py = (tiles[k + 1] + 1) * MAP_CELL_HEIGHT - cameraY - 2;
                    if (px + 8 >= 0 && py >= 0 && px < 128 && py - 7 < 128)
                    {
                        drawSpriteFrame(graphics, px, py, 5 + animTick / 8 % 2);
                    }
                }
            }
            tiles = heartTiles[stage];
            for (int k = 0; k < tiles.length; k += 2)
            {
                if (tiles[k] >= 0)
                {
                    drawSpriteFrame(graphics, tiles[k] * MAP_CELL_WIDTH - cameraX, (tiles[k + 1] + 1) * MAP_CELL_HEIGHT - cameraY - 2, 3 + animTick / 8 % 2);
                }
            }
            tiles = weaponTiles[stage];
            for (int k = 0; k < tiles.length; k += 3)
            {
                if (tiles[k] >= 0)
                {
                    int px = tiles[k] * MAP_CELL_WIDTH - cameraX;
                    int py = (tiles[k + 1] + 1) * MAP_CELL_HEIGHT - cameraY - 9 - 2;
                    graphics.setClip(px, py, 10, 9);
                    // The weapon icon comes from itemImage at 20 px per weapon, with the second
                    // 10-px frame every other 8 ticks.
                    int sourceX = px - (tiles[k + 2] * 10 * 2 + animTick / 8 % 2 * 10);
                    graphics.drawImage(itemImage, sourceX, py, Graphics.TOP | Graphics.LEFT);
                }
            }
            for (int k = 0; k < trapData.length; k += 4 + trapData[k + 3])
            {
                // The trap frame comes from the cooldown: 4 * cooldown / 20, capped at 3, drawn as
                // sprite 13 - frame, so only recently fired traps show. Example: cooldown 12 gives
                // frame 2 and sprite 11.
                int frame = 4 * trapData[k] / 20;
                if (frame > 0 && trapData[k + 1] >= 0)
                {
                    int px = trapData[k + 1] * MAP_CELL_WIDTH - cameraX;
                    int py = trapData[k + 2] * MAP_CELL_HEIGHT + MAP_CELL_HEIGHT - cameraY;
                    if (frame > 3)
                    {
                        frame = 3;
                    }
                    drawSpriteFrame(graphics, px + 2, py - 2, 12 - frame + 1);
                }
            }
        }
    }

    /**
     * Cuts one frame from the sprite strip by source x, width and height, with the passed y as the
     * frame's bottom edge. Frames outside the 128 view are skipped, and any unlisted number draws
     * frame 0.
     */
    private void drawSpriteFrame(Graphics graphics, int x, int y, int frame)
    {
        int tx;
        int w;
        int h;
        switch (frame)
        {
            case 1:
                tx = 10;
                w = 10;
                h = 9;
                break;
            case 2:
                tx = 20;
                w = 8;
                h = 6;
                break;
            case 3:
                tx = 28;
                w = 8;
                h = 6;
                break;
            case 4:
                tx = 36;
                w = 8;
                h = 6;
                break;
            case 5:
                tx = 44;
                w = 8;
                h = 7;
                break;
            case 6:
                tx = 52;
                w = 8;
                h = 7;
                break;
            case 7:
                tx = 60;
                w = 8;
                h = 7;
                break;
            case 8:
                tx = 68;
                w = 8;
                h = 7;
                break;
            case 9:
                tx = 76;
                w = 8;
                h = 7;
                break;
            case 10:
                tx = 84;
                w = 8;
                h = 7;
                break;
            case 11:
                tx = 92;
                w = 8;
                h = 7;
                break;
            case 12:
                tx = 100;
                w = 8;
                h = 7;
                break;
            case 13:
                tx = 108;
                w = 10;
                h = 8;
                break;
            case 14:
                tx = 118;
                w = 10;
                h = 8;
                break;
            case 15:
                tx = 128;
                w = 10;
                h = 8;
                break;
            case 16:
                tx = 138;
                w = 7;
                h = 7;
                break;
            default:
                tx = 0;
                w = 10;
                h = 9;
                break;
        }
        y -= h;

        if (x + w >= 0 && y + h >= 0 && x < 128 && y < 128)
        {
            graphics.setClip(x, y, w, h);
            graphics.drawImage(spriteSheet, x - tx, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * A pillar wakes when the player comes within 32 px sideways and 128 px vertically, burns for
     * 4.2 s, then cools for 3 s before waiting again. The flame grows from 0 to 50 px over 500 ms,
     * holds until 3300 ms and then shrinks by 50 px per 500 ms; the damage box follows the height.
     */
    private void updateFirePillars(int deltaTime)
    {
        int centerX = playerX + 80;
        int centerY = playerY - 144;
        for (int i = 0; i < firePillarData.length; i += 5)
        {
            short x = firePillarData[i + 1];
            short y = firePillarData[i + 2];
            switch (firePillarData[i])
            {
                case -1:
                    firePillarData[i + 3] += deltaTime;
                    if (firePillarData[i + 3] > 3000)
                    {
                        firePillarData[i] = 0;
                    }
                    break;
                case 0:
                {
                    int diffX = x - playerX;
                    int diffY = y - playerY;
                    // 512 and 2048 units are 32 and 128 px, measured from the pillar's base point
                    // to the player's bottom-left.
                    if (diffX > -512 && diffX < 512 && diffY > -2048 && diffY < 2048)
                    {
                        firePillarData[i + 3] = 0;
                        firePillarData[i] = 1;
                    }
                    break;
                }
                case 1:
                {
                    firePillarData[i + 3] += deltaTime;
                    short time = firePillarData[i + 3];
                    int height = 0;
                    if (time < 500)
                    {
                        height = 50 * time / 500;
                    }
                    else if (time < 3300)
                    {
                        height = 50;
                    }
                    else if (time < 4200)
                    {
                        height = 50 - 50 * (time - 3300) / 500;
                    }
                    // Hit when the player's centre is within 12 px of the pillar's centre column
                    // and within (height + 18) / 2 px of the flame's middle. Example: at the full
                    // height of 50 the vertical reach is 34 px.
                    int diffX = centerX - (firePillarData[i + 1] + 96);
                    int diffY = firePillarData[i + 2] - (height / 2 << 4) - centerY;
                    if (diffX >= -192 && diffX <= 192 && diffY >= -((height + 18) >> 1 << 4) && diffY <= ((height + 18) >> 1 << 4) && invulnTimer <= 0)
                    {
                        loseHeart();
                    }
                    // After 4200 ms the pillar cools down, and the timer restarts from 0 for the
                    // cooling phase.
                    if (firePillarData[i + 3] > 4200)
                    {
                        firePillarData[i + 3] = 0;
                        firePillarData[i] = -1;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Stacks 10-px flame segments from the base upward, with the first one drawn clipped to the
     * height left over below the whole segments. Example: a height of 35 gives a 5-px base piece
     * and three full segments. Segment 0, at the top, uses frames 0 and 1, the others cycle frames
     * 2 to 4, and flameOffsets shifts each segment sideways.
     */
    private void drawFirePillars(Graphics graphics)
    {
        for (int i = 0; i < firePillarData.length; i += 5)
        {
            if (firePillarData[i] > 0)
            {
                short time = firePillarData[i + 3];
                int height = 0;
                if (time < 500)
                {
                    height = 50 * time / 500;
                }
                else if (time < 3300)
                {
                    height = 50;
                }
                else if (time < 4200)
                {
                    height = 50 - 50 * (time - 3300) / 500;
                }
                // Same height curve as updateFirePillars, so what is drawn matches the damage box.
                int segments = height / 10;
                int baseY = (firePillarData[i + 2] >> 4) - cameraY;
                int top = baseY - height + segments * 10;
                int sx = (firePillarData[i + 1] >> 4) - cameraX;
                boolean firstSegment = true;
                while (segments >= 0)
                {
                    int frame;
                    if (segments == 0)
                    {
                        frame = animTick / 8 & 1;
                    }
                    else
                    {
                        frame = 2 + (animTick / 4 + segments) % 3;
                    }
                    int fx = sx + flameOffsets[(animTick / 2 + segments * 2) % flameOffsets.length];
                    if (firstSegment)
                    {
                        graphics.setClip(fx, top, 13, baseY - top);
                    }
                    else
                    {
                        graphics.setClip(fx, top, 13, 15);
                    }
                    firstSegment = false;
                    graphics.drawImage(fireImage, fx - 13 * frame, top, Graphics.TOP | Graphics.LEFT);
                    segments--;
                    top -= 10;
                }
            }
        }
    }

    /**
     * Per-step logic for enemy1 records: hurt timer, death, dart hits, contact damage, then a
     * state machine. 0 waits for the player, 5 falls, 100 and 101 appear (advanced while drawing),
     * 4 idles until the player is near, 1 pauses facing the player, 2 and 3 walk left and right, 6
     * holds a killed enemy, 103 dies, and 104 and 105 attack (set while drawing).
     */
    private void updateEnemies1(int deltaTime)
    {
        int gridWidth = tileMap.getMapWidth();
        int centerX = playerX + 80;
        int centerY = playerY - 144;
        byte[] map = tileMap.getTiles();
        for (int i1 = 0; i1 < enemy1Data.length; i1 += 7)
        {
            short enemyPosX = enemy1Data[i1 + 1];
            short enemyPosY = enemy1Data[i1 + 2];
            // A timer above 700 marks a deflected hit. When it crosses 700 it jumps to 0, so the
            // deflect window lasts 700 ms.
            if (enemy1Data[i1 + 5] > 700 && enemy1Data[i1 + 5] - deltaTime <= 700)
            {
                enemy1Data[i1 + 5] = 0;
            }
            if (enemy1Data[i1 + 5] >= 0)
            {
                enemy1Data[i1 + 5] -= deltaTime;
            }
            // A dead enemy starts dying (103) only after its hurt flash has ended.
            if (enemy1Data[i1 + 5] <= 0 && enemy1Data[i1 + 4] <= 0 && enemy1Data[i1] > 0)
            {
                enemy1Data[i1] = 103;
            }
            // The dart hits within 5 px sideways and 6 px vertically of the enemy's centre, and
            // any hit sends it back. Walking enemies (2, 3) take no damage and start the 1400
            // deflect timer; others lose keyCount hit points and flash for 700 ms.
            if (dartState == 1 && enemy1Data[i1] > 0)
            {
                int shotX = dartX + 80;
                int shotY = dartY - 64;
                int diffX = shotX - (enemy1Data[i1 + 1] + 80);
                int diffY = enemy1Data[i1 + 2] - 96 - shotY;
                if (diffX > -80 && diffX < 80 && diffY > -96 && diffY < 96)
                {
                    dartSpeed = dartMaxSpeed;
                    dartState = 2;
                    if (enemy1Data[i1] != 2 && enemy1Data[i1] != 3)
                    {
                        if (enemy1Data[i1 + 4] > 0)
                        {
                            if (enemy1Data[i1 + 5] <= 0 || enemy1Data[i1 + 5] > 700)
                            {
                                enemy1Data[i1 + 5] = 700;
                            }
                            enemy1Data[i1 + 4] -= keyCount;
                            if (enemy1Data[i1 + 4] <= 0)
                            {
                                enemy1Data[i1] = 6;
                            }
                        }
                    }
                    else if (enemy1Data[i1 + 5] <= 700)
                    {
                        enemy1Data[i1 + 5] = 1400;
                    }
                }
            }
            // Contact hurts within 5 px sideways and 15 px vertically of the centre, only while
            // the enemy has hit points.
            if (enemy1Data[i1] > 0 && enemy1Data[i1 + 4] > 0)
            {
                int diffX = centerX - (enemy1Data[i1 + 1] + 80);
                int diffY = enemy1Data[i1 + 2] - 96 - centerY;
                if (diffX >= -80 && diffX <= 80 && diffY >= -240 && diffY <= 240 && invulnTimer <= 0)
                {
                    loseHeart();
                }
            }
            switch (enemy1Data[i1])
            {
                case 0:
                {
                    int k = enemyPosX - playerX;
                    int i = enemyPosY - playerY;
                    // 2048 units is 128 px in each direction. A woken enemy first drops with zero
                    // speed.
                    if (k > -2048 && k < 2048 && i > -2048 && i < 2048)
                    {
                        enemy1Data[i1 + 3] = 0;
                        enemy1Data[i1 + 6] = 0;
                        enemy1Data[i1] = 5;
                    }
                    break;
                }
                case 1:
                {
                    // The pause runs down while the enemy faces the player: frame 2 when it is
                    // right of the player, 3 otherwise.
                    enemy1Data[i1 + 6] -= deltaTime;
                    int k = enemyPosX - playerX;
                    if (k > 0)
                    {
                        enemy1Data[i1 + 3] = 2;
                    }
                    else
                    {
                        enemy1Data[i1 + 3] = 3;
                    }
                    if (enemy1Data[i1 + 6] > 0)
                    {
                        break;
                    }
                    // random.nextInt() % n can be negative, hence the sign flip. The walk lasts
                    // 1000 to 3999 ms toward the player; k > 0 means the enemy is right of the
                    // player, so it walks left.
                    int wait = random.nextInt() % 3000;
                    if (wait < 0)
                    {
                        wait = -wait;
                    }
                    enemy1Data[i1 + 6] = (short) (wait + 1000);
                    if (k > 0)
                    {
                        enemy1Data[i1] = 2;
                        break;
                    }
                    enemy1Data[i1] = 3;
                    break;
                }
                case 2:
                case 3:
                {
                    // The walk probe moves 10 units sideways and 16 down. If the down part is not
                    // cut, the enemy has no ground and falls (state 5); if both parts are cut, it
                    // turns.
                    int y = moveSpeed / 2;
                    int x = -backMoveSpeed;
                    enemy1Data[i1 + 3] = (short) (0 + (animTick >> 2 & 1));
                    if (enemy1Data[i1] == 3)
                    {
                        x = backMoveSpeed;
                        enemy1Data[i1 + 3] = (short) (0 + (animTick >> 2 & 1));
                    }
                    int changeDir = 0;
                    int changeNow = 1;
                    if (enemyPosX + x <= 0 || enemyPosX + x + 176 > (gridWidth * MAP_CELL_WIDTH << 4))
                    {
                        x = 0;
                        changeDir = 1;
                    }
                    int wasSolid = 0;
                    if (mover.checkMove(enemyPosX, enemyPosY - 192, 176, 192, x, y))
                    {
                        wasSolid = 1;
                        if (x != mover.getOffsetX() && y != mover.getOffsetY())
                        {
                            changeDir = 1;
                        }
                        if (y == mover.getOffsetY() && mover.getOffsetY() > 0)
                        {
                            changeNow = 0;
                            enemy1Data[i1 + 6] = 0;
                            enemy1Data[i1] = 5;
                        }
                        x = mover.getOffsetX();
                        y = mover.getOffsetY();
                    }
                    // turn around at ledges
                    if (changeDir == 0 && wasSolid != 0 && changeNow != 0)
                    {
                        // Ledge check on the cell just below the leading foot: a cell with solid
                        // type 0 turns the enemy around.
                        if (enemy1Data[i1] == 2)
                        {
                            int cell = (enemyPosX >> 4) / MAP_CELL_WIDTH + ((enemyPosY >> 4) + 1) / MAP_CELL_HEIGHT * gridWidth;
                            if (solidFlags[map[cell]] == 0)
                            {
                                changeDir = 1;
                            }
                        }
                        else if (enemy1Data[i1] == 3)
                        {
                            int cell = ((enemyPosX >> 4) + 11) / MAP_CELL_WIDTH + (enemyPosY + 16 >> 4) / MAP_CELL_HEIGHT * gridWidth;
                            if (solidFlags[map[cell]] == 0)
                            {
                                changeDir = 1;
                            }
                        }
                    }
                    if (changeNow != 0)
                    {
                        if (changeDir != 0)
                        {
                            if (enemy1Data[i1] == 2)
                            {
                                enemy1Data[i1] = 3;
                            }
                            else if (enemy1Data[i1] == 3)
                            {
                                enemy1Data[i1] = 2;
                            }
                        }
                        else
                        {
                            // The move is applied only when the enemy neither turns nor falls.
                            // When the walk time runs out it pauses for 500 to 2499 ms.
                            enemy1Data[i1 + 1] += x;
                            enemy1Data[i1 + 2] += y;
                            enemy1Data[i1 + 6] -= deltaTime;
                            if (enemy1Data[i1 + 6] < 0)
                            {
                                int wait = random.nextInt() % 2000;
                                if (wait < 0)
                                {
                                    wait = -wait;
                                }
                                enemy1Data[i1 + 6] = (short) (wait + 500);
                                enemy1Data[i1] = 1;
                            }
                        }
                    }
                    int k = enemyPosX - playerX;
                    int i = enemyPosY - playerY;
                    // Beyond 2252 units (about 140 px) the enemy returns to state 0 until the
                    // player comes back. The margin over 2048 keeps it from switching at the edge.
                    if (changeNow != 0 && (k < -2252 || k > 2252 || i < -2252 || i > 2252))
                    {
                        enemy1Data[i1 + 3] = 0;
                        enemy1Data[i1] = 0;
                    }
                    break;
                }
                case 4:
                {
                    int k = enemyPosX - playerX;
                    int i = enemyPosY - playerY;
                    enemy1Data[i1 + 3] = 0;
                    if (k > -700 && k < 700 && i > -700 && i < 700)
                    {
                        // A short pause of up to 500 ms, facing the player.
                        int wait = 1 + random.nextInt() % 500;
                        if (wait < 0)
                        {
                            wait = -wait;
                        }
                        if (k > 0)
                        {
                            enemy1Data[i1 + 3] = 3;
                        }
                        else
                        {
                            enemy1Data[i1 + 3] = 2;
                        }
                        enemy1Data[i1 + 6] = (short) wait;
                        enemy1Data[i1] = 1;
                    }
                    break;
                }
                case 5:
                {
                    int distanceY;
                    // Falling uses the player's gravity and speed cap and only fully solid tiles.
                    // Landing switches to state 100, whose appearing animation runs in
                    // drawEnemies1.
                    enemy1Data[i1 + 6] += gravity;
                    if (enemy1Data[i1 + 6] < -maxVelocity)
                    {
                        distanceY = -maxVelocity;
                    }
                    else if (enemy1Data[i1 + 6] > maxVelocity)
                    {
                        distanceY = maxVelocity;
                    }
                    else
                    {
                        distanceY = enemy1Data[i1 + 6];
                    }
                    enemy1Data[i1 + 3] = (short) (0 + (animTick >> 2 & 1));
                    if (mover.checkMoveWithTypes(enemyPosX, enemyPosY - 192, 176, 192, 0, distanceY, fullySolidFlags))
                    {
                        if (distanceY != mover.getOffsetY())
                        {
                            enemy1Data[i1] = 100;
                        }
                        distanceY = mover.getOffsetY();
                    }
                    enemy1Data[i1 + 2] += distanceY;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The same pattern for enemy2 records. 0 goes straight to 100 and appears, 4 and 5 walk left
     * and right at 16 units, 9 and 10 walk at 32 after a hit, 2 and 3 pause, 1 waits to see the
     * player, and 6 and 7 jump left and right. Hits cost keyCount hit points with no deflect
     * window.
     */
    private void updateEnemies2(int deltaTime)
    {
        int gridWidth = tileMap.getMapWidth();
        int centerX = playerX + 80;
        int centerY = playerY - 144;
        byte[] map = tileMap.getTiles();
        for (int i1 = 0; i1 < enemy2Data.length; i1 += 8)
        {
            short enemyPosX = enemy2Data[i1 + 1];
            short enemyPosY = enemy2Data[i1 + 2];
            if (enemy2Data[i1 + 5] >= 0)
            {
                enemy2Data[i1 + 5] -= deltaTime;
            }
            if (enemy2Data[i1 + 5] <= 0 && enemy2Data[i1 + 4] <= 0 && enemy2Data[i1] > 0)
            {
                // At 0 hp an enemy2 is removed (-1) as soon as its hurt timer ends, with no dying
                // animation.
                enemy2Data[i1] = -1;
            }
            if (dartState == 1 && enemy2Data[i1] > 0)
            {
                int shotX = dartX + 80;
                int shotY = dartY - 64;
                int diffX = shotX - (enemy2Data[i1 + 1] + 96);
                int diffY = enemy2Data[i1 + 2] - 96 - shotY;
                if (diffX > -96 && diffX < 96 && diffY > -96 && diffY < 96)
                {
                    dartSpeed = dartMaxSpeed;
                    dartState = 2;
                    if (enemy2Data[i1 + 4] > 0)
                    {
                        if (enemy2Data[i1 + 5] <= 0)
                        {
                            enemy2Data[i1 + 5] = 700;
                        }
                        enemy2Data[i1 + 4] -= keyCount;
                        // A hit switches to the fast walk, 9 when the enemy is right of the player
                        // and 10 otherwise. 9 moves left and 10 right, and hit points at 0 end in
                        // state 8.
                        if (enemyPosX - playerX > 0)
                        {
                            enemy2Data[i1] = 9;
                        }
                        else
                        {
                            enemy2Data[i1] = 10;
                        }
                        if (enemy2Data[i1 + 4] <= 0)
                        {
                            enemy2Data[i1] = 8;
                        }
                    }
                }
            }
            if (enemy2Data[i1] > 0 && enemy2Data[i1 + 4] > 0)
            {
                int diffX = centerX - (enemy2Data[i1 + 1] + 96);
                int diffY = enemy2Data[i1 + 2] - 96 - centerY;
                if (diffX >= -96 && diffX <= 96 && diffY >= -240 && diffY <= 240 && invulnTimer <= 0)
                {
                    loseHeart();
                }
            }
            switch (enemy2Data[i1])
            {
                case 0:
                    enemy2Data[i1] = 100;
                    break;
                case 1:
                {
                    int k = enemyPosX - playerX;
                    int i = enemyPosY - playerY;
                    boolean facingLeft = enemy2Data[i1 + 3] >= 3;
                    // The enemy sees the player 128 px ahead, 64 px behind and 128 px up or down;
                    // frames 3 and above face left.
                    if (facingLeft && k > -2048 && k < 1024 && i > -2048 && i < 2048 || !facingLeft && k > -1024 && k < 2048 && i > -2048 && i < 2048)
                    {
                        enemy2Data[i1 + 6] = 1000;
                        if (k > 0)
                        {
                            enemy2Data[i1] = 2;
                            enemy2Data[i1 + 3] = 2;
                            break;
                        }
                        enemy2Data[i1] = 3;
                        enemy2Data[i1 + 3] = 5;
                        break;
                    }
                    if (facingLeft)
                    {
                        enemy2Data[i1 + 3] = 4;
                        break;
                    }
                    enemy2Data[i1 + 3] = 1;
                    break;
                }
                case 2:
                case 3:
                {
                    // Pauses, then walks toward the player for up to 5000 ms.
                    enemy2Data[i1 + 6] -= deltaTime;
                    if (enemy2Data[i1 + 6] >= 0)
                    {
                        break;
                    }
                    int k = enemyPosX - playerX;
                    enemy2Data[i1 + 6] = 5000;
                    if (k > 0)
                    {
                        enemy2Data[i1] = 4;
                        break;
                    }
                    enemy2Data[i1] = 5;
                    break;
                }
                case 4:
                case 5:
                case 9:
                case 10:
                {
                    int y = moveSpeed / 2;
                    // States 4 and 9 move left, 5 and 10 move right, and 9 and 10 move at the full
                    // moveSpeed.
                    int x = -halfMoveSpeed;
                    enemy2Data[i1 + 3] = (short) (0 + (animTick >> 2 & 1));
                    if (enemy2Data[i1] == 9 || enemy2Data[i1] == 10)
                    {
                        x = -moveSpeed;
                    }
                    if (enemy2Data[i1] == 5 || enemy2Data[i1] == 10)
                    {
                        x = -x;
                        enemy2Data[i1 + 3] = (short) (3 + (animTick >> 2 & 1));
                    }
                    int collisionFlag = 0;
                    // A map edge or a wall stops the step and leads to a jump in the walking
                    // direction.
                    if (enemyPosX + x <= 0 || enemyPosX + x + 208 > (gridWidth * MAP_CELL_WIDTH << 4))
                    {
                        x = 0;
                        collisionFlag = 1;
                    }
                    int onGround = 0;
                    if (mover.checkMove(enemyPosX, enemyPosY - 208, 208, 208, x, y))
                    {
                        onGround = 1;
                        if (x != mover.getOffsetX() && y != mover.getOffsetY())
                        {
                            collisionFlag = 1;
                        }
                        x = mover.getOffsetX();
                        y = mover.getOffsetY();
                    }
                    if (onGround == 0 && y == mover.getOffsetY())
                    {
                        x = 0;
                        enemy2Data[i1 + 3] = 0;
                        if (enemy2Data[i1] == 5 || enemy2Data[i1] == 10)
                        {
                            enemy2Data[i1 + 3] = 3;
                        }
                    }
                    // jump over ledges while the player is not below
                    if (collisionFlag == 0 && onGround != 0)
                    {
                        // A ledge ahead while the player is level or above (playerY <= enemy y)
                        // also makes it jump instead of stepping off.
                        if (enemy2Data[i1] != 4 && enemy2Data[i1] != 9)
                        {
                            if (enemy2Data[i1] == 5 || enemy2Data[i1] == 10)
                            {
                                int cell = ((enemyPosX >> 4) + 13) / MAP_CELL_WIDTH + (enemyPosY + 16 >> 4) / MAP_CELL_HEIGHT * gridWidth;
                                if (solidFlags[map[cell]] == 0 && playerY <= enemyPosY)
                                {
                                    collisionFlag = 1;
                                }
                            }
                        }
                        else
                        {
                            int cell = (enemyPosX >> 4) / MAP_CELL_WIDTH + ((enemyPosY >> 4) + 1) / MAP_CELL_HEIGHT * gridWidth;
                            if (solidFlags[map[cell]] == 0 && playerY <= enemyPosY)
                            {
                                collisionFlag = 1;
                            }
                        }
                    }
                    if (collisionFlag != 0)
                    {
                        if (enemy2Data[i1] != 4 && enemy2Data[i1] != 9)
                        {
                            if (enemy2Data[i1] == 5 || enemy2Data[i1] == 10)
                            {
                                // The jump speed is 2/3 of the player's: -149 * 2 / 3 = -99.
                                enemy2Data[i1 + 7] = (short) (jumpSpeed * 2 / 3);
                                enemy2Data[i1] = 7;
                            }
                        }
                        else
                        {
                            enemy2Data[i1 + 7] = (short) (jumpSpeed * 2 / 3);
                            enemy2Data[i1] = 6;
                        }
                    }
                    else
                    {
                        enemy2Data[i1 + 1] += x;
                        enemy2Data[i1 + 2] += y;
                        enemy2Data[i1 + 6] -= deltaTime;
                        // When the walk time is over it pauses 1000 ms, facing the way it was
                        // going.
                        if (enemy2Data[i1 + 6] < 0)
                        {
                            enemy2Data[i1 + 6] = 1000;
                            if (enemy2Data[i1] != 4 && enemy2Data[i1] != 9)
                            {
                                enemy2Data[i1] = 3;
                                enemy2Data[i1 + 3] = 5;
                            }
                            else
                            {
                                enemy2Data[i1] = 2;
                                enemy2Data[i1 + 3] = 2;
                            }
                        }
                    }
                    int k = enemyPosX - playerX;
                    int i = enemyPosY - playerY;
                    // Enemies more than about 140 px away go back to state 0 and wait.
                    if (k >= -2252 && k <= 2252 && i >= -2252 && i <= 2252)
                    {
                        break;
                    }
                    enemy2Data[i1 + 3] = 0;
                    enemy2Data[i1] = 0;
                    break;
                }
                case 6:
                case 7:
                {
                    int x = -halfMoveSpeed;
                    enemy2Data[i1 + 3] = 0;
                    if (enemy2Data[i1] == 7)
                    {
                        x = halfMoveSpeed;
                        enemy2Data[i1 + 3] = 3;
                    }
                    // While rising faster than the speed cap the enemy moves only vertically.
                    // Example: -99 + 21 = -78 is below -60, so the first step goes straight up.
                    enemy2Data[i1 + 7] += gravity;
                    int fall;
                    if (enemy2Data[i1 + 7] < -maxVelocity)
                    {
                        fall = -maxVelocity;
                        x = 0;
                    }
                    else if (enemy2Data[i1 + 7] > maxVelocity)
                    {
                        fall = maxVelocity;
                    }
                    else
                    {
                        fall = enemy2Data[i1 + 7];
                    }
                    int distanceY = fall * 45 / 30;
                    if (mover.checkMove(enemyPosX, enemyPosY - 208, 208, 208, x, distanceY))
                    {
                        if (distanceY != mover.getOffsetY())
                        {
                            if (distanceY < 0)
                            {
                                enemy2Data[i1 + 7] = 0;
                            }
                            else
                            {
                                // Landing gives a 500 ms pause facing the jump direction.
                                enemy2Data[i1 + 6] = 500;
                                if (enemy2Data[i1] == 6)
                                {
                                    enemy2Data[i1] = 2;
                                    enemy2Data[i1 + 3] = 2;
                                }
                                else
                                {
                                    enemy2Data[i1] = 3;
                                    enemy2Data[i1 + 3] = 5;
                                }
                            }
                        }
                        x = mover.getOffsetX();
                        distanceY = mover.getOffsetY();
                    }
                    enemy2Data[i1 + 1] += x;
                    enemy2Data[i1 + 2] += distanceY;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Runs the boss and its second figure. 0 waits for the player, 5 rests and then jumps toward
     * the player, 3 and 4 jump left and right, 2 sinks, 1 releases the figure, which falls and
     * lands, and -1 means the release is done. Hits count only in states above 2. When hit points
     * are gone and the hurt timer ends in state 5, the rockfall winds down and slot 10 chooses
     * release (1) or sinking.
     */
    private void updateBoss(int deltaTime)
    {
        int centerX = playerX + 80;
        int centerY = playerY - 144;
        // Boss and second figure move at 2/3 of moveSpeed: 21 units per step.
        int bossSpeed = moveSpeed * 2 / 3;
        for (int i1 = 0; i1 < bossData.length; i1 += 13)
        {
            short bossX = bossData[i1 + 1];
            short bossY = bossData[i1 + 2];
            if (bossData[i1 + 5] >= 0)
            {
                bossData[i1 + 5] -= deltaTime;
            }
            if (bossData[i1 + 5] <= 0 && bossData[i1 + 4] <= 0 && bossData[i1] >= 5)
            {
                rockfallState = 3;
                if (bossData[i1 + 10] == 1)
                {
                    bossData[i1] = 1;
                    bossData[i1 + 6] = 0;
                    bossData[i1 + 7] = (short) (jumpSpeed * 2 / 3);
                    // The second figure appears 8 px right and 3 px up from the boss's bottom-left
                    // (224 - 96 and -176 + 128 in fixed point), thrown upward at the enemy jump
                    // speed.
                    bossData[i1 + 8] = (short) (bossData[i1 + 1] + 224 - 96);
                    bossData[i1 + 9] = (short) (bossData[i1 + 2] - 176 + 128);
                }
                else
                {
                    bossData[i1 + 6] = 0;
                    bossData[i1 + 7] = bossData[i1 + 2];
                    bossData[i1] = 2;
                }
            }
            if (dartState == 1 && bossData[i1] > 2)
            {
                int shotX = dartX + 80;
                int shotY = dartY - 64;
                int diffX = shotX - (bossData[i1 + 1] + 224);
                int diffY = bossData[i1 + 2] - 176 - shotY;
                // The dart hits within 14 px sideways and 11 px vertically of the boss's centre. A
                // hit on a boss that is not already jumping makes it jump, leftward when it is
                // right of the player.
                if (diffX > -224 && diffX < 224 && diffY > -176 && diffY < 176)
                {
                    dartSpeed = dartMaxSpeed;
                    dartState = 2;
                    if (bossData[i1 + 5] <= 0)
                    {
                        bossData[i1 + 5] = 1000;
                    }
                    bossData[i1 + 4] -= keyCount;
                    if (bossData[i1 + 4] >= 0 && bossData[i1] != 3 && bossData[i1] != 4)
                    {
                        if (bossX - playerX > 0)
                        {
                            bossData[i1 + 7] = (short) (jumpSpeed * 2 / 3);
                            bossData[i1] = 3;
                        }
                        else
                        {
                            bossData[i1 + 7] = (short) (jumpSpeed * 2 / 3);
                            bossData[i1] = 4;
                        }
                    }
                }
            }
            if (bossData[i1] > 0 && bossData[i1 + 4] > 0)
            {
                int diffX = centerX - (bossData[i1 + 1] + 224);
                int diffY = bossData[i1 + 2] - 176 - centerY;
                // Contact hurts within 10 px sideways and 20 px vertically of the boss's centre.
                if (diffX >= -160 && diffX <= 160 && diffY >= -320 && diffY <= 320 && invulnTimer <= 0)
                {
                    loseHeart();
                }
            }
            switch (bossData[i1])
            {
                case -1:
                    if (bossData[i1 + 12] >= 0)
                    {
                        // Fires the boss's trap once, flipping its doors, then marks it used with
                        // -1.
                        triggerTrap(bossData[i1 + 12]);
                        bossData[i1 + 12] = -1;
                    }
                    break;
                case 0:
                {
                    int i = bossX - playerX;
                    int k = bossY - playerY;
                    if (i > -2048 && i < 2048 && k > -2048 && k < 2048)
                    {
                        bossData[i1 + 6] = 2000;
                        bossData[i1] = 5;
                    }
                    break;
                }
                case 1:
                {
                    int k = -bossSpeed;
                    if (bossData[i1 + 3] < 2)
                    {
                        bossData[i1 + 3] = 1;
                    }
                    else
                    {
                        k = bossSpeed;
                        bossData[i1 + 3] = 3;
                    }
                    // After its first landing slot 6 is non-zero, so the figure stops moving
                    // sideways and only keeps its footing.
                    if (bossData[i1 + 6] != 0)
                    {
                        k = 0;
                    }
                    short friendX = bossData[i1 + 8];
                    short friendY = bossData[i1 + 9];
                    bossData[i1 + 7] += gravity * 2 / 3;
                    int distanceY;
                    if (bossData[i1 + 7] < -maxVelocity)
                    {
                        distanceY = -maxVelocity;
                        k = 0;
                    }
                    else if (bossData[i1 + 7] > maxVelocity)
                    {
                        distanceY = maxVelocity;
                    }
                    else
                    {
                        distanceY = bossData[i1 + 7];
                    }
                    if (mover.checkMove(friendX, friendY - 256, 192, 256, k, distanceY))
                    {
                        if (distanceY != mover.getOffsetY())
                        {
                            if (distanceY < 0)
                            {
                                bossData[i1 + 7] = 0;
                            }
                            else
                            {
                                bossData[i1 + 6] += deltaTime;
                                if (bossData[i1 + 6] > 2000)
                                {
                                    // After 2000 ms on the ground, walks eventData to the record
                                    // numbered by slot 11 (each record is 2 + pages * 2 long) and
                                    // opens its dialog.
                                    eventIndex = 0;
                                    for (int n = 0; n < bossData[i1 + 11]; n++)
                                    {
                                        eventIndex += 2 + eventData[eventIndex + 1] * 2;
                                    }
                                    eventTimer = -1;
                                    eventRemaining = eventData[eventIndex + 1];
                                    eventId = eventData[eventIndex + 2];
                                    eventType = eventData[eventIndex + 3];
                                    dialog.wrapText(GameMIDlet.getMenuString(eventId));
                                    gameState = 6;
                                    bossData[i1] = -1;
                                }
                            }
                        }
                        k = mover.getOffsetX();
                        distanceY = mover.getOffsetY();
                    }
                    bossData[i1 + 8] += k;
                    bossData[i1 + 9] += distanceY;
                    break;
                }
                case 2:
                    // Sinking runs 67 steps: x jitters by ±1 unit, y drops 4 units per step, and
                    // the sparks stay lit. At step 78 the dialog opens; updateBoss does not run
                    // while it is open, so the first step after it closes ends the game with the
                    // stage reset to 0.
                    bossData[i1 + 6]++;
                    if (bossData[i1 + 6] < 68)
                    {
                        bossData[i1 + 5] = 1000;
                        if (bossData[i1 + 3] < 2)
                        {
                            bossData[i1 + 3] = 1;
                        }
                        else
                        {
                            bossData[i1 + 3] = 3;
                        }
                        if ((bossData[i1 + 6] & 1) == 0)
                        {
                            bossData[i1 + 1]++;
                        }
                        else
                        {
                            bossData[i1 + 1]--;
                        }
                        bossData[i1 + 2] += 4;
                        break;
                    }
                    bossData[i1 + 5] = -1000;
                    if (bossData[i1 + 3] < 2)
                    {
                        bossData[i1 + 3] = 0;
                    }
                    else
                    {
                        bossData[i1 + 3] = 2;
                    }
                    if (bossData[i1 + 6] == 78)
                    {
                        eventIndex = 0;
                        for (int n = 0; n < bossData[i1 + 11]; n++)
                        {
                            eventIndex += 2 + eventData[eventIndex + 1] * 2;
                        }
                        eventTimer = -1;
                        eventRemaining = eventData[eventIndex + 1];
                        eventId = eventData[eventIndex + 2];
                        eventType = eventData[eventIndex + 3];
                        dialog.wrapText(GameMIDlet.getMenuString(eventId));
                        gameState = 6;
                        break;
                    }
                    if (bossData[i1 + 6] > 78)
                    {
                        stage = 0;
                        playing = false;
                        gameOver = true;
                    }
                    break;
                case 3:
                case 4:
                {
                    int k = -bossSpeed;
                    bossData[i1 + 3] = 1;
                    if (bossData[i1] == 4)
                    {
                        k = bossSpeed;
                        bossData[i1 + 3] = 3;
                    }
                    // The boss jumps with 2/3 of the player's gravity, 14 units per step.
                    bossData[i1 + 7] += gravity * 2 / 3;
                    int distanceY;
                    if (bossData[i1 + 7] < -maxVelocity)
                    {
                        distanceY = -maxVelocity;
                        k = 0;
                    }
                    else if (bossData[i1 + 7] > maxVelocity)
                    {
                        distanceY = maxVelocity;
                    }
                    else
                    {
                        distanceY = bossData[i1 + 7];
                    }
                    // Box of 29 by 23 px. Landing starts a 6000 ms rest, marks the boss awake, and
                    // starts a 2000 ms shake that drops rocks after 1000 ms.
                    if (mover.checkMove(bossX, bossY - 368, 464, 368, k, distanceY))
                    {
                        if (distanceY != mover.getOffsetY())
                        {
                            if (distanceY < 0)
                            {
                                bossData[i1 + 7] = 0;
                            }
                            else
                            {
                                bossData[i1 + 6] = 6000;
                                bossData[i1] = 5;
                                bossAwake = true;
                                shakeTimer = 2000;
                                rockfallState = 1;
                            }
                        }
                        k = mover.getOffsetX();
                        distanceY = mover.getOffsetY();
                    }
                    bossData[i1 + 1] += k;
                    bossData[i1 + 2] += distanceY;
                    break;
                }
                case 5:
                {
                    bossData[i1 + 6] -= deltaTime;
                    // The rockfall is stopped once less than 3500 ms of the rest remain.
                    if ((rockfallState == 1 || rockfallState == 2) && bossData[i1 + 6] < 3500)
                    {
                        rockfallState = 3;
                    }
                    int i = bossX - playerX;
                    if (i > 0)
                    {
                        bossData[i1 + 3] = 0;
                    }
                    else
                    {
                        bossData[i1 + 3] = 2;
                    }
                    // Frames 0 and 1 face left and 2 and 3 face right; the low bit alternates
                    // every 8 ticks.
                    bossData[i1 + 3] += animTick / 8 & 1;
                    if (bossData[i1 + 6] > 0)
                    {
                        break;
                    }
                    int k = bossY - playerY;
                    if (i > -2048 && i < 2048 && k > -2048 && k < 2048)
                    {
                        if (i > 0)
                        {
                            bossData[i1 + 7] = (short) (jumpSpeed * 2 / 3);
                            bossData[i1] = 3;
                            break;
                        }
                        bossData[i1 + 7] = (short) (jumpSpeed * 2 / 3);
                        bossData[i1] = 4;
                    }
                    break;
                }
                default:
                    break;
            }
        }

    }

    /**
     * Draws each active record from a horizontal strip (frame * drawW), with the stored y as the
     * bottom edge. Sparks show while hurt or at 0 hit points, and a hurt timer above 700 picks the
     * second spark set.
     */
    private void drawEnemyGroup(Graphics graphics, Image enemyImage, short[] enemyData, int stride, int drawW, int drawH)
    {
        int i = 0;
        int sx = 0;
        int sy = 0;
        for (int i1 = 0; i1 < enemyData.length; i1 += stride)
        {
            if (enemyData[i1] > 0)
            {
                sx = (enemyData[i1 + 1] >> 4) - cameraX;
                sy = (enemyData[i1 + 2] >> 4) - cameraY - drawH;
                if (sx + drawW >= 0 && sy + drawH >= 0 && sx < 128 && sy < 128)
                {
                    graphics.setClip(sx, sy, drawW, drawH);
                    i = drawW * enemyData[i1 + 3];
                    graphics.drawImage(enemyImage, sx - i, sy, Graphics.TOP | Graphics.LEFT);
                }
                if (enemyData[i1 + 5] > 0 || enemyData[i1 + 4] <= 0)
                {
                    sx = (enemyData[i1 + 1] >> 4) - cameraX;
                    sy = (enemyData[i1 + 2] >> 4) - cameraY;
                    if (enemyData[i1 + 5] > 700)
                    {
                        drawSparks(graphics, sx - 3, sy + 3, drawW + 6, drawH + 6, 3, 1);
                    }
                    else
                    {
                        drawSparks(graphics, sx - 3, sy + 3, drawW + 6, drawH + 6, 3, 0);
                    }
                }
            }
        }
    }

    /**
     * Draw-count sequences for the appearing, dying and attacking animations. Each entry is a
     * frame column, repeated to hold it.
     */
    private int[] liveFrames = {0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3};
    /**
     * Per-enemy animation positions, indexed by record offset / stride. They have seven slots, so
     * a level's record numbers of each kind must stay below 7.
     */
    private int[] enemy1Frame = new int[7];

    private int[] dieFrames = {0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2};
    private int[] enemy1DieFrame = new int[7];

    private int[] attackFrames1 = {0, 0, 0, 1, 1, 1, 2, 2, 2};
    private int[] attackFrames2 = {0, 0, 0, 1, 1, 1};
    private int[] enemy1AttackFrame = new int[7];
    /**
     * Set when an enemy1 plays its dying animation. The pay gate in drawHud waits for it on stage
     * 2.
     */
    private boolean rescueDone = false;

    /**
     * Draws enemy1 records and drives the states that only animate. 100 waits until the player is
     * near, 101 plays liveFrames and becomes 4, 103 plays dieFrames and removes the enemy, and 104
     * and 105 attack (105 mirrored) and go back to walking. These advance once per draw, so their
     * speed follows the draw rate. A state change in these branches returns from the whole method,
     * so later records are not drawn that frame.
     */
    private void drawEnemies1(Graphics graphics, Image enemyImage, short[] enemyData, int stride, int drawW, int drawH)
    {
        int i = 0;
        int sx = 0;
        int sy = 0;
        for (int i1 = 0; i1 < enemyData.length; i1 += stride)
        {
            if (enemyData[i1] > 0)
            {
                sx = (enemyData[i1 + 1] >> 4) - cameraX;
                sy = (enemyData[i1 + 2] >> 4) - cameraY - drawH;
                if (sx + drawW >= 0 && sy + drawH >= 0 && sx < 128 && sy < 128)
                {
                    if (enemyData[i1] == 100)
                    {
                        int deltaX = enemyData[i1 + 1] - playerX;
                        int deltaY = enemyData[i1 + 2] - playerY;
                        // Near means within about 49 px sideways and 12 px vertically.
                        if (deltaX > -780 && deltaX < 780 && deltaY > -200 && deltaY < 200)
                        {
                            enemyData[i1] = 101;
                            enemy1Frame[i1 / 7] = 0;
                            return;
                        }
                        graphics.setClip(sx, sy, 15, 20);
                        i = drawW * 0;
                        graphics.drawImage(enemy1LiveImage, sx - i, sy, Graphics.TOP | Graphics.LEFT);
                    }
                    else if (enemyData[i1] == 101)
                    {
                        graphics.setClip(sx, sy, 15, 20);
                        // The last entry is never shown, because the animation ends when the index
                        // reaches length - 1.
                        i = drawW * liveFrames[enemy1Frame[i1 / 7]];
                        graphics.drawImage(enemy1LiveImage, sx - i, sy, Graphics.TOP | Graphics.LEFT);
                        enemy1Frame[i1 / 7]++;
                        if (enemy1Frame[i1 / 7] >= liveFrames.length - 1)
                        {
                            enemy1Frame[i1 / 7] = 0;
                            enemyData[i1] = 4;
                            return;
                        }

                    }
                    else if (enemyData[i1] == 103)
                    {
                        // The rescue flag is set on every draw of a dying enemy1 and is cleared
                        // only by onSoftKey.
                        rescueDone = true;
                        graphics.setClip(sx, sy, 15, 20);
                        i = drawW * dieFrames[enemy1DieFrame[i1 / 7]];
                        graphics.drawImage(enemy1DieImage, sx - i, sy, Graphics.TOP | Graphics.LEFT);
                        enemy1DieFrame[i1 / 7]++;
                        if (enemy1DieFrame[i1 / 7] >= dieFrames.length - 1)
                        {
                            enemy1DieFrame[i1 / 7] = 0;
                            enemyData[i1] = -1;
                            return;
                        }

                    }
                    else if (enemyData[i1] == 104)
                    {
                        graphics.setClip(sx, sy, 21, 20);
                        i = 21 * attackFrames1[enemy1AttackFrame[i1 / 7]];
                        graphics.drawImage(enemy1AttackImage, sx - i, sy, Graphics.TOP | Graphics.LEFT);
                        enemy1AttackFrame[i1 / 7]++;
                        if (enemy1AttackFrame[i1 / 7] >= attackFrames1.length - 1)
                        {
                            enemy1AttackFrame[i1 / 7] = 0;
                            enemyData[i1] = 2;
                            return;
                        }
                    }
                    else if (enemyData[i1] == 105)
                    { // mirrored attack
                        graphics.setClip(sx, sy, 21, 20);
                        i = 21 * attackFrames1[enemy1AttackFrame[i1 / 7]];
                        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
                        dg.drawImage(enemy1AttackImage, sx - i, sy, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                        enemy1AttackFrame[i1 / 7]++;
                        if (enemy1AttackFrame[i1 / 7] >= attackFrames1.length - 1)
                        {
                            enemy1AttackFrame[i1 / 7] = 0;
                            enemyData[i1] = 3;
                            return;
                        }

                    }
                    else
                    {
                        DirectGraphics dg;
                        int sourceIndex = 0;
                        int transform = 0;
                        // Walking right (state 3) draws frames 2 and 3 mirrored. The other states
                        // use the stored frame as it is.
                        if (enemyData[i1] == 3)
                        {
                            transform = DirectGraphics.FLIP_HORIZONTAL;
                            if (enemyData[i1 + 3] == 0)
                            {
                                sourceIndex = 2;
                            }
                            else if (enemyData[i1 + 3] == 1)
                            {
                                sourceIndex = 3;
                            }
                        }
                        else
                        {
                            sourceIndex = enemyData[i1 + 3];
                        }
                        graphics.setClip(sx, sy, drawW, drawH);
                        // start attacking when the player is close
                        if (sx - playerScreenX < 9 && sx - playerScreenX > 0)
                        {
                            // sx - playerScreenX from 1 to 8 means the player is up to 8 px left
                            // of the enemy, giving the unmirrored attack 104; the reverse case
                            // gives the mirrored 105.
                            enemyData[i1] = 104;
                        }
                        else if (playerScreenX - sx < 9 && playerScreenX - sx > 0)
                        {
                            enemyData[i1] = 105;
                        }
                        dg = DirectUtils.getDirectGraphics(graphics);
                        i = drawW * sourceIndex;
                        dg.drawImage(enemyImage, sx - i, sy, Graphics.TOP | Graphics.LEFT, transform);
                    }
                }
                if (enemyData[i1 + 5] > 0 || enemyData[i1 + 4] <= 0)
                {
                    sx = (enemyData[i1 + 1] >> 4) - cameraX;
                    sy = (enemyData[i1 + 2] >> 4) - cameraY;
                    if (enemyData[i1 + 5] > 700)
                    {
                        drawSparks(graphics, sx - 3, sy + 3, drawW + 6, drawH + 6, 3, 1);
                    }
                    else
                    {
                        drawSparks(graphics, sx - 3, sy + 3, drawW + 6, drawH + 6, 3, 0);
                    }
                }
            }
        }
    }

    private Image enemy1LiveImage = null;
    private Image enemy1AttackImage = null;
    private Image enemy1DieImage = null;
    private Image enemy2LiveImage = null;
    private Image enemy2AttackImage = null;
    private Image enemy2DieImage = null;
    /**
     * Animation positions for enemy2, indexed by record offset / 8, with the same seven-record
     * limit.
     */
    private int[] enemy2Frame = new int[7];
    private int[] enemy2DieIndex = new int[7];
    private int[] enemy2AttackIndex = new int[7];

    /**
     * The same as drawEnemies1 for enemy2, with stride 8 and attack frames 27 and 26 px wide.
     * State 4 draws unmirrored, and every other walking state is mirrored, with frames 3 and 4
     * mapped to 2 and 3.
     */
    private void drawEnemies2(Graphics graphics, Image enemyImage, short[] enemyData, int stride, int drawW, int drawH)
    {
        int i = 0;
        int sx = 0;
        int sy = 0;
        for (int i1 = 0; i1 < enemyData.length; i1 += stride)
        {
            if (enemyData[i1] > 0)
            {
                sx = (enemyData[i1 + 1] >> 4) - cameraX;
                sy = (enemyData[i1 + 2] >> 4) - cameraY - drawH;
                if (sx + drawW >= 0 && sy + drawH >= 0 && sx < 128 && sy < 128)
                {
                    if (enemyData[i1] == 100)
                    {
                        int deltaX = enemyData[i1 + 1] - playerX;
                        int deltaY = enemyData[i1 + 2] - playerY;
                        if (deltaX > -780 && deltaX < 780 && deltaY > -200 && deltaY < 200)
                        {
                            enemyData[i1] = 101;
                            enemy2Frame[i1 / 8] = 0;
                            return;
                        }
                        graphics.setClip(sx, sy, 15, 20);
                        i = drawW * 0;
                        graphics.drawImage(enemy2LiveImage, sx - i, sy, Graphics.TOP | Graphics.LEFT);
                    }
                    else if (enemyData[i1] == 101)
                    {
                        graphics.setClip(sx, sy, 15, 20);
                        i = 15 * liveFrames[enemy2Frame[i1 / 8]];
                        graphics.drawImage(enemy2LiveImage, sx - i, sy, Graphics.TOP | Graphics.LEFT);
                        enemy2Frame[i1 / 8]++;
                        if (enemy2Frame[i1 / 8] >= liveFrames.length - 1)
                        {
                            enemy2Frame[i1 / 8] = 0;
                            enemyData[i1] = 4;
                            return;
                        }

                    }
                    else if (enemyData[i1] == 103)
                    {
                        graphics.setClip(sx, sy, 15, 20);
                        i = drawW * dieFrames[enemy2DieIndex[i1 / 8]];
                        graphics.drawImage(enemy2DieImage, sx - i, sy, Graphics.TOP | Graphics.LEFT);
                        enemy2DieIndex[i1 / 8]++;
                        if (enemy2DieIndex[i1 / 8] >= dieFrames.length - 1)
                        {
                            enemy2DieIndex[i1 / 8] = 0;
                            enemyData[i1] = -1;
                            return;
                        }

                    }
                    else if (enemyData[i1] == 104)
                    {
                        graphics.setClip(sx, sy, 27, 20);
                        i = 27 * attackFrames2[enemy2AttackIndex[i1 / 8]];
                        graphics.drawImage(enemy2AttackImage, sx - i, sy, Graphics.TOP | Graphics.LEFT);
                        enemy2AttackIndex[i1 / 8]++;
                        if (enemy2AttackIndex[i1 / 8] >= attackFrames2.length - 1)
                        {
                            enemy2AttackIndex[i1 / 8] = 0;
                            enemyData[i1] = 2;
                            return;
                        }
                    }
                    else if (enemyData[i1] == 105)
                    { // mirrored attack
                        graphics.setClip(sx, sy, 26, 20);
                        i = 26 * attackFrames2[enemy2AttackIndex[i1 / 8]];
                        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
                        dg.drawImage(enemy2AttackImage, sx - i, sy, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                        enemy2AttackIndex[i1 / 8]++;
                        if (enemy2AttackIndex[i1 / 8] >= attackFrames2.length - 1)
                        {
                            enemy2AttackIndex[i1 / 8] = 0;
                            enemyData[i1] = 3;
                            return;
                        }

                    }
                    else
                    {
                        DirectGraphics dg;
                        int transform = 0;
                        int sourceIndex = 0;
                        if (enemyData[i1] == 4)
                        {
                            transform = 0;
                            sourceIndex = enemyData[i1 + 3];
                        }
                        else
                        {
                            transform = DirectGraphics.FLIP_HORIZONTAL;
                            if (enemyData[i1 + 3] == 3)
                            {
                                sourceIndex = 2;
                            }
                            else if (enemyData[i1 + 3] == 4)
                            {
                                sourceIndex = 3;
                            }
                        }
                        graphics.setClip(sx, sy, drawW, drawH);
                        // start attacking when the player is close
                        if (sx - playerScreenX < 9 && sx - playerScreenX > 0)
                        {
                            enemyData[i1] = 104;
                        }
                        else if (playerScreenX - sx < 9 && playerScreenX - sx > 0)
                        {
                            enemyData[i1] = 105;
                        }
                        dg = DirectUtils.getDirectGraphics(graphics);
                        dg.drawImage(enemyImage, sx - drawW * sourceIndex, sy, Graphics.TOP | Graphics.LEFT, transform);
                    }
                }
                if (enemyData[i1 + 5] > 0 || enemyData[i1 + 4] <= 0)
                {
                    sx = (enemyData[i1 + 1] >> 4) - cameraX;
                    sy = (enemyData[i1 + 2] >> 4) - cameraY;
                    if (enemyData[i1 + 5] > 700)
                    {
                        drawSparks(graphics, sx - 3, sy + 3, drawW + 6, drawH + 6, 3, 1);
                    }
                    else
                    {
                        drawSparks(graphics, sx - 3, sy + 3, drawW + 6, drawH + 6, 3, 0);
                    }
                }
            }
        }
    }

    /**
     * Scatters count small frames inside a (w - 8) by (h - 7) area that extends up from (x, y), at
     * least 1 by 1. Type 0 uses frames 7 to 9 and type 1 frames 10 to 12. Example: drawW 16 and
     * drawH 20, each plus 6, give a 14 by 19 area.
     */
    private void drawSparks(Graphics graphics, int x, int y, int w, int h, int count, int type)
    {
        if (type == 0)
        {
            w -= 8;
            h -= 7;
        }
        else
        {
            w -= 8;
            h -= 7;
        }
        if (w <= 0)
        {
            w = 1;
        }
        if (h <= 0)
        {
            h = 1;
        }
        for (int i = 0; i < count; ++i)
        {
            int dx = random.nextInt() % w;
            if (dx < 0)
            {
                dx = -dx;
            }
            int dy = random.nextInt() % h;
            if (dy > 0)
            {
                dy = -dy;
            }
            int frame = random.nextInt() % 3;
            if (frame < 0)
            {
                frame = -frame;
            }
            drawSpriteFrame(graphics, x + dx, y + dy, 7 + type * 3 + frame);
        }
    }

    public final boolean isPlaying()
    {
        return playing;
    }

    public final boolean isGameOver()
    {
        return gameOver;
    }

    /**
     * Cuts count tiles from a sheet by drawing the whole image into each tile, shifted by a
     * growing negative offset. offset % width gives the column shift and offset / width the row,
     * both negative. Example: with a 120-px sheet, tile 11 uses offset -132, which means x -12 and
     * y -12, column 1 of row 1.
     */
    private Image[] splitTiles(Image image, int offsetX, int count, int tileWidth, int tileHeight)
    {
        Image[] tiles = new Image[count];
        int i = 0;
        while (i < count)
        {
            tiles[i] = Image.createImage(tileWidth, tileHeight);
            int tx = offsetX % image.getWidth();
            int ty = offsetX / image.getWidth() * tileHeight;
            tiles[i].getGraphics().drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
            ++i;
            offsetX -= tileWidth;
        }
        return tiles;
    }

    /**
     * 44 tiles of 12 by 12 px from tiles.png, numbered as the map's tile ids.
     */
    public final Image[] loadTileImages() throws Exception
    {
        Image image = Image.createImage("/tiles.png");
        return splitTiles(image, 0, 44, MAP_CELL_WIDTH, MAP_CELL_HEIGHT);
    }

    /**
     * Writes one record: a flag, then, only past the first stage, the stage, spawn cell, the four
     * pickup tables, maxHearts, keyCount and the six weapon flags. Hearts left and level object
     * states are not stored, and loadGame gives full hearts. The first save adds record 1, and
     * later saves replace it.
     */
    private void saveGame()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("lost", true);
            byte[] data = null;
            ByteArrayOutputStream bout = null;
            try
            {
                bout = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bout);
                // At firstStage or below only false is written, so a new game replaces any old
                // save on the next tick.
                boolean hasGame = stage > firstStage;
                out.writeBoolean(hasGame);
                if (hasGame)
                {
                    out.writeByte(stage);
                    out.writeByte(spawnX);
                    out.writeByte(spawnY);
                    writeMatrix(out, refillTiles);
                    writeMatrix(out, keyTiles);
                    writeMatrix(out, heartTiles);
                    writeMatrix(out, weaponTiles);
                    out.writeByte(maxHearts);
                    out.writeByte(keyCount);
                    for (int i = 0; i < weaponUnlocked.length; ++i)
                    {
                        out.writeBoolean(weaponUnlocked[i]);
                    }
                }
                data = bout.toByteArray();
            }
            catch (Exception e)
            {
                if (bout != null)
                {
                    bout.close();
                }
                bout = null;
            }
            finally
            {
                if (bout != null)
                {
                    bout.close();
                }
            }
            // The store holds a single record, so record 1 is always the one that is read and
            // replaced.
            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(data, 0, data.length);
            }
            else
            {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reads the record in the order saveGame wrote it. A stored game sets playing so isPlaying
     * reports it, and restartPending makes the next resume load that stage.
     */
    private void loadGame()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("lost", true);
            if (rs.getNumRecords() != 0)
            {
                byte[] data = rs.getRecord(1);
                DataInputStream in = null;
                try
                {
                    in = new DataInputStream(new ByteArrayInputStream(data));
                    boolean hasGame = in.readBoolean();
                    if (hasGame)
                    {
                        playing = true;
                        gameOver = false;
                        stage = in.readByte();
                        spawnX = in.readByte();
                        spawnY = in.readByte();
                        refillTiles = readMatrix(in);
                        keyTiles = readMatrix(in);
                        heartTiles = readMatrix(in);
                        weaponTiles = readMatrix(in);
                        maxHearts = in.readByte();
                        // Hearts are not saved, so a continued game always starts full.
                        heartsLeft = maxHearts;
                        keyCount = in.readByte();
                        for (int i = 0; i < weaponUnlocked.length; ++i)
                        {
                            weaponUnlocked[i] = in.readBoolean();
                        }
                    }
                }
                catch (Exception e)
                {
                    if (in != null)
                    {
                        in.close();
                    }
                    in = null;
                }
                finally
                {
                    if (in != null)
                    {
                        in.close();
                    }
                }
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The row count and each row length are written as single bytes, and readMatrix reads them
     * back signed, so both must stay at or below 127.
     */
    private void writeMatrix(DataOutputStream out, byte[][] matrix) throws Exception
    {
        out.writeByte(matrix.length);
        for (int i = 0; i < matrix.length; ++i)
        {
            out.writeByte(matrix[i].length);
            for (int j = 0; j < matrix[i].length; ++j)
            {
                out.writeByte(matrix[i][j]);
            }
        }
    }

    /**
     * Inverse of writeMatrix: a row count, then each row's length and bytes.
     */
    private byte[][] readMatrix(DataInputStream in) throws Exception
    {
        int rows = in.readByte();
        byte[][] matrix = new byte[rows][];
        for (int i = 0; i < matrix.length; ++i)
        {
            matrix[i] = new byte[in.readByte()];
            for (int j = 0; j < matrix[i].length; ++j)
            {
                matrix[i][j] = in.readByte();
            }
        }
        return matrix;
    }

    /**
     * Pay-gate state shared statically. inDialog shows the prompt and sends keys to onSoftKey, and
     * payStage is the gate being asked, 1 to 3.
     */
    static boolean inDialog = false;
    static byte payStage = 0;
    /**
     * Ring buffer of the last 32 key digits for the cheat matcher. keyHistoryIndex is where the
     * next digit goes.
     */
    private int[] keyHistory;
    private boolean cheatUnlocked;
    /**
     * Digit sequences matched in onKeyPress. The index of the matching code picks the effect
     * there.
     */
    private int[][] cheatCodes = {{7, 7, 7, 7, 2, 8, 8, 8, 3, 3, 9, 4, 4, 2, 5, 5, 5, 3, 3, 7, 7, 7, 7}, {2, 2, 3, 3, 2, 6, 6, 3, 3, 8, 8, 7}, {3, 3, 3, 7, 7, 7, 6, 6, 6, 4, 4, 3, 3, 7, 7, 7}, {5, 5, 5, 8, 8, 5, 5, 3, 3}, {2, 2, 5, 5, 5, 2, 2, 2, 2, 5, 5, 7, 7, 7, 7, 6, 6, 6, 8, 8, 5, 5, 5}, {7, 7, 7, 7, 9, 3, 3, 3, 3, 8, 5, 5, 5, 6, 6, 6, 8, 8, 8, 3, 3}, {7, 4, 5, 7}};

    /**
     * True when a gate at or above checkPayStage is paid, taken from the cached paidStage or from
     * the first byte of record 1 in the paypoint store. A store error counts as unpaid.
     */
    public final boolean hasPaid(int checkPayStage)
    {
        try
        {
            if (paidStage >= checkPayStage)
            {
                return true;
            }

            RecordStore rs = RecordStore.openRecordStore("paypoint", true);
            if (rs.getNumRecords() > 0)
            {
                byte[] data = rs.getRecord(1);
                if (data != null && data[0] >= checkPayStage)
                {
                    paidStage = checkPayStage;
                    return true;
                }
            }
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
        }
        return false;
    }

    /**
     * Answers the pay prompt. -7 declines and ends the game. -6 and -5 send the message: on
     * success they close the prompt and store the stage, otherwise they end the game the same way
     * as declining.
     */
    public final void onSoftKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                payStage = 0;
                inDialog = false;
                playing = false;
                gameOver = true;
                rescueDone = false;
                GameScreen2.toggleVisible = false;
                break;
            case -6:
            case -5:
                if (sendSms("12345", "PAYMENT_CODE") == 1)
                {
                    inDialog = false;
                    savePaidStage(payStage);
                    return;
                }
                payStage = 0;
                inDialog = false;
                playing = false;
                gameOver = true;
                rescueDone = false;
                GameScreen2.toggleVisible = false;
                return;
            default:
                break;
        }
    }

    /**
     * Keeps a single byte in record 1 of the paypoint store, adding the record the first time.
     */
    public static final void savePaidStage(byte b)
    {
        byte[] data;
        try
        {
            RecordStore rs = RecordStore.openRecordStore("paypoint", true);
            data = new byte[1];
            data[0] = b;
            if (rs.getNumRecords() <= 0)
            {
                rs.addRecord(data, 0, 1);
            }
            else
            {
                rs.setRecord(1, data, 0, 1);
            }
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
        }
    }

    /**
     * Highest gate known to be paid in this session. sendSms and hasPaid update it.
     */
    static int paidStage = 0;

    /**
     * Line length in characters for the wrapping in drawMessage.
     */
    static int charsPerLine = 9;

    int dialogWidth = 128;
    int dialogHeight = 128;
    int dialogTop = 10;

    /**
     * Prompt texts, one per pay stage, chosen by payStage - 1.
     */
    String[] messages = {"\u6b32\u77e5\u79e6\u7687\u8ff7\u5bab\u5982\u4f55\u95ef\u51fa\uff1f\u70b9\u51fb\u786e\u5b9a1.5\u5143\u5373\u53ef\u7ee7\u7eed\u6e38\u620f",
        "\u6b32\u77e5\u4e3b\u89d2\u600e\u4e48\u6551\u51fa\u540c\u4f34\uff1f\u70b9\u51fb\u786e\u5b9a1.5\u5143\u5373\u77e5",
        "\u6b32\u77e5\u79e6\u7687\u8ff7\u5bab\u5982\u4f55\u95ef\u51fa\uff0c\u70b9\u51fb\u786e\u5b9a1.5\u5143\u5373\u73a9\u81f3\u901a\u5173"};

    private static MessageConnection smsConnection;

    public final void drawMessage(Graphics graphics, int messageIndex)
    {
        graphics.setClip(0, 0, dialogWidth, dialogHeight);

        if (messageIndex - 1 < messages.length)
        {
            int charCount = messages[messageIndex - 1].length();
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, dialogTop, dialogWidth, 20 * (charCount / charsPerLine + 1));
            graphics.setColor(255, 255, 255);
            int pos = 0;
            int line = 0;

            while (pos < charCount)
            {
                int substringLength;
                if (charCount - pos > charsPerLine)
                {
                    substringLength = charsPerLine;
                }
                else
                {
                    substringLength = charCount - pos;
                }
                graphics.drawString(messages[messageIndex - 1].substring(pos, pos + substringLength), dialogWidth >> 1, dialogTop + 4 + line * 20, Graphics.TOP | Graphics.HCENTER);
                pos += charsPerLine;
                ++line;
            }
        }
        // draw Commands in bottom of the screen
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, dialogHeight - 20, dialogWidth, 20);
        graphics.setColor(255, 255, 255);
        graphics.drawString("\u786e\u5b9a\u53d1\u9001", 0, dialogHeight, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("\u4e0d\u53d1\u9001", dialogWidth, dialogHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Sends text to addr through a Wireless Messaging API connection. It returns 1 and records
     * payStage as paid once send returns, and 0 on IOException; other exceptions are not caught
     * here.
     */
    public static final int sendSms(String addr, String text)
    {
        try
        {
            smsConnection = (MessageConnection) Connector.open("sms://" + addr);
            TextMessage textMessage = (TextMessage) smsConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setPayloadText(text);
            smsConnection.send(textMessage);
            smsConnection.close();
        }
        catch (IOException e)
        {
            return 0;
        }
        paidStage = payStage;
        return 1;
    }

    /**
     * While the prompt is up, every key goes to onSoftKey and the game sees none. Otherwise the
     * key goes on to GameScreen's handling.
     */
    protected final void keyPressed(int keyCode)
    {
        if (inDialog)
        {
            onSoftKey(keyCode);
            return;
        }
        super.keyPressed(keyCode);
    }
}

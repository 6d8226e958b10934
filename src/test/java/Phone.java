import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The phone that tests play on: MicroEmulator with no window, as org.microemu.app.Headless sets it
 * up, running the real GameMIDlet with the billing stand-in plugged in. Keys go in through the
 * phone's buttons, as clicks on them in the emulator's window send them; the screen comes out of
 * its repaints.
 * Each start loads the game's classes anew, so a restart is a fresh run on the same record stores.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, DOWN = -2;

    private static Common emulator;
    /** The phone the emulator's repaints go to: the one started last. */
    private static volatile Phone active;

    private volatile BufferedImage screen;
    /** The colours the middle of the screen has shown, each change once. */
    final java.util.List<Integer> middle = new java.util.concurrent.CopyOnWriteArrayList<Integer>();

    private Phone() throws Exception {
        if (emulator == null) {
            Headless headless = new Headless();
            emulator = (Common) field(Headless.class, "emulator").get(headless);
            Object context = field(Headless.class, "context").get(headless);
            ((org.microemu.EmulatorContext) context).getDisplayComponent().addDisplayRepaintListener(image -> {
                if (active != null) active.painted((BufferedImage) ((J2SEMutableImage) image).getImage());
            });
        }
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--impl", "SmsBilling", "GameMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                org.microemu.device.j2se.J2SEDevice.class);
        emulator.setRecordStoreManager(new org.microemu.util.MemoryRecordStoreManager());
        active = this;
    }

    /** The emulator paints every frame into the same image, so the screen kept is a copy. */
    private void painted(BufferedImage image) {
        screen = new BufferedImage(image.getColorModel(), image.copyData(null), image.isAlphaPremultiplied(), null);
        int rgb = image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xFFFFFF;
        if (middle.isEmpty() || middle.get(middle.size() - 1) != rgb) middle.add(rgb);
    }

    /** Switches the phone on with empty record stores, without starting the game. */
    static Phone on() throws Exception { return new Phone(); }

    /** Switches the phone on with empty record stores and starts the game. */
    static Phone start() throws Exception {
        Phone phone = new Phone();
        phone.launch();
        return phone;
    }

    /** Starts the game again, on the record stores the last run left. */
    void launch() throws Exception {
        emulator.initMIDlet(true);
        waitFor("the title screen", () -> current() != null && current().getClass().getName().equals("MenuScreen"));
    }

    /** Quits from the command list, waits for the game to end, starts it again and opens the list. */
    void restart() throws Exception {
        final Object quitting = midlet();
        choose("退出");
        waitFor("the game thread to end", () -> !((Thread) get(quitting, "gameThread")).isAlive());
        launch();
        tap('5');
        waitFor("the command list", () -> current() instanceof javax.microedition.lcdui.List);
    }

    MIDlet midlet() { return MIDletBridge.getCurrentMIDlet(); }

    Displayable current() {
        MIDlet m = midlet();
        return m == null ? null : Display.getDisplay(m).getCurrent();
    }

    /** Presses the phone's button with that key code, as a click on it in the emulator's window. */
    void press(int key) { input().buttonPressed(button(key), key > 0 ? (char) key : '\0'); }

    void release(int key) { input().buttonReleased(button(key), key > 0 ? (char) key : '\0'); }

    private static J2SEInputMethod input() { return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod(); }

    private static J2SEButton button(int key) {
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) b).getKeyCode() == key) return (J2SEButton) b;
        }
        throw new AssertionError("no button sends " + key);
    }

    void tap(int key) throws InterruptedException {
        press(key);
        Thread.sleep(60);
        release(key);
        Thread.sleep(60);
    }

    /** Presses a key, holds it for the given time and lets go. */
    void hold(int key, long millis) throws InterruptedException {
        press(key);
        Thread.sleep(millis);
        release(key);
    }

    void type(String keys) throws InterruptedException {
        for (char c : keys.toCharArray()) tap(c);
    }

    /** Opens the command list with the left soft key and picks the entry with that label. */
    void choose(String label) throws Exception {
        if (!(current() instanceof javax.microedition.lcdui.List)) tap(LEFT_SOFT);
        waitFor("the command list", () -> current() instanceof javax.microedition.lcdui.List);
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        int index = labels().indexOf(label);
        if (index < 0) throw new AssertionError(label + " is not in " + labels());
        while (list.getSelectedIndex() < index) tap(DOWN);
        tap(SELECT);
    }

    java.util.List<String> labels() {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        java.util.List<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) labels.add(list.getString(i));
        return labels;
    }

    BufferedImage screen() { return screen; }

    /** The colour of pixel (x, y) of the game's 128x128 view, which sits in the middle of the screen. */
    static int view(BufferedImage screen, int x, int y) {
        return screen.getRGB((screen.getWidth() - 128) / 2 + x, (screen.getHeight() - 128) / 2 + y) & 0xFFFFFF;
    }

    /** The game screen, GameScreen3. */
    Object world() { return get(midlet(), "world"); }

    Object game(String name) { return get(world(), name); }

    int gameInt(String name) { return ((Number) game(name)).intValue(); }

    void setGame(String name, Object value) throws Exception { field(world().getClass(), name).set(world(), value); }

    /** Chooses New game and waits for play on level 2. */
    void newGame() throws Exception {
        choose("新游戏");
        waitFor("play", () -> current() == world() && gameInt("gameState") == 1);
    }

    /** Puts the player on the floor of row floorRow, in column cellX of the map. */
    void placeAt(int cellX, int floorRow) throws Exception {
        setGame("playerX", cellX * 12 << 4);
        setGame("playerY", floorRow * 12 << 4);
    }

    int cellX() { return ((gameInt("playerX") >> 4) + 5) / 12; }

    /** Waits for a dialog and pages through it with the 0 key, which does nothing in play. */
    void readDialog() throws Exception {
        waitFor("a dialog", () -> gameInt("gameState") == 6);
        while (gameInt("gameState") == 6) {
            Thread.sleep(350);
            tap('0');
        }
    }

    /** A static field of one of the game's classes, as this run loaded it. */
    Object statics(String className, String name) throws Exception {
        return field(midlet().getClass().getClassLoader().loadClass(className), name).get(null);
    }

    Object call(Object target, String method) throws Exception {
        Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) { }
        }
        throw new NoSuchFieldException(name);
    }

    interface Condition { boolean holds() throws Exception; }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Ends the game as the platform does when the phone closes it. */
    void off() throws Exception {
        if (midlet() != null) MIDletBridge.getMIDletAccess().destroyApp(true);
    }
}

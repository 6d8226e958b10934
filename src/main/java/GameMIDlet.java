/*
 * Loads the string table for the device locale, builds the menu and game screens, and starts a
 * thread that runs one frame of the current screen per loop pass. screenState picks the screen (0
 * menu, 1 game). pendingAction (-1 none, 0 menu, 1 game) is set by requestGame or by the loop
 * itself, and processPendingAction consumes it on the loop thread, so screen switches happen
 * between frames. exitRequested and paused end the loop, and destroyApp sets joining and waits for
 * the thread. All setup, including starting the thread, happens in the constructor; startApp does
 * nothing.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

    private Display display;
    private GameScreen3 world;
    private MenuScreen menu;
    /**
     * True until showGame first runs; while it is set, a restart does not call world.stop first.
     */
    private boolean firstRun;
    /**
     * -1 until set up, then 0 while the menu is current and 1 while the game is.
     */
    private int screenState;
    private boolean exitRequested;
    private boolean stopped;
    private boolean restartGame;
    private Thread gameThread;
    /**
     * Static so getMenuString can read it without an instance; the constructor fills it, so both
     * getters need the constructor to have run.
     */
    private static String[] strings;
    /**
     * -1 means no request, 0 asks for the menu and 1 for the game; processPendingAction clears it
     * before acting.
     */
    private int pendingAction;
    private boolean joining;
    /**
     * Set by pauseApp; it ends the loop, after which run pauses the current screen.
     */
    private boolean paused;

    public final String getString(int idx) { return strings[idx]; }

    /**
     * Menu strings start at index 20, so idx 3 reads strings[23].
     */
    public static final String getMenuString(int idx) { return strings[20+idx]; }

    public GameMIDlet() {
        firstRun = true;
        screenState = -1;
        exitRequested = false;
        stopped = false;
        pendingAction = -1;
        joining = false;
        paused = false;
        try {
            String locale = null;
            try {
                // If the property is missing, length() throws, the catch leaves locale null, and
                // the "/de" resource is used.
                locale = System.getProperty("microedition.locale");
                // Keeps only the language code, so "en-US" becomes "en" and the resource "/en" is
                // tried.
                if (locale.length() > 2) locale = locale.substring(0, 2);
            } catch (Exception e) { }
            String localePath;
            if (locale != null) {
                localePath = "/" + locale.toLowerCase();
            } else {
                localePath = "/de";
            }
            InputStream is = getClass().getResourceAsStream(localePath);
            // Falls back to "/ch.lang"; if that is also missing, the reads below fail and the
            // catch destroys the MIDlet.
            if (is == null) is = getClass().getResourceAsStream("/ch.lang");
            DataInputStream dis = new DataInputStream(is);
            // The count is a signed byte, so a table holds at most 127 strings; a larger value
            // gives a negative size and the array creation throws.
            int count = dis.readByte();
            strings = new String[count];
            for (int i = 0; i < strings.length; i++) {
                // Each entry is in DataInput's UTF form: a two-byte length followed by modified
                // UTF-8 bytes.
                strings[i] = dis.readUTF();
            }
            is.close();
            // Shown in a Form by the menu's help command.
            String helpText = "\u6e38\u620f\u64cd\u4f5c:\n\u5de6\u952e\uff1a\u547c\u51fa\u83dc\u5355\n\u53f3\u952e\uff1a\u6682\u505c\n1\u53f7\u952e\uff1a\u5411\u5de6\u8df3\n3\u53f7\u952e\uff1a\u5411\u53f3\u8df3\n2\u53f7\u952e/\u4e0a\u65b9\u5411\u952e\uff1a\u5411\u4e0a\u8df3\n4\u53f7\u952e/\u5de6\u65b9\u5411\u952e\uff1a\u5411\u5de6\u79fb\u52a8\n6\u53f7\u952e/\u53f3\u65b9\u5411\u952e\uff1a\u5411\u53f3\u79fb\u52a8\n5\u53f7\u952e/\u786e\u5b9a\uff1a\u6295\u63b7\u98de\u9556\n8\u53f7\u952e\uff1a\u5728\u6d1e\u7a74\u53e3\u6309\u4e0b\uff0c\u53ef\u4ee5\u5207\u6362\u5230\u4e0b\u4e00\u5173\n*\u952e/#\u952e\uff1a\u5207\u6362\u9053\u5177\n\n\n\u6e38\u620f\u7b80\u4ecb:\n\u516c\u51432***\u5e74\uff0c\u4e24\u4f4d\u8003\u53e4\u5b66\u5bb6\u6df1\u5165\u79e6\u59cb\u7687\u9675\u3002\u4f46\u662f\u88ab\u673a\u5173\u6697\u7b97\u3002\u73a9\u5bb6\u64cd\u4f5c\u7684\u4e3b\u89d2\u8981\u8425\u6551\u5176\u4ed6\u961f\u5458\u5e76\u9003\u51fa\u7687\u9675\uff0c\u5e76\u63a2\u7d22\u80cc\u540e\u7684\u9634\u8c0b\u3002\n\n";
            display = Display.getDisplay(this);
            menu = new MenuScreen();
            menu.setMidlet(this);
            menu.setHelpText(helpText);
            // menu is initialized twice: here with null, and again below once world exists and has
            // been initialized.
            menu.initialize(null);
            menu.setCommandListener(menu);
            GameListener gl = new GameListener();
            world = new GameScreen3();
            world.setMidlet(this);
            menu.setGameView(world);
            world.initialize(gl);
            // Both screens send their commands to the menu's commandAction.
            world.setCommandListener(menu);
            menu.initialize(world);
            // Ties the toggle command's visibility to world.isPlaying().
            GameScreen2.setToggleVisible(world.isPlaying());
        } catch (Exception e) {
            e.printStackTrace();
            notifyDestroyed();
        }
        try {
            joining = false;
            paused = false;
            stopped = false;
            if (firstRun) {
                menu.start();
                VibraControl.flashLights();
                // On the first run the menu is shown with no pending request.
                display.setCurrent(menu);
                pendingAction = -1;
                screenState = 0;
            } else {
                if (screenState == 0) menu.resume();
                else world.resume();
            }
            gameThread = new Thread(this);
            gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            notifyDestroyed();
        }
    }

    public final void startApp() { }

    /**
     * run sees this after the current frame, leaves its loop and pauses the current screen.
     */
    public final void pauseApp() { paused = true; }

    public final void destroyApp(boolean unconditional) {
        // joining tells run not to call notifyDestroyed, since the platform is already destroying
        // the MIDlet. It is set before exitRequested, which the loop may see at once. Without it,
        // join could wait on a thread that calls back into the lifecycle.
        joining = true;
        exitRequested = true;
        try {
            if (gameThread != null) {
                // Blocks until run has stopped the current screen and returned.
                gameThread.join();
            }
        } catch (Exception e) { }
    }

    /**
     * The menu's play and toggle commands call this; showGame reads restartGame later on the loop
     * thread.
     */
    public final void requestGame(boolean restart) {
        restartGame = restart;
        pendingAction = 1;
    }

    private void showMenu() {
        // Does nothing if the menu is already current.
        if (screenState == 0) return;
        screenState = 0;
        // A finished game is stopped, and an unfinished one is paused unless it is already paused;
        // in each case the toggle command follows world.isPlaying().
        if (world.isGameOver() && !world.isPlaying()) {
            world.stop();
            GameScreen2.setToggleVisible(world.isPlaying());
        } else {
            if (!world.isPaused()) {
                world.pause();
                GameScreen2.setToggleVisible(world.isPlaying());
            } else {
                GameScreen2.setToggleVisible(world.isPlaying());
            }
        }
        // The menu restarts its state and timer before it becomes the current Displayable.
        menu.start();
        menu.resetTimer();
        display.setCurrent(menu);
    }

    private void processPendingAction() {
        // The request is cleared before dispatch, so one made while switching is kept for a later
        // frame.
        int action = pendingAction;
        pendingAction = -1;
        switch (action) {
            case 0:
                showMenu();
                break;
            case 1:
                showGame();
                break;
        }
    }

    /**
     * run sees this at the end of the current frame, stops the current screen and calls
     * notifyDestroyed unless destroyApp is waiting.
     */
    public final void requestExit() { exitRequested = true; }

    /**
     * If restartGame is false, a finished game is started anew and an unfinished one is
     * resumed. If it is true, the game always restarts; a running game is stopped first unless
     * this is the first run.
     */
    private void showGame() {
        // The toggle command is shown whenever the game screen is current.
        GameScreen2.setToggleVisible(true);
        menu.stop();
        screenState = 1;
        if (!restartGame) {
            if (world.isGameOver()) {
                world.start();
            } else {
                world.resume();
            }
            display.setCurrent(world);
        } else {
            if (!world.isGameOver() && !firstRun) world.stop();
            world.repaint();
            world.start();
            display.setCurrent(world);
        }
        firstRun = false;
    }

    /**
     * wasPlaying holds the last seen isPlaying value. It is used to update the toggle
     * command only when that value changes.
     */
    public final void run() {
        boolean wasPlaying = world.isPlaying();
        // Each pass runs one frame of the current screen, until exit or pause.
        while (!stopped && !paused) {
            boolean switched = false;
            if (screenState == 0) {
                menu.runFrame();
                // A finished menu asks for the game unless a request is already pending.
                if (menu.isFinished() && pendingAction == -1) {
                    pendingAction = 1;
                    switched = true;
                }
            } else if (screenState == 1) {
                world.runFrame();
                // When the game ends the loop asks for the menu, again without overriding a
                // pending request.
                if (world.isGameOver() && pendingAction == -1) {
                    pendingAction = 0;
                    switched = true;
                }
            }
            if (switched || pendingAction != -1) {
                processPendingAction();
            } else {
                // The toggle command is synced with a change in isPlaying only on frames with no
                // switch.
                if (wasPlaying != world.isPlaying()) {
                    wasPlaying = world.isPlaying();
                    GameScreen2.setToggleVisible(wasPlaying);
                }
            }
            // Exit is handled after the frame, so that frame's screen switch has already taken
            // place.
            if (exitRequested) {
                if (screenState == 0) menu.stop();
                else world.stop();
                stopped = true;
            }
        }
        if (stopped) {
            // Both screens get a last onTick call before the MIDlet ends.
            world.onTick();
            menu.onTick();
            if (!joining) notifyDestroyed();
        }
        if (paused) {
            // On pause, the current screen is paused and the thread ends.
            if (screenState == 0) menu.pause();
            else world.pause();
        }
    }
}

/*
 * Title screen driven by GameMIDlet's loop. updateFrame advances a millisecond timer that keeps a
 * splash image up for four seconds, then shows the title and calls showMenu once the timer passes
 * five seconds; a key press calls it at once. commandAction handles commands: play and toggle go
 * through switchToGame, which asks the MIDlet for the game and sets finished for run to see. Help
 * and about show a Form, and its back command restores the previous screen. Sound and vibration
 * flip their settings entries and save them. stop releases the images and moves the timer out of
 * range, and start reloads the title.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends GameScreen2 {

    private Image titleImage;
    /**
     * Set by initialize and drawn during the splash's first second; moveImage holds the same image
     * until the splash ends.
     */
    private Image loadedMoveImage;
    private Image moveImage;
    /**
     * drawScene paints only while this is set, so each frame that needs a new picture must set it.
     */
    private boolean needsRedraw = true;
    /**
     * Milliseconds since start, resetTimer, onBack or the end of the splash.
     */
    private int timer;
    /**
     * 0 means none, 1 play, 2 toggle; separate from the MIDlet's own pendingAction.
     */
    private int pendingAction;
    private boolean finished;
    private int frameTick;
    private int frameCount;
    private boolean firstFrame = true;
    private Form helpForm;
    /**
     * The screen that was current when the help or about Form opened; back returns to it.
     */
    private Displayable previousDisplayable;
    private GameScreen gameView;
    private String helpText;

    public final void setHelpText(String text) { helpText = text; }

    public final void setGameView(GameScreen gs) { gameView = gs; }

    private void switchToGame() {
        // Only the play command (1) asks for a restart; toggle (2) calls requestGame(false), so an
        // unfinished game is resumed.
        midlet.requestGame(pendingAction == 1);
        finished = true;
        pendingAction = 0;
    }

    public final void onBack() {
        timer = 0;
    }

    public final synchronized void commandAction(Command cmd, Displayable d) {
        super.commandAction(cmd, d);
        if (cmd == quitCommand) {
            midlet.requestExit();
        } else if (d == helpForm && cmd == backCommand) {
            Display disp = Display.getDisplay(midlet);
            if (previousDisplayable == this) timer = 0;
            disp.setCurrent(previousDisplayable);
            previousDisplayable = null;
            while (helpForm.size() > 0) helpForm.delete(0);
            return;
        } else if (cmd == playCommand) {
            pendingAction = 1;
            switchToGame();
        } else if (cmd == toggleCommand) {
            pendingAction = 2;
            switchToGame();
        } else if (cmd == helpCommand) {
            // The Form title comes from string 1 of the table; the about Form below uses string
            // 11.
            helpForm = new Form(midlet.getString(1));
            helpForm.addCommand(backCommand);
            helpForm.setCommandListener(this);
            helpForm.append(helpText);
            Display disp = Display.getDisplay(midlet);
            previousDisplayable = disp.getCurrent();
            disp.setCurrent(helpForm);
            return;
        } else if (cmd == aboutCommand) {
            helpForm = new Form(midlet.getString(11));
            helpForm.addCommand(backCommand);
            helpForm.setCommandListener(this);
            String aboutStr = "\u793a\u4f8b\u5de5\u4f5c\u5ba4:\nSTUDIO.EXAMPLE\n\u7535\u8bdd\uff1a\n00-0000-00000000\nQQ\uff1a\n000000000 000000000\nEmail:\nservice@studio.example";
            helpForm.append(aboutStr);
            Display disp = Display.getDisplay(midlet);
            previousDisplayable = disp.getCurrent();
            disp.setCurrent(helpForm);
        } else if (cmd == soundOnCommand || cmd == soundOffCommand) {
            // Flips between 0 and 1: 1 becomes 2 % 2 = 0 and 0 becomes 1. Both screens reapply the
            // settings, sound is on when the value is 1, and the result is saved.
            settings[1]++;
            settings[1] %= 2;
            applySettings();
            gameView.applySettings();
            SoundOption.setEnabled(settings[1] == 1);
            saveSettings();
        } else if (cmd == vibraOnCommand || cmd == vibraOffCommand) {
            // Same flip for the vibration entry at index 2.
            settings[2]++;
            settings[2] %= 2;
            applySettings();
            gameView.applySettings();
            VibraControl.setVibraEnabled(settings[2] == 1);
            saveSettings();
        }
    }

    public final void initialize(Object param) throws Exception {
        super.initialize(param);
        try {
            // move.png is optional; without it moveImage is null and updateFrame skips the splash.
            loadedMoveImage = Image.createImage("/move.png");
            moveImage = loadedMoveImage;
        } catch (Exception e) {
            moveImage = null;
        }
    }

    public final void start() {
        // Reloaded on each start because stop drops it; if it fails to load, drawTitle draws
        // nothing.
        try { titleImage = Image.createImage("/title.png"); } catch (Exception e) { }
        pendingAction = 0;
        finished = false;
        needsRedraw = true;
        super.start();
    }

    public final void resetTimer() { timer = 0; }

    public final void updateFrame(int deltaTime, int elapsed) {
        // frameCount goes up each time frameTick passes 20 ms; with 15 ms deltas the tick reads
        // 15, then 30, which resets it and counts 1.
        frameTick += deltaTime;
        if (frameTick > 20) { frameTick = 0; frameCount++; }
        timer += deltaTime;
        // The splash image stays up for four seconds before the title is shown.
        if (moveImage != null) {
            // Redraws every splash frame so drawTitle can change phase.
            needsRedraw = true;
            if (timer < 4000) return;
            // The splash ends at 4000 ms and the timer restarts, so showMenu fires five seconds
            // after the title first appears.
            moveImage = null;
            timer = 0;
        }
        try {
            // Fires once, on the frame whose delta takes the timer past 5000 ms. Example: delta 20
            // takes it from 4990 to 5010, so 5010 >= 5000 and 4990 < 5000; the next frame fails
            // the second test.
            if (timer >= 5000 && timer - deltaTime < 5000) showMenu();
            if (firstFrame) firstFrame = false;
            // Sleeps 10 ms per frame unless a play or toggle request is set.
            switch (pendingAction) {
                case 1:
                case 2:
                    break;
                default:
                    Thread.sleep(10L);
                    break;
            }
        } catch (Exception e) { }
    }

    public final void drawScene(Graphics g) {
        if (needsRedraw) {
            // Clears to black on colour displays and to white otherwise, before the title is drawn
            // on top.
            if (Display.getDisplay(midlet).isColor()) {
                g.setColor(0, 0, 0);
            } else {
                g.setColor(255, 255, 255);
            }
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if (needsRedraw) {
            needsRedraw = false;
            drawTitle(g);
        }
    }

    private void drawTitle(Graphics g) {
        if (titleImage == null) return;
        // Centres a 128 by 128 box on screen and each image within it. On a 176 by 208 screen the
        // base is (24, 40); a 100 by 60 image adds (14, 34) and is drawn at (38, 74). Nothing,
        // splash included, is drawn if titleImage failed to load.
        int baseX = (getWidth() - 128) / 2;
        int baseY = (getHeight() - 128) / 2;
        if (moveImage != null) {
            // Splash phases by timer: under 1000 ms loadedMoveImage is drawn, from 1000 to 2999 ms
            // moveImage (the same image), and from 3000 ms until the splash ends at 4000 the
            // screen is blank.
            if( timer >= 3000 )
            {
          		if (Display.getDisplay(midlet).isColor())
        	        g.setColor(0, 0, 0);
        	    else
        	        g.setColor(255, 255, 255);
            	g.fillRect(0, 0, getWidth(), getHeight());
            }
            else if (timer >= 1000) {
                int offX = (128 - moveImage.getWidth()) / 2;
                int offY = (128 - moveImage.getHeight()) / 2;
                g.drawImage(moveImage, baseX + offX, baseY + offY, Graphics.TOP | Graphics.LEFT);
            } else {
                int offX = (128 - moveImage.getWidth()) / 2;
                int offY = (128 - moveImage.getHeight()) / 2;
                g.drawImage(loadedMoveImage, baseX + offX, baseY + offY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            int offX = (128 - titleImage.getWidth()) / 2;
            int offY = (128 - titleImage.getHeight()) / 2;
            g.drawImage(titleImage, baseX + offX, baseY + offY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void onKeyPress(int keyCode, int gameKey) {
        // Any key skips the remaining splash or title wait.
        showMenu();
    }

    public final void showNotify() {
        super.showNotify();
        // After the screen is shown again, the next drawScene repaints everything.
        needsRedraw = true;
    }

    public final void stop() {
        super.stop();
        // 100000 is far above 5000, so the five-second test in updateFrame cannot fire until the
        // timer is reset.
        timer = 100000;
        titleImage = null;
        // start reloads only the title image, so the splash does not return after a stop.
        moveImage = null;
        loadedMoveImage = null;
    }

    public final boolean isFinished() { return finished; }
}

/*
 * Provides a full-screen Nokia canvas base that runs a frame loop which can be paused, keeps a
 * soft-key menu of commands, stores sound and vibration settings, and plays a tune. Call setMidlet
 * before initialize, because initialize reads strings from the midlet. initialize loads settings
 * from the "AppData" record store, builds the shared static commands and adds them to the
 * priority-ordered commands vector. Each runFrame call advances a smoothed clock and calls the
 * updateFrame hook, then repaints; paint calls drawScene and syncSound. The soft keys open
 * menuList, built from the vector, and selections go to the listener set by setCommandListener.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class GameScreen2 extends FullCanvas implements CommandListener {
   /**
    * Set by setMidlet; initialize, paint, runFrame and showMenu all dereference it.
    */
   protected GameMIDlet midlet;
   /**
    * True between start or resume and stop; while false, paint only clears the screen, and
    * hideNotify and showNotify leave the pause state alone.
    */
   boolean active;
   /**
    * Ring of five running sums read in turn by advanceTime to average the frame delta.
    */
   private int[] frameSamples;
   /**
    * Smoothed milliseconds per frame handed to updateFrame.
    */
   private int frameTime;
   private int sampleIndex;
   /**
    * Nominal frame length in ms used by resetTiming to prime the ring.
    */
   private int sampleStep;
   /**
    * Upper bound in ms on one frame delta.
    */
   private int maxStep;
   /**
    * Total clamped game time in ms, handed to updateFrame.
    */
   private int elapsed;
   /**
    * Static, so one set of commands is shared by all instances; playCommand being null is the test
    * for first-time setup in initialize.
    */
   static Command playCommand;
   static Command toggleCommand;
   static Command helpCommand;
   static Command quitCommand;
   static Command backCommand;
   static Command aboutCommand;
   static Command soundOnCommand;
   static Command soundOffCommand;
   static Command vibraOnCommand;
   static Command vibraOffCommand;
   private boolean paused;
   // Persisted settings: index 1 is sound, index 2 is vibration (1 = on)
   static byte[] settings = new byte[]{1, 1, 1};
   /**
    * The settings value that the sound on/off command currently shows; applySettings compares it
    * with settings[1].
    */
   byte lastSoundState;
   byte lastVibraState;
   /**
    * When false, applySettings leaves toggleCommand out of the menu.
    */
   static boolean toggleVisible = false;
   private List menuList;
   /**
    * Commands in priority order; index i matches row i of menuList, which commandAction and
    * replaceCommand depend on.
    */
   private Vector commands;
   private Command listBackCommand;
   /**
    * Receives menu selections, with this canvas as the source; it must be set before a menu row is
    * chosen.
    */
   private CommandListener commandListener;
   private Image softkeyImage;
   /**
    * Time of the previous frame; start and resume reset it so time spent paused is not counted.
    */
   private long lastTime;
   private Sound sound = null;
   /**
    * Set by other code to ask for the tune to start on the next paint.
    */
   public static boolean soundRestart = false;
   // Tone data played through the Nokia Sound API
   byte[] melodyData = new byte[]{2, 74, 58, 64, 4, 1, -13, 26, 105, -124, 24, -94, -84, 32, -61, 84, 89, 26, 21, -94, -115, 81, 100, 104, 86, -118, 53, 69, -111, -95, 90, 40, -43, 22, 70, -123, 104, -93, 84, 89, 26, 21, 98, 77, -80, -125, 20, 89, -124, 24, 110, -117, 37, 66, -44, 81, -70, 44, -107, 11, 81, 70, -24, -78, 84, 45, 69, 27, -94, -55, 80, -75, 20, 110, -117, 37, 66, -44, 81, -70, 44, -107, 11, 69, 38, -104, 65, -118, 42, -62, 12, 53, 69, -111, -95, 90, 40, -43, 22, 70, -123, 104, -93, 84, 89, 26, 21, -94, -115, 81, 100, 104, 86, -118, 53, 69, -111, -95, 86, 36, -37, 8, 49, 69, -104, 65, -122, -24, -78, 84, 45, 69, 27, -94, -55, 80, -75, 20, 110, -117, 37, 66, -44, 81, -70, 44, -107, 11, 81, 70, -24, -78, 84, 45, 66, 12, 33, 68, -109, -127, 8, 22, -127, 8, 26, -127, 8, 28, -127, 52, -109, -127, 8, 21, -127, 120, 25, -127, 8, 26, -127, 8, 28, -126, -119, -64, -116, 18, 114, 4, 32, 106, 4, 32, 102, 4, -32, 66, 5, -96, 66, 6, -96, 66, 7, 32, -94, 48, 33, 4, -102, -127, 8, 22, -127, 8, 19, -127, 8, 21, -127, 120, 25, -127, 8, 26, -127, 8, 28, -126, -119, -64, -116, 18, 114, 4, 32, 106, 4, 32, 102, 4, 32, 70, 4, 32, 82, 4, 32, 98, 4, 32, 106, 6, -32, 66, 6, 32, 66, 5, 32, 70, 4, 32, 78, 5, 96, 94, 4, 32, 98, 4, 32, 106, 10, 35, 4, -101, -127, -88, 16, -127, -120, 16, -127, 120, 17, -127, 8, 20, -127, 8, 24, -127, 8, 26, -127, -72, 16, -127, -120, 16, -127, 72, 16, -127, 24, 16, -127, 56, 21, -127, 120, 16, -127, -120, 16, -127, -88, 40, -116, 18, 110, 6, -96, 66, 6, 32, 66, 5, -32, 0};

   /**
    * Starts paused and inactive; the Sound is built here, so syncSound can use it from the first
    * paint.
    */
   public GameScreen2() {
      this.initSound();
      this.paused = true;
      this.active = false;
      this.frameSamples = new int[5];
      this.frameTime = 20;
      this.maxStep = 500;
      this.sampleStep = 20;
   }

   public final void setMidlet(GameMIDlet midlet) {
      this.midlet = midlet;
   }

   /**
    * Exceptions from the record store are printed and the defaults are kept; a failure to load the
    * softkey image propagates to the caller.
    */
   public void initialize(Object argument) throws Exception {
      this.listBackCommand = new Command(this.midlet.getString(5), Command.BACK, 2);
      this.menuList = new List("失落王座", List.IMPLICIT);
      this.menuList.addCommand(this.listBackCommand);
      this.menuList.setCommandListener(this);
      this.commands = new Vector();
      // Only the first instance to initialize reads the stored settings and builds the commands;
      // later instances reuse them.
      if (playCommand == null) {
         try {
            RecordStore store = RecordStore.openRecordStore("AppData", true);
            // Record ids start at 1, so the first addRecord creates the record that getRecord(1)
            // here and setRecord(1) in saveSettings use.
            if (store.getNumRecords() == 0) {
               store.addRecord(settings, 0, settings.length);
            } else {
               settings = store.getRecord(1);
            }

            store.closeRecordStore();
         } catch (Exception e) {
            e.printStackTrace();
         }

         VibraControl.setVibraEnabled(settings[2] == 1);
         this.lastVibraState = settings[2];
         SoundOption.setEnabled(settings[1] == 1);
         this.lastSoundState = settings[1];
         backCommand = new Command(this.midlet.getString(5), Command.BACK, 2);
         toggleCommand = new Command(this.midlet.getString(0), Command.SCREEN, 1);
         playCommand = new Command(this.midlet.getString(10), Command.SCREEN, 2);
         helpCommand = new Command(this.midlet.getString(1), Command.SCREEN, 6);
         soundOnCommand = new Command(this.midlet.getString(14) + this.midlet.getString(12), Command.SCREEN, 3);
         soundOffCommand = new Command(this.midlet.getString(14) + this.midlet.getString(13), Command.SCREEN, 3);
         vibraOnCommand = new Command(this.midlet.getString(15) + this.midlet.getString(12), Command.SCREEN, 4);
         vibraOffCommand = new Command(this.midlet.getString(15) + this.midlet.getString(13), Command.SCREEN, 4);
         aboutCommand = new Command(this.midlet.getString(11), Command.SCREEN, 7);
         quitCommand = new Command(this.midlet.getString(3), Command.EXIT, 8);
      }

      this.addCommand(playCommand);
      this.addCommand(helpCommand);
      // Exactly one command of each on/off pair is in the menu; lastSoundState records which one,
      // so applySettings can later swap it in place.
      if (settings[1] == 1) {
         this.addCommand(soundOnCommand);
      } else {
         this.addCommand(soundOffCommand);
      }

      this.lastSoundState = settings[1];
      if (settings[2] == 1) {
         this.addCommand(vibraOnCommand);
      } else {
         this.addCommand(vibraOffCommand);
      }

      this.lastVibraState = settings[2];
      if (aboutCommand != null) {
         this.addCommand(aboutCommand);
      }

      this.addCommand(quitCommand);
      // paint draws this image on every frame, so initialize must run before the first paint.
      if (this.softkeyImage == null) {
         this.softkeyImage = Image.createImage("/softkey.png");
      }

   }

   public void drawScene(Graphics graphics) {
   }

   public void onKeyPress(int keyCode, int gameAction) {
   }

   public void onKeyRelease(int keyCode, int gameAction) {
   }

   public void start() {
      this.applySettings();
      this.active = true;
      this.paused = false;
      this.resetTiming();
      this.lastTime = System.currentTimeMillis();
   }

   /**
    * Ring slots are added to, not zeroed. Slot j gets sampleStep once for each i >= j, so with
    * step 20 the slots gain 100, 80, 60, 40 and 20. After that the first read with a 20 ms delta
    * gives (100 + 20) / 5 = 24 and not a near-zero value.
    */
   private void resetTiming() {
      this.elapsed = 0;
      this.sampleIndex = 0;

      for(int i = this.frameSamples.length - 1; i >= 0; --i) {
         for(int j = i; j >= 0; --j) {
            this.frameSamples[j] += this.sampleStep;
         }
      }

      this.frameTime = this.sampleStep;
   }

   // Smooths frame time over a ring of recent samples
   private void advanceTime(int delta) {
      // Clamping stops one long gap from adding more than maxStep to elapsed; a 2000 ms stall
      // counts as 500.
      if (delta > this.maxStep) {
         delta = this.maxStep;
      }

      this.elapsed += delta;

      for(int i = 0; i < this.frameSamples.length; ++i) {
         this.frameSamples[i] += delta;
      }

      // Each slot keeps only the remainder of the division when read and then collects five deltas
      // before it is read again, so this is the mean of the last five frames: five 40 ms frames
      // give 200 / 5 = 40. The remainder is not lost, so frames shorter than a millisecond still
      // add up to game time.
      int average = this.frameSamples[this.sampleIndex] / this.frameSamples.length;
      this.frameSamples[this.sampleIndex] %= this.frameSamples.length;
      // The read position cycles 0 to 4, so each slot collects five deltas before it is read
      // again.
      this.sampleIndex = (this.sampleIndex + 1) % this.frameSamples.length;
      this.frameTime = average;
   }

   /**
    * Only sets the flag; runFrame then sleeps instead of advancing time.
    */
   public final void pause() {
      if (!this.paused) {
         this.paused = true;
      }
   }

   /**
    * lastTime is reset so the paused interval is not fed to advanceTime, and applySettings updates
    * the menu for settings changed meanwhile.
    */
   public void resume() {
      this.paused = false;
      this.active = true;
      this.applySettings();
      this.lastTime = System.currentTimeMillis();
   }

   /**
    * paused is also cleared, so runFrame keeps advancing time and calling updateFrame after stop,
    * while paint only clears the screen.
    */
   public void stop() {
      this.active = false;
      this.paused = false;
   }

   public void onTick() {
   }

   /**
    * Opens without creating, so it depends on initialize having added record 1; on failure the
    * error is printed and the settings stay only in memory.
    */
   public final void saveSettings() {
      try {
         RecordStore store = RecordStore.openRecordStore("AppData", false);
         store.setRecord(1, settings, 0, settings.length);
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Hook called by runFrame with the smoothed frame time and the total elapsed ms.
    */
   public void updateFrame(int frameTime, int elapsed) {
   }

   public final boolean isPaused() {
      return this.paused;
   }

   public final void paint(Graphics graphics) {
      if (this.active) {
         this.syncSound();
         this.drawScene(graphics);
      } else {
         // An inactive screen is cleared to black on colour displays and to white on monochrome
         // ones.
         if (Display.getDisplay(this.midlet).isColor()) {
            graphics.setColor(0, 0, 0);
         } else {
            graphics.setColor(255, 255, 255);
         }

         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      }

      // Resetting the clip keeps a clip left by drawScene from hiding the softkey image.
      graphics.setClip(0, 0, this.getWidth(), this.getHeight());
      // The image's bottom-left corner sits 2 px from the left edge and 1 px above the bottom.
      graphics.drawImage(this.softkeyImage, 2, this.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
   }

   protected void keyPressed(int keyCode) {
      // -6 and -7 are the soft keys and open the menu. -5, the select key, is reported as key 5
      // with game action FIRE.
      if (keyCode != -6 && keyCode != -7) {
         if (keyCode == -5) {
            this.onKeyPress(KEY_NUM5, FIRE);
         } else {
            this.onKeyPress(keyCode, this.getGameAction(keyCode));
         }
      } else {
         this.showMenu();
      }
   }

   /**
    * Soft-key releases are dropped, because their presses open the menu instead of reaching
    * onKeyPress.
    */
   protected final void keyReleased(int keyCode) {
      if (keyCode != -6 && keyCode != -7) {
         if (keyCode == -5) {
            this.onKeyRelease(KEY_NUM5, FIRE);
         } else {
            this.onKeyRelease(keyCode, this.getGameAction(keyCode));
         }
      }
   }

   /**
    * Key repeats reach no hook.
    */
   protected final void keyRepeated(int keyCode) {
      if (keyCode != -6 && keyCode != -7) {
         if (keyCode != -5) {
            this.getGameAction(keyCode);
         }
      }
   }

   /**
    * Sound is stopped whenever the canvas is hidden, such as while the menu list is shown.
    */
   public void hideNotify() {
      if (this.active && !this.isPaused()) {
         this.pause();
      }

      this.stopSound();
   }

   /**
    * Resumes any pause, including one made by a direct call to pause, so coming back from the menu
    * restarts the clock.
    */
   public void showNotify() {
      if (this.active) {
         if (this.isPaused()) {
            this.resume();
         }

      }
   }

   /**
    * Runs one step; the caller must call it in a loop. Exceptions, including interruption of the
    * sleeps, are printed and the step ends.
    */
   public final void runFrame() {
      try {
         if (this.isPaused()) {
            // Sleeping while paused keeps the caller's loop from spinning.
            Thread.sleep(100L);
         } else {
            long now = System.currentTimeMillis();
            this.advanceTime((int)(now - this.lastTime));
            this.lastTime = now;
            this.updateFrame(this.frameTime, this.elapsed);
            Display display = Display.getDisplay(this.midlet);
            // While the menu list or another screen is current, the game still updates but sleeps
            // 100 ms instead of drawing.
            if (display.getCurrent() == this) {
               this.repaint();
               // serviceRepaints blocks until paint has run, so each frame is drawn before the
               // next update.
               this.serviceRepaints();
            } else {
               Thread.sleep(100L);
            }
         }

         Thread.yield();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Example: if the menu changed settings[1] from 1 to 0, lastSoundState is still 1, so
    * soundOnCommand is replaced in place by soundOffCommand and lastSoundState becomes 0; a second
    * call changes nothing.
    */
   final void applySettings() {
      if (this.lastSoundState != settings[1]) {
         if (this.lastSoundState == 1) {
            this.replaceCommand(soundOnCommand, soundOffCommand);
         } else {
            this.replaceCommand(soundOffCommand, soundOnCommand);
         }

         this.lastSoundState = settings[1];
      }

      if (this.lastVibraState != settings[2]) {
         if (this.lastVibraState == 1) {
            this.replaceCommand(vibraOnCommand, vibraOffCommand);
         } else {
            this.replaceCommand(vibraOffCommand, vibraOnCommand);
         }

         this.lastVibraState = settings[2];
      }

      // Removing first keeps toggleCommand from appearing twice; addCommand puts it back by
      // priority, and priority 1 places it first.
      this.removeCommand(toggleCommand);
      if (toggleVisible) {
         this.addCommand(toggleCommand);
      }

   }

   public static final void setToggleVisible(boolean visible) {
      toggleVisible = visible;
   }

   // Keeps the command list ordered by priority
   public final void addCommand(Command command) {
      // A command already present is not added again.
      if (!this.commands.contains(command)) {
         int insertIndex = -1;

         for(int i = 0; i < this.commands.size(); ++i) {
            // The strict greater-than puts a new command after existing ones of equal priority.
            // Example: with play (2) and help (6), sound (3) goes in at index 1.
            if (((Command)this.commands.elementAt(i)).getPriority() > command.getPriority()) {
               insertIndex = i;
               break;
            }
         }

         if (insertIndex == -1) {
            this.commands.addElement(command);
         } else {
            this.commands.insertElementAt(command, insertIndex);
         }
      }

   }

   /**
    * The lookup is by identity and keeps the position, so the priority order and the menu row
    * indices stay aligned; if oldCommand is absent nothing changes.
    */
   public final void replaceCommand(Command oldCommand, Command newCommand) {
      int foundIndex = -1;

      for(int i = 0; i < this.commands.size(); ++i) {
         if (this.commands.elementAt(i) == oldCommand) {
            foundIndex = i;
            break;
         }
      }

      if (foundIndex != -1) {
         this.commands.setElementAt(newCommand, foundIndex);
         // The visible row is updated only while the list holds rows; an empty list is rebuilt by
         // showMenu anyway.
         if (this.menuList.size() > 0) {
            this.menuList.set(foundIndex, newCommand.getLabel(), null);
         }
      }

   }

   /**
    * menuList is left alone; showMenu rebuilds it from the vector.
    */
   public final void removeCommand(Command command) {
      this.commands.removeElement(command);
   }

   public final void setCommandListener(CommandListener listener) {
      this.commandListener = listener;
   }

   /**
    * The list is rebuilt from commands on each opening, after applySettings, so labels match the
    * current settings; nothing happens if the list is already shown.
    */
   public final void showMenu() {
      Display display = Display.getDisplay(this.midlet);
      if (display.getCurrent() != this.menuList) {
         this.applySettings();
         if (this.menuList.size() > 0) {
            while(this.menuList.size() > 0) {
               this.menuList.delete(0);
            }
         }

         for(int i = 0; i < this.commands.size(); ++i) {
            this.menuList.append(((Command)this.commands.elementAt(i)).getLabel(), null);
         }

         display.setCurrent(this.menuList);
      }

   }

   public void onBack() {
   }

   public void commandAction(Command command, Displayable displayable) {
      // Because && binds tighter than ||, the list's back command is accepted from any
      // displayable.
      if (displayable == this.menuList && command == List.SELECT_COMMAND || command == this.listBackCommand) {
         if (command != this.listBackCommand) {
            // The selected row index doubles as the index into commands; the menu stays on screen
            // and the listener chooses what to show next.
            this.commandListener.commandAction((Command)this.commands.elementAt(this.menuList.getSelectedIndex()), this);
         } else {
            this.onBack();
            Display.getDisplay(this.midlet).setCurrent(this);

            // The list is emptied on back, so replaceCommand skips row updates until showMenu
            // refills it.
            while(this.menuList.size() > 0) {
               this.menuList.delete(0);
            }
         }
      }

   }

   /**
    * Gain is set once here; playSound plays the tune one time per call.
    */
   private void initSound() {
      this.sound = new Sound(this.melodyData, 1);
      this.sound.setGain(100);
   }

   private void syncSound() {
      // soundRestart is a one-shot request cleared after each paint; while it is false, or sound is
      // off, a playing tune is stopped.
      if (SoundOption.enabled && this.sound.getState() != Sound.SOUND_PLAYING && soundRestart) {
         this.playSound();
      }

      if (!SoundOption.enabled && this.sound.getState() == Sound.SOUND_PLAYING) {
         this.stopSound();
      }

      if (!soundRestart && this.sound.getState() == Sound.SOUND_PLAYING) {
         this.stopSound();
      }

      soundRestart = false;
   }

   /**
    * Does nothing while sound is disabled; a failed play is ignored so the game goes on.
    */
   public final void playSound() {
      if (SoundOption.enabled) {
         try {
            this.sound.play(1);
         } catch (Exception ignored) {
         }
      }

   }

   public final void stopSound() {
      try {
         if (this.sound != null) {
            this.sound.stop();
         }
      } catch (Exception ignored) {
      }

   }
}

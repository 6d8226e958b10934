/*
 * Static wrapper over Nokia DeviceControl: a switch, set from stored settings, gates vibrate, and
 * flashLights drives the lights.
 */
import com.nokia.mid.ui.DeviceControl;

public final class VibraControl {
   private static boolean vibraEnabled = true;

   public static final void flashLights() {
      DeviceControl.setLights(0, 100);
   }

   public static final void setVibraEnabled(boolean enabled) {
      vibraEnabled = enabled;
   }

   public static final void vibrate(int frequency, int duration) {
      try {
         if (vibraEnabled) {
            DeviceControl.startVibra(frequency, duration);
         }

      } catch (IllegalStateException e) {
         // Vibration is turned off after an IllegalStateException, so later calls skip the device.
         vibraEnabled = false;
      }
   }
}

/**
 * Global sound switch, on by default; the menu sets it from settings.
 */
public final class SoundOption {

    public static boolean enabled = true;

    public static final void setEnabled(boolean on) { enabled = on; }
}

public class GameScreen extends GameScreen2 {

    /**
     * Hiding an active, unpaused game opens the menu. The state is read before super.hideNotify
     * runs.
     */
    public final void hideNotify() {
        int pausedSetting = (active && !isPaused()) ? 1 : 0;
        super.hideNotify();
        if (pausedSetting != 0) showMenu();
    }
}

/**
 * Runs GameScreen2's hide handling, then shows the menu if the game was active and unpaused.
 */
public class GameScreen extends GameScreen2 {

    public final void hideNotify() {
        boolean wasRunning = active && !isPaused();
        super.hideNotify();
        if (wasRunning) showMenu();
    }
}

/**
 * Handed to GameScreen3.initialize by GameMIDlet; nothing reads it.
 */
public final class GameListener {
}

/*
 * Wraps text in the dialogs' small proportional font into lines exactly as wide as "aa bb", and
 * checks that the over-long word gets a line of its own. Phone.on starts the emulator once,
 * without the game, so Font can be used.
 */
import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ScrollableText with the font that GameScreen3's dialogs use.
 */
public class ScrollableTextTest {

    @BeforeClass
    public static void switchOn() throws Exception {
        Phone.on();
    }

    @Test
    public void aWordWiderThanTheLineAfterAWrappedLineTakesALineOfItsOwn() {
        Font font = Font.getFont(64, 0, 8);
        ScrollableText text = new ScrollableText(font, font.stringWidth("aa bb"), 60);
        text.wrapText("aa bb cc dd eeeeeeeeeeee");
        String[] lines = (String[]) Phone.get(text, "lines");
        assertArrayEquals(new String[] {"aa bb", "cc dd", "eeeeeeeeeeee", null}, Arrays.copyOf(lines, 4));
    }
}

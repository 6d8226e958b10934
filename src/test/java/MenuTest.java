/*
 * Plays the game's menus on a Phone. The title must follow the splash, and a key on the title
 * opens the command list. Help and About open forms that back leaves. Switching sound and
 * vibration off must last through a restart. Each test starts its own run and off() ends it, so no
 * test sees another's game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

/** The title screen and the command list, played on the phone. */
public class MenuTest {

    private Phone phone;

    @After
    public void off() throws Exception {
        if (phone != null) phone.off();
    }

    @Test
    public void startShowsTheSplashThenTheTitleAndAKeyOpensTheCommands() throws Exception {
        phone = Phone.start();
        // middle keeps each change of the centre pixel once, so indexOf gives where a colour first
        // showed. The wait needs 0x283C78 to have shown and 0x782828 to come after it, for example
        // at indices 0 and 1.
        Phone.waitFor("the title after the splash", () -> phone.middle.indexOf(0x782828) > phone.middle.indexOf(0x283C78)
                && phone.middle.indexOf(0x283C78) >= 0);
        assertTrue(phone.current() instanceof javax.microedition.lcdui.Canvas);
        phone.tap('5');
        Phone.waitFor("the command list", () -> phone.current() instanceof List);
        assertEquals(Arrays.asList("新游戏", "声音：开", "振动：开", "帮助", "关于", "退出"), phone.labels());
        // The lights are switched on at the start.
        assertEquals(100, phone.statics("com.nokia.mid.ui.DeviceControl", "lightsLevel"));
    }

    @Test
    public void helpAndAboutShowTheirFormsAndBackReturns() throws Exception {
        phone = Phone.start();
        for (String command : new String[] {"帮助", "关于"}) {
            phone.choose(command);
            Phone.waitFor("the form", () -> phone.current() instanceof Form);
            Form form = (Form) phone.current();
            assertEquals(command, form.getTitle());
            assertTrue(form.get(0).toString().length() > 0);
            phone.tap(Phone.LEFT_SOFT);
            Phone.waitFor("the list again", () -> phone.current() instanceof List);
        }
    }

    @Test
    public void soundAndVibrationSwitchOffAndStayOffAfterARestart() throws Exception {
        phone = Phone.start();
        phone.choose("声音：开");
        Phone.waitFor("the sound label to flip", () -> phone.labels().contains("声音：关"));
        phone.choose("振动：开");
        Phone.waitFor("the vibration label to flip", () -> phone.labels().contains("振动：关"));
        // restart quits, relaunches on the same in-memory record stores and reopens the list, so
        // the off labels below must have been saved.
        phone.restart();
        assertEquals(Arrays.asList("新游戏", "声音：关", "振动：关", "帮助", "关于", "退出"), phone.labels());
        // In play, the melody stays silent and a hit does not ask for vibration.
        phone.newGame();
        phone.placeAt(13, 11);
        phone.hold('6', 100);
        Phone.waitFor("the spikes", () -> phone.gameInt("heartsLeft") == 4);
        assertEquals(1, phone.call(phone.game("sound"), "getState"));
        // This is read through this run's class loader, so the count covers this run only.
        assertEquals(0, phone.statics("com.nokia.mid.ui.DeviceControl", "vibraRequests"));
    }
}

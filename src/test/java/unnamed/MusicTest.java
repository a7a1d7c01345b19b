/*
 * Follows the shared music player: silent on the menu, playing through a run and its pause screen,
 * stopped while another screen is shown and back after, switched by the sound icon, and stopped on
 * the main menu and the results. The sound-off choice made on the results stays for the next run.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.sound.sampled.Clip;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.landastudio.stickzulu11.StickZuluMidlet;

public class MusicTest
{
    /** Whether the midlet's player is playing: MicroEmulator's player plays through a Clip. */
    static boolean playing() throws Exception
    {
        if (StickZuluMidlet.player == null)
        {
            return false;
        }
        // MicroEmulator's player keeps its Clip in a private field, read here by reflection.
        Field clip = StickZuluMidlet.player.getClass().getDeclaredField("clip");
        clip.setAccessible(true);
        return ((Clip) clip.get(StickZuluMidlet.player)).isRunning();
    }

    @Test
    public void musicPlaysThroughARunAndItsPauseStopsElsewhereAndFollowsTheSoundIcon() throws Exception
    {
        Emulator phone = Emulator.freshMenu();
        GameScreen game = phone.screen;
        assertFalse(playing());
        phone.tap(500, 190);
        phone.tap(500, 190);
        phone.tap(400, 240);
        // The music starts some time after the run does, so the test waits for it.
        Emulator.waitFor("the music", MusicTest::playing);
        phone.tap(350, 440); // pause
        assertTrue(playing());

        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("incoming call"));
        // Hiding the game stops the music even on the pause screen.
        Emulator.waitFor("the music to stop", () -> !playing());
        display.setCurrent(game);
        Emulator.waitFor("the music to come back", MusicTest::playing);

        phone.tap(70, 430); // sound off
        assertFalse(playing());
        phone.tap(70, 430);
        Emulator.waitFor("the music to start again", MusicTest::playing);

        phone.tap(650, 150); // MAIN MENU, YES
        // YES in the dialog confirms the way to the main menu.
        phone.tap(150, 420);
        assertFalse(playing());

        phone.tap(500, 190);
        phone.tap(500, 190);
        phone.tap(400, 240);
        GameOverTest.die(phone, 10, 10);
        phone.key(Emulator.SOFT_RIGHT); // results
        assertFalse(playing());
        // Sound off chosen on the results carries into the run started next.
        phone.tap(70, 430); // sound off, kept
        phone = RunTest.run(190);
        assertFalse(playing());
    }
}

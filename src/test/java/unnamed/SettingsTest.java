/*
 * Turns sound and effects off by touch and checks, on a newly started menu, that they stay off. It
 * then turns them back on with the keypad and opens and closes the about screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest
{
    @Test
    public void soundAndEffectsIconsToggleAndHoldAfterARestartAndAboutOpensAndCloses() throws Exception
    {
        // Starting with freshMenu means both settings begin on.
        Emulator phone = Emulator.freshMenu();
        assertTrue(phone.screen.soundOn && phone.screen.effectsOn);
        phone.tap(70, 430);
        phone.tap(170, 430);
        assertFalse(phone.screen.soundOn || phone.screen.effectsOn);

        // A new Emulator.menu starts the game again; both settings must still be off, so they
        // outlive the earlier phone.
        phone = Emulator.menu();
        GameScreen game = phone.screen;
        assertFalse(game.soundOn || game.effectsOn);
        phone.key(Emulator.DOWN); // the picture's right: the sound icon
        phone.key(Emulator.FIRE);
        phone.key(Emulator.DOWN); // the effects icon
        phone.key(Emulator.FIRE);
        assertTrue(game.soundOn && game.effectsOn);
        assertTrue(Emulator.menu().screen.soundOn && Emulator.menu().screen.effectsOn);

        phone = Emulator.menu();
        phone.tap(270, 430); // about
        assertEquals(5, phone.screen.screenState);
        phone.tap(400, 240);
        assertEquals(14, phone.screen.screenState);
    }
}

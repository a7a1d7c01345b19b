/*
 * Checks that screenState holds 13 for more than 3 seconds before turning 14. Once it is 14,
 * difficulty steps on by one while distance keeps growing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void logoThenMainMenuWithCyclingDifficulty() throws Exception
    {
        Emulator phone = Emulator.start();
        GameScreen game = phone.screen;
        assertEquals(13, game.screenState);
        Emulator.pause(3000);
        assertEquals(13, game.screenState);
        Emulator.waitFor("the main menu", () -> game.screenState == 14);
        Emulator.pause(100);
        int shown = game.difficulty;
        long scrolled = game.distance, since = System.currentTimeMillis();
        Emulator.waitFor("the next difficulty", () -> game.difficulty != shown);
        // The difficulty wraps modulo 3, so 2 is followed by 0.
        assertEquals((shown + 1) % 3, game.difficulty);
        assertTrue(System.currentTimeMillis() - since > 3000);
        assertTrue(game.distance > scrolled + 150);
    }
}

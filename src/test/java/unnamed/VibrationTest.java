/*
 * Counts the vibrations from gaining a life, taking a hit and dying. With effects on, all three
 * must happen and print their duration and intensity. After effects are switched off on the
 * results screen, none may happen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class VibrationTest
{
    /** Gains an extra life, takes a hit and dies; returns how many vibrations that made. */
    private static int lifeHitAndDeath(Emulator phone) throws Exception
    {
        final GameScreen game = phone.screen;
        int before = Emulator.vibrations();
        phone.freeze();
        game.clearTrack();
        // At 60 internal units per shown one, this passes the 1000 mark, which gives a fourth
        // life.
        game.distance = 60 * 1001;
        phone.thaw();
        Emulator.waitFor("an extra life", () -> game.lives == 4);
        phone.freeze();
        game.hurtTimer = 0;
        game.playerAction = GameScreen.actionIdle;
        // Filling every tile makes the collision certain wherever the player stands.
        Arrays.fill(game.trackTiles, 1);
        game.updateCollisions();
        assertEquals(3, game.lives);
        GameOverTest.die(phone, 10, 10);
        return Emulator.vibrations() - before;
    }

    @Test
    public void anExtraLifeAHitAndDeathVibrateOnlyWhileEffectsAreOn() throws Exception
    {
        Emulator.freshMenu();
        Emulator phone = RunTest.run(190);
        // Noting the output length first limits the check to lines printed during this run.
        int mark = Emulator.output.length();
        assertEquals(3, lifeHitAndDeath(phone));
        String printed = Emulator.output.substring(mark);
        assertTrue(printed, printed.contains("vibra 200 300") && printed.contains("vibra 500 500")
                && printed.contains("vibra 500 1000"));

        phone.key(Emulator.SOFT_RIGHT); // results
        phone.tap(170, 430); // effects off
        phone.tap(150, 150); // PLAY AGAIN
        assertEquals(0, lifeHitAndDeath(phone));
    }
}

/*
 * Checks the end of a run on the emulated phone: the last life lost opens a quote screen (state
 * 7), a tap opens the results (state 8) only once two seconds have passed, and the best score and
 * distance go to the record store and come back after a restart. The helper die is shared with
 * other tests; it stops the loop so the collision check runs alone, then lets the loop go on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class GameOverTest
{
    /** Ends the run with this score and shown distance: the last life meets a tile. */
    static void die(Emulator phone, long score, int shown) throws Exception
    {
        GameScreen game = phone.screen;
        phone.freeze();
        game.score = score;
        // The raw distance is sixty times the shown one, which is why 100 shown is read back from
        // the store as 100 below.
        game.distance = 60L * shown;
        game.lives = 1;
        game.hurtTimer = 0;
        game.playerAction = GameScreen.actionIdle;
        // Every track tile set to 1 puts a tile under the idle player, so this collision check
        // takes the one life left.
        Arrays.fill(game.trackTiles, 1);
        game.updateCollisions();
        phone.thaw();
    }

    @Test
    public void theLastLifeShowsAQuoteThenTheResultsAndTheRecordsOutliveARestart() throws Exception
    {
        Emulator phone = Emulator.freshMenu();
        final GameScreen game = phone.screen;
        // START, EASY, then a tap on how to play starts the run.
        phone.tap(500, 190);
        phone.tap(500, 190);
        phone.tap(400, 240);
        die(phone, 4321, 100);
        assertEquals(7, game.screenState);
        assertTrue(Arrays.asList(new QuoteList().quotes).contains(game.quote));
        phone.tap(400, 240); // too early for the results
        assertEquals(7, game.screenState);
        // A tap before the timer reaches 2000 stays on the quote, as the tap above shows.
        Emulator.waitFor("the results to open", () -> game.stateTimer >= 2000);
        phone.tap(400, 240);
        assertEquals(8, game.screenState);
        assertEquals("4321", new SettingsStore().getString("highestScore0"));
        // Nothing has been submitted, so post0 is still 0.
        assertEquals(0, new SettingsStore().getLong("post0"));
        assertEquals(100, new SettingsStore().getLong("longestDistance0"));

        phone.tap(400, 150); // SUBMIT SCORE
        assertEquals(9, game.screenState);
        phone.tap(60, 100); // back
        assertEquals(8, game.screenState);
        phone.tap(650, 150); // MAIN MENU
        assertEquals(14, game.screenState);

        phone = RunTest.run(190);
        assertEquals(4321, phone.screen.bestScores[0]);
        assertEquals(100, phone.screen.bestDistances[0]);
        die(phone, 50, 40); // a lower score keeps the records
        // The back key leaves the quote for the results at once, without the two-second wait.
        phone.key(Emulator.SOFT_RIGHT);
        assertEquals(8, phone.screen.screenState);
        assertEquals(4321, phone.screen.bestScores[0]);
        assertEquals(100, phone.screen.bestDistances[0]);
        phone.tap(150, 150); // PLAY AGAIN
        assertEquals(16, phone.screen.screenState);
    }
}

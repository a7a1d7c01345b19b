/*
 * Drives runs of GameScreen through the Emulator and checks the game's rules by reading and
 * setting the screen's public fields. Each test starts with run, which taps from the main menu
 * into a run. Tests that set fields by hand call freeze first, so the game loop holds still while
 * they work. They then either call updateCollisions or generateTrack directly, or thaw and wait
 * for the loop to act. Timing checks compare field changes with wall-clock time, so their bounds
 * allow slack.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RunTest
{
    /** From the main menu through START, the difficulty at y and how to play into a run. */
    static Emulator run(int difficultyY) throws Exception
    {
        Emulator phone = Emulator.menu();
        phone.tap(500, 190);
        phone.tap(500, difficultyY);
        phone.tap(400, 240);
        // Checking the state here makes a wrong difficultyY fail at once, rather than in some
        // later assertion.
        assertEquals(16, phone.screen.screenState);
        return phone;
    }

    @Test
    public void aFreeRunAdvancesScoresAndTakesSwipesAndTaps() throws Exception
    {
        Emulator phone = run(190);
        GameScreen game = phone.screen;
        // EASY puts an obstacle on every fifth tile from 15, leaving the last ten empty
        for (int i = 0; i < game.trackTiles.length; i++)
        {
            // With EASY the obstacles are tiles 15, 20, ..., 485, which is 95 in all; every other
            // index, including those below 15, must be 0.
            assertEquals("tile " + i, i >= 15 && i < 490 && (i - 15) % 5 == 0, game.trackTiles[i] != 0);
        }
        // The readings are taken while the loop runs and compared 300 ms later; each must have
        // grown, so energy fills during a plain run.
        long distance = game.distance, score = game.score;
        int energy = game.energy;
        Emulator.pause(300);
        assertTrue(game.distance > distance && game.score > score && game.energy > energy);

        phone.swipe(200, 300, 200); // up: jump
        assertEquals(GameScreen.actionJump, game.playerAction);
        // Resetting to idle between gestures makes each assertion see only the gesture just made.
        game.playerAction = GameScreen.actionIdle;
        phone.swipe(200, 200, 300); // down: slide
        assertEquals(GameScreen.actionDuck, game.playerAction);
        game.playerAction = GameScreen.actionIdle;
        phone.tap(600, 240); // right half: attack
        assertEquals(GameScreen.actionAttack, game.playerAction);
    }

    @Test
    public void harderDifficultiesSpaceObstaclesCloser() throws Exception
    {
        // run(350) gives a spacing of 3: tiles 15, 18, ..., 489, which is 159 in all.
        GameScreen game = run(350).screen;
        for (int i = 15; i < 490; i++)
        {
            assertEquals("tile " + i, (i - 15) % 3 == 0, game.trackTiles[i] != 0);
        }
        // Setting difficulty and calling generateTrack rebuilds the track without going back
        // through the menu; NORMAL gives tiles 15 to 487, spaced by 4.
        game.difficulty = GameScreen.difficultyNormal;
        game.generateTrack();
        for (int i = 15; i < 490; i++)
        {
            assertEquals("tile " + i, (i - 15) % 4 == 0, game.trackTiles[i] != 0);
        }
    }

    @Test
    public void tilesAndEnemiesCostALifeUnlessClearedOrWhileHurt() throws Exception
    {
        Emulator phone = run(190);
        GameScreen game = phone.screen;
        // freeze holds the loop, so the values set below stay put between the direct
        // updateCollisions calls.
        phone.freeze();
        game.clearTrack();
        game.distance = 1200; // both sample points fall on tile 10
        game.trackTiles[10] = 1; // overhead bamboo: slide under it
        game.energy = 5000;
        game.playerAction = GameScreen.actionDuck;
        game.updateCollisions();
        assertEquals(3, game.lives);
        // Jumping into an overhead tile costs a life, sets hurtTimer to 480 and takes 2000 energy,
        // from 5000 down to 3000.
        game.playerAction = GameScreen.actionJump;
        game.updateCollisions();
        assertEquals(2, game.lives);
        assertEquals(480, game.hurtTimer);
        assertEquals(3000, game.energy);
        game.updateCollisions(); // still hurt
        assertEquals(2, game.lives);

        // Zeroing hurtTimer before each later check is needed, or the protection after a hit would
        // hide a lost life.
        game.hurtTimer = 0;
        game.trackTiles[10] = 2; // bamboo pit: jump over it
        game.updateCollisions();
        assertEquals(2, game.lives);
        game.playerAction = GameScreen.actionBoost;
        game.trackTiles[10] = 1;
        game.updateCollisions();
        assertEquals(2, game.lives);

        game.clearTrack();
        game.playerAction = GameScreen.actionIdle;
        // Putting nextEnemyAt 50 units past distance brings the enemy into reach; contact costs a
        // life and leaves energy at 0.
        game.nextEnemyAt = game.distance + 50;
        game.enemyType = GameScreen.enemyFirst;
        game.updateCollisions();
        assertEquals(1, game.lives);
        assertEquals(0, game.energy);

        game.hurtTimer = 0;
        game.playerAction = GameScreen.actionAttack;
        // An attack begun 150 units back still counts: it adds 100 to the score and sets enemyType
        // to noneState.
        game.actionStartDistance = game.distance - 150;
        long score = game.score;
        game.updateCollisions();
        assertEquals(score + 100, game.score);
        assertEquals(GameScreen.noneState, game.enemyType);
        game.playerAction = GameScreen.actionIdle;
        game.updateCollisions(); // a defeated enemy no longer hurts
        assertEquals(1, game.lives);
    }

    @Test
    public void anEnemyWalksAHundredUnitsASecondAtTheStartingPace() throws Exception
    {
        Emulator phone = run(190);
        GameScreen game = phone.screen;
        phone.freeze();
        game.clearTrack();
        game.nextEnemyAt = game.distance + 5000;
        long start = game.nextEnemyAt, since = System.currentTimeMillis();
        phone.thaw();
        Emulator.pause(1000);
        phone.freeze();
        // Freezing before reading ties walked and took to one moment. The bounds allow 80 to 120
        // units per 1000 ms, so with took at 1000, walked must fall between 80 and 120.
        long walked = start - game.nextEnemyAt, took = System.currentTimeMillis() - since;
        phone.thaw();
        assertTrue(walked + " units in " + took + " ms", walked >= took * 8 / 100 && walked <= took * 12 / 100);
    }

    /** Jumps the run to shown distance d and waits until the level steps have caught up. */
    private static void runTo(Emulator phone, int d, int nextDifficultyAt) throws Exception
    {
        final GameScreen game = phone.screen;
        phone.freeze();
        // Distance is kept at 60 units per shown one, so a d of 1001 sets 60060.
        game.distance = 60L * d;
        phone.thaw();
        // Waiting on nextDifficultyAt, rather than pausing for a fixed time, ensures the loop has
        // applied every step up to d; from 1001 the next step is 1500.
        Emulator.waitFor("level " + nextDifficultyAt, () -> game.nextDifficultyAt == nextDifficultyAt);
    }

    @Test
    public void thePaceRisesEveryFiveHundredAndALifeComesEveryThousand() throws Exception
    {
        Emulator phone = run(190);
        GameScreen game = phone.screen;
        assertEquals(35, game.paceDivisor);
        // One jump past 1000 brings paceDivisor from 35 to 25, gives a fourth life and moves
        // nextLifeAt to 2000.
        runTo(phone, 1001, 1500);
        assertEquals(25, game.paceDivisor);
        assertEquals(4, game.lives);
        assertEquals(2000, game.nextLifeAt);
        assertTrue(game.levelTimer > 0);
        runTo(phone, 2001, 2500);
        assertEquals(20, game.paceDivisor);
        runTo(phone, 5001, 5500);
        assertEquals(18, game.paceDivisor);
        runTo(phone, 7001, 7500);
        assertEquals(10, game.paceDivisor);
        runTo(phone, 8001, 8500);
        assertEquals(10, game.paceDivisor);
    }

    @Test
    public void aFullGaugeBoostsAndDoublesTheScoreUntilItRunsDry() throws Exception
    {
        Emulator phone = run(190);
        final GameScreen game = phone.screen;
        phone.freeze();
        game.clearTrack();
        // Starting at 11990, the running loop itself must fill the gauge and switch playerAction
        // to boost.
        game.energy = 11990;
        phone.thaw();
        Emulator.waitFor("the boost", () -> game.playerAction == GameScreen.actionBoost);
        phone.freeze();
        long distance = game.distance, score = game.score;
        phone.thaw();
        Emulator.pause(300);
        phone.freeze();
        assertTrue(game.distance > distance);
        // During the boost the score grows by twice the distance: 600 units run adds 1200 points.
        assertEquals(2 * (game.distance - distance), game.score - score);
        // Energy of 10 soon runs dry, and the end of the boost leaves hurtTimer above zero.
        game.energy = 10;
        phone.thaw();
        Emulator.waitFor("the end of the boost", () -> game.playerAction == GameScreen.actionIdle);
        assertTrue(game.hurtTimer > 0);
    }
}

/*
 * Walks the main menu by taps and keys: START opens difficulty (state 12), a difficulty opens how
 * to play (state 4) and records its index, BACK or the soft right key steps back one screen, and
 * EXIT or that key on the main menu ends the midlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void startLeadsThroughDifficultyAndHowToPlayToTheRunAndBackStepsBack() throws Exception
    {
        Emulator phone = Emulator.menu();
        GameScreen game = phone.screen;
        phone.tap(500, 190); // START
        assertEquals(12, game.screenState);
        phone.tap(500, 430); // BACK
        assertEquals(14, game.screenState);

        phone.tap(500, 190);
        phone.tap(500, 270); // NORMAL
        assertEquals(4, game.screenState);
        assertEquals(1, game.difficulty);
        phone.key(Emulator.SOFT_RIGHT);
        assertEquals(12, game.screenState);
        phone.key(Emulator.SOFT_RIGHT);
        assertEquals(14, game.screenState);

        phone.tap(500, 190);
        phone.tap(500, 350); // HARD
        phone.tap(400, 240);
        assertEquals(16, game.screenState);
        assertEquals(2, game.difficulty);
    }

    @Test
    public void exitAndTheBackKeyOnTheMainMenuEndTheMidlet() throws Exception
    {
        Emulator.menu().tap(500, 350); // EXIT
        // ended holds once GameScreen stops running and the current midlet is no longer this game,
        // so the next menu starts a new one.
        Emulator.waitFor("the midlet to end", Emulator::ended);

        Emulator.menu().key(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the midlet to end", Emulator::ended);
    }
}

/*
 * Checks the ways into and out of the pause screen (state 15): the pause button, the back key,
 * hiding the game and the midlet's own pause and start. The distance stays still while paused, and
 * the confirm dialog of RESTART and MAIN MENU either keeps the run or acts. The second test drives
 * the same dialog by keys in the turned picture.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest
{
    @Test
    public void pauseButtonBackKeyAndHidingPauseAndTheDialogConfirmsOrKeepsTheGame() throws Exception
    {
        Emulator phone = RunTest.run(190);
        final GameScreen game = phone.screen;
        phone.tap(350, 440); // pause button
        assertEquals(15, game.screenState);
        long distance = game.distance;
        Emulator.pause(200);
        // The distance does not move in 200 ms of pause.
        assertEquals(distance, game.distance);
        phone.tap(150, 150); // RESUME
        assertEquals(16, game.screenState);

        phone.key(Emulator.SOFT_RIGHT);
        assertEquals(15, game.screenState);
        phone.key(Emulator.SOFT_RIGHT);
        assertEquals(16, game.screenState);

        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("incoming call"));
        Emulator.waitFor("the game to pause", () -> game.screenState == 15 && GameScreen.isPaused());
        display.setCurrent(game);
        Emulator.waitFor("the game to show again", () -> !GameScreen.isPaused());
        // Showing the game again lifts the loop's pause but leaves the pause screen up.
        assertEquals(15, game.screenState);

        // The midlet's pauseApp and startApp called directly pause and resume the loop the same
        // way.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(GameScreen.isPaused());
        MIDletBridge.getMIDletAccess().startApp();
        assertFalse(GameScreen.isPaused());

        phone.tap(400, 150); // RESTART
        assertTrue(game.dialogOpen);
        phone.tap(650, 420); // NO
        assertFalse(game.dialogOpen);
        assertEquals(15, game.screenState);
        // NO keeps the run, whose distance has kept growing.
        assertTrue(game.distance > 120);

        phone.tap(400, 150);
        phone.tap(150, 420); // YES
        assertEquals(16, game.screenState);
        // YES starts the run anew: the distance begins again and three lives are given.
        assertTrue(game.distance < 200);
        assertEquals(3, game.lives);

        phone.tap(350, 440);
        phone.tap(650, 150); // MAIN MENU
        phone.tap(150, 420);
        assertEquals(14, game.screenState);
    }

    @Test
    public void theDialogFollowsTheKeys() throws Exception
    {
        Emulator phone = RunTest.run(190);
        GameScreen game = phone.screen;
        phone.key(Emulator.SOFT_RIGHT);
        phone.key(Emulator.DOWN); // the picture's right: RESTART
        assertEquals(1, game.focusIndex);
        phone.key(Emulator.FIRE);
        assertTrue(game.dialogOpen);
        phone.key(Emulator.UP); // the picture's left: YES
        // In the turned picture UP is left, which moves to YES, button 2; right is NO, button 1.
        assertEquals(2, TextRenderer.dialogButton);
        phone.key(Emulator.DOWN); // the picture's right: NO
        assertEquals(1, TextRenderer.dialogButton);
        phone.key(Emulator.FIRE);
        assertFalse(game.dialogOpen);
        assertEquals(15, game.screenState);
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NameEntryTest
{
    @Test
    public void theKeyboardTypesLettersDigitsSymbolsAndSmileysAndBackspaceTakesASmileyWhole() throws Exception
    {
        Emulator phone = Emulator.freshMenu();
        GameScreen game = phone.screen;
        phone.tap(500, 270); // LEADERBOARDS
        phone.tap(500, 190); // EASY, with no score posted yet
        assertEquals(9, game.screenState);

        phone.tap(40, 200); // q, in capitals
        phone.tap(60, 360); // shift
        phone.tap(120, 200); // w
        phone.tap(120, 440); // 123
        phone.tap(40, 200); // 1
        phone.tap(120, 440); // ABC
        phone.tap(80, 280); // a
        phone.tap(280, 440); // space
        phone.tap(440, 440); // .
        phone.tap(40, 440); // the smiley panel
        assertTrue(game.smileyPanelOpen);
        phone.tap(250, 120); // second row, second column
        assertFalse(game.smileyPanelOpen);
        assertEquals("Qw1a .:p", game.playerName);
        phone.tap(720, 360); // backspace
        assertEquals("Qw1a .", game.playerName);

        phone.key(Emulator.DOWN); // the picture's right: from q to w
        phone.key(Emulator.FIRE);
        assertEquals("Qw1a .w", game.playerName);
        for (int i = 0; i < 12; i++)
        {
            phone.tap(200, 200);
        }
        assertEquals(16, game.textRenderer.countDisplayChars(game.playerName));

        phone.tap(400, 100); // the privacy policy
        assertEquals(3, game.screenState);
        phone.tap(400, 240);
        assertEquals(9, game.screenState);
    }
}

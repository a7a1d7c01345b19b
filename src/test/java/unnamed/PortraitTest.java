package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PortraitTest
{
    private static int colour(Image image, int x, int y)
    {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void aPortraitScreenTurnsThePictureAndTheArrowKeysWithIt() throws Exception
    {
        Emulator phone = Emulator.menu();
        GameScreen game = phone.screen;
        assertTrue(game.rotated);
        phone.key(Emulator.LEFT); // the picture's down
        assertEquals(1, game.focusIndex);
        phone.key(Emulator.RIGHT); // the picture's up
        assertEquals(0, game.focusIndex);
        phone.key(Emulator.DOWN); // the picture's right: the icons
        assertEquals(4, game.focusIndex);

        phone.freeze();
        // the title panel fills the picture's top left, which the turn puts at the top right
        Image portrait = Image.createImage(240, 320);
        game.paint(portrait.getGraphics());
        assertEquals(0x783c14, colour(portrait, 230, 10));
        Image landscape = Image.createImage(320, 240);
        game.paint(landscape.getGraphics());
        assertFalse(game.rotated);
        assertEquals(0x783c14, colour(landscape, 10, 10));
        game.keyPressed(Emulator.DOWN);
        game.handleKeys();
        assertEquals(0, game.focusIndex); // down, from the icons round to the first item
    }
}

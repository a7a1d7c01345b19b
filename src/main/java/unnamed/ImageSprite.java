package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet loaded from the jar. Frame sizes are buffer pixels, while positions are given in
 * the 800x480 layout and scaled into the buffer the same way TextRenderer scales text.
 */
public class ImageSprite extends Sprite
{
    // buffer size, set by GameScreen.loadContent
    public static int screenWidth;
    public static int screenHeight;

    // the layout space that positions are given in
    public static int scaleX = 800;
    public static int scaleY = 480;
    public static int virtualWidth = 800;
    public static int virtualHeight = 480;

    public ImageSprite(String name, int frameWidth, int frameHeight)
    {
        super(loadImage(name), frameWidth, frameHeight);
    }

    private static Image loadImage(String name)
    {
        try
        {
            return Image.createImage("/" + name);
        }
        catch (IOException e)
        {
            throw new RuntimeException("Cannot load " + name);
        }
    }

    public void setPosition(int x, int y)
    {
        super.setPosition(x * screenWidth / scaleX, y * screenHeight / scaleY);
    }

    public void moveTo(float x, float y)
    {
        setPosition((int) x, (int) y);
    }

    public void draw(Graphics g)
    {
        paint(g);
    }

    public int getFrameWidth()
    {
        return getWidth();
    }
}

package com.landastudio.stickzulu11;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/**
 * The MIDlet the phone starts. It shows one GameScreen and runs its loop on a thread; the music
 * player is kept here so that every screen shares it.
 */
public class StickZuluMidlet extends MIDlet
{
    public static Player player;
    public static VolumeControl volumeControl;

    private GameScreen game;

    private boolean destroyed;

    /**
     * Called on the first start and again after a pause, so the screen is made and shown only
     * once; a resumed game stays the current screen.
     */
    protected void startApp()
    {
        if (game == null)
        {
            game = new GameScreen(this);
            new Thread(game).start();
            Display.getDisplay(this).setCurrent(game);
        }
        else
        {
            game.resumeGame();
        }
    }

    /**
     * A paused midlet stays quiet: a run goes to its pause screen and the music stops.
     */
    protected void pauseApp()
    {
        game.pauseGame();
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    /**
     * An exit sets the loop's end and calls this, and the ended loop calls it again, so the
     * midlet is destroyed on the first call only.
     */
    public synchronized void exitApp()
    {
        if (!destroyed)
        {
            destroyed = true;
            destroyApp(true);
            notifyDestroyed();
        }
    }
}

package unnamed;

import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the midlet in MicroEmulator inside the test JVM, as the phone runs it, and drives its
 * GameScreen through pointer and key events. Taps are given in the game's 800x480 layout and
 * turned into the portrait screen's pointer coordinates, since the picture is drawn rotated.
 */
final class Emulator
{
    static final String MIDLET = "com.landastudio.stickzulu11.StickZuluMidlet";

    // MicroEmulator's key codes
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

    private static Common common;

    // everything the game prints, such as the vibration stand-in's lines
    static final StringBuffer output = new StringBuffer();

    GameScreen screen;

    /**
     * Starts the midlet, ending the game loop of any earlier one first. The record store is kept,
     * as a phone keeps it between runs.
     */
    static Emulator start() throws Exception
    {
        if (common == null)
        {
            final PrintStream console = System.out;
            System.setOut(new PrintStream(new OutputStream()
            {
                public void write(int b)
                {
                    output.append((char) b);
                    console.write(b);
                }
            }, true));
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", MIDLET });
            common = (Common) MIDletBridge.getMicroEmulator();
        }
        else
        {
            GameScreen.setExiting(false);
            waitFor("the old game loop to end", () -> !loopRunning());
            common.initMIDlet(true);
        }
        Emulator phone = new Emulator();
        waitFor("the game screen", () -> currentScreen() != null && loopRunning());
        phone.screen = currentScreen();
        return phone;
    }

    /** Starts the midlet on an empty record store and waits out the logo for the main menu. */
    static Emulator freshMenu() throws Exception
    {
        if (common != null)
        {
            MIDletBridge.getRecordStoreManager().deleteStores();
        }
        return menu();
    }

    /**
     * Starts the midlet and waits out the logo for the main menu and its first difficulty switch,
     * which comes as soon as the scene scrolls, so that a difficulty tapped next stays.
     */
    static Emulator menu() throws Exception
    {
        final Emulator phone = start();
        phone.screen.stateTimer = 3900;
        waitFor("the main menu",
                () -> phone.screen.screenState == 14 && phone.screen.deathDistance > phone.screen.distance);
        return phone;
    }

    /** Stops the loop between frames, so a test can call the game's methods alone. */
    void freeze() throws Exception
    {
        GameScreen.setPaused(true);
        waitFor("the loop to rest", () -> loopStack()[0].getMethodName().equals("sleep"));
    }

    void thaw()
    {
        GameScreen.setPaused(false);
    }

    static int vibrations()
    {
        int count = 0;
        for (int i = output.indexOf("vibra "); i != -1; i = output.indexOf("vibra ", i + 1))
        {
            count++;
        }
        return count;
    }

    private static GameScreen currentScreen()
    {
        Displayable current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        return current instanceof GameScreen && GameScreen.isRunning() ? (GameScreen) current : null;
    }

    static boolean loopRunning()
    {
        return loopStack() != null;
    }

    /**
     * The stack of the running game loop, or null. A loop that has lost its display waits in
     * flushGraphics, so it is interrupted, as MicroEmulator's own window interrupts the threads
     * of a destroyed midlet.
     */
    private static StackTraceElement[] loopStack()
    {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
        {
            for (StackTraceElement frame : thread.getValue())
            {
                if (frame.getClassName().equals(GameScreen.class.getName()) && frame.getMethodName().equals("run"))
                {
                    if (!GameScreen.isRunning())
                    {
                        thread.getKey().interrupt();
                    }
                    return thread.getValue();
                }
            }
        }
        return null;
    }

    /** Whether the midlet has ended and handed the screen back to the emulator. */
    static boolean ended()
    {
        Object current = MIDletBridge.getCurrentMIDlet();
        return !GameScreen.isRunning() && current != null && !MIDLET.equals(current.getClass().getName());
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Lets the loop run for the given time. */
    static void pause(long millis) throws InterruptedException
    {
        Thread.sleep(millis);
    }

    /** A tap at (x, y) of the 800x480 layout: pressed and released at one point. */
    void tap(int x, int y)
    {
        int[] p = pointer(x, y);
        screen.pointerPressed(p[0], p[1]);
        screen.pointerReleased(p[0], p[1]);
    }

    /** A press at (x, y1) dragged to (x, y2), then released there. */
    void swipe(int x, int y1, int y2)
    {
        int[] p = pointer(x, y1);
        screen.pointerPressed(p[0], p[1]);
        p = pointer(x, y2);
        screen.pointerDragged(p[0], p[1]);
        screen.pointerReleased(p[0], p[1]);
    }

    /** The portrait screen point shown at layout (x, y). */
    static int[] pointer(int x, int y)
    {
        return new int[] { (480 - y) / 2, x * 2 / 5 };
    }

    /** A key press, which the loop acts on in its next frame. */
    void key(int keyCode) throws Exception
    {
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
        waitFor("the key to be handled", () -> screen.getKeyCode() == -10000);
        pause(60);
    }
}

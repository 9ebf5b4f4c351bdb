package ValroLor;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode (RecordStore in memory) and presses keys
 * as the emulator delivers them. Each test class runs in a JVM of its own.
 */
public abstract class Phone
{
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = 53;

    static GameTopLevel midlet;

    @BeforeClass
    public static void startMIDlet()
    {
        Headless.main(new String[] {"--resizableDevice", "96", "65", "--appclassloader", "system",
                "--propertiesjad", System.getProperty("jad"), "ValroLor.GameTopLevel"});
        waitFor("the MIDlet", () -> GameTopLevel.getMIDlet() != null);
        midlet = GameTopLevel.getMIDlet();
    }

    static Displayable screen()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void keyDown(int keyCode)
    {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    static void keyUp(int keyCode)
    {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
    }

    /** Presses and releases a key, then lets a few frames pass so the screen sees it. */
    static void press(int keyCode)
    {
        keyDown(keyCode);
        keyUp(keyCode);
        frames(4);
    }

    static void frames(int count)
    {
        try
        {
            Thread.sleep(count * 50L);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            frames(1);
        }
    }

    /** Reads a field that the game keeps private, such as a screen's open state. */
    static Object field(Object owner, String name)
    {
        try
        {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** The id of the sample SoundPlayer played last: the stand-in keeps the tone data, and sample i is byte i. */
    static int lastSound()
    {
        return ((byte[]) field(field(SoundPlayer.class, "sound"), "data"))[0];
    }

    /** Waits for the main menu with its soft-key bar, after the intro. */
    static ListMenuScreen mainMenu()
    {
        waitFor("the main menu", () -> screen() instanceof ListMenuScreen
                && (Boolean) field(screen(), "commandBarShown"));
        return (ListMenuScreen) screen();
    }
}

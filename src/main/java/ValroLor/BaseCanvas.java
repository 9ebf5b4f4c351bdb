/*
 * Base class for the game's full-screen canvases. Subclasses supply update and release, and
 * inherit a shared loading screen, a shared stage value and a key-code translation. The static
 * loading flag switches paint to a plain "Loading..." screen for whichever canvas is shown.
 * setStage stores a packed value, and getStage returns its upper 16 bits.
 */
package ValroLor;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends FullCanvas
{
    /**
     * Actions that getGameAction returns for codes -6 and -5/-7. They are set above the standard
     * Canvas game action values so they never collide with them.
     */
    public static final int ACTION_LEFT = 256;
    public static final int ACTION_RIGHT = 257;

    public static volatile boolean loading;
    private static volatile int stage;

    public BaseCanvas()
    {
    }

    public abstract void update();

    protected void paint(Graphics g)
    {
        // When loading is false nothing is drawn here, so subclasses paint their own content and
        // call this only while loading. The text is centred using the fixed font cell size.
        if (loading)
        {
            g.setColor(181, 107, 82);
            g.fillRect(0, 0, getWidth(), getHeight());

            String txt = "Loading...";
            GfxUtil.drawText(g, txt, (getWidth() - (GameTopLevel.getFontWidth() * txt.length())) >> 1,
                    (getHeight() - GameTopLevel.getFontHeight()) >> 1, Graphics.TOP | Graphics.LEFT, null);
        }
    }

    /**
     * Returns bits 16..31 as a non-negative value. For example, 0x00030006, as built by
     * GfxUtil.packHalfWord(3), gives 3.
     */
    protected static int highWord(int int32)
    {
        return ((int32 >> 16) & 0x0000FFFF);
    }

    public static void setStage(int transition)
    {
        stage = transition;
    }

    protected int getStage()
    {
        return highWord(stage);
    }

    protected void releaseAll(Object[] objects)
    {
        if (objects != null)
        {
            for (int i = 0; i < objects.length; i++)
            {
                if (objects[i] instanceof BaseCanvas)
                    ((BaseCanvas) objects[i]).release();
                // Every slot is nulled, and a canvas in a slot is released first. A null array is
                // ignored.
                objects[i] = null;
            }
        }
    }

    protected static void quitApp()
    {
        GameTopLevel.getMIDlet().notifyDestroyed();
    }

    public static int getRawStage()
    {
        return stage;
    }

    public abstract void release();

    public int getGameAction(int keyCode)
    {
        int action = keyCode;
        if (getClass().toString().equals("javax.microedition.lcdui.Canvas"))
        {
            return (getGameAction(keyCode));
        }
        else
        {
            // -6 maps to ACTION_LEFT and -5 or -7 to ACTION_RIGHT. -1..-4 and keypad 2, 8, 4, 6
            // map to UP, DOWN, LEFT, RIGHT, and keypad 5 maps to FIRE. Any other code is returned
            // unchanged as the action.
            switch (keyCode)
            {
                case -7:
                case -5:
                    action = ACTION_RIGHT;
                    break;

                case -6:
                    action = ACTION_LEFT;
                    break;

                case -4:
                case KEY_NUM6:
                    action = Canvas.RIGHT;
                    break;

                case -3:
                case KEY_NUM4:
                    action = Canvas.LEFT;
                    break;

                case -2:
                case KEY_NUM8:
                    action = Canvas.DOWN;
                    break;

                case -1:
                case KEY_NUM2:
                    action = Canvas.UP;
                    break;

                case KEY_NUM5:
                    action = Canvas.FIRE;
                    break;
            }
        }
        return action;
    }
}

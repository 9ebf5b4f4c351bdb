/*
 * Drawing helpers built around a bitmap font held as a palette PNG. drawText maps each character
 * byte to a cell of the font sheet and copies that cell with drawImageRegion, which moves the
 * pixels through a 4444 short buffer drawn with transparency. The small integer helpers convert
 * signed values to unsigned and pack a value into the upper half of an int.
 */
package ValroLor;

import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GfxUtil
{

    public static int toUnsignedByte(int value)
    {
        int byteValue = value;
        // Maps -1..-256 to 255..0, the same as masking with 0xFF. For example, -1 gives 255 and
        // -128 gives 128.
        if (byteValue < 0) 
            byteValue = 0xFF - (-byteValue - 1);
        return byteValue;
    }
    
    public static int toUnsignedShort(int value)
    {
        int shortValue = value;
        if (shortValue < 0) 
            shortValue = 0xFFFF - (-shortValue - 1);
        return shortValue;
    }


    public static int packHalfWord(int value)
    {
        // Puts the low 16 bits of value in the upper half and 6 in the lower half, so 3 gives
        // 0x00030006.
        return ((value << 16) & 0xffff0000) | 0x00000006;
    }

    public static void drawImageRegion(Graphics g, Image img, int destX, int destY, int anchor, int x, int y, int width, int height, int transform)
    {
        if (width == 0 || height == 0) return;

        short[] pixels = new short[width * height + 1];

        DirectUtils.getDirectGraphics(img.getGraphics()).getPixels(
                pixels, 0, width, x, y, width, height, 4444);

        DirectUtils.getDirectGraphics(g).drawPixels(
                pixels, true, 0, width, destX, destY, width, height, transform, 4444);
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor, int[] colorSeq)
    {
        int startX = x;
        byte[] lineStr = text.getBytes();
        int chWidth = GameTopLevel.getFontWidth() - 1;
        int chHeight = GameTopLevel.getFontHeight();
        PngImage fontImage = GameTopLevel.getFont();

        // A non-null colorSeq recolors palette entry 1 of the shared font and rebuilds its image.
        // The new color then stays for later calls too.
        if (colorSeq != null)
        {
            fontImage.setColor(1, colorSeq[0], colorSeq[1], colorSeq[2]);
            fontImage.buildImage();
        }

        Image fontSheet = fontImage.getImage();
        int sheetWidth = fontSheet.getWidth();

        for (int i = 0; i < lineStr.length; i++)
        {
            int ch = toUnsignedByte(lineStr[i]);
            if (ch != 0xFF)
                drawImageRegion(g, fontSheet, startX + (chWidth + 1) * i, y, anchor,
                        ch * chWidth % sheetWidth, ch * chWidth / sheetWidth * chHeight,
                        chWidth, chHeight, 0);
        }
        lineStr = null;
    }

    public static void fillWhiteRect(Graphics gc, int x, int y, int width, int height)
    {
        gc.setColor(255, 255, 255);
        gc.fillRect(x, y, width, height);
        gc.setColor(0);
    }

    public static int randomInt()
    {
        // The generator is seeded from the clock on every call, so calls within the same
        // millisecond return the same value.
        Random rnd = new Random(System.currentTimeMillis());
        int val = rnd.nextInt();
        rnd = null;
        return val;
    }
    
}

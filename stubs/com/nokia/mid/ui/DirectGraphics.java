/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: reads and draws
 * 4444 ARGB pixels on MIDP 2.0. Drawing goes through an RGB image, which clips at the target's
 * edges as a phone does.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

/**
 * Converts between 4444 ARGB shorts and the 32-bit ARGB pixels of MIDP images, reading from a
 * decoded image's kept pixels or the target image, and drawing through a new RGB image; unlike
 * Nokia's DirectGraphics interface, this is a class.
 */
public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 0x2000;

    private final Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
            int format)
    {
        Image image = ((DisplayGraphics) g).getImage();
        int[] argb = DirectUtils.decodedPixels.get(image);
        int stride = image.getWidth();
        if (argb == null)
        {
            argb = new int[width * height];
            image.getRGB(argb, 0, width, x, y, width, height);
            stride = width;
            x = 0;
            y = 0;
        }
        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col++)
            {
                int c = argb[(y + row) * stride + x + col];
                pixels[offset + row * scanlength + col] = (short) ((c >>> 16 & 0xF000) | (c >>> 12 & 0x0F00)
                        | (c >>> 8 & 0x00F0) | (c >>> 4 & 0x000F));
            }
        }
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format)
    {
        int[] argb = new int[width * height];
        // Only FLIP_HORIZONTAL is honoured here and the format argument is ignored, whereas the
        // Nokia API also takes vertical flips, rotations and other pixel formats.
        boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col++)
            {
                int p = pixels[offset + row * scanlength + col];
                int c = (p & 0xF000) << 16 | (p & 0x0F00) << 12 | (p & 0x00F0) << 8 | (p & 0x000F) << 4;
                c |= c >>> 4;
                if (!transparency)
                    c |= 0xFF000000;
                argb[row * width + (flip ? width - 1 - col : col)] = c;
            }
        }
        g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}

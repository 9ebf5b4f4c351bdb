/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves, on MIDP 2.0: images it
 * makes are mutable, and the pixels of a decoded PNG, transparency included, are kept for
 * DirectGraphics.getPixels, since a mutable MIDP image holds no alpha.
 */
package com.nokia.mid.ui;

import java.util.Map;
import java.util.WeakHashMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
    static final Map<Image, int[]> decodedPixels = new WeakHashMap<Image, int[]>();

    public static Image createImage(byte[] imageData, int imageOffset, int imageLength)
    {
        Image png = Image.createImage(imageData, imageOffset, imageLength);
        int width = png.getWidth();
        int height = png.getHeight();
        int[] argb = new int[width * height];
        png.getRGB(argb, 0, width, 0, 0, width, height);
        Image image = Image.createImage(width, height);
        image.getGraphics().drawImage(png, 0, 0, Graphics.TOP | Graphics.LEFT);
        decodedPixels.put(image, argb);
        return image;
    }

    public static Image createImage(int width, int height, int argb)
    {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }
}

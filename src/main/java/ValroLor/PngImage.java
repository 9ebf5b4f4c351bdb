/*
 * Keeps a private copy of a palette PNG so single palette entries can be recolored. The
 * constructor finds the PLTE chunk, setColor edits the copy and rewrites the chunk's CRC, and
 * buildImage decodes the bytes into the Image that getImage returns. setColor changes nothing
 * visible until buildImage runs again. The CRC table is static, shared by all instances and built
 * on the first construction.
 */
package ValroLor;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Image;

public final class PngImage
{

    private static long[] crcTable;
    private static boolean crcReady;
    private byte[] data;
    private Image image;
    private int paletteLength;
    private int paletteOffset;
    private int colorCount;

    public PngImage(byte[] buffer)
    {
        if (!crcReady)
            initCrcTable();

        data = new byte[buffer.length];
        System.arraycopy(buffer, 0, data, 0, buffer.length);

        int[] chunkInfo = findChunk("PLTE");
        // paletteOffset points at the chunk type "PLTE", and paletteLength covers the type plus
        // the data, the span that a PNG chunk CRC covers. colorCount is the data length divided by
        // 3 bytes per RGB entry.
        paletteOffset = chunkInfo[0];
        paletteLength = chunkInfo[1];
        colorCount = (paletteLength - 4) / 3;

        buildImage();
    }

    public void dispose()
    {
        data = null;
        image = null;
    }

    public int getColorCount()
    {
        return colorCount;
    }

    public void setColor(int index, int r, int g, int b)
    {
        int baseIndex = index * 3;
        // Indexes outside 0..colorCount-1 are ignored. Entry n sits at 4 + 3n, after the 4 type
        // bytes, so entry 1 is bytes 7..9 of the span.
        if (index >= colorCount || index <= -1) return;

        byte[] paletteData = new byte[paletteLength];
        System.arraycopy(data, paletteOffset, paletteData, 0, paletteLength);

        paletteData[4 + baseIndex] = (byte) (r & 0xFF);
        paletteData[4 + baseIndex + 1] = (byte) (g & 0xFF);
        paletteData[4 + baseIndex + 2] = (byte) (b & 0xFF);

        byte[] crcBytes = computeCrc(paletteData);

        System.arraycopy(paletteData, 0, data, paletteOffset, paletteLength);
        // The new CRC goes in the 4 bytes right after the chunk data.
        System.arraycopy(crcBytes, 0, data, paletteOffset + paletteLength, 4);
        crcBytes = null;
        paletteData = null;
    }

    public void buildImage()
    {
        image = DirectUtils.createImage(data, 0, data.length);
    }

    public Image getImage()
    {
        return image;
    }

    private int[] findChunk(String chunkType)
    {
        byte[] typeBytes = chunkType.getBytes();
        int[] result = null;
        boolean matches = false;
        for (int pos = 0; pos < data.length; pos++)
        {
            matches = true;
            for (int j = 0; j < typeBytes.length; j++)
            {
                if (data[pos + j] != typeBytes[j])
                    matches = false;
            }
            if (matches)
            {
                // On a match at the type, this steps back 4 bytes to read the big-endian length,
                // then forward to the data; the type starts 4 bytes before the data.
                pos -= 4;
                int size = ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16)
                        | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
                pos += 8;
                result = new int[2];
                result[0] = pos - 4;
                result[1] = size + 4;
                return result;
            }
        }
        return result;
    }

    private byte[] computeCrc(byte[] buffer)
    {
        // Standard CRC-32 as PNG uses it. The register starts at all ones, is updated bytewise
        // through the reflected-polynomial table, inverted at the end, and stored big-endian.
        long crc = updateCrc(4294967295L, buffer) ^ 0xFFFFFFFFL;
        byte[] crcBytes = new byte[4];
        crcBytes[0] = (byte) (((crc & 0xFF000000L) >> 24) & 0xFF);
        crcBytes[1] = (byte) (((crc & 0x00FF0000L) >> 16) & 0xFF);
        crcBytes[2] = (byte) (((crc & 0x0000FF00L) >> 8) & 0xFF);
        crcBytes[3] = (byte) (((crc & 0x000000FFL) & 0xFF));
        return crcBytes;
    }

    private void initCrcTable()
    {
        crcTable = new long[256];
        for (int i = 0; i < 256; i++)
        {
            long val = i;
            for (int bit = 0; bit < 8; bit++)
            {
                if (((val) & 1) == 1)
                    val = 0xEDB88320L ^ (val >> 1);
                else
                    val = val >> 1;
            }
            crcTable[i] = val;
        }
        crcReady = true;
    }

    private long updateCrc(long crc, byte[] buffer)
    {
        long c = crc;
        for (int i = 0; i < buffer.length; i++)
        {
            c = crcTable[(int) ((c ^ buffer[i]) & 0xFFL)] ^ (c >> 8);
        }
        return c;
    }
}

/*
 * Checks the data layer under the menus: bit reads and writes, the RecordStore save, entry lookup
 * across packs, and palette rewrites in PngImage. All run against the one MIDlet that Phone starts
 * for the class. Methods run in name order, so the letter prefixes set the sequence, and z, which
 * ends the MIDlet, must stay last.
 */
package ValroLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The rules the menus rest on: bits, the RecordStore, the packs and the palettes of the font and other PNGs; then destroyApp. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DataTest extends Phone
{
    @Test
    public void a_bitStreamWritesAcrossBytesAndNothingPastTheEnd()
    {
        BitStream bits = new BitStream(new byte[4]);
        // Positions count bits from the front, high bit first, so 3 bits at 13 are byte 1's lowest
        // bits and 5 reads back as 5.
        bits.seek(13);
        bits.writeBits(5, 3);
        assertEquals(5, bits.getBuffer()[1]);
        bits.seek(4);
        // Bits 4 to 11: 0x2A puts 2 in byte 0's low half and A in byte 1's high half, above the 5,
        // giving 0xA5.
        bits.writeBits(0x2A, 8);
        bits.seek(4);
        assertEquals(0x2A, bits.readBits(8));
        assertEquals((byte) 0xA5, bits.getBuffer()[1]);
        bits.reset();
        bits.writeInt(-2);
        bits.reset();
        assertEquals(-2, bits.readInt());
        bits.seek(30);
        // Bits 30 to 33 cross the 32-bit end. Byte 3 keeps -2's last byte 0xFE rather than 0xFC,
        // showing that no part of the write landed.
        bits.writeBits(3, 4);
        assertFalse(bits.isValid());
        assertEquals((byte) 0xFE, bits.getBuffer()[3]);
    }

    @Test
    public void b_saveDataRoundTripsThroughTheRecordStore()
    {
        mainMenu();
        SaveData save = new SaveData();
        save.load();
        // seek takes bits, so 8 * 100 is byte 100.
        save.seek(8 * 100);
        save.writeInt(123456);
        save.save();
        SaveData again = new SaveData();
        again.load();
        again.seek(8 * 100);
        assertEquals(123456, again.readInt());
        assertEquals(300, again.getBuffer().length);
    }

    @Test
    public void c_packReaderFindsEntriesAcrossPacks()
    {
        mainMenu();
        // Entries 8, 26, 1, 13 and 28 sit in r000, r020, r000, r010 and r020, so each lookup
        // changes pack.
        assertEquals("Back", PackReader.loadString(8, 15));
        PackReader sounds = PackReader.open(26);
        sounds.readInt();
        assertEquals(6, sounds.readInt());
        assertEquals("Exit", PackReader.loadString(1, 5));
        PackReader sprites = PackReader.open(13);
        // Sprite and dialog entries begin with an int counting the bytes after it.
        assertEquals(sprites.length, sprites.readInt() + 4);
        PackReader help = PackReader.open(28);
        assertEquals(help.length, help.readInt() + 4);
    }

    @Test
    public void d_fontColourChangeRewritesThePaletteAndItsCrc()
    {
        mainMenu();
        PngImage font = GameTopLevel.getFont();
        font.setColor(1, 255, 0, 0);
        font.buildImage();
        byte[] data = (byte[]) field(font, "data");
        int offset = (Integer) field(font, "paletteOffset");
        int length = (Integer) field(font, "paletteLength");
        // The stored CRC is the four big-endian bytes right after the span the test recomputes.
        CRC32 crc = new CRC32();
        crc.update(data, offset, length);
        int stored = (data[offset + length] & 0xFF) << 24 | (data[offset + length + 1] & 0xFF) << 16
                | (data[offset + length + 2] & 0xFF) << 8 | (data[offset + length + 3] & 0xFF);
        assertEquals((int) crc.getValue(), stored);
        // 242 is the pause menu's cursor, a Latin-1 glyph.
        for (int c : new int[] {'H', 242})
        {
            int[] glyph = new int[5 * 8];
            // Cell origins as PackBuilder.font places them: 'H' at 40, 16 and 242 at 90, 56.
            font.getImage().getRGB(glyph, 0, 5, c * 5 % 160, c * 5 / 160 * 8, 5, 8);
            boolean red = false;
            for (int pixel : glyph)
                red |= (pixel & 0xFFFFFF) == 0xFF0000;
            assertTrue("a red pixel in glyph " + c, red);
        }
    }

    @Test
    public void e_paletteIsFoundPastAnEInTheHeaderAndItsLastColourChanges() throws Exception
    {
        mainMenu();
        byte[] grey = {0, 0x40, (byte) 0x80, (byte) 0xC0};
        // Width 69 is 'E', the last letter of PLTE, in the header before the palette.
        BufferedImage picture = new BufferedImage(69, 1, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 4, grey, grey, grey));
        // Pixel 0 uses palette index 3, so colourOf sees the last colour.
        picture.getRaster().setSample(0, 0, 0, 3);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        PngImage image = new PngImage(png.toByteArray());
        image.setColor(3, 255, 0, 0);
        image.buildImage();
        assertEquals(0xFF0000, MenuTest.colourOf(image.getImage()));
    }

    @Test
    public void z_closingTheMIDletRunsDestroyApp() throws Exception
    {
        mainMenu();
        // destroyApp must let go of the font, the pack data and the game thread.
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        assertNull(GameTopLevel.getFont());
        assertNull(field(PackReader.class, "data"));
        assertNull(field(midlet, "gameThread"));
    }
}

package ValroLor;

/**
 * Big-endian bit reader and writer over a byte array, taking the most significant bit of each byte
 * first.
 */
public class BitStream
{

    protected byte[] buffer;
    protected int bitPos, bitLimit;
    protected boolean valid;

    public BitStream(byte[] i_buffer)
    {
        buffer = i_buffer;
        bitPos = 0;
        // Index of the last bit, not a count.
        bitLimit = (buffer.length << 3) - 1;
        valid = true;
    }

    public void reset()
    {
        bitPos = 0;
    }

    public void seek(int position)
    {
        // Positions past the end clamp to the last bit.
        if (position > bitLimit)
            bitPos = bitLimit;
        else
            bitPos = position;
    }

    public boolean isValid()
    {
        return valid;
    }

    public void writeBits(int value, int bitCount)
    {
        //don't write if we go past the end of the stream
        valid = true;
        // Past the end nothing is written. valid reflects only the latest call.
        if (bitPos + bitCount - 1 > bitLimit)
        {
            valid = false;
            return;
        }

        // Works on the 16-bit window starting at the current byte, so a call fits only when
        // startByteBit + bitCount is at most 16. 8 bits always fit.
        short temp;
        short originalByte;

        int startByte = bitPos / 8;
        int startByteBit = (bitPos % 8);

        // No byte follows the last one, so the low half of the window is zero.
        if (startByte == (bitLimit / 8))
        {
            //special case - last byte
            originalByte = (short) ((buffer[startByte] & 0xff) << 8);
        }
        else
        {
            originalByte = (short) (((buffer[startByte] & 0xff) << 8) | (buffer[startByte + 1] & 0xFF));
        }

        //Within the 16 bit word, clear the bits we intend to write and
        //  OR in the value masked to bitCount bits and shifted into place.
        temp = (short) ((value & ((1 << bitCount) - 1)) << (16 - startByteBit - bitCount));
        // Writing 3 bits of value 5 at bit 13 gives startByte 1 and shift 16 - 5 - 3 = 8. 101 then
        // fills the low 3 bits of byte 1, and byte 2 is untouched.
        temp |= (originalByte & ~(((1 << bitCount) - 1) << (16 - startByteBit - bitCount))); //clear bits and add the new data;

        //Save the first part of our word to the initial byte.
        buffer[startByte] = (byte) ((temp >> 8) & 0xff);

        //test to see if we need the second byte
        if (((startByteBit + bitCount - 1)) > 7)
        {
            //second byte (lower part of word)
            buffer[startByte + 1] = (byte) (temp & 0xff);
        }

        bitPos += bitCount;
    }

    public void writeShort(int v)
    {
        byte byte1 = (byte) ((v & 0x0000FF00) >> 8 & 0xff);
        byte byte2 = (byte) (v & 0x000000FF);

        writeBits(byte1, 8);
        writeBits(byte2, 8);
    }

    public void writeInt(int v)
    {
        short short1 = (short) ((v & 0xFFFF0000) >> 16 & 0xffff);
        short short2 = (short) (v & 0x0000FFFF);
        writeShort(short1);
        writeShort(short2);
    }

    public byte readBits(int bits)
    {
        short value = 0;
        byte ret = 0;
        int startByte = bitPos / 8;
        int startByteBit = (bitPos % 8);
        valid = true;
        if (bitPos + bits - 1 > bitLimit)
        {
            valid = false;
            return ret;
        }
        if (startByte == (bitLimit / 8))
            value = (short) ((buffer[startByte] & 0xff) << 8);
        else
            value = (short) (((buffer[startByte] & 0xff) << 8) | (buffer[startByte + 1] & 0xFF));
        // The result is a byte, so an 8-bit read above 127 comes back negative. readShort masks
        // the low byte for that reason.
        ret = (byte) ((value >> (16 - startByteBit - bits)) & ((1 << bits) - 1));
        bitPos += bits;

        return ret;
    }

    public short readShort()
    {
        byte b1 = readBits(8);
        byte b2 = readBits(8);

        return (short) ((b1 << 8) | (b2 & 0xff));
    }

    public int readInt()
    {
        short w1 = readShort();
        short w2 = readShort();
        return (w1 << 16) | (w2 & 0xffff);
    }

    public void clearBuffer()
    {
        buffer = null;
    }

    public byte[] getBuffer()
    {
        return buffer;
    }
}

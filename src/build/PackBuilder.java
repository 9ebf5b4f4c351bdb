/*
 * Builds the game's pack files from text sources. main fills a table of 29 byte-array entries, one
 * reader per kind: a font drawn from the system's monospaced font, flat or tiled indexed PNGs,
 * 0xFF-ended strings, dialogs, sprite scripts, level data and sound samples. It then cuts the
 * table into packs of 10 and writes r000.pak, r010.pak and r020.pak plus the Pack.ifo index. Every
 * reader resolves its file against the static src, so main must set src first. levels stores
 * entries 22 to 25 into the shared table itself instead of returning one. pack reads each slot's
 * length, so every slot must be filled before packing.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Build step: makes the game's data packs (Pack.ifo and rNNN.pak, see shared/pack-format.md) from
 * the plain sources in src/pack. Run as: java PackBuilder.java SOURCE_DIR OUTPUT_DIR
 */
public class PackBuilder
{
    /**
     * Entry ids run 0 to 28; an id of 29 or more in pictures.txt goes past the table and throws.
     */
    static final int ENTRIES = 29;
    /**
     * Entry i goes to pack i / 10, at position i % 10 inside it.
     */
    static final int PACK_SIZE = 10;

    static Path src;
    static byte[][] entries = new byte[ENTRIES][];

    public static void main(String[] args) throws IOException
    {
        src = Paths.get(args[0]);
        Path out = Paths.get(args[1]);

        entries[0] = font();
        // Tile sheets (18-21) keep tile 0, the empty tile, clear, so the background shows through.
        byte[] clearTile = new byte[64 * 64];
        // Marks the top-left 8x8 pixels with palette index 1, which the sheet palette below makes
        // transparent; this is tile 0 when the sheet is 64 pixels wide. Every other pixel stays
        // index 0, the sheet colour, and png only reads the array, so all sheets share it.
        for (int y = 0; y < 8; y++)
            java.util.Arrays.fill(clearTile, y * 64, y * 64 + 8, (byte) 1);
        // Each line is "id width height colour". Ids below 18 get a flat opaque picture, with no
        // pixels and no transparent entry. Ids 18 and up get the palette {colour, black}, with
        // entry 1 transparent.
        for (String line : lines("pictures.txt"))
        {
            int[] f = numbers(line);
            entries[f[0]] = f[0] < 18 ? png(f[1], f[2], new int[] {f[3]}, -1, null)
                    : png(f[1], f[2], new int[] {f[3], 0}, 1, clearTile);
        }
        entries[1] = strings("strings-1.txt");
        entries[8] = strings("strings-8.txt");
        entries[2] = dialog("dialog-2.txt");
        entries[27] = dialog("dialog-27.txt");
        entries[28] = dialog("dialog-28.txt");
        entries[13] = sprites("sprites.txt");
        levels("levels.txt");
        entries[26] = sounds("sounds.txt");

        Files.createDirectories(out);
        // Ceiling of 29 / 10: (29 + 9) / 10 = 3 packs.
        int packs = (ENTRIES + PACK_SIZE - 1) / PACK_SIZE;
        ByteArrayOutputStream ifo = new ByteArrayOutputStream();
        DataOutputStream index = new DataOutputStream(ifo);
        // Pack.ifo holds a short pack count, a short entry count, then one byte per pack giving
        // its entry count, in file order.
        index.writeShort(packs);
        index.writeShort(ENTRIES);
        for (int first = 0; first < ENTRIES; first += PACK_SIZE)
        {
            int count = Math.min(PACK_SIZE, ENTRIES - first);
            index.writeByte(count);
            // Firsts 0, 10 and 20 give counts 10, 10 and 9. Files are named after their first
            // entry id, so entry 26 is in r020.pak.
            Files.write(out.resolve(String.format("r%03d.pak", first)), pack(first, count));
        }
        Files.write(out.resolve("Pack.ifo"), ifo.toByteArray());
    }

    /** One signed count byte, the entries' offsets, then each entry as int (length + 1), a pad byte and its data. */
    static byte[] pack(int first, int count) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(file);
        data.writeByte(count);
        for (int i = first; i < first + count; i++)
        {
            // Offsets count from the start of the entry data, after the 1 + 2 * count header
            // bytes. An entry of 100 data bytes takes 4 + 1 + 100 = 105 bytes, so the next offset
            // is 105 higher.
            data.writeShort(body.size());
            DataOutputStream entry = new DataOutputStream(body);
            // The stored length counts the pad byte as well as the data.
            entry.writeInt(entries[i].length + 1);
            entry.writeByte(0);
            entry.write(entries[i]);
        }
        // Offsets are written as shorts, so each must stay below 32768. The last offset is below
        // the body size, so this single check covers them all before anything is returned.
        if (body.size() >= 32768)
            throw new IOException("pack r" + first + " is past 32767 bytes");
        data.write(body.toByteArray());
        return file.toByteArray();
    }

    static List<String> lines(String name) throws IOException
    {
        List<String> result = new ArrayList<String>();
        // ISO-8859-1 maps every byte to one char, so no byte fails to decode, and getBytes later
        // gives the same bytes back.
        for (String line : Files.readAllLines(src.resolve(name), StandardCharsets.ISO_8859_1))
        {
            // Only "#" followed by a space marks a comment; "#x" or a lone "#" is kept.
            if (!line.startsWith("# ") && !line.trim().isEmpty())
                result.add(line);
        }
        return result;
    }

    static int[] numbers(String line)
    {
        // Runs of whitespace, commas and colons all separate numbers. Trimming first keeps leading
        // blanks from making an empty first word, which decode would reject.
        String[] words = line.trim().split("[\\s,:]+");
        int[] result = new int[words.length];
        for (int i = 0; i < words.length; i++)
            result[i] = Integer.decode(words[i]);
        return result;
    }

    /** Strings, each ended by 0xFF. */
    static byte[] strings(String name) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Every line is used unfiltered, so "# " lines and blank lines become strings too; a blank
        // line is a lone 0xFF.
        for (String line : Files.readAllLines(src.resolve(name), StandardCharsets.ISO_8859_1))
        {
            out.write(line.getBytes(StandardCharsets.ISO_8859_1));
            out.write(0xFF);
        }
        return out.toByteArray();
    }

    /**
     * Text dialog: int size, byte lineCount, short bufferLength, a spare byte, then the body. A
     * tag {f|w|a} in the source becomes 0xFF f w a: the caller's next line, padded to width w.
     */
    static byte[] dialog(String name) throws IOException
    {
        // All lines are kept, blank ones included, and lineCount below is their number.
        List<String> source = Files.readAllLines(src.resolve(name), StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Characters the expanded text needs: the plain text, each tag's full width, and one per
        // line for its '\r'.
        int bufferLength = 0;
        for (String line : source)
        {
            int at = 0;
            // After each tag, at moves past its '}'; a '{' with no '}' after it makes substring
            // throw.
            for (int open; (open = line.indexOf('{', at)) >= 0; at = line.indexOf('}', open) + 1)
            {
                body.write(line.substring(at, open).getBytes(StandardCharsets.ISO_8859_1));
                // "{s|6|r}" becomes 0xFF, 's', 6, 'r'. Only the first character of the first and
                // third fields is kept. The width is one byte, so widths above 255 wrap.
                String[] tag = line.substring(open + 1, line.indexOf('}', open)).split("\\|");
                int width = Integer.parseInt(tag[1]);
                body.write(0xFF);
                body.write(tag[0].charAt(0));
                body.write(width);
                body.write(tag[2].charAt(0));
                // For "Score {s|6|r}": the six characters before the tag plus width 6 add 12. The
                // empty rest after '}' plus its '\r' add 1, giving 13.
                bufferLength += open - at + width;
            }
            body.write(line.substring(at).getBytes(StandardCharsets.ISO_8859_1));
            body.write('\r');
            bufferLength += line.length() - at + 1;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // The int counts the bytes after it: lineCount (1), bufferLength (2) and the spare byte
        // (1), hence + 4, then the body.
        data.writeInt(body.size() + 4);
        data.writeByte(source.size());
        data.writeShort(bufferLength);
        data.writeByte(0);
        data.write(body.toByteArray());
        return out.toByteArray();
    }

    /** Sound samples, one line of hex tone data each: int (skipped), int count, then int n and n bytes a sample. */
    static byte[] sounds(String name) throws IOException
    {
        // Read through lines(), so "# " comments and blank lines are not samples.
        List<String> samples = lines(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(0);
        data.writeInt(samples.size());
        for (String sample : samples)
        {
            // Spaces inside a line only group the hex digits: "0A 1B" is the bytes 0x0A, 0x1B. An
            // odd digit count makes the last substring run past the end and throw.
            String hex = sample.replaceAll("\\s", "");
            data.writeInt(hex.length() / 2);
            for (int i = 0; i < hex.length(); i += 2)
                data.writeByte(Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return out.toByteArray();
    }

    /**
     * Sprite data: records "sprite id srcX srcY width height anchorX anchorY sheet" at 7 * id,
     * the animation table at 777, then the scripts. "anim A B ...: frame, frame, end" gives
     * animations A, B ... one script; a frame is "sprite dx dy flags" and the end is loop, hold
     * (repeat the last frame), remove, or "next A k". "anim @N: ..." places a script at address
     * N. Animations that no line names use animation 0's script.
     */
    static byte[] sprites(String name) throws IOException
    {
        // Sprite records start at 0, the 50-entry address table sits at 777 to 876, and scripts go
        // from 877 up. Writing past 4096 bytes throws.
        byte[] data = new byte[4096];
        int[] table = new int[50];
        // end is the next free script byte, starting right after the table at 777 + 100 = 877.
        int end = 777 + 2 * table.length;
        for (String line : lines(name))
        {
            String[] words = line.trim().split("\\s+", 2);
            if (words[0].equals("sprite"))
            {
                // f[0] is the sprite id and f[1] to f[7] the seven record bytes, each cut to its
                // low 8 bits. Ids 0 to 110 stay below the table, since 7 * 110 + 6 = 776.
                int[] f = numbers(words[1]);
                for (int i = 0; i < 7; i++)
                    data[7 * f[0] + i] = (byte) f[i + 1];
                continue;
            }
            // Any keyword other than "sprite" is read as an anim line: ids before the first ':',
            // comma-separated items after it.
            String[] parts = words[1].split(":", 2);
            // Ids take effect left to right, so "@N" must come before the animation numbers meant
            // to point at N. In "anim 3 @900", animation 3 gets the old end.
            for (String id : parts[0].trim().split("\\s+"))
            {
                if (id.startsWith("@"))
                {
                    int at = Integer.parseInt(id.substring(1));
                    // Equal is allowed: a script may start exactly where the one before ended.
                    if (at < end)
                        throw new IOException("script @" + at + " overlaps the scripts before it");
                    end = at;
                }
                else
                    table[Integer.parseInt(id)] = end;
            }
            int start = end;
            for (String item : parts[1].split(","))
            {
                String[] w = item.trim().split("\\s+");
                if (w[0].equals("loop") || w[0].equals("hold"))
                {
                    // A jump is 255 followed by a little-endian address. "hold" targets end - 4,
                    // the previous 4-byte frame. Two frames at 877 and 881 end at 885, so hold
                    // writes 255, 0x71, 0x03 (881).
                    int to = w[0].equals("loop") ? start : end - 4;
                    data[end++] = (byte) 255;
                    data[end++] = (byte) to;
                    data[end++] = (byte) (to >> 8);
                }
                else if (w[0].equals("remove"))
                    data[end++] = (byte) 253;
                else if (w[0].equals("next"))
                {
                    data[end++] = (byte) 254;
                    data[end++] = (byte) Integer.parseInt(w[1]);
                    data[end++] = (byte) Integer.parseInt(w[2]);
                }
                else
                    for (int i = 0; i < 4; i++)
                        data[end++] = (byte) Integer.parseInt(w[i]);
            }
        }
        // Scripts start at 877 or later, so 0 means no line named the animation. Such animations
        // get animation 0's address, which is itself 0 if animation 0 was never named.
        for (int a = 0; a < table.length; a++)
        {
            int address = table[a] != 0 ? table[a] : table[0];
            data[777 + 2 * a] = (byte) address;
            data[778 + 2 * a] = (byte) (address >> 8);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The int is the used size and only the first end bytes follow, so the entry is end + 4
        // bytes long.
        new DataOutputStream(out).writeInt(end);
        out.write(data, 0, end);
        return out.toByteArray();
    }

    /**
     * Tile types (22), tile blocks (23), maps (24) and entities (25) from levels.txt: "tile c
     * number type" names a map character; each "level" is drawn in map characters, 8 tiles a
     * block across and 4 down, and its "entity kind x y state var" lines follow. Blocks that
     * repeat are stored once.
     */
    static void levels(String name) throws IOException
    {
        // One type byte per tile number; a tile number above 63 throws here.
        byte[] types = new byte[64];
        // Map character to tile number; characters with no "tile" line map to tile 0.
        int[] tileOf = new int[256];
        List<String> blocks = new ArrayList<String>();
        ByteArrayOutputStream maps = new ByteArrayOutputStream();
        ByteArrayOutputStream things = new ByteArrayOutputStream();
        new DataOutputStream(maps).writeInt(0);
        new DataOutputStream(things).writeInt(0);
        List<String> rows = new ArrayList<String>();
        List<int[]> list = new ArrayList<int[]>();
        for (String line : lines(name))
        {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("tile"))
            {
                tileOf[w[1].charAt(0)] = Integer.parseInt(w[2]);
                types[Integer.parseInt(w[2])] = (byte) Integer.parseInt(w[3]);
            }
            else if (w[0].equals("level"))
            {
                // A "level" line closes the level before it; for the first "level" line there is
                // nothing yet to close.
                if (!rows.isEmpty())
                    level(rows, list, tileOf, blocks, maps, things);
                rows.clear();
                list.clear();
            }
            else if (w[0].equals("entity"))
                list.add(numbers(line.trim().substring(7)));
            else
                rows.add(line.trim());
        }
        // The last level has no "level" line after it, so it is closed here.
        level(rows, list, tileOf, blocks, maps, things);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DataOutputStream(out).writeInt(0);
        out.write(types);
        entries[22] = out.toByteArray();

        // A block string is 32 characters, 4 rows of 8 in reading order, and each character turns
        // into its tile number.
        int[] tiles = new int[blocks.size() * 32];
        for (int b = 0; b < blocks.size(); b++)
            for (int i = 0; i < 32; i++)
                tiles[b * 32 + i] = tileOf[blocks.get(b).charAt(i)];
        out = new ByteArrayOutputStream();
        new DataOutputStream(out).writeInt(0);
        // Block count, block width 8 and height 4, then the tiles at 6 bits each: 24 bytes per
        // block, since 32 * 6 = 192 bits.
        out.write(blocks.size());
        out.write(8);
        out.write(4);
        out.write(pack6(tiles));
        entries[23] = out.toByteArray();
        entries[24] = maps.toByteArray();
        entries[25] = things.toByteArray();
    }

    static void level(List<String> rows, List<int[]> list, int[] tileOf, List<String> blocks,
            ByteArrayOutputStream maps, ByteArrayOutputStream things) throws IOException
    {
        // across is the first row's length over 8 and down is the row count over 4; leftover
        // characters or rows are dropped. A row shorter than the first makes append throw.
        int across = rows.get(0).length() / 8;
        int down = rows.size() / 4;
        int[] map = new int[across * down];
        for (int by = 0; by < down; by++)
        {
            for (int bx = 0; bx < across; bx++)
            {
                StringBuilder block = new StringBuilder();
                for (int r = 0; r < 4; r++)
                    block.append(rows.get(by * 4 + r), bx * 8, bx * 8 + 8);
                // blocks is shared by all levels, so a block repeated anywhere is stored once, and
                // its index is that of its first appearance.
                if (!blocks.contains(block.toString()))
                    blocks.add(block.toString());
                map[by * across + bx] = blocks.indexOf(block.toString());
            }
        }
        // Block indexes are packed in 6 bits, so at most 64 distinct blocks fit across all levels.
        if (blocks.size() > 64)
            throw new IOException("more than 64 tile blocks");
        // Each level is across and down as bytes, then across * down block indexes packed 6 bits
        // each.
        maps.write(across);
        maps.write(down);
        maps.write(pack6(map));
        things.write(list.size());
        for (int[] e : list)
        {
            // Each entity is six bytes: kind, x's low 8 bits, x bits 8 to 12 with y's low 3 bits
            // above them, y >> 3, state and var. For x 488, y 76 the middle bytes are 0xE8, 0x81
            // (1 | 4 << 5) and 9.
            int x = e[1];
            int y = e[2];
            things.write(new byte[] {(byte) e[0], (byte) x, (byte) ((x >> 8 & 0x1F) | (y & 7) << 5),
                    (byte) (y >> 3), (byte) e[3], (byte) e[4]});
        }
    }

    /** Six-bit values, least significant bits first, padded to whole bytes. */
    static byte[] pack6(int[] values)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (int v : values)
        {
            // New bits go above those still waiting, and full bytes leave from the bottom. Values
            // 1 and 2 give 0x81; the 4 bits left over become a final padding byte 0x00.
            buffer |= (v & 0x3F) << bits;
            for (bits += 6; bits >= 8; bits -= 8, buffer >>= 8)
                out.write(buffer & 0xFF);
        }
        if (bits > 0)
            out.write(buffer & 0xFF);
        return out.toByteArray();
    }

    /**
     * The font: 5x8 glyph cells, byte c at x = c * 5 % 160, y = c * 5 / 160 * 8. Palette entry 0 is
     * the transparent ground and entry 1 the glyph colour that PngImage.setColor changes; the
     * printable ASCII and Latin-1 glyphs (such as 242, the pause menu's cursor) are drawn from the
     * system's monospaced font.
     */
    static byte[] font() throws IOException
    {
        byte[] pixels = new byte[160 * 64];
        // Runs 32 to 126, then jumps to 160 to 255; codes below 32 and from 127 to 159 stay blank.
        for (int c = 32; c < 256; c = c == 126 ? 160 : c + 1)
        {
            // Each character is drawn white on black in its own 5x8 image, with the baseline at y
            // 7.
            BufferedImage cell = new BufferedImage(5, 8, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = cell.createGraphics();
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 8));
            g.drawString(String.valueOf((char) c), 0, 7);
            for (int y = 0; y < 8; y++)
                for (int x = 0; x < 5; x++)
                    if ((cell.getRGB(x, y) & 0xFF) > 127)
                        pixels[(c * 5 / 160 * 8 + y) * 160 + c * 5 % 160 + x] = 1;
        }
        // Entry 0 is white and transparent; entry 1 is black, the glyph colour until it is
        // changed.
        return png(160, 64, new int[] {0xFFFFFF, 0}, 0, pixels);
    }

    /** An 8-bit indexed PNG; pixels null gives one flat colour, entry transparent (or -1) has alpha 0. */
    static byte[] png(int width, int height, int[] palette, int transparent, byte[] pixels) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(ihdr);
        header.writeInt(width);
        header.writeInt(height);
        // Bit depth 8 and colour type 3 (palette), then default compression, default filtering and
        // no interlace.
        header.write(new byte[] {8, 3, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        byte[] plte = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++)
        {
            plte[3 * i] = (byte) (palette[i] >> 16);
            plte[3 * i + 1] = (byte) (palette[i] >> 8);
            plte[3 * i + 2] = (byte) palette[i];
        }
        chunk(out, "PLTE", plte);
        if (transparent >= 0)
        {
            // tRNS lists alpha for entries 0 to transparent: 255 before it and 0 at it. Entries
            // after it are not listed, so they stay opaque.
            byte[] trns = new byte[transparent + 1];
            java.util.Arrays.fill(trns, (byte) 255);
            trns[transparent] = 0;
            chunk(out, "tRNS", trns);
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(idat);
        for (int y = 0; y < height; y++)
        {
            z.write(0);
            // With no pixels every row is zeros, so the whole picture is palette entry 0.
            z.write(pixels == null ? new byte[width] : java.util.Arrays.copyOfRange(pixels, y * width, y * width + width));
        }
        // close finishes the zlib stream, so IDAT gets the complete compressed data.
        z.close();
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * A chunk is length, type, data, then a CRC-32 over type and data (not the length), all
     * big-endian.
     */
    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException
    {
        DataOutputStream o = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
        crc.update(data);
        o.writeInt(data.length);
        o.writeBytes(type);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }
}

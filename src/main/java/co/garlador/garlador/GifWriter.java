package co.garlador.garlador;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes an animated GIF89a file frame by frame: one global 256-colour table, a looping
 * animation, LZW-compressed 8-bit indices.
 */
class GifWriter {
    /**
     * Colour mode of writers created from now on (Garlador.setGifColorTable).
     */
    static volatile GifColorTable defaultColorMode = GifColorTable.FIXED;

    private static final int CLEAR = 256;
    private static final int END = 257;
    private static final int MAX_CODES = 4096;
    private static final int HASH_SIZE = 5003;

    final GifColorTable colorMode;

    private final int width;
    private final int height;
    private final String path;

    /** Pixel counts per 15-bit colour (5 bits per channel) of the analysed frames. */
    private final int[] histogram = new int[1 << 15];
    private boolean analyzed;

    /** 256 RGB entries; null until the first frame. */
    private byte[] palette;
    private int paletteSize;
    /** DYNAMIC: palette index + 1 per 15-bit colour, 0 when not looked up yet. */
    private short[] nearest;
    private boolean dynamic;

    private OutputStream out;
    private boolean failed;
    private int frames;
    private byte[] indices;

    // LZW state
    private final int[] hashKeys = new int[HASH_SIZE];
    private final int[] hashCodes = new int[HASH_SIZE];
    private final byte[] block = new byte[255];
    private int blockLength;
    private int bitBuffer;
    private int bitCount;

    GifWriter(int width, int height, String path) {
        this.width = width;
        this.height = height;
        this.path = path;
        this.colorMode = defaultColorMode;
    }

    /**
     * First pass of DYNAMIC encoding: counts the frame's colours for the palette.
     */
    void analyzeFrame(byte[] rgba) {
        int n = width * height * 4;
        for (int i = 0; i < n; i += 4) {
            histogram[key(rgba[i], rgba[i + 1], rgba[i + 2])]++;
        }
        analyzed = true;
    }

    /**
     * Appends a frame shown for delayMs (rounded down to 10 ms); the first call writes the header.
     */
    void addFrame(byte[] rgba, int delayMs) {
        try {
            if (out == null) {
                out = new BufferedOutputStream(new FileOutputStream(path));
                buildPalette();
                writeHeader();
            }
            mapPixels(rgba);
            int delay = delayMs / 10;
            // Graphic control extension: no disposal, no transparency
            out.write(new byte[]{0x21, (byte) 0xF9, 4, 0x04, (byte) delay, (byte) (delay >> 8), 0, 0});
            // Image descriptor: the whole screen, no local table, not interlaced
            out.write(0x2C);
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            out.write(0);
            compress(indices);
            frames++;
        } catch (IOException e) {
            failed = true;
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes the trailer and closes the file; true when every frame was written and there was one.
     */
    boolean finish() {
        if (out == null) {
            return false;
        }
        try {
            out.write(0x3B);
            out.close();
        } catch (IOException e) {
            Log.warn("Unable to finish gif %s: %s", path, e.getMessage());
            failed = true;
            SdkUtils.closeQuietly(out);
        }
        out = null;
        return !failed && frames > 0;
    }

    private static int key(byte r, byte g, byte b) {
        return ((r & 0xF8) << 7) | ((g & 0xF8) << 2) | ((b & 0xFF) >> 3);
    }

    /** Expands a 5-bit channel to 8 bits. */
    private static int expand(int v) {
        return (v << 3) | (v >> 2);
    }

    private void buildPalette() {
        palette = new byte[768];
        dynamic = colorMode == GifColorTable.DYNAMIC && analyzed;
        if (!dynamic) {
            // 3-3-2 RGB
            for (int i = 0; i < 256; i++) {
                palette[i * 3] = (byte) (((i >> 5) & 7) * 255 / 7);
                palette[i * 3 + 1] = (byte) (((i >> 2) & 7) * 255 / 7);
                palette[i * 3 + 2] = (byte) ((i & 3) * 255 / 3);
            }
            paletteSize = 256;
            return;
        }
        nearest = new short[1 << 15];
        int[] keys = new int[1 << 15];
        int n = 0;
        for (int k = 0; k < keys.length; k++) {
            if (histogram[k] > 0) {
                keys[n++] = k;
            }
        }
        // Median cut: split the box with the most pixels times colour range until there are 256
        List<Box> boxes = new ArrayList<>();
        boxes.add(new Box(keys, 0, n));
        while (boxes.size() < 256) {
            Box best = null;
            for (Box box : boxes) {
                if (box.end - box.start > 1 && (best == null || box.score > best.score)) {
                    best = box;
                }
            }
            if (best == null) {
                break;
            }
            boxes.remove(best);
            int mid = best.split(keys);
            boxes.add(new Box(keys, best.start, mid));
            boxes.add(new Box(keys, mid, best.end));
        }
        paletteSize = boxes.size();
        for (int i = 0; i < paletteSize; i++) {
            boxes.get(i).average(keys, palette, i * 3);
        }
    }

    private final class Box {
        final int start;
        final int end;
        /** Shift of the channel with the widest range (10 red, 5 green, 0 blue). */
        int shift;
        long score;

        Box(int[] keys, int start, int end) {
            this.start = start;
            this.end = end;
            long count = 0;
            int range = -1;
            for (int s = 0; s <= 10; s += 5) {
                int min = 31;
                int max = 0;
                for (int i = start; i < end; i++) {
                    int v = (keys[i] >> s) & 31;
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
                if (max - min > range) {
                    range = max - min;
                    shift = s;
                }
            }
            for (int i = start; i < end; i++) {
                count += histogram[keys[i]];
            }
            score = count * range;
        }

        /** Sorts the box by its widest channel and returns the index of the weighted median. */
        int split(int[] keys) {
            long total = 0;
            for (int i = start; i < end; i++) {
                keys[i] |= ((keys[i] >> shift) & 31) << 15;
                total += histogram[keys[i] & 0x7FFF];
            }
            Arrays.sort(keys, start, end);
            int mid = end - 1;
            long sum = 0;
            for (int i = start; i < end; i++) {
                keys[i] &= 0x7FFF;
            }
            for (int i = start; i < end - 1; i++) {
                sum += histogram[keys[i]];
                if (sum * 2 >= total) {
                    mid = i + 1;
                    break;
                }
            }
            return mid;
        }

        void average(int[] keys, byte[] palette, int offset) {
            long r = 0;
            long g = 0;
            long b = 0;
            long count = 0;
            for (int i = start; i < end; i++) {
                int k = keys[i];
                long c = histogram[k];
                r += c * expand(k >> 10);
                g += c * expand((k >> 5) & 31);
                b += c * expand(k & 31);
                count += c;
            }
            palette[offset] = (byte) ((r + count / 2) / count);
            palette[offset + 1] = (byte) ((g + count / 2) / count);
            palette[offset + 2] = (byte) ((b + count / 2) / count);
        }
    }

    private void mapPixels(byte[] rgba) {
        int n = width * height;
        if (indices == null) {
            indices = new byte[n];
        }
        for (int i = 0, p = 0; i < n; i++, p += 4) {
            if (dynamic) {
                indices[i] = nearestIndex(key(rgba[p], rgba[p + 1], rgba[p + 2]));
            } else {
                int r = ((rgba[p] & 0xFF) * 7 + 127) / 255;
                int g = ((rgba[p + 1] & 0xFF) * 7 + 127) / 255;
                int b = ((rgba[p + 2] & 0xFF) * 3 + 127) / 255;
                indices[i] = (byte) ((r << 5) | (g << 2) | b);
            }
        }
    }

    private byte nearestIndex(int key) {
        int cached = nearest[key];
        if (cached != 0) {
            return (byte) (cached - 1);
        }
        int r = expand(key >> 10);
        int g = expand((key >> 5) & 31);
        int b = expand(key & 31);
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < paletteSize; i++) {
            int dr = r - (palette[i * 3] & 0xFF);
            int dg = g - (palette[i * 3 + 1] & 0xFF);
            int db = b - (palette[i * 3 + 2] & 0xFF);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        nearest[key] = (short) (best + 1);
        return (byte) best;
    }

    private void writeHeader() throws IOException {
        out.write(new byte[]{'G', 'I', 'F', '8', '9', 'a'});
        // Logical screen: global table of 256 entries, 8 bits per colour
        writeShort(width);
        writeShort(height);
        out.write(0xF7);
        out.write(0);
        out.write(0);
        out.write(palette);
        // Loop forever
        out.write(new byte[]{0x21, (byte) 0xFF, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0',
                3, 1, 0, 0, 0});
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    /**
     * LZW with 8-bit minimum code size: codes grow from 9 to 12 bits, a clear code starts over
     * when the table is full.
     */
    private void compress(byte[] pixels) throws IOException {
        out.write(8);
        blockLength = 0;
        bitBuffer = 0;
        bitCount = 0;
        Arrays.fill(hashKeys, -1);
        int codeSize = 9;
        int nextCode = END + 1;
        writeCode(CLEAR, codeSize);
        int prefix = pixels[0] & 0xFF;
        for (int i = 1; i < pixels.length; i++) {
            int c = pixels[i] & 0xFF;
            int hashKey = (c << 12) | prefix;
            int h = (c << 4) ^ prefix;
            int step = h == 0 ? 1 : HASH_SIZE - h;
            while (hashKeys[h] != -1 && hashKeys[h] != hashKey) {
                h -= step;
                if (h < 0) {
                    h += HASH_SIZE;
                }
            }
            if (hashKeys[h] == hashKey) {
                prefix = hashCodes[h];
                continue;
            }
            writeCode(prefix, codeSize);
            if (nextCode < MAX_CODES) {
                // The decoder adds this entry one code later and widens its codes once the next
                // free code needs more bits, so the width grows after this code is written.
                if (nextCode == (1 << codeSize)) {
                    codeSize++;
                }
                hashKeys[h] = hashKey;
                hashCodes[h] = nextCode++;
            } else {
                writeCode(CLEAR, codeSize);
                Arrays.fill(hashKeys, -1);
                codeSize = 9;
                nextCode = END + 1;
            }
            prefix = c;
        }
        writeCode(prefix, codeSize);
        if (nextCode < MAX_CODES && nextCode == (1 << codeSize)) {
            codeSize++;
        }
        writeCode(END, codeSize);
        if (bitCount > 0) {
            writeByte(bitBuffer & 0xFF);
        }
        flushBlock();
        out.write(0);
    }

    private void writeCode(int code, int size) throws IOException {
        bitBuffer |= code << bitCount;
        bitCount += size;
        while (bitCount >= 8) {
            writeByte(bitBuffer & 0xFF);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private void writeByte(int b) throws IOException {
        block[blockLength++] = (byte) b;
        if (blockLength == 255) {
            flushBlock();
        }
    }

    private void flushBlock() throws IOException {
        if (blockLength > 0) {
            out.write(blockLength);
            out.write(block, 0, blockLength);
            blockLength = 0;
        }
    }
}

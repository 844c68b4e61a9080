/*
 * Reads a GIF file into memory, decodes it with the nested Decoder into full-screen ARGB frames
 * and per-frame delays in ms, and wraps each frame as a BitmapDrawable. Playback runs on a
 * main-looper Handler. show records the index, stores the frame in pendingFrame under frameLock
 * and posts a PreviewFrameRunnable. When there is more than one frame, show also schedules
 * showNextFrame after that frame's delay, and showNextFrame wraps back to frame 0. destroy ends
 * the view's use: it cancels callbacks, clears the shared frame fields and recycles every bitmap.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shows an animated GIF: every frame is decoded up front, then start() plays them in a loop.
 */
public class GifImageView extends ImageView {
    /** Set by start(); PreviewFrameRunnable times the first frame shown from it. */
    final AtomicLong firstFrameStartTime = new AtomicLong(-1);
    /**
     * Guards currentFrame and pendingFrame; show and destroy write these fields only while holding
     * it.
     */
    final Object frameLock = new Object();
    Drawable currentFrame;
    Drawable pendingFrame;

    /**
     * Parallel lists: index i holds the drawable and its delay in ms, so both must always change
     * together.
     */
    private final List<BitmapDrawable> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();
    /**
     * Posted callbacks run on the UI thread, where view calls such as setImageDrawable belong.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable nextFrame = this::showNextFrame;
    /**
     * Index of the frame last shown; start resumes from it after stop, from 0 the first time.
     */
    private int frameIndex;

    public GifImageView(Context context, File gif) {
        super(context);
        Decoder decoder = new Decoder();
        // A null, unreadable or undecodable file is only logged and leaves zero frames, so start
        // then does nothing.
        try {
            if (gif != null) {
                decoder.decode(Files.readAllBytes(gif.toPath()));
            }
        } catch (IOException | RuntimeException e) {
            Log.warn("Unable to read gif %s: %s", gif, e);
        }
        // Each decoded frame is a width*height ARGB array; a 10x8 GIF gives int[80] per frame.
        for (int i = 0; i < decoder.frames.size(); i++) {
            Bitmap bitmap = Bitmap.createBitmap(decoder.frames.get(i), decoder.width, decoder.height,
                    Bitmap.Config.ARGB_8888);
            frames.add(new BitmapDrawable(getResources(), bitmap));
            delays.add(decoder.delays.get(i));
        }
        // The first frame is shown at once, so the view has an image before start.
        if (!frames.isEmpty()) {
            currentFrame = frames.get(0);
            setImageDrawable(currentFrame);
        }
    }

    public int getNumberOfFrames() {
        return frames.size();
    }

    /**
     * Plays the frames from the current one, each for its own delay, in a loop.
     */
    public void start() {
        // Besides skipping empty views, this guard keeps show from calling get(0) and
        // showNextFrame from taking % 0.
        if (frames.isEmpty()) {
            return;
        }
        // Drops any step already queued, so calling start twice does not run two loops side by
        // side.
        handler.removeCallbacksAndMessages(null);
        firstFrameStartTime.set(System.nanoTime());
        show(frameIndex);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Stops and frees the frames; the view shows nothing afterwards.
     */
    public void destroy() {
        // Stopping first keeps a queued step from indexing frames after the lists below are
        // cleared.
        stop();
        synchronized (frameLock) {
            currentFrame = null;
            pendingFrame = null;
        }
        // The drawable is detached before the bitmaps are recycled, so the view is not left
        // holding a recycled bitmap.
        setImageDrawable(null);
        for (BitmapDrawable frame : frames) {
            frame.getBitmap().recycle();
        }
        frames.clear();
        delays.clear();
    }

    void refreshFrame() {
        setImageDrawable(currentFrame);
    }

    private void showNextFrame() {
        // Wraps around: with 3 frames, index 2 gives (2+1)%3 = 0.
        show((frameIndex + 1) % frames.size());
    }

    private void show(int index) {
        frameIndex = index;
        synchronized (frameLock) {
            pendingFrame = frames.get(index);
        }
        handler.post(new PreviewFrameRunnable(this));
        // A single frame is shown once; nothing is scheduled after it.
        if (frames.size() > 1) {
            // A GIF delay of 5 hundredths arrives here as 50 ms; a delay of 0 arrives as 100 ms.
            handler.postDelayed(nextFrame, delays.get(index));
        }
    }

    /**
     * A small GIF87a/GIF89a decoder: composes every image onto the logical screen (honouring
     * transparency and disposal) and gives ARGB pixels and delays (ms) per frame.
     */
    static final class Decoder {
        /**
         * Logical screen size from the header; every frame array has width*height entries.
         */
        int width;
        int height;
        final List<int[]> frames = new ArrayList<>();
        final List<Integer> delays = new ArrayList<>();

        /**
         * Read cursor; reading past the end throws ArrayIndexOutOfBoundsException, which decode
         * treats as truncation.
         */
        private byte[] data;
        private int pos;

        /**
         * Decodes the file; a file that isn't a GIF gives no frames, a truncated one the frames
         * before the damage.
         */
        void decode(byte[] bytes) {
            data = bytes;
            pos = 0;
            // 13 bytes are the 6-byte signature and version plus the 7-byte logical screen
            // descriptor; only "GIF" is checked.
            if (bytes.length < 13 || bytes[0] != 'G' || bytes[1] != 'I' || bytes[2] != 'F') {
                return;
            }
            // Skips the version bytes.
            pos = 6;
            width = readShort();
            height = readShort();
            // Bit 7 marks a global table; the low 3 bits give its size.
            int flags = read();
            // Skips the background colour index and the aspect ratio.
            pos += 2;
            // 2 << n entries: n=7 gives 256, n=0 gives 2.
            int[] globalTable = (flags & 0x80) != 0 ? readTable(2 << (flags & 7)) : null;

            // The canvas persists across images, so each frame is drawn over the result of the one
            // before; it starts as all 0.
            int[] canvas = new int[width * height];
            int[] saved = null;
            int delay = 0;
            // Graphic control values apply only to the next image and are reset at 254-256 after
            // it.
            int transparent = -1;
            int disposal = 0;
            try {
                while (pos < data.length) {
                    int block = read();
                    if (block == 0x21) {
                        int label = read();
                        if (label == 0xF9) {
                            // The block size is normally 4; any bytes beyond the four read here
                            // are skipped, and skipSubBlocks then consumes the terminator.
                            int size = read();
                            int packed = read();
                            // Hundredths of a second to ms: 7 becomes 70.
                            delay = readShort() * 10;
                            int index = read();
                            pos += size - 4;
                            // Bits 2-4 of the packed byte: 2 clears the image area afterwards, 3
                            // restores the previous canvas.
                            disposal = (packed >> 2) & 7;
                            transparent = (packed & 1) != 0 ? index : -1;
                        }
                        skipSubBlocks();
                    } else if (block == 0x2C) {
                        int left = readShort();
                        int top = readShort();
                        int w = readShort();
                        int h = readShort();
                        int packed = read();
                        // A local table overrides the global one; with neither, table is null and
                        // no pixel of this image is drawn.
                        int[] table = (packed & 0x80) != 0 ? readTable(2 << (packed & 7)) : globalTable;
                        boolean interlaced = (packed & 0x40) != 0;
                        int minCodeSize = read();
                        // Always gives exactly w*h indices; indices past the end of the data stay
                        // 0.
                        byte[] pixels = decompress(readSubBlocks(), minCodeSize, w * h);

                        // The snapshot is taken before drawing, so disposal 3 can put it back.
                        if (disposal == 3) {
                            saved = canvas.clone();
                        }
                        for (int row = 0; row < h; row++) {
                            int y = top + (interlaced ? interlacedRow(row, h) : row);
                            for (int x = 0; x < w; x++) {
                                int index = pixels[row * w + x] & 0xFF;
                                // The transparent index keeps the pixel underneath; out-of-range
                                // indices and pixels beyond the screen are skipped.
                                if (index != transparent && table != null && index < table.length
                                        && y < height && left + x < width) {
                                    canvas[y * width + left + x] = table[index];
                                }
                            }
                        }
                        // Stored as a copy because canvas keeps changing with later images.
                        frames.add(canvas.clone());
                        delays.add(delay == 0 ? 100 : delay);

                        if (disposal == 2) {
                            // Disposal 2 zeroes this image's rectangle, clipped to the screen,
                            // after the frame was stored.
                            for (int y = top; y < Math.min(top + h, height); y++) {
                                for (int x = left; x < Math.min(left + w, width); x++) {
                                    canvas[y * width + x] = 0;
                                }
                            }
                        } else if (disposal == 3 && saved != null) {
                            // Reuses the snapshot array; a later disposal 3 image clones again
                            // before drawing.
                            canvas = saved;
                        }
                        delay = 0;
                        transparent = -1;
                        disposal = 0;
                    } else {
                        // 0x3B trailer, or anything unknown
                        break;
                    }
                }
            } catch (RuntimeException e) {
                // Frames added before the failure are kept.
                Log.warn("Gif data ends early after %d frames: %s", frames.size(), e);
            }
        }

        private int read() {
            return data[pos++] & 0xFF;
        }

        private int readShort() {
            // Little-endian: bytes 0x40, 0x01 give 320.
            return read() | (read() << 8);
        }

        private int[] readTable(int entries) {
            int[] table = new int[entries];
            for (int i = 0; i < entries; i++) {
                // Builds opaque ARGB from each R, G, B triple.
                table[i] = 0xFF000000 | (read() << 16) | (read() << 8) | read();
            }
            return table;
        }

        private void skipSubBlocks() {
            int size;
            while ((size = read()) > 0) {
                pos += size;
            }
        }

        /**
         * Two passes over length-prefixed sub-blocks: the first totals the sizes and leaves pos
         * past the 0 terminator, the second copies the data.
         */
        private byte[] readSubBlocks() {
            int start = pos;
            int total = 0;
            int size;
            while ((size = read()) > 0) {
                total += size;
                pos += size;
            }
            byte[] result = new byte[total];
            int p = start;
            int o = 0;
            while ((size = data[p++] & 0xFF) > 0) {
                System.arraycopy(data, p, result, o, size);
                p += size;
                o += size;
            }
            return result;
        }

        /** Screen row of the n-th stored row of an interlaced image (passes of 8, 8, 4, 2). */
        private static int interlacedRow(int row, int h) {
            // Row counts per pass; for h=10: pass1=2 (rows 0,8), pass2=3 (row 4), pass3=5 (rows
            // 2,6), then rows 1,3,5,7,9; so row 4 maps to (4-3)*4+2=6.
            int pass1 = (h + 7) / 8;
            int pass2 = pass1 + (h + 3) / 8;
            int pass3 = pass2 + (h + 1) / 4;
            if (row < pass1) {
                return row * 8;
            } else if (row < pass2) {
                return (row - pass1) * 8 + 4;
            } else if (row < pass3) {
                return (row - pass2) * 4 + 2;
            }
            return (row - pass3) * 2 + 1;
        }

        /**
         * LZW-decodes count colour indices; pixels the data doesn't reach stay 0.
         */
        static byte[] decompress(byte[] in, int minCodeSize, int count) {
            byte[] out = new byte[count];
            // minCodeSize 8 gives clear 256, end 257 and first free code 258.
            int clear = 1 << minCodeSize;
            int end = clear + 1;
            short[] prefix = new short[4096];
            byte[] suffix = new byte[4096];
            // Room for the longest chain of 4096 codes plus the extra first byte of the code ==
            // available case.
            byte[] stack = new byte[4097];
            for (int i = 0; i < clear; i++) {
                suffix[i] = (byte) i;
            }
            int codeSize = minCodeSize + 1;
            int available = clear + 2;
            int old = -1;
            int first = 0;
            int bits = 0;
            int buffer = 0;
            int p = 0;
            int o = 0;
            while (o < count) {
                // Codes are packed from the least significant bit; when input runs out, the
                // indices so far are returned.
                while (bits < codeSize) {
                    if (p >= in.length) {
                        return out;
                    }
                    buffer |= (in[p++] & 0xFF) << bits;
                    bits += 8;
                }
                int code = buffer & ((1 << codeSize) - 1);
                buffer >>>= codeSize;
                bits -= codeSize;
                if (code == clear) {
                    codeSize = minCodeSize + 1;
                    available = clear + 2;
                    old = -1;
                    continue;
                }
                if (code == end) {
                    break;
                }
                // The first code after a clear must be a literal; anything larger stops decoding.
                if (old == -1) {
                    if (code > clear) {
                        break;
                    }
                    out[o++] = suffix[code];
                    old = code;
                    first = code;
                    continue;
                }
                int current = code;
                int sp = 0;
                // code == available is the entry being defined now: old's string followed by its
                // own first byte.
                if (code >= available) {
                    if (code > available) {
                        break;
                    }
                    stack[sp++] = (byte) first;
                    code = old;
                }
                // Walks the prefix chain, pushing suffixes in reverse until a literal is reached.
                while (code >= clear) {
                    stack[sp++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xFF;
                stack[sp++] = (byte) first;
                // The table stops growing at 4096 entries; the code width grows when available
                // reaches 2^codeSize, e.g. from 9 to 10 bits at 512, up to 12 bits.
                if (available < 4096) {
                    prefix[available] = (short) old;
                    suffix[available] = (byte) first;
                    available++;
                    if (available == (1 << codeSize) && codeSize < 12) {
                        codeSize++;
                    }
                }
                old = current;
                // Pops the reversed string; output is clipped to count.
                while (sp > 0 && o < count) {
                    out[o++] = stack[--sp];
                }
            }
            return out;
        }
    }
}

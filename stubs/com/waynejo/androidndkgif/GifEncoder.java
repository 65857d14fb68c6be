// Stand-in for androidndkgif's native GifEncoder: writes an animated GIF89a in pure Java (fixed 3-3-2 palette, LZW).
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class GifEncoder {

    public enum EncodingType {
        ENCODING_TYPE_NORMAL_LOW_MEMORY
    }

    private OutputStream out;
    private int width;
    private int height;

    /**
     * The encodingType argument is ignored here, and every frame uses the one fixed palette; the
     * native encoder uses this type to choose how it quantizes colours.
     */
    public boolean init(int width, int height, String path, EncodingType encodingType) throws IOException {
        this.width = width;
        this.height = height;
        out = new BufferedOutputStream(new FileOutputStream(path));
        out.write("GIF89a".getBytes("US-ASCII"));
        writeShort(width);
        writeShort(height);
        out.write(0xF7); // global colour table of 256 entries
        out.write(0);
        out.write(0);
        for (int i = 0; i < 256; i++) {
            out.write(((i >> 5) & 7) * 255 / 7);
            out.write(((i >> 2) & 7) * 255 / 7);
            out.write((i & 3) * 255 / 3);
        }
        // NETSCAPE2.0 extension: loop forever
        out.write(new byte[]{0x21, (byte) 0xFF, 0x0B});
        out.write("NETSCAPE2.0".getBytes("US-ASCII"));
        out.write(new byte[]{3, 1, 0, 0, 0});
        return true;
    }

    public void encodeFrame(Bitmap bitmap, int delayMs) throws IOException {
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // graphic control extension with the frame delay in 1/100 s
        out.write(new byte[]{0x21, (byte) 0xF9, 4, 0x04});
        writeShort(delayMs / 10);
        out.write(0);
        out.write(0);
        // image descriptor covering the whole screen, global palette
        out.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        out.write(0);
        out.write(8);
        byte[] data = lzw(argb);
        for (int pos = 0; pos < data.length; pos += 255) {
            int n = Math.min(255, data.length - pos);
            out.write(n);
            out.write(data, pos, n);
        }
        out.write(0);
    }

    public void close() throws IOException {
        out.write(0x3B);
        out.close();
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private static int index(int color) {
        int r = ((color >> 16) & 0xFF) * 7 + 127;
        int g = ((color >> 8) & 0xFF) * 7 + 127;
        int b = (color & 0xFF) * 3 + 127;
        // Each channel rounds to its nearest palette level, and alpha is dropped. For example,
        // 0xFFC86432 gives red (200*7+127)/255 = 5, green (100*7+127)/255 = 3 and blue
        // (50*3+127)/255 = 1, so its index is 5<<5|3<<2|1 = 173, which is drawn as 182, 109, 85.
        return (r / 255) << 5 | (g / 255) << 2 | (b / 255);
    }

    private ByteArrayOutputStream bytes;
    private int bitBuffer;
    private int bitCount;
    private int codeSize;
    private int next;

    private byte[] lzw(int[] argb) {
        bytes = new ByteArrayOutputStream();
        bitBuffer = 0;
        bitCount = 0;
        codeSize = 9;
        Map<Integer, Integer> dict = new HashMap<>();
        next = 258;
        write(256);
        int prefix = index(argb[0]);
        for (int i = 1; i < argb.length; i++) {
            int k = index(argb[i]);
            Integer code = dict.get(prefix << 8 | k);
            if (code != null) {
                prefix = code;
                continue;
            }
            emit(prefix);
            if (next < 4096) {
                dict.put(prefix << 8 | k, next++);
            } else {
                write(256);
                codeSize = 9;
                next = 258;
                dict.clear();
            }
            prefix = k;
        }
        emit(prefix);
        write(257);
        if (bitCount > 0) {
            bytes.write(bitBuffer & 0xFF);
        }
        return bytes.toByteArray();
    }

    // Writes a code, then widens the codes once the reader's table reaches the current width.
    private void emit(int code) {
        write(code);
        if (next == 1 << codeSize && codeSize < 12) {
            codeSize++;
        }
    }

    private void write(int code) {
        bitBuffer |= code << bitCount;
        bitCount += codeSize;
        while (bitCount >= 8) {
            bytes.write(bitBuffer & 0xFF);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }
}

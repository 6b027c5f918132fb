package gateway;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** Draws the registration security code as a small grey PNG (no AWT: a 3x5 digit font). */
final class Png {
    /** Digits 0-9, 3x5 cells each, row by row from the top left (bit 14). */
    private static final int[] FONT = {
        0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7292, 0x7BEF, 0x7BCF
    };
    private static final int SCALE = 5;

    private Png() {
    }

    static byte[] digits(String code, Random random) {
        int width = (code.length() * 4 + 1) * SCALE;
        int height = 8 * SCALE;
        byte[][] pixels = new byte[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) pixels[y][x] = (byte) (random.nextInt(6) == 0 ? 0xB0 : 0xF0);
        }
        for (int i = 0; i < code.length(); i++) {
            int glyph = FONT[code.charAt(i) - '0'];
            int left = (i * 4 + 1) * SCALE;
            int top = (1 + random.nextInt(2)) * SCALE;
            for (int cell = 0; cell < 15; cell++) {
                if ((glyph & (1 << (14 - cell))) == 0) continue;
                for (int dy = 0; dy < SCALE; dy++) {
                    for (int dx = 0; dx < SCALE; dx++) {
                        pixels[top + cell / 3 * SCALE + dy][left + cell % 3 * SCALE + dx] = 0x20;
                    }
                }
            }
        }
        return encode(pixels, width, height);
    }

    /** An 8-bit greyscale PNG. */
    private static byte[] encode(byte[][] pixels, int width, int height) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream zip = new DeflaterOutputStream(raw);
            for (int y = 0; y < height; y++) {
                zip.write(0);
                zip.write(pixels[y]);
            }
            zip.close();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[] {8, 0, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}

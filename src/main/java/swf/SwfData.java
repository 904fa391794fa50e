package swf;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import org.tukaani.xz.LZMAInputStream;

import log.Logger;

/**
 * The stage size of a SWF, read from its header: "FWS" is stored plain, "CWS" is zlib-compressed
 * after byte 8, "ZWS" is LZMA-compressed after byte 12 (its properties in bytes 12 to 16). The
 * stage RECT that follows is in twips, 20 to a pixel. A null, missing or unreadable file keeps
 * Flash's default stage size.
 */
public class SwfData {
    private int mWidth = 550;

    private int mHeight = 400;

    public SwfData(File file) {
        if (file == null) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] header = new byte[8];
            in.readFully(header);
            String signature = new String(header, 0, 3, "US-ASCII");
            InputStream body;
            if ("FWS".equals(signature)) {
                body = in;
            } else if ("CWS".equals(signature)) {
                body = new InflaterInputStream(in);
            } else if ("ZWS".equals(signature)) {
                byte[] props = new byte[9];
                in.readFully(props);
                int dictSize = (props[5] & 0xff) | (props[6] & 0xff) << 8 | (props[7] & 0xff) << 16 | (props[8] & 0xff) << 24;
                // The length in the header counts the 8 header bytes, which are not compressed.
                long length = ((header[4] & 0xffL) | (header[5] & 0xffL) << 8 | (header[6] & 0xffL) << 16 | (header[7] & 0xffL) << 24) - 8;
                body = new LZMAInputStream(in, length, props[4], dictSize);
            } else {
                Logger.warning("not a SWF: " + file);
                return;
            }
            readRect(new DataInputStream(body));
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    /** RECT: 5 bits giving the field size n, then xmin, xmax, ymin, ymax as signed n-bit values. */
    private void readRect(DataInputStream in) throws IOException {
        byte[] rect = new byte[17];
        in.readFully(rect, 0, 1);
        int bits = (rect[0] & 0xff) >>> 3;
        in.readFully(rect, 1, (5 + 4 * bits + 7) / 8 - 1);
        int[] values = new int[4];
        for (int i = 0; i < 4; i++) {
            int value = 0;
            for (int b = 0; b < bits; b++) {
                int pos = 5 + i * bits + b;
                value = value << 1 | ((rect[pos / 8] >>> (7 - pos % 8)) & 1);
            }
            // sign extension of the n-bit value
            values[i] = bits == 0 ? 0 : value << (32 - bits) >> (32 - bits);
        }
        mWidth = (values[1] - values[0]) / 20;
        mHeight = (values[3] - values[2]) / 20;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}

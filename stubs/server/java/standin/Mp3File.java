package standin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * What the stand-ins read of an MP3 file (MPEG-1 Layer III, constant bitrate): the text frames of
 * its ID3v2.3 tag (ISO-8859-1), where its audio starts, its bitrate and its length.
 */
public final class Mp3File {
    private static final int[] KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    /** The tag's text frames by frame id (TIT2 title, TPE1 artist, TALB album, TYER year). */
    public final Map<String, String> tags = new HashMap<>();
    public final int audioStart;
    public final int kbps;
    public final long millis;

    public Mp3File(byte[] bytes) {
        int start = 0;
        if (bytes.length > 10 && bytes[0] == 'I' && bytes[1] == 'D' && bytes[2] == '3') {
            start = 10 + ((bytes[6] & 0x7f) << 21 | (bytes[7] & 0x7f) << 14 | (bytes[8] & 0x7f) << 7 | bytes[9] & 0x7f);
            for (int at = 10; at + 10 < start && bytes[at] != 0; ) {
                int size = ByteBuffer.wrap(bytes, at + 4, 4).getInt();
                if (bytes[at] == 'T') {
                    tags.put(new String(bytes, at, 4, StandardCharsets.ISO_8859_1), new String(bytes, at + 11, size - 1, StandardCharsets.ISO_8859_1));
                }
                at += 10 + size;
            }
        }
        audioStart = start;
        kbps = KBPS[(bytes[start + 2] & 0xff) >> 4];
        millis = (bytes.length - start) * 8L / kbps;
    }
}

/*
 * Repairs tag text that arrived as GBK bytes misread as Latin-1, and returns every other string,
 * null included, as given.
 */
package top.ellenor.media;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.US_ASCII;

import java.nio.charset.Charset;

public class Util {

    /**
     * Fixes Chinese tag text. FFmpeg reports old tags written in GBK as Latin-1, so text that
     * fits ISO-8859-1 and is not plain ASCII is decoded again as GBK. Anything else, null
     * included, is returned unchanged.
     */
    public static String getChinese(String s) {
        // A CharsetEncoder keeps state, so each call builds its own encoders; correctly decoded
        // Chinese already fails the Latin-1 test.
        if (s != null && ISO_8859_1.newEncoder().canEncode(s) && !US_ASCII.newEncoder().canEncode(s))
            return new String(s.getBytes(ISO_8859_1), Charset.forName("GBK"));
        return s;
    }
}

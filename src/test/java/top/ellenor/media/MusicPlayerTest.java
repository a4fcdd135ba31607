/*
 * Checks that MusicPlayer measures the tagged MP3 as three seconds while printing its header as
 * JSON to standard error, and that getChinese re-decodes only GBK text misread as Latin-1.
 */
package top.ellenor.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MusicPlayerTest {

    @Test
    void lengthInSecondsAndHeaderAsJson() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Captures standard error with autoflush so the printed header can be searched; the
        // finally block restores it even if the call throws.
        System.setErr(new PrintStream(out, true));
        try {
            assertEquals(3, new MusicPlayer().get_music_play_length("src/test/resources/tagged.mp3"));
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString().contains("\"trackLength\":3"), out.toString());
    }

    @Test
    void getChineseDecodesGbkReadAsLatin1Only() {
        String gbkAsLatin1 = new String("年轮".getBytes(Charset.forName("GBK")), StandardCharsets.ISO_8859_1);
        assertEquals("年轮", Util.getChinese(gbkAsLatin1));
        // Real Chinese can't be encoded in Latin-1, so it passes through unchanged.
        assertEquals("年轮", Util.getChinese("年轮"));
        assertEquals("Test Title", Util.getChinese("Test Title"));
        assertNull(Util.getChinese(null));
    }
}

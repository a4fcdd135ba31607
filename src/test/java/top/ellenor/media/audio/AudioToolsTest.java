/*
 * Checks what AudioTools reads from a file without playing it: the codec, length, tags and cover
 * of the tagged MP3, the fallbacks for an untagged one, and the result for an absent file.
 */
package top.ellenor.media.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bytedeco.ffmpeg.global.avcodec;
import org.junit.jupiter.api.Test;

import top.ellenor.media.mediaplayer.MediaInfo;

class AudioToolsTest {

    @Test
    void readsPropertiesTagsAndCover() {
        AudioTools tools = new AudioTools("src/test/resources/tagged.mp3");
        assertTrue(tools.isHasAudio());
        assertEquals(avcodec.AV_CODEC_ID_MP3, tools.getCodec());
        // getTotalTime is in microseconds; dividing by 1000 leaves 3030 ms for the roughly
        // three-second track.
        assertEquals(3030, tools.getTotalTime() / 1000);
        MediaInfo info = tools.getMediaInfo();
        assertEquals("tagged.mp3", info.getName());
        assertEquals("Test Title", info.getTitle());
        assertEquals("Test Artist", info.getArtist());
        assertEquals("Test Album", info.getAlbum());
        assertEquals(64, info.getCover().getWidth());
        assertEquals(64, info.getCover().getImg().getHeight());
    }

    @Test
    void titleFallsBackToFileName() {
        MediaInfo info = new AudioTools("src/test/resources/mono.mp3").getMediaInfo();
        // With no title tag the file name is used, and a file with no cover gives null.
        assertEquals("mono.mp3", info.getTitle());
        assertNull(info.getCover());
    }

    @Test
    void missingFileHasNoAudio() {
        AudioTools tools = new AudioTools("src/test/resources/missing.mp3");
        assertFalse(tools.isHasAudio());
        // A missing file reports no audio and yields no media info rather than throwing.
        assertNull(tools.getMediaInfo());
    }
}

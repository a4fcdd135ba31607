/*
 * Runs hand-built frames through AudioFrame with an AudioManager at its default volume of 0.5. It
 * reads the combined bytes back as big-endian shorts, checking scaling, the limit() cut-off,
 * clamping and interleaving.
 */
package top.ellenor.media.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.Frame;
import org.junit.jupiter.api.Test;

class AudioManagerTest {

    private static short[] process(int sampleFormat, Buffer... samples) {
        AudioManager audioManager = new AudioManager();
        audioManager.setSampleFormat(sampleFormat);
        Frame f = new Frame();
        f.samples = samples;
        ByteBuffer combine = ByteBuffer.wrap(new AudioFrame(f, 0, audioManager).getCombine());
        short[] res = new short[combine.capacity() / 2];
        combine.asShortBuffer().get(res);
        return res;
    }

    @Test
    void interleavedShortsAtHalfVolumeUpToLimit() {
        // A reused buffer: only the samples before limit() belong to this frame.
        ShortBuffer samples = ShortBuffer.wrap(new short[]{1000, -1000, 32767, -32768, 7, 7});
        samples.limit(4);
        // 32767 × 0.5 = 16383.5 truncates to 16383, -32768 halves exactly, and the two 7s beyond
        // the limit are dropped.
        assertArrayEquals(new short[]{500, -500, 16383, -16384}, process(avutil.AV_SAMPLE_FMT_S16, samples));
    }

    @Test
    void planarFloatsInterleavedAndClamped() {
        FloatBuffer left = FloatBuffer.wrap(new float[]{0.5F, 1.2F});
        FloatBuffer right = FloatBuffer.wrap(new float[]{-0.25F, -1.2F});
        // The scale is 32768 × 0.5 = 16384: 0.5 gives 8192, -0.25 gives -4096 and ±1.2 clamps to
        // ±16384, with left and right alternating.
        assertArrayEquals(new short[]{8192, -4096, 16384, -16384}, process(avutil.AV_SAMPLE_FMT_FLTP, left, right));
    }
}

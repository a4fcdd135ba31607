/*
 * Converts a grabbed frame's 16-bit or float samples into one interleaved, big-endian 16-bit byte
 * array scaled by the volume, and wraps the Java Sound calls that play it. setSampleFormat must
 * match the grabber's format before any frame is processed. The AudioFormat built here has to
 * describe the byte layout the converters write. A line is obtained, then opened and started, then
 * fed through writeData, and finally flushed, or stopped and closed.
 */
package top.ellenor.media.audio;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

/**
 * 音频管理: turns grabbed samples into 16-bit PCM at the current volume and drives the line.
 */
public class AudioManager {

    /**
     * Read on every converted frame, so a new volume applies from the next frame; 1 keeps the
     * samples at full scale.
     */
    private float vol = 0.5F;
    /**
     * Left at 0 it matches none of the handled cases, so processAudioFrame returns early and sets
     * no combine.
     */
    private int sampleFormat;

    public void setVol(float vol) {
        this.vol = vol;
    }

    public void setSampleFormat(int sampleFormat) {
        this.sampleFormat = sampleFormat;
    }

    /**
     * Stores the frame's samples in the AudioFrame's combine as one interleaved 16-bit signed
     * big-endian buffer. Planar formats hold one buffer per channel; packed ones a single buffer.
     */
    public void processAudioFrame(Frame f, AudioFrame audioFrame) {
        Buffer[] samples = f.samples;
        byte[][] planes = new byte[samples.length][];
        for (int c = 0; c < samples.length; c++) {
            switch (sampleFormat) {
                case avutil.AV_SAMPLE_FMT_S16:
                case avutil.AV_SAMPLE_FMT_S16P:
                    planes[c] = shortToByteValue((ShortBuffer) samples[c], vol).array();
                    break;
                case avutil.AV_SAMPLE_FMT_FLT:
                case avutil.AV_SAMPLE_FMT_FLTP:
                    planes[c] = floatToByteValue((FloatBuffer) samples[c], vol).array();
                    break;
                default:
                    // Any other format leaves audioFrame.combine as it was.
                    return;
            }
        }
        // A packed frame is interleaved already.
        if (planes.length == 1) {
            audioFrame.combine = planes[0];
            return;
        }
        // 交错声道: sample i of channel c goes to slot i * channels + c.
        byte[] combine = new byte[planes[0].length * planes.length];
        for (int c = 0; c < planes.length; c++) {
            for (int i = 0; i < planes[c].length / 2; i++) {
                System.arraycopy(planes[c], i * 2, combine, (i * planes.length + c) * 2, 2);
            }
        }
        audioFrame.combine = combine;
    }

    /**
     * short转换byte
     *
     * @param arr
     * @param vol
     * @return
     */
    protected ByteBuffer shortToByteValue(ShortBuffer arr, float vol) {
        //音频数据大小: the grabber reuses its buffers, so only the samples up to limit() are valid
        int len = arr.limit();
        //采样bit量*2 Byte=16bit
        ByteBuffer bb = ByteBuffer.allocate(len * 2);
        //转换数据
        for (int i = 0; i < len; i++) {
            // The absolute put leaves the position at 0, and array() returns the whole buffer. At
            // vol 0.5, 32767 gives 16383.5, which is cut to 16383.
            bb.putShort(i * 2, (short) (arr.get(i) * vol));
        }
        return bb;
    }

    /**
     * Scales float samples to ±32768·vol and clamps them. For example, at vol 0.5, 1.2 gives
     * 19660.8, which is clamped to 16384.
     */
    protected ByteBuffer floatToByteValue(FloatBuffer arr, float vol) {
        //音频数据大小: the grabber reuses its buffers, so only the samples up to limit() are valid
        int len = arr.limit();
        //采样bit量*2 Byte=16bit
        ByteBuffer res = ByteBuffer.allocate(len * 2);
        //转换数据
        float v = 32768f * vol;

        for (int i = 0; i < len; i++) {
            float f = arr.get(i) * v;
            if (f > v)
                f = v;
            if (f < -v) {
                f = -v;
            }
            // The cast truncates toward zero, so 0.3 × 16384 = 4915.2 becomes 4915.
            res.putShort(i * 2, (short) f);
        }
        return res;
    }

    /**
     * The grabber's sample rate and channels, 16 bit, signed, big-endian as ByteBuffer writes.
     */
    public AudioFormat getAudioFormat(FFmpegFrameGrabber fg) {
        // Big-endian matches ByteBuffer's default order, which both converters rely on when they
        // put shorts.
        return new AudioFormat(fg.getSampleRate(), 16, fg.getAudioChannels(), true, true);
    }

    public SourceDataLine getSourceDataLine(FFmpegFrameGrabber fg, AudioFormat af) throws LineUnavailableException {
        return (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, af));
    }

    public void sourceDataLine_start(SourceDataLine sourceDataLine, AudioFormat af) throws LineUnavailableException {
        // The line must be opened before start: open fixes its format, and start lets queued data
        // play.
        sourceDataLine.open(af);
        sourceDataLine.start();
    }

    public void writeData(SourceDataLine sourceDataLine, AudioFrame audioFrame) {
        // Java Sound's write blocks until all bytes are queued, so each call paces the caller to
        // playback speed.
        sourceDataLine.write(audioFrame.combine, 0, audioFrame.combine.length);
    }

    public void sourceDataLine_flush(SourceDataLine sourceDataLine) {
        // Drops data that is queued on the line but not yet played.
        sourceDataLine.flush();
    }

    public void sourceDataLine_close(SourceDataLine sourceDataLine) {
        sourceDataLine.stop();
        sourceDataLine.close();
    }
}

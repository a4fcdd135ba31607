/*
 * Holds one grabbed audio frame, its timestamp in microseconds and the PCM bytes prepared for the
 * sound line.
 */
package top.ellenor.media.audio;

import lombok.Data;

import org.bytedeco.javacv.Frame;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自定义音频帧
 */
@Data
public class AudioFrame {
    private static final Logger log = LoggerFactory.getLogger(AudioFrame.class);

    private Frame f;
    /**
     * pcm数据
     */
    public byte[] combine;

    /**
     * 时间
     */
    private long timestamp;

    /**
     * The fields are set before processAudioFrame runs, so that call can read them from this
     * object.
     */
    public AudioFrame(Frame f, long timestamp, AudioManager audioManager) {
        this.f = f;
        this.timestamp = timestamp;

        //音频数据处理
        audioManager.processAudioFrame(f,this);
    }


}

/*
 * Plays audio from a file or URL: an FFmpegFrameGrabber decodes it, a producer thread puts frames
 * into a bounded AudioSTO queue, and a high-priority consumer thread writes them through
 * AudioManager to a SourceDataLine, pacing itself by frame timestamps. The flags isStart, isPause
 * and isStop, the grabber, the line and timestamp are shared with both threads, which wait on
 * their own monitors while isStart is false. Nothing plays until start() opens the grabber and the
 * line, seeks and wakes or starts the threads; pause() and stop() interrupt the threads and empty
 * the queue, and a seek is a pause followed by start().
 */
package top.ellenor.media.audio;

import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.ellenor.core.file.FileTools;
import top.ellenor.media.Util;
import top.ellenor.media.mediaplayer.AudioPlayerCallback;
import top.ellenor.media.mediaplayer.MediaInfo;
import top.ellenor.media.mediaplayer.MediaPlayer;

public class AudioPlayer implements MediaPlayer {
    private static final Logger log = LoggerFactory.getLogger(AudioPlayer.class);

    //一生产一消费线程
    AudioThreadProduce audioThreadProduce = null;
    /**
     * Created in the constructor but started only by the first start(), after the line is open,
     * because its run() reads the line's buffer size at once.
     */
    AudioThreadConsume audioThreadConsume = null;
    /**
     * Started in the constructor; it only sleeps until interrupted.
     */
    AudioThreadMain audioThreadMain = null;


    private String url;
    protected MediaInfo mediaInfo;

    protected AudioManager audioManager = null;
    protected AudioPlayerCallback audioPlayerCallback = null;


    private AudioFormat af = null;
    protected SourceDataLine sourceDataLine;
    private DataLine.Info dataLineInfo;
    protected FFmpegFrameGrabber fg = null;


    protected AudioSTO audioSTO;
    /**
     * Volatile because both worker threads poll it in their wait loops, and the consumer polls it
     * in its play loop.
     */
    protected volatile boolean isStart = true;
    /**
     * True until start(); set again by stop() and by the producer at end of stream, which then
     * stops and releases the grabber.
     */
    protected boolean isStop = true;
    protected boolean isPause = false;

    /**
     * Length reported by the grabber in microseconds, refreshed on each start(); the producer
     * passes it as both values of the final progress callback.
     */
    protected long lengthInTime = 0;

    private boolean hasAudio;

    @Override
    public int getCodec() {
        return codec;
    }

    private int codec;

    protected float vol = 0.5F;

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public long getTotalTime() {
        return lengthInTime;
    }

    @Override
    public boolean isStart() {
        return isStart;
    }

    @Override
    public boolean isValid() {
        return hasAudio;
    }

    /**
     * Seeks by pausing, which stops the grabber, storing the target and restarting; start() hands
     * timestamp to fg.setTimestamp after reopening the grabber, so the value is in microseconds.
     */
    @Override
    public void setTimestamp(long timestamp) {
        synchronized (this) {
            try {
                pause();
                this.timestamp = timestamp;

                start();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }

    @Override
    public void setSec(long sec) {
        // Seconds to microseconds: 3 becomes 3,000,000.
        setTimestamp(sec * 1000L * 1000L);
    }

    public AudioPlayerCallback getAudioPlayerCallback() {
        return audioPlayerCallback;
    }


    @Override
    public void setAudioPlayerCallback(AudioPlayerCallback audioPlayerCallback) {
        this.audioPlayerCallback = audioPlayerCallback;
    }

    @Override
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    @Override
    public boolean isStop() {
        return isStop;
    }

    @Override
    public boolean isPause() {
        return isPause;
    }

    /**
     * Only sets flags and clears the queue here; on its next pass the producer sees isStop after
     * its grab, then stops and releases the grabber and wakes the consumer.
     */
    @Override
    public void stop() {
        synchronized (this) {
            if (audioPlayerCallback != null) {
                audioPlayerCallback.stop(this);
            }

            isStop = true;
            // Resetting the position makes the next start() play from the beginning.
            timestamp = 0;
            audioSTO.clearFIFO();
            // Breaks both threads out of sleeps and queue waits; a consumer interrupted inside
            // consume() gets null and leaves its play loop.
            interrupt();
        }

    }

    /**
     * Unlike stop(), this keeps timestamp, which the producer last set to the newest frame it
     * queued, so start() resumes from there rather than from the last frame heard.
     */
    @Override
    public void pause() {
        synchronized (this) {
            isPause = true;
            isStart = false;
            if (audioPlayerCallback != null) {
                audioPlayerCallback.pause(this);
            }

            interrupt();
            audioSTO.clearFIFO();
            audioManager.sourceDataLine_close(sourceDataLine);

            try {
                // Cleared again around fg.stop() because the producer may still queue a frame it
                // grabbed before it saw the flags.
                audioSTO.clearFIFO();
                fg.stop();
                audioSTO.clearFIFO();

            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The threads' run loops call interrupted(), so an interrupt also makes each of them skip one
     * pass and clears its flag.
     */
    public void interrupt() {
        audioThreadConsume.interrupt();
        audioThreadProduce.interrupt();
    }

    /**
     * continues() calls Thread.interrupted(), which clears the interrupt status of the thread
     * calling it.
     */
    public void interrupted() {
        audioThreadProduce.continues();
        audioThreadConsume.continues();
    }

    public FFmpegFrameGrabber getFg() {
        return fg;
    }

    protected long timestamp = 0L;
    protected int sampleFormat;

    /**
     * Creates the grabber without starting it and builds the threads; only the idle main thread is
     * started here.
     */
    public AudioPlayer(String url) throws FrameGrabber.Exception {
        this.url = url;
        fg = new FFmpegFrameGrabber(this.url);
        sampleFormat = fg.getSampleFormat();


        audioSTO = new AudioSTO();
        audioManager = new AudioManager();
        audioThreadProduce = new AudioThreadProduce(this, audioSTO);
        audioThreadConsume = new AudioThreadConsume(this, audioSTO);
        audioThreadMain = new AudioThreadMain(this);

        //重点监督
        audioThreadConsume.setPriority(Thread.MAX_PRIORITY);
        audioThreadMain.start();
    }

    @Override
    public float getVol() {
        return vol;
    }

    @Override
    public void setVol(float vol) {
        this.vol = vol;
        audioManager.setVol(vol);

        if (audioPlayerCallback != null) {
            audioPlayerCallback.voiceChange(vol);
        }

    }


    /**
     * Order matters: the grabber must be started before metadata, length and format are read, and
     * the line must be open before the consumer thread starts.
     */
    @Override
    public void start() {
        //通知开始了
        if (audioPlayerCallback != null) {
            audioPlayerCallback.start(this);
        }


        try {

            //设置状态
            isPause = false;
            isStop = false;
            isStart = true;


            try {
                fg.start();
                hasAudio = fg.hasAudio();
                codec = fg.getAudioCodec();
            } catch (Exception e) {
                // A grabber that fails to open leaves isValid() false, but the rest of start()
                // still runs.
                hasAudio = false;
            }

            // Media info is built only on the first successful pass and kept across pauses and
            // seeks.
            if (mediaInfo == null) {
                mediaInfo = new MediaInfo();

                try {
                    mediaInfo.setName(FileTools.getFileName(new File(url)));
                } catch (Exception e) {
                    mediaInfo.setName(url);
                }

                mediaInfo.setTitle(Util.getChinese(fg.getMetadata("title")));
                mediaInfo.setArtist(Util.getChinese(fg.getMetadata("artist")));
                mediaInfo.setAlbum(Util.getChinese(fg.getMetadata("album")));


                // A cover image is grabbed only when the video stream index is above 0 and no seek
                // position is set.
                if (fg.getVideoStream() > 0 && timestamp == 0) {
                    Frame _f = fg.grabImage();
                    if (_f != null) {
                        MediaInfo.Cover cover = new MediaInfo.Cover();
                        cover.setWidth(_f.imageWidth);
                        cover.setHeight(_f.imageHeight);
                        BufferedImage bufferedImage = new Java2DFrameConverter().getBufferedImage(_f);
                        cover.setImg(bufferedImage);
                        mediaInfo.setCover(cover);
                    }
                }
            }

            lengthInTime = fg.getLengthInTime();


            audioManager.setSampleFormat(fg.getSampleFormat());
            // Seeks to the stored position: 0 on a fresh start, or the value kept by pause() or
            // set by setTimestamp().
            fg.setTimestamp(timestamp);
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The format is computed once and reused on later starts.
        if (af == null)
            af = audioManager.getAudioFormat(fg);

        try {
            this.sourceDataLine = audioManager.getSourceDataLine(fg, af);
            audioManager.sourceDataLine_start(sourceDataLine, af);

        } catch (Exception e) {
            e.printStackTrace();
        }

        //通知播放
        interrupted();
        try {
            synchronized (audioThreadProduce) {
                // Each worker waits on its own thread object, so notifyAll must be called on that
                // monitor; this is done only when the thread is actually waiting.
                if (audioThreadProduce.getState().equals(Thread.State.WAITING)) {
                    audioThreadProduce.notifyAll();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            synchronized (audioThreadConsume) {
                if (audioThreadConsume.getState().equals(Thread.State.WAITING)) {
                    audioThreadConsume.notifyAll();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Threads are started only once; later calls rely on the notifications above.
        if (audioThreadProduce.getState().equals(Thread.State.NEW)) {
            audioThreadProduce.start();
        }
        if (audioThreadConsume.getState().equals(Thread.State.NEW)) {
            audioThreadConsume.start();
        }

    }




    /**
     * Logs the grabber's stream and metadata properties one per line, with maps rendered as JSON.
     */
    public void printMusicInfo() {
        log.info("音频采样率 " + fg.getSampleRate());
        log.info("音频通道数 " + fg.getAudioChannels());
        log.info("getSampleFormat " + fg.getSampleFormat());
        log.info("getAudioCodecName " + fg.getAudioCodecName());
        log.info("getAudioCodec " + fg.getAudioCodec());
        log.info("getFormat " + fg.getFormat());
        log.info("getAudioFrameRate " + fg.getAudioFrameRate());
        log.info("getAudioBitrate " + fg.getAudioBitrate());

        log.info("getAudioMetadata " + new Gson().toJson(fg.getAudioMetadata()));
        log.info("getAudioOptions " + new Gson().toJson(fg.getAudioOptions()));

        log.info("getLengthInAudioFrames " + fg.getLengthInAudioFrames());
        log.info("getLengthInTime " + fg.getLengthInTime());
        log.info("getLengthInFrames " + fg.getLengthInFrames());

        log.info("getMetadata " + new Gson().toJson(fg.getMetadata()));
        log.info("getOptions " + new Gson().toJson(fg.getOptions()));
        log.info("getVideoMetadata " + new Gson().toJson(fg.getVideoMetadata()));
        log.info("getVideoOptions " + new Gson().toJson(fg.getVideoOptions()));

        log.info("getImageHeight " + fg.getImageHeight());
        log.info("getImageWidth " + fg.getImageWidth());
        log.info("getImageMode " + fg.getImageMode());
        log.info("getImageScalingFlags " + fg.getImageScalingFlags());
        log.info("getVideoCodec " + fg.getVideoCodec());
        log.info("getVideoCodecName " + fg.getVideoCodecName());
        log.info("getLengthInVideoFrames " + fg.getLengthInVideoFrames());
        log.info("getVideoFrameRate " + fg.getVideoFrameRate());

        log.info("getVideoStream " + fg.getVideoStream());
        log.info("getAudioStream " + fg.getAudioStream());

        /**
         * 是判断该音视频是否包含音视频的方法
         */
        log.info("hasAudio " + fg.hasAudio());
        log.info("hasVideo " + fg.hasVideo());
    }


    /**
     * Plays the file or URL in args[0] to its end, printing the media info and the progress.
     */
    public static void main(String[] args) throws FrameGrabber.Exception {
        AudioPlayer audioPlayer = new AudioPlayer(args[0]);
        audioPlayer.setAudioPlayerCallback(new AudioPlayerCallback() {
            public void start(AudioPlayer audioPlayer) {}

            public void stop(AudioPlayer audioPlayer) {}

            public void end(AudioPlayer audioPlayer) {
                // The worker threads loop forever, so the process is ended explicitly when
                // playback finishes.
                System.exit(0);
            }

            public void pause(AudioPlayer audioPlayer) {}

            public void process(long sec, long len) {
                System.out.println(sec + " / " + len);
            }

            public void voiceChange(float value) {}
        });
        audioPlayer.start();
        System.out.println(audioPlayer.getMediaInfo());
    }
}

/*
 * Consumer thread that plays queued frames. It waits on its own monitor until isStart is set, then
 * keeps one frame of lookahead: it writes the current frame to the line and sleeps for the gap to
 * the next frame's timestamp, shortened while the line is nearly empty. It reports progress every
 * 12 frames and leaves the play loop when consume() returns null or isStart clears.
 */
package top.ellenor.media.audio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 音频消费者
 */
public class AudioThreadConsume extends Thread {
    private static final Logger log = LoggerFactory.getLogger(AudioThreadConsume.class);

    private AudioPlayer audioPlayer;
    private AudioSTO audioSTO;

    int lineBufSize;
    int highLimit;
    /**
     * curTimeStamp, nextTimeStamp and factor are in microseconds.
     */
    long factor = 0, curTimeStamp = 0, nextTimeStamp = 0, c1 = 0, c2 = 0;

    public AudioThreadConsume(AudioPlayer audioPlayer, AudioSTO audioSTO) {
        this.setName(this.getClass().getSimpleName() + "_" + System.currentTimeMillis());

        this.audioPlayer = audioPlayer;
        this.audioSTO = audioSTO;
    }

    /**
     * Thread.interrupted() clears the interrupt status of the thread that calls continues(), which
     * is this thread only when it is the caller.
     */
    public void continues() {
        Thread.interrupted();
    }

    private void setFactor() {
        // available() is the free space in the line's buffer; above 90% free the line is close to
        // running dry, so each sleep is cut by one more millisecond per frame, and a fuller buffer
        // resets the cut.
        if (audioPlayer.sourceDataLine.available() > highLimit) {
            factor -= 1000;
        } else {
            factor = 0;
        }
    }

    //粗略估计延时
    private void frameDelayRough() {
        // Example: frames at 1,000,000 and 1,023,000 µs with factor -3000 give 20,000 µs, so a 20
        // ms sleep.
        double usTime = nextTimeStamp - curTimeStamp + factor;
        int msTime = (int) (usTime / 1000); //算出毫秒延迟

        // A cut larger than the gap makes msTime negative, and the next frame is written without a
        // sleep.
        if (msTime >= 0) {
            try {
                Thread.sleep(msTime);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private void writeData(AudioFrame audioFrame) {
        audioPlayer.audioManager.writeData(audioPlayer.sourceDataLine, audioFrame);
    }

    private void release_AudioFrame(AudioFrame audioFrame) {
        audioFrame.getF().samples = null;
    }

    /**
     * Flushes the line and waits while paused; start() clears isPause and calls notifyAll on this
     * thread.
     */
    private void checkPause() {
        synchronized (this) {
            while (audioPlayer.isPause) {
                try {
                    audioPlayer.audioManager.sourceDataLine_flush(audioPlayer.sourceDataLine);
                    wait();
                } catch (InterruptedException e1) {
                }
            }
        }
    }

    @Override
    public void run() {


        int i = 0;
        this.lineBufSize = audioPlayer.sourceDataLine.getBufferSize();
        // Example: a 44,100-byte buffer gives a limit of 39,690 bytes.
        this.highLimit = lineBufSize * 9 / 10;

        AudioFrame nextf = null;
        AudioFrame audioFrame = null;

        while (true) {
            // interrupted() clears the flag, so an interrupt from pause() or stop() skips just one
            // pass.
            if (!interrupted()) {

                synchronized (this) {

                    //没有开始则等待
                    while (!audioPlayer.isStart) {
                        try {
                            this.wait();
                        } catch (InterruptedException e1) {
                        }
                    }

                    if (audioSTO.getCur() > 0) {
                        if ((audioFrame = audioSTO.consume()) == null)
                            continue;
                        curTimeStamp = audioFrame.getTimestamp();
                        c1 = System.currentTimeMillis();


                        while (audioPlayer.isStart) {


                            checkPause();
                            // Null here means consume() was interrupted by pause() or stop().
                            if ((nextf = audioSTO.consume()) == null)
                                break;

                            nextTimeStamp = nextf.getTimestamp();
                            setFactor();

                            //回调进度
                            if (audioPlayer.audioPlayerCallback != null) {
                                // Only every 12th frame reports progress, giving the frame's
                                // timestamp and the grabber's length, both in microseconds.
                                if (i % 12 == 0) {
                                    audioPlayer.audioPlayerCallback.process(audioFrame.getTimestamp(), audioPlayer.fg.getLengthInTime());
                                }
                                i++;
                            }
                            writeData(audioFrame);

                            curTimeStamp = audioFrame.getTimestamp();
                            frameDelayRough();
                            audioFrame = nextf;  // nextf变成当前的

                            curTimeStamp = nextTimeStamp;
                        }
                        // At the end of the track the frame taken last is still to be written.
                        if (!audioPlayer.isStart && !audioPlayer.isPause)
                            writeData(audioFrame);
                    }
                }
            }
        }
    }
}

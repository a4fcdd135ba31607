package top.ellenor.media.audio;

import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生产者
 */
public class AudioThreadProduce extends Thread {
    /**
     * Grabs frames while isStart is set and feeds them to AudioSTO, applying backpressure when the
     * queue fills.
     */
    private static final Logger log = LoggerFactory.getLogger(AudioThreadProduce.class);

    private AudioPlayer audioPlayer;
    private AudioSTO audioSTO;

    public AudioThreadProduce(AudioPlayer audioPlayer, AudioSTO audioSTO) {
        this.setName(this.getClass().getSimpleName() + "_" + System.currentTimeMillis());
        this.audioPlayer = audioPlayer;
        this.audioSTO = audioSTO;
    }
    public void continues() {
        Thread.interrupted();
    }

    @Override
    public void run() {
        while (true) {
            if (!interrupted()) {

                synchronized (this) {
                    //没有开始则等待
                    while (!audioPlayer.isStart) {
                        try {
                            this.wait();
                        } catch (InterruptedException e1) {}
                    }

                    Frame f = null;

                    try {
                        if (audioPlayer.fg != null) {
                            if (audioPlayer.isStart) {
                                f = audioPlayer.fg.grabSamples();
                            }

                            // Checked after the grab. A stop releases the grabber, resets the
                            // position to 0 and drops what was queued after stop() before the
                            // thread waits again. The consumer is woken from the empty queue so
                            // that it waits for the next start() as well.
                            if (audioPlayer.isStop) {
                                audioPlayer.isStart = false;
                                audioPlayer.fg.stop();
                                audioPlayer.fg.release();
                                audioPlayer.timestamp=0;
                                audioSTO.clearFIFO();
                                audioPlayer.audioThreadConsume.interrupt();
                                continue;
                            }
                        }
                    } catch (FrameGrabber.Exception e) {
                        e.printStackTrace();
                    }


                    // A null frame means end of stream or a failed grab. Once the consumer has
                    // drained the queue, playback is marked stopped, and progress is reported at
                    // full length before the end callback. A pause while draining is no end. The
                    // consumer is woken from the empty queue to wait for the next start().
                    if (f == null) {
                        while (audioPlayer.isStart && audioSTO.getCur() > 0) {
                            try {
                                Thread.sleep(23);
                            } catch (InterruptedException e) {
                            }
                        }
                        if (!audioPlayer.isStart)
                            continue;
                        try {
                            audioPlayer.isStop = true;
                            audioPlayer.isStart = false;
                            audioPlayer.fg.stop();
                            audioPlayer.fg.release();
                            audioPlayer.timestamp = 0;
                            audioPlayer.audioThreadConsume.interrupt();

                            //结束了
                            if (audioPlayer.audioPlayerCallback != null) {
                                audioPlayer.audioPlayerCallback.process(audioPlayer.lengthInTime, audioPlayer.lengthInTime);
                                audioPlayer.audioPlayerCallback.end(audioPlayer);
                            }
                        } catch (FrameGrabber.Exception e) {
                            e.printStackTrace();
                        }
                        continue;
                    }


                    // While the queue is at its maximum of 50, the thread sleeps 23 ms at a time.
                    while (audioSTO.getCur() >= audioSTO.getMax()) {
                        if (audioPlayer.isStart) {
                            try {
                                Thread.sleep(23); //延迟一会
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    // Above 20 queued frames, an extra 15 ms pause slows the producer down before
                    // it reaches the cap.
                    if (audioSTO.getCur() > 20) {
                        try {
                            Thread.sleep(15);
                        } catch (InterruptedException e) {
                        }
                    }


                    // Frames without samples are not queued, and the timestamp stays where it was.
                    if (f.samples != null) {
                        audioPlayer.timestamp = f.timestamp;
                        audioSTO.produce(new AudioFrame(f, audioPlayer.timestamp,audioPlayer.audioManager));
                    }

                }
            }

        }
    }

}

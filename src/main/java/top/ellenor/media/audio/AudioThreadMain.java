/*
 * Idle thread that sleeps in one-minute steps until it is interrupted.
 */
package top.ellenor.media.audio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 主线程
 */
public class AudioThreadMain extends Thread {
    private static final Logger log = LoggerFactory.getLogger(AudioThreadMain.class);
    private AudioPlayer audioPlayer;

    public AudioThreadMain(AudioPlayer audioPlayer) {
        this.setName(this.getClass().getSimpleName() + "_" + System.currentTimeMillis());
        this.audioPlayer = audioPlayer;
    }

    public void continues() {
        Thread.interrupted();
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                // Catching InterruptedException clears the flag, so it is set again here for the
                // loop test to end the thread.
                interrupt();
            }

        }
    }
}

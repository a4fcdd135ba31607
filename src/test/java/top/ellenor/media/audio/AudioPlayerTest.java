/*
 * Plays two short MP3 resources through AudioPlayer in real time and records what its callback
 * reports. The tests check event order, positions, pause, seek, stop and restart, volume, and that
 * every decoded byte is written to the line. Callbacks arrive from another thread, so the
 * recording lists are copy-on-write, and the tests poll, sleep or wait on a latch instead of
 * assuming exact timing. Positions are in microseconds: the tagged track lasts about 3.03 seconds,
 * or 3_030_000.
 */
package top.ellenor.media.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.SourceDataLine;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.jupiter.api.Test;

import top.ellenor.media.mediaplayer.AudioPlayerCallback;

class AudioPlayerTest {

    /**
     * Records what the player reports.
     */
    static class Events implements AudioPlayerCallback {
        /**
         * Event names in call order, compared whole against the expected sequences.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<Long> positions = new CopyOnWriteArrayList<>();
        /**
         * Released by the first end; later ends change nothing.
         */
        final CountDownLatch end = new CountDownLatch(1);

        public void start(AudioPlayer audioPlayer) {
            events.add("start");
        }

        public void stop(AudioPlayer audioPlayer) {
            events.add("stop");
        }

        public void end(AudioPlayer audioPlayer) {
            events.add("end");
            end.countDown();
        }

        public void pause(AudioPlayer audioPlayer) {
            events.add("pause");
        }

        /**
         * Only sec is kept; len is ignored.
         */
        public void process(long sec, long len) {
            positions.add(sec);
        }

        public void voiceChange(float value) {
            events.add("vol " + value);
        }

        /**
         * The first position reported after the call.
         */
        long nextPosition(Runnable call) throws InterruptedException {
            // The count is taken before the call, so a position reported while the call runs still
            // counts.
            int seen = positions.size();
            call.run();
            // Polls for at most 100 × 20 ms = 2 s; if nothing arrives, get(seen) throws and fails
            // the test.
            for (int i = 0; i < 100 && positions.size() == seen; i++)
                Thread.sleep(20);
            return positions.get(seen);
        }

        void awaitEnd() throws InterruptedException {
            // Fails after 10 seconds and shows the events seen so far.
            assertTrue(end.await(10, TimeUnit.SECONDS), events.toString());
        }
    }

    private static final String TAGGED = "src/test/resources/tagged.mp3";
    private static final String MONO = "src/test/resources/mono.mp3";

    private static AudioPlayer player(String url, Events events) throws Exception {
        AudioPlayer audioPlayer = new AudioPlayer(url);
        audioPlayer.setAudioPlayerCallback(events);
        return audioPlayer;
    }

    @Test
    void playsWholeTrackToTheEndThenAgainFromTheStart() throws Exception {
        Events events = new Events();
        AudioPlayer audioPlayer = player(TAGGED, events);
        // Taken before start, so the 2.8-second bound covers the whole 3.03-second track.
        long begin = System.nanoTime();
        audioPlayer.start();
        assertTrue(audioPlayer.isValid());
        assertEquals(avcodec.AV_CODEC_ID_MP3, audioPlayer.getCodec());
        assertEquals("Test Title", audioPlayer.getMediaInfo().getTitle());
        assertEquals(64, audioPlayer.getMediaInfo().getCover().getWidth());
        events.awaitEnd();
        // The whole track reaches the device before the end.
        assertTrue(System.nanoTime() - begin > 2_800_000_000L);
        // Exactly start then end: finishing the track reports no stop.
        assertEquals(List.of("start", "end"), events.events);
        // The final report equals the total time, so the position reaches the very end.
        assertEquals(audioPlayer.getTotalTime(), (long) events.positions.get(events.positions.size() - 1));
        assertTrue(audioPlayer.isStop());

        // No stale tail from the first run, and start() does not wait for the second end.
        assertTrue(events.nextPosition(audioPlayer::start) < 500_000);
        assertEquals(List.of("start", "end", "start"), events.events);
        audioPlayer.stop();
    }

    @Test
    void monoTrackPlaysToItsEndWithEverySample() throws Exception {
        long decoded = 0;
        FFmpegFrameGrabber fg = new FFmpegFrameGrabber(MONO);
        fg.start();
        // As start() does.
        fg.setTimestamp(0);
        // Sums the bytes the manager will write: the file is mono, so only plane 0 counts, at two
        // bytes per 16-bit sample up to limit().
        for (Frame f; (f = fg.grabSamples()) != null; )
            decoded += f.samples[0].limit() * 2L;
        fg.release();

        AtomicLong written = new AtomicLong();
        Events events = new Events();
        AudioPlayer audioPlayer = player(MONO, events);
        // The package-visible field is swapped before start, so every write the player makes is
        // counted.
        audioPlayer.audioManager = new AudioManager() {
            @Override
            public void writeData(SourceDataLine sourceDataLine, AudioFrame audioFrame) {
                written.addAndGet(audioFrame.combine.length);
                super.writeData(sourceDataLine, audioFrame);
            }
        };
        audioPlayer.start();
        events.awaitEnd();
        // The last frame is written as well, after the end is reported.
        Thread.sleep(300);
        // Equal counts mean no frame was dropped or written twice.
        assertEquals(decoded, written.get());
    }

    @Test
    void pauseThenStartResumes() throws Exception {
        Events events = new Events();
        AudioPlayer audioPlayer = player(TAGGED, events);
        audioPlayer.start();
        Thread.sleep(1000);
        audioPlayer.pause();
        assertTrue(audioPlayer.isPause());
        int reported = events.positions.size();
        Thread.sleep(500);
        // No position is reported while paused.
        assertEquals(reported, events.positions.size());
        // A position beyond 0.5 s shows that playback resumed where it stopped rather than
        // restarting.
        assertTrue(events.nextPosition(audioPlayer::start) > 500_000);
        events.awaitEnd();
    }

    @Test
    void seekMovesThePosition() throws Exception {
        Events events = new Events();
        AudioPlayer audioPlayer = player(TAGGED, events);
        audioPlayer.start();
        Thread.sleep(300);
        // setSec takes seconds; the 1_900_000 µs bound leaves 0.1 s of slack.
        assertTrue(events.nextPosition(() -> audioPlayer.setSec(2)) >= 1_900_000);
        events.awaitEnd();
    }

    @Test
    void stopThenStartPlaysFromTheBeginning() throws Exception {
        Events events = new Events();
        AudioPlayer audioPlayer = player(TAGGED, events);
        audioPlayer.start();
        Thread.sleep(1000);
        audioPlayer.stop();
        assertTrue(audioPlayer.isStop());
        Thread.sleep(300);
        // Stop rewinds to timestamp 0 without a new start.
        assertEquals(0, audioPlayer.getTimestamp());
        assertTrue(events.nextPosition(audioPlayer::start) < 500_000);
        assertTrue(audioPlayer.isValid());

        // The same when stopped while paused.
        Thread.sleep(300);
        audioPlayer.pause();
        Thread.sleep(300);
        audioPlayer.stop();
        Thread.sleep(300);
        assertTrue(events.nextPosition(audioPlayer::start) < 500_000);
        events.awaitEnd();
        // Stopping while paused reports stop, and only the last, uninterrupted run reports end.
        assertEquals(List.of("start", "stop", "start", "pause", "stop", "start", "end"), events.events);
    }

    @Test
    void volumeScalesTheSamples() throws Exception {
        Events events = new Events();
        AudioPlayer audioPlayer = player(MONO, events);
        audioPlayer.setVol(0.25F);
        // The volume change is reported even before playback starts.
        assertEquals(List.of("vol 0.25"), events.events);
        audioPlayer.start();
        Thread.sleep(500);
        int peak = 0;
        // The list is locked while it is iterated, because frames keep arriving during playback.
        synchronized (audioPlayer.audioSTO.getList()) {
            for (AudioFrame audioFrame : audioPlayer.audioSTO.getList()) {
                // Rebuilds each big-endian short: the high byte's sign survives the shift, and the
                // low byte is masked to 0..255; for example, 0x04, 0x00 gives 1024.
                for (int i = 0; i < audioFrame.combine.length; i += 2)
                    peak = Math.max(peak, Math.abs((short) ((audioFrame.combine[i] << 8) | (audioFrame.combine[i + 1] & 0xFF))));
            }
        }
        audioPlayer.stop();
        // The sine is at 1/8 of full scale: 32768 / 8 * 0.25 = 1024.
        assertTrue(Math.abs(peak - 1024) < 100, "peak " + peak);
    }

    @Test
    void printMusicInfoLogsTheGrabbersProperties() throws Exception {
        AudioPlayer audioPlayer = player(TAGGED, new Events());
        audioPlayer.start();
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Captures standard error around printMusicInfo; the finally block restores it and stops
        // playback even if the call throws.
        System.setErr(new PrintStream(out, true));
        try {
            audioPlayer.printMusicInfo();
        } finally {
            System.setErr(err);
            audioPlayer.stop();
        }
        // 44100 Hz is the test file's sample rate.
        assertTrue(out.toString().contains("音频采样率 44100"), out.toString());
        assertTrue(out.toString().contains("getAudioCodecName mp3"), out.toString());
    }
}

/*
 * Receives playback events from an AudioPlayer: start, stop, end and pause, progress as position
 * and length, and volume changes.
 */
package top.ellenor.media.mediaplayer;

import top.ellenor.media.audio.AudioPlayer;

public interface AudioPlayerCallback {

    public void start(AudioPlayer audioPlayer);

    public void stop(AudioPlayer audioPlayer);

    public void end(AudioPlayer audioPlayer);

    public void pause(AudioPlayer audioPlayer);

    public void process(long sec, long len);

    public void voiceChange(float value);
}

/*
 * Contract for controlling playback: start, pause and stop, seeking, volume and state queries. It
 * also exposes the source's MediaInfo, codec and length, and reports events through a registered
 * AudioPlayerCallback.
 */
package top.ellenor.media.mediaplayer;

public interface MediaPlayer {

    public void start();

    public void pause();

    public void stop();

    public void setAudioPlayerCallback(AudioPlayerCallback audioPlayerCallback);

    public MediaInfo getMediaInfo();

    public long getTimestamp();

    public int getCodec();

    public void setTimestamp(long timestamp);

    public long getTotalTime();


    /**
     * A second way to seek, by seconds rather than by timestamp.
     */
    public void setSec(long sec);

    public void setVol(float vol);

    public float getVol();

    /**
     * 是否开始播放
     */
    public boolean isStart();

    /**
     * 是否停止播放
     */
    public boolean isStop();

    /**
     * 是否暂停播放
     */
    public boolean isPause();

    /**
     * 是否有效
     */
    public boolean isValid();
}

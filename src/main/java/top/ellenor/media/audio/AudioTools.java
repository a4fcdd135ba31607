/*
 * Probes a media source once, in the constructor, with an FFmpeg frame grabber, then stops and
 * releases it. When the source has audio it records the codec, the length (which JavaCV reports in
 * microseconds) and a MediaInfo holding name, title, artist, album and an optional cover image.
 * The getters only return this snapshot. With no audio, or if the grabber fails, the fields keep
 * their defaults.
 */
package top.ellenor.media.audio;

import java.awt.image.BufferedImage;
import java.io.File;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.ellenor.core.file.FileTools;
import top.ellenor.core.tools.Check;
import top.ellenor.media.Util;
import top.ellenor.media.mediaplayer.MediaInfo;

public class AudioTools {

    private final static Logger log = LoggerFactory.getLogger(AudioTools.class);

    private String url;
    private long totalTime = 0;
    private boolean hasAudio = false;
    private int codec;
    private FFmpegFrameGrabber fg = null;

    private MediaInfo mediaInfo;

    public AudioTools(String url) {
        this.url = url;
        try {
            fg = new FFmpegFrameGrabber(this.url);
            fg.start();
            hasAudio = fg.hasAudio();
            if (hasAudio) {
                codec = fg.getAudioCodec();
                totalTime = fg.getLengthInTime();

                mediaInfo = new MediaInfo();

                try {
                    // If FileTools throws on the url, the raw url becomes the name.
                    mediaInfo.setName(FileTools.getFileName(new File(url)));
                } catch (Exception e) {
                    mediaInfo.setName(url);
                }

                // Each metadata tag passes through Util.getChinese before it is stored.
                mediaInfo.setTitle(Util.getChinese(fg.getMetadata("title")));
                mediaInfo.setArtist(Util.getChinese(fg.getMetadata("artist")));
                mediaInfo.setAlbum(Util.getChinese(fg.getMetadata("album")));

                // When Check rejects the title, the display name is used instead, so a file with
                // no title tag shows its file name.
                if (!Check.isValid(mediaInfo.getTitle()))
                    mediaInfo.setTitle(mediaInfo.getName());

                // 获取封面
                if (fg.getVideoStream() > 0) {
                    // The cover comes from the first decoded image, and only when getVideoStream
                    // reports an index above zero. Its width and height are copied from that
                    // frame.
                    Frame frame = fg.grabImage();
                    if (frame != null) {
                        MediaInfo.Cover cover = new MediaInfo.Cover();
                        cover.setWidth(frame.imageWidth);
                        cover.setHeight(frame.imageHeight);
                        BufferedImage bufferedImage = new Java2DFrameConverter().getBufferedImage(frame);
                        cover.setImg(bufferedImage);
                        mediaInfo.setCover(cover);
                    }
                }
            }
            // The grabber is released right after probing, so later reads from getFg's grabber
            // cannot rely on an open stream.
            fg.stop();
            fg.release();
        } catch (FrameGrabber.Exception e) {
            // Errors are printed, not thrown; fields keep what was set before the failure, and
            // the grabber is released all the same.
            e.printStackTrace();
            try {
                fg.release();
            } catch (FrameGrabber.Exception ignored) {
            }
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * Stays 0 when there is no audio or probing failed before the length was read.
     */
    public long getTotalTime() {
        return totalTime;
    }

    public boolean isHasAudio() {
        return hasAudio;
    }

    public int getCodec() {
        return codec;
    }

    /**
     * Already released, and stopped unless construction failed.
     */
    public FFmpegFrameGrabber getFg() {
        return fg;
    }

    /**
     * Null when the source has no audio or probing failed before MediaInfo was created.
     */
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }
}

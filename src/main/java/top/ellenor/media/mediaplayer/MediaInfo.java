/*
 * Plain holder for a track's file name, tags and optional cover; Lombok @Data generates accessors,
 * equals, hashCode and toString for both classes.
 */
package top.ellenor.media.mediaplayer;

import java.awt.image.BufferedImage;

import lombok.Data;

/**
 * 媒体信息
 */
@Data
public class MediaInfo {
    private String name;
    private String title;
    private String artist;
    private String album;
    private Cover cover;

    /**
     * 封面
     */
    @Data
    public static class Cover {
        private int width;
        private int height;
        private BufferedImage img;
    }
}

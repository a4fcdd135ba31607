/*
 * Reads the audio header of a file with jaudiotagger, prints the header as JSON to standard error
 * and returns the track length that the header reports, in whole seconds; main runs this once on a
 * fixed local path.
 */
package top.ellenor.media;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.TagException;

public class MusicPlayer {

    public static void main(String[] args) throws Exception {
        MusicPlayer musicPlayer = new MusicPlayer();
        System.err.println("length "+musicPlayer.get_music_play_length("J:/music/年轮（电视剧《花千骨》插曲）.mp3"));
    }

    public int get_music_play_length(String path) throws TagException, ReadOnlyFileException, CannotReadException, InvalidAudioFrameException, IOException {
        File file = new File(path);
        AudioFile mp3 = AudioFileIO.read(file);
        AudioHeader audioHeader = mp3.getAudioHeader();
        // Diagnostic dump only; the returned value does not depend on it.
        System.err.println("aa "+new Gson().toJson(audioHeader));

        return mp3.getAudioHeader().getTrackLength();
    }
}

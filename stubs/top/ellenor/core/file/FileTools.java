package top.ellenor.core.file;

import java.io.File;

/**
 * Stand-in for the author's core library, which is not part of this project: only the member
 * that the media classes call.
 */
public class FileTools {

    /**
     * The last element of the path; throws when the path has none.
     */
    public static String getFileName(File file) {
        String name = file.getName();
        if (name.isEmpty())
            throw new IllegalArgumentException("no file name in " + file);
        return name;
    }
}

package top.ellenor.core.tools;

/**
 * Stand-in for the author's core library, which is not part of this project: only the member
 * that the media classes call.
 */
public class Check {

    /**
     * False for null, empty or blank text.
     */
    public static boolean isValid(String s) {
        return s != null && !s.isBlank();
    }
}

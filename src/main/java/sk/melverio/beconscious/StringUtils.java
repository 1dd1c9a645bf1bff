/*
 * Shortens a string longer than maxLen to its first maxLen - 2 characters plus "...", so
 * "abcdefgh" with maxLen 5 becomes "abc...".
 */
package sk.melverio.beconscious;

public class StringUtils {

    public static String truncate(String s, int maxLen) {
        if (s.length() > maxLen) {
            return s.substring(0, maxLen - 2) + "...";
        } else {
            return s;
        }
    }
}

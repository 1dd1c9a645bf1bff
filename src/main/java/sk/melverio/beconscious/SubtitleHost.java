/*
 * Callback through which a host receives the subtitle to show.
 */
package sk.melverio.beconscious;

public interface SubtitleHost {
    void setSubtitle(String aSubtitle);
}

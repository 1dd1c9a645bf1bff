/*
 * Callback through which a host receives a single string result.
 */
package sk.melverio.beconscious;

public interface DetailHost {
    void onResult(String aResult);
}

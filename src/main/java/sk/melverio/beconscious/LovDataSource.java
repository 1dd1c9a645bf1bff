/*
 * Store operations the list presenter uses: reloading after changes and looking up an id by name.
 */
package sk.melverio.beconscious;

public interface LovDataSource {
    void refresh();
    int getIdByName(String name);
}

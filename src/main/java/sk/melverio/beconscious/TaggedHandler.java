/*
 * Tracks at most one posted Runnable per integer tag. postWithId first cancels any Runnable under
 * the same tag, and cancelCallback removes it from the queue by tag. tags and callbacks are
 * parallel lists, with each tag stored as text at the same index as its Runnable.
 */
package sk.melverio.beconscious;

import android.os.Handler;

import java.util.ArrayList;

/** rozsiruje Handler o moznost oznacit odoslane Runnable ciselnym tagom
 *  a podla neho ich zrusit.
 */

public class TaggedHandler  extends Handler {

    private ArrayList<String> tags = new ArrayList<>();
    private ArrayList<Runnable> callbacks = new ArrayList<>();


    public void clearAll() {
        callbacks.clear();
        tags.clear();
        // Passing null removes every pending callback and message, including those posted without
        // a tag.
        super.removeCallbacksAndMessages(null);
    }

    public void cancelCallback(int tag) {
        int pos = tags.indexOf("" + tag);
        if (pos > -1) {
            super.removeCallbacks(callbacks.get(pos));
            callbacks.remove(pos);
            tags.remove(pos);
        }
    }

    public boolean postWithId(Runnable r, long delayMillis, int tag) {
        cancelCallback(tag);
        callbacks.add(r);
        tags.add("" + tag);
        return super.postDelayed(r, delayMillis);
    }

    /**
     * Drops the tag from both lists without removing the Runnable from the queue, so it still
     * runs.
     */
    public void forgetId(int tag) {
        int pos = tags.indexOf("" + tag);
        if (pos > -1) {
            callbacks.remove(pos);
            tags.remove(pos);
        }
    }
}

/*
 * Feature check that ignores its context and always reports enabled.
 */
package sk.melverio.beconscious;

import android.content.Context;

public class FeatureFlags {

    public static boolean enabled = true;

    public static boolean isEnabled(Context context) {

        return true;

    }

}

package sk.melverio.beconscious;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;

/** Starts each test as a fresh install: Robolectric gives a new app, but the app's statics outlive it. */
final class FreshApp {
    private FreshApp() {
    }

    static void reset(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        AppSettings.load(context);
        // the value lists and the filter are process-wide caches: each test loads them from its own database
        try {
            for (Class<?> c : new Class<?>[]{FeelingsStore.class, ThoughtList.class, ActivityRepository.class,
                    StimuliRepository.class, DbFilterStore.class}) {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A device always resolves the home intent to its launcher. */
    static void addLauncher(Context context) {
        ComponentName home = new ComponentName("org.example.launcher", "org.example.launcher.Home");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(home, filter);
    }

    /** Opens the dashboard, picks the drawer item and starts the screen it asks for. */
    static <T extends Activity> T startFromDrawer(Class<T> screen, int navId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(navId));
        Intent intent = shadowOf(main).getNextStartedActivity();
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}

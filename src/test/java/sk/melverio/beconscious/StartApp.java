/*
 * Opens one activity in a Robolectric test with native graphics, draws its window into a PNG and
 * prints the visible texts. start resolves the activity class, builds it through setup(), lets the
 * main looper settle, then renders the decor view and hands the same view tree to printTexts,
 * which walks it depth first.
 */
package sk.melverio.beconscious;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts one screen of the app under Robolectric (not a test of its own: surefire's default includes skip
 * this name). mvn test -Dtest=StartApp [-Dactivity=sk.melverio.beconscious.AboutActivity]
 * Without -Dactivity it takes the launcher activity from the manifest. It creates, starts and resumes
 * the activity, saves a PNG of its window under target/ and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity");
        Intent intent;
        // An unset or empty activity property falls back to the manifest launcher, so running
        // without -Dactivity still opens a screen.
        if (name == null || name.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            if (intent == null) throw new AssertionError("The manifest names no launcher activity");
            // The launch intent's component supplies the class name, which Class.forName needs
            // below.
            name = intent.getComponent().getClassName();
        } else {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        }
        Class<? extends Activity> cls;
        try {
            // A named class that is not an Activity makes asSubclass throw ClassCastException,
            // which is not caught, so the run fails with that exception rather than the
            // AssertionError below.
            cls = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(name + " is not in the build yet (see the compiler excludes in pom.xml)");
        }
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs main-looper tasks that are due within one second of Robolectric's clock, such as
        // posted work, before the window is read and drawn.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        // A decor view that was never laid out reports 0, and createBitmap rejects zero sizes, so
        // each missing side falls back on its own; for example, a root of 0 by 0 gives a 480 by
        // 800 image.
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and a second run for the same activity
        // overwrites the earlier image.
        File png = new File("target/" + cls.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + name + " saved to " + png.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE stops the walk for its whole subtree, so texts inside a
        // hidden container are never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Subclasses of TextView such as buttons are printed too, while empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}

/*
 * Opens the About screen on a reset app and checks what it shows: the version line built from the
 * package's versionName, the hidden demo-restrictions text, a single clickable author link, and
 * the news-history dialog reached from the toolbar menu. Each test starts from FreshApp.reset, and
 * start drains the main looper so posted work has run before any view is read.
 */
package sk.melverio.beconscious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The About screen as the drawer's nav_about opens it. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FreshApp.reset(app);
    }

    /**
     * Starting from an explicit Intent and idling the main looper lets work posted during setup
     * finish before assertions read views.
     */
    private AboutActivity start() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void showsTheVersionAndTheAuthorLink() throws Exception {
        // The expected text comes from the package info, so the test follows the build's version;
        // an empty version would make the check below prove little.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertTrue(version.length() > 0);

        AboutActivity activity = start();

        // Label, a space, the version and a trailing space must match exactly.
        assertEquals(app.getString(R.string.activity_about_version) + " " + version + " ",
                ((TextView) activity.findViewById(R.id.tvAboutAppVersion)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tvAboutDemoRestrictions).getVisibility());
        TextView author = activity.findViewById(R.id.tvAboutAuthorName);
        assertTrue(author.getMovementMethod() instanceof LinkMovementMethod);
        // Exactly one URLSpan: the author name carries a single link, made clickable by
        // LinkMovementMethod.
        assertEquals(1, ((Spanned) author.getText()).getSpans(0, author.length(), URLSpan.class).length);
    }

    @Test
    public void menuShowsTheNewsHistory() {
        AboutActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);

        // performIdentifierAction returns true only when an item with this id exists and its
        // action was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.optmenu_news_history, 0));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        String shown = MainActivityTest.texts(dialog.findViewById(android.R.id.content));
        assertTrue(shown, shown.contains(app.getString(R.string.news_title)));
        // The history string holds HTML, so it is compared as rendered plain text, the way the
        // dialog shows it.
        assertTrue(shown, shown.contains(Html.fromHtml(app.getString(R.string.news_history)).toString()));
    }
}

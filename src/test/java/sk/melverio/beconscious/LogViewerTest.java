/*
 * Tests the log viewer screen, which is always opened through the dashboard's drawer item. The
 * screen shows the log text and puts its byte count in the toolbar subtitle. Its share action
 * opens a chooser that wraps a mailto SENDTO intent, whose body holds the log and device details
 * naming the home launcher. Delete empties the log only after the positive dialog button. A switch
 * in the toolbar turns logging off and on. setUp resets settings and caches and registers a
 * launcher, so each test starts from the same state.
 */
package sk.melverio.beconscious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LogViewerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FreshApp.reset(app);
        FreshApp.addLauncher(app); // the device information names the launcher
    }

    @Test
    public void showsTheLogWithItsSizeAndMailsIt() {
        Logger.appendLog(app, "signal evaluated");
        LogViewerActivity activity = start();

        assertTrue(text(activity).contains("signal evaluated"));
        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        // The subtitle is the size label, a space, the byte count from Logger.getLogSize and " B".
        assertEquals(app.getString(R.string.activity_logviewer_velkost) + " " + Logger.getLogSize(app) + " B", toolbar.getSubtitle().toString());

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the mail intent itself in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        Uri uri = mail.getData();
        assertEquals("mailto", uri.getScheme());
        String body = mailBody(uri);
        // The body is passed as the failure message, so a failing run shows what the mail
        // contained.
        assertTrue(body, body.contains("signal evaluated") && body.contains("- Launcher: org.example.launcher"));
    }

    @Test
    public void clearsOnlyAfterYes() {
        Logger.appendLog(app, "signal evaluated");
        LogViewerActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        // Cancelling must leave both the shown text and the stored log untouched.
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(text(activity).contains("signal evaluated"));
        assertTrue(Logger.getLogSize(app) > 0);

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // After confirming, the text view, the stored log and the subtitle all report empty.
        assertEquals("", text(activity));
        assertEquals(0, Logger.getLogSize(app));
        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        assertTrue(toolbar.getSubtitle().toString().endsWith(" 0 B"));
    }

    @Test
    public void theToolbarSwitchTurnsLoggingOffAndOn() {
        LogViewerActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        TextView logSwitch = toolbar.getMenu().findItem(R.id.switch_log_on_off).getActionView().findViewById(R.id.switchForToolbar);
        // The size is taken before switching off, so an unchanged size after the next append shows
        // that nothing was written.
        long size = Logger.getLogSize(app);

        logSwitch.performClick();
        assertFalse(Logger.isLogEnabled(app));
        Logger.appendLog(app, "not written");
        assertEquals(size, Logger.getLogSize(app));

        // A second click turns logging back on, and the next append reaches the log again.
        logSwitch.performClick();
        Logger.appendLog(app, "written");
        assertTrue(Logger.readLog(app).contains("written"));
    }

    private LogViewerActivity start() {
        // Goes through the drawer as a user would, so the screen gets the intent the dashboard
        // builds.
        return FreshApp.startFromDrawer(LogViewerActivity.class, R.id.nav_logview);
    }

    private static String text(LogViewerActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvLogViewerText1)).getText().toString();
    }

    private static void clickLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles so the dialog's click handler and any posted UI update run before the caller
        // checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The body of a mailto: address (opaque, so Uri has no query parameters for it). */
    static String mailBody(Uri uri) {
        String address = uri.getEncodedSchemeSpecificPart();
        // Takes everything after the first "&body=", which is 6 characters, and decodes it. For
        // example "mailto:?subject=Log&body=a%20b" yields "a b". The body must therefore be the
        // last parameter. If "&body=" is absent, indexOf gives -1 and the substring starts at
        // position 5.
        return Uri.decode(address.substring(address.indexOf("&body=") + 6));
    }
}

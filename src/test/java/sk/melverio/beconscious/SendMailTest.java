/*
 * Tests the feedback screen under Robolectric. Each test opens it from the drawer, fills in or
 * leaves out the text and taps send. It then inspects the chooser that was started: the mailto
 * intent inside it and its body, decoded with the helper shared with LogViewerTest.
 */
package sk.melverio.beconscious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendMailTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FreshApp.reset(app);
        FreshApp.addLauncher(app); // the device information names the launcher
    }

    @Test
    public void sendsTheTextWithSettingsAndDeviceInformationThroughTheMailChooser() {
        // The saved 420 must come back in the body as "betw_min: 420 sec", which shows the
        // settings are written into the device information.
        AppSettings.saveEtMin(app, 420);
        SendMailToDeveloperActivity activity = start();

        ((EditText) activity.findViewById(R.id.edPoslatPripomienkuText1)).setText("The bell is too quiet.");
        activity.findViewById(R.id.btPoslatPripomienkuPoslat1).performClick();

        // Sending starts a chooser rather than a mail app, so the actual ACTION_SENDTO intent
        // travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        Uri uri = mail.getData();
        assertEquals("mailto", uri.getScheme());
        String body = LogViewerTest.mailBody(uri);
        assertTrue(body, body.startsWith("The bell is too quiet."));
        assertTrue(body, body.contains(app.getString(R.string.activity_poslatpripomienku_infotitle))
                && body.contains("betw_min: 420 sec") && body.contains("- Launcher: org.example.launcher"));
    }

    @Test
    public void anEmptyTextWithTheBoxOffIsRefusedButTheBoxAloneIsEnough() {
        SendMailToDeveloperActivity activity = start();

        // The box starts ticked, so this click turns the device information off; with empty text
        // there is nothing to send, a toast refuses it and no activity starts.
        activity.findViewById(R.id.cbPoslatPripomienkuPrilozitInfo1).performClick();
        activity.findViewById(R.id.btPoslatPripomienkuPoslat1).performClick();
        assertEquals(app.getString(R.string.activity_poslatpripomienku_nezadanytext), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Ticking the box again is enough: the attached information alone makes the body
        // non-empty.
        activity.findViewById(R.id.cbPoslatPripomienkuPrilozitInfo1).performClick();
        activity.findViewById(R.id.btPoslatPripomienkuPoslat1).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(LogViewerTest.mailBody(mail.getData()).isEmpty());
    }

    private SendMailToDeveloperActivity start() {
        return FreshApp.startFromDrawer(SendMailToDeveloperActivity.class, R.id.nav_mail);
    }
}

package sk.melverio.beconscious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        AppSettings.saveEtMin(app, 420);
        SendMailToDeveloperActivity activity = start();

        ((EditText) activity.findViewById(R.id.edPoslatPripomienkuText1)).setText("The bell is too quiet.");
        activity.findViewById(R.id.btPoslatPripomienkuPoslat1).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        Uri uri = mail.getData();
        assertEquals("mailto", uri.getScheme());
        String body = mailBody(uri);
        assertTrue(body, body.startsWith("The bell is too quiet."));
        assertTrue(body, body.contains(app.getString(R.string.activity_poslatpripomienku_infotitle))
                && body.contains("betw_min: 420 sec") && body.contains("- Launcher: org.example.launcher"));
    }

    @Test
    public void anEmptyTextWithTheBoxOffIsRefusedButTheBoxAloneIsEnough() {
        SendMailToDeveloperActivity activity = start();

        activity.findViewById(R.id.cbPoslatPripomienkuPrilozitInfo1).performClick();
        activity.findViewById(R.id.btPoslatPripomienkuPoslat1).performClick();
        assertEquals(app.getString(R.string.activity_poslatpripomienku_nezadanytext), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.cbPoslatPripomienkuPrilozitInfo1).performClick();
        activity.findViewById(R.id.btPoslatPripomienkuPoslat1).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(mailBody(mail.getData()).isEmpty());
    }

    /** Opens the dashboard, picks the drawer's mail item and starts the screen it asks for. */
    private SendMailToDeveloperActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_mail));
        Intent intent = shadowOf(main).getNextStartedActivity();
        SendMailToDeveloperActivity activity = Robolectric.buildActivity(SendMailToDeveloperActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The body of a mailto: address (opaque, so Uri has no query parameters for it). */
    private static String mailBody(Uri uri) {
        String address = uri.getEncodedSchemeSpecificPart();
        return Uri.decode(address.substring(address.indexOf("&body=") + 6));
    }
}

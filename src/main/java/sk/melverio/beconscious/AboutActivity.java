/*
 * Shows the about screen. It applies the app theme and locale before the activity is created, then
 * sets up a styled toolbar with a back arrow. It fills in the version line, turns the author line
 * into a tappable link and hides the restrictions notice. The options menu adds a news entry that
 * opens a dialog, and the home button closes the screen.
 */
package sk.melverio.beconscious;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class AboutActivity extends AppCompatActivity {

    TextView versionText, demoRestrictionsText, authorNameText;
    private Toolbar toolbar;

    private void bindViews() {
        versionText = findViewById(R.id.tvAboutAppVersion);
        demoRestrictionsText = findViewById(R.id.tvAboutDemoRestrictions);
        authorNameText = findViewById(R.id.tvAboutAuthorName);
        // Html.fromHtml turns the markup into text with a link span; the movement method set on
        // the next line is what makes that link respond to taps.
        authorNameText.setText(Html.fromHtml("<a href=https://developer.example/apps>Alex Sample"));
        authorNameText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void showAppVersion() {
        String versionNumber = "";
        try {
            // versionName is read from the package manager; if the lookup throws, versionNumber
            // stays empty and the label is shown without a number.
            versionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        String versionText = getString(R.string.activity_about_version) + " ";
        versionText += versionNumber + " ";
        this.versionText.setText(versionText);
    }

    private void hideDemoRestrictions() {
        demoRestrictionsText.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and locale are set before super.onCreate and setContentView so that the inflated
        // views use them.
        setTheme(AppSettings.themeId);
        LocaleHelper.applyLocale(this);//LocaleHelper
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        toolbar = findViewById(R.id.toolbar_main);
        AppSettings.styleToolbar(toolbar, this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_activity_about);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setPopupTheme(AppSettings.popupTheme);
        // bindViews must run before showAppVersion and hideDemoRestrictions, because both use the
        // view fields it assigns.
        bindViews();
        showAppVersion();
        hideDemoRestrictions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_about, menu);
        AppSettings.styleMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.optmenu_news_history:
                // Returning true marks the item as handled, so the superclass is not asked.
                DialogHelper.showNewsDialog(this);
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

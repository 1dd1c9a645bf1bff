/*
 * Hosts backup and restore pages in two tabs under a styled toolbar, and asks for write storage
 * permission shortly after opening. The pager adapter creates the pages and keeps references to
 * them in the activity's fields. A file chosen in a picker comes back through onActivityResult and
 * is handed to the restore page. If the permission is refused, a warning dialog appears whose
 * close button ends the activity.
 */
package sk.melverio.beconscious;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class BackupActivity extends AppCompatActivity {

    /**
     * Both page fields are assigned as a side effect of SectionsPagerAdapter.getItem.
     */
    BackupFragment backupFragment;
    RestoreFragment restoreFragment;
    private Toolbar toolbar;
    private SectionsPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    private void requestStoragePermission() {
        // The request is made only while the permission is missing; code 51 links it to the branch
        // in onRequestPermissionsResult.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Storage permission has not yet been granted.
            // Request it directly.
            ActivityCompat.requestPermissions(this,
                                   new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                   51);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100 with RESULT_OK and non-null data is handled; any other result,
        // including a cancelled picker, is ignored.
        if (requestCode == 100) {
        if (resultCode == RESULT_OK) {
            if (data  != null) {
                Uri fileUri = data.getData();
                // The adapter sets restoreFragment when it creates the restore page; a recreated
                // activity gets the page back from the fragment manager instead.
                for (Fragment fragment : getSupportFragmentManager().getFragments())
                    if (fragment instanceof RestoreFragment) restoreFragment = (RestoreFragment) fragment;
                // The chosen file's Uri is passed on unchanged to the restore page.
                restoreFragment.onFileSelected(fileUri);
            }
        }
    }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(AppSettings.themeId);
        LocaleHelper.applyLocale(this);//LocaleHelper
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        toolbar = findViewById(R.id.toolbar_main);
        AppSettings.styleToolbar(toolbar, this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_activity_backup));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setPopupTheme(AppSettings.popupTheme);

        // Create the adapter that will return a fragment for each of the two
        // sections of the activity.
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // setupWithViewPager builds the tabs from the adapter, so the tab labels come from
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        // The white theme recolors the background, indicator and tab text; the dark theme changes
        // only the background; any other theme keeps the layout's colors.
        if (AppSettings.isWhiteTheme()) {
            tabLayout.setBackgroundColor(getResources().getColor(R.color.window_background_extra_white));
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.text_color_secondary_white));
            tabLayout.setTabTextColors(getResources().getColor(R.color.text_color_disabled_white),
                           getResources().getColor(R.color.text_color_normal_white));
        }
        //DarkTheme
        else if (AppSettings.isDarkTheme()) {
            tabLayout.setBackgroundColor(getResources().getColor(R.color.window_background_extra_black));
        }
        //Request write external storage permission after a short delay
        final Handler handler = new Handler();
        // The no-argument Handler posts to the looper of the thread running onCreate, so the
        // request runs about 100 ms later, after onCreate has returned.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestStoragePermission();
            }
        }, 100);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 51 matches the code used in requestStoragePermission, and other codes go to the
        // superclass; an empty grantResults array counts as a refusal.
        if (requestCode == 51) {
            // Received permission result for backup/restore permission.
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Storage permission has been granted (nothing to do)
            } else {
                // Permission was not granted.
                AlertDialog.Builder warningDialogBuilder = new AlertDialog.Builder(this, AppSettings.popupTheme);
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialoghelper_warning, null);
                warningDialogBuilder.setView(dialogView);
                // The title is hidden, so only the warning message is shown.
                dialogView.findViewById(R.id.dialogHelperDialogTitle).setVisibility(View.GONE);
                ((TextView) dialogView.findViewById(R.id.dialogHelperDialogMessage)).setText(getString(R.string.check_permission_writestorage_backup_restore_warning));
                warningDialogBuilder
                        .setPositiveButton(getResources().getString(R.string.bt_close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Pressing the close button on the warning also closes the backup
                                // screen.
                                finish();
                            }
                        });
                final AlertDialog mDialog = warningDialogBuilder.create();
                // The positive button is recolored in the show listener because AlertDialog
                // creates its buttons only when the dialog is shown.
                mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.color_warning));
                    }
                });
                mDialog.show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A pager adapter that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call makes a new fragment and overwrites the matching field; position 0 gives
            // the backup page, and any other position gives the restore page.
            switch (position) {
                case 0:
                    backupFragment = BackupFragment.newInstance();
                    return backupFragment;
                default:
                    restoreFragment = RestoreFragment.newInstance();
                    return restoreFragment;
            }

        }

        @Override
        public int getCount() {
            // Two pages: backup at position 0 and restore at position 1.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return BackupActivity.this.getString(R.string.backup_tabs_backup);
                case 1:
                    return BackupActivity.this.getString(R.string.backup_tabs_restore);
            }
            // null is returned only for positions other than 0 and 1, which getCount never
            // produces.
            return null;
        }
    }
}

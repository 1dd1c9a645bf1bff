package sk.melverio.beconscious;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the picker createPicker returns, set up from the starter's extras (see
 * SetSoundFragment.launchFilePicker). A picked file finishes with RESULT_OK and its Uri as data;
 * onFinished and Back finish with RESULT_CANCELED and no data.
 */
public abstract class FilePickerActivity<T> extends AppCompatActivity
        implements FilePicker.OnFilePickedListener {

    protected abstract FilePicker<T> createPicker(String root, int type, boolean allowCreate, boolean allowResolution);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String extensions = intent.getStringExtra("nononsense.intent.EXTENSIONS");
        FilePickerSettings.searchText = extensions == null ? "" : extensions;

        FilePicker<T> picker = createPicker(intent.getStringExtra("nononsense.intent.START_PATH"),
                intent.getIntExtra("nononsense.intent.MODE", 0),
                intent.getBooleanExtra("nononsense.intent.ALLOW_CREATE_DIR", false),
                intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Replace, not add: a picker restored after a recreation has lost its configuration, so a
        // new one is made from the extras each time.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, picker).commit();
    }

    @Override
    public void onFilePicked(Uri uri) {
        setResult(RESULT_OK, new Intent().setData(uri));
        finish();
    }

    @Override
    public void onFinished() {
        setResult(RESULT_CANCELED);
        finish();
    }
}

package sk.melverio.beconscious;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * The picker fragment as its host activity sees it: configured before it is shown, and reporting
 * to the host, which must implement OnFilePickedListener.
 */
public abstract class FilePicker<T> extends Fragment {

    public interface OnFilePickedListener {

        void onFilePicked(Uri uri);

        /** Nothing was picked. */
        void onFinished();
    }

    protected OnFilePickedListener listener;

    public abstract void configure(String startPath, int mode, boolean allowCreateDir, boolean allowMultiple);

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        listener = (OnFilePickedListener) context;
    }
}

/*
 * A dialog for naming a new folder. show attaches the listener and displays the dialog, and
 * validateName accepts only non-empty names without "/" that are neither "." nor "..".
 */
package sk.melverio.beconscious;

import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

public class NewFolderDialog
        extends FolderNameDialog {

    public static void show(FragmentManager fm, FolderNameListener listener) {
        NewFolderDialog dialog = new NewFolderDialog();
        dialog.setListener(listener);
        dialog.show(fm, "new_folder_fragment");
    }

    @Override
    protected boolean validateName(String name) {
        return !TextUtils.isEmpty(name)
                && !name.contains("/")
                && !name.equals(".")
                && !name.equals("..");
    }
}

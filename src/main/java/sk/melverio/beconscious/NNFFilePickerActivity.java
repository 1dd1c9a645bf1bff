/*
 * File picker activity over java.io.File that creates and configures a FileListPicker, using the
 * external storage path as root when none is given.
 */
package sk.melverio.beconscious;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;

@SuppressLint("Registered")
public class NNFFilePickerActivity extends FilePickerActivity<File> {

    @Override
    protected FilePicker<File> createPicker(String root, int type, boolean allowCreate, boolean allowResolution) {
        FilePicker<File> filePicker = new FileListPicker();
        filePicker.configure((root == null ? Environment.getExternalStorageDirectory().getPath() : root), type, allowCreate, allowResolution);
        return filePicker;
    }
}

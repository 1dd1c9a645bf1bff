/*
 * Browses the device file system as a ListPicker of File objects, one directory at a time. The
 * loader sets currentDir to the root when it is unset or not a directory. It then watches that
 * directory with a FileObserver so creations, deletions and moves trigger a reload, and lists its
 * entries in the background into a SortedList bound to the picker's adapter. Entries pass through
 * matchesFilter, which reads filterMode and the shared FilePickerSettings.searchText, and are
 * ordered directories first. Storage permission is checked and requested here, and both a granted
 * request and a created folder call refresh to reload the listing.
 */
package sk.melverio.beconscious;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import androidx.loader.content.Loader;

import java.io.File;

public class FileListPicker
        extends ListPicker<File> {

    /**
     * Returns the text from the last dot of the full path onward, dot included, or null when the
     * path has no dot; e.g. "/sdcard/a.mp3" gives ".mp3".
     */
    private String getExtension(File file) {
      String fileName = getPath (file);
      String dot = ".";

      int dotPos = fileName.lastIndexOf(dot);
      if (dotPos < 0)
        return null;

      return fileName.substring(dotPos);
    }

    /**
     * Puts directories before files and otherwise orders by name ignoring case, so folder "Zeta"
     * comes before file "alpha.txt", and "A.txt" comes before "b.txt".
     */
    protected int compareFiles(File lhs, File rhs) {
      if (lhs.isDirectory() && !rhs.isDirectory()) {
        return -1;
      } else if (rhs.isDirectory() && !lhs.isDirectory()) {
        return 1;
      }
      return lhs.getName().compareToIgnoreCase(rhs.getName());
    }

    @Override
    protected void requestPermission() {
      // Asks for write access to external storage; the answer arrives in
      // onRequestPermissionsResult.
      requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
    }

    @Override
    protected boolean hasPermission() {
      return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
      // An empty permissions array means the request produced no answer, so the picker is finished
      // without a message.
      if (permissions.length == 0) {
        if (listener != null)
          listener.onFinished();
        return;
      }
      // Only one permission is requested, so the first result decides: a grant reloads the
      // listing, a denial shows a message and finishes.
      if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

        refresh();

      } else {
        Toast.makeText(getActivity(), R.string.nnf_permission_external_write_denied, Toast.LENGTH_SHORT).show();
        if (listener != null) {
          listener.onFinished();
        }
      }
    }

    @Override
    public void createFolder(String name) {
        File created = new File(currentDir, name);
        // mkdir returns false when the directory was not created, e.g. when the name already
        // exists; on success the picker moves into the new folder before reloading.
        if (created.mkdir()) {
            currentDir = created;
            refresh();
        } else {
            Toast.makeText(getContext(), R.string.nnf_create_folder_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Loader<SortedList<File>> createLoader() {
        return new androidx.loader.content.AsyncTaskLoader<SortedList<File>>(getContext()) {

            // Watcher for the directory being shown; it is created when loading starts and stopped
            // on reset.
            FileObserver observer;

            @Override
            protected void onReset() {
                super.onReset();

                if (observer != null) {
                    observer.stopWatching();
                    observer = null;
                }
            }

            @Override
            protected void onStartLoading() {
                super.onStartLoading();

                // Falls back to the root "/" when no directory is set or the set path is no longer
                // a directory, so the listing below runs on an existing directory path.
                if (currentDir == null || !currentDir.isDirectory()) {
                    currentDir = getRoot();
                }

                // Start watching current file listing, reset the loader on changes.
                observer = new FileObserver(getPath (currentDir),
                        FileObserver.CREATE | FileObserver.DELETE | FileObserver.MOVED_FROM
                                | FileObserver.MOVED_TO) {
                    @Override
                    public void onEvent(int event, String path) {
                        // Any watched event in the directory marks the content changed, which
                        // makes the started loader load again.
                        onContentChanged();
                    }
                };
                observer.startWatching();

                // forceLoad runs loadInBackground even when an earlier result exists.
                forceLoad();
            }

            @Override
            public SortedList<File> loadInBackground() {
                File[] files = currentDir.listFiles();
                // listFiles returns null for an unreadable directory or an I/O error; that case
                // yields an empty list with capacity 0.
                int size = files == null ? 0 : files.length;

                SortedList<File> contents = new SortedList<>(File.class,
                        new SortedListAdapterCallback<File>(getAdapter()) {
                    @Override
                    public int compare(File lhs, File rhs) {
                        return compareFiles(lhs, rhs);
                    }

                    @Override
                    public boolean areItemsTheSame(File item1, File item2) {
                        // Two entries are the same item only when their absolute paths match and
                        // both are files or both are not; no other data is compared, so equal
                        // items also count as unchanged contents.
                        return item1.getAbsolutePath().equals(item2.getAbsolutePath())
                                && item1.isFile() == item2.isFile();
                    }

                    @Override
                    public boolean areContentsTheSame(File oldItem, File newItem) {
                        return areItemsTheSame(oldItem, newItem);
                    }
                }, size);

                // Batching groups the adds so the adapter callback receives combined notifications
                // instead of one per file.
                contents.beginBatchedUpdates();

                if (files != null) {
                    for (File file : files) {
                        if (matchesFilter(file)) {
                            contents.add(file);
                        }
                    }
                }
                contents.endBatchedUpdates();

                return contents;
            }
        };
    }

    @Override
    public File getRoot() {
      // The root is the file-system root "/", used whenever no valid current directory is set.
      return new File("/");
    }

    @Override
    public File fromPath(String s) {
      return new File(s);
    }

    public String getName (File file) {
        return file.getName();
    }

    public String getPath (File file) {
      return file.getPath();
    }

    /**
     * Climbs one level, but not above the primary external storage directory: any path no longer
     * than that directory's path comes back unchanged. With storage at "/storage/emulated/0",
     * ".../0/Music" gives the storage directory, and the file ".../0/Music/a.mp3" first goes to
     * Music and then, through the recursive call, to the storage directory.
     */
    public File getParentDir (File dir) {
        String primaryStoragePath = Environment.getExternalStorageDirectory().getPath();
        String currentDirPath = dir.getPath();
        if (currentDirPath.length() <= primaryStoragePath.length())
            return dir;

        if (dir.getParentFile() != null) {
             boolean isfile = dir.isFile();
             File tmp =  dir.getParentFile();

             if (isfile) {
                 tmp = getParentDir(tmp);
             }
             return tmp;
        } else {
            return dir;
        }
    }

    public boolean isDirectory (File f) {
        return f.isDirectory();
    }

    // Directories always match; files only match the extension filter in filter modes 0 and 2
    protected boolean matchesFilter(File file) {

        if (isDirectory(file))
            return true;

        if (filterMode == 0 || filterMode == 2) {

            // For a file without a dot, en is null; the comparison below then throws, and the
            // catch returns false, which leaves that file out.
            String en = getExtension(file);

            // An empty search text lets every file through.
            if (FilePickerSettings.searchText.equals("")) {
                return true;
            } else {
                try {
                    // A substring test on upper-cased text: with the search text ".jpg .png", the
                    // file "b.PNG" matches because ".PNG" occurs in ".JPG .PNG".
                    return FilePickerSettings.searchText.toUpperCase().indexOf(en.toUpperCase()) > -1;
                } catch (Throwable t) {
                    return false;
                }
            }

        } else {
            // In the other modes only directories match, and directories already returned true
            // above, so files are excluded here.
            return isDirectory(file);
        }
    }

    @Override
    public Uri toUri(File file) {
      // Gives a file-scheme Uri for the path.
      return Uri.fromFile(file);
    }
}

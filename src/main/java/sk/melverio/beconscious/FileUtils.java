/*
 * Static helpers for copying, deleting and checking files, either under the app's internal files
 * directory or by full path. Internal names are joined to getFilesDir() with a "/". Failures are
 * written through Logger instead of being thrown. Both copy methods delete an existing target
 * first and then stream the source into it in 1024-byte chunks. copyFileByPath is the only
 * operation that reports whether it succeeded.
 */
package sk.melverio.beconscious;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Returns the absolute form of the URI's path component, or an empty string if anything
     * throws, for example when the URI has no path.
     */
    public static String getPathFromUri(Uri uri){
        String ret = "";
        try{
            String path = uri.getPath();
            File file = new File(path);
            ret = file.getAbsolutePath();
        }catch (Exception e){}
        return ret;
    }

    public static void deleteInternalFile(Context context, String basename){
        try {
            // basename is relative to the internal files directory. A missing file does nothing,
            // and the result of delete is not checked.
            File file = new File(context.getFilesDir().toString() + "/" + basename);
            if(file.exists()) file.delete();
        }catch(NullPointerException e){
            Logger.appendLog(context, "Error while deleting file: " + basename);
        }catch(Exception e){
            Logger.appendLog(context, "Error while deleting file: " + basename);
        }
    }

    public static void copyInternalFile(Context context, String fromFile, String toFile){
        File fromf = new File(context.getFilesDir().toString() + "/" + fromFile);
        File tof = new File(context.getFilesDir().toString() + "/" + toFile);
        // Nothing is copied when the source does not exist; only a log entry is written.
        if(fromf.exists()){
            if(tof.exists()) deleteInternalFile(context, toFile);
            try (InputStream in = new FileInputStream(fromf);
                 OutputStream out = new FileOutputStream(tof)) {
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, so the loop ends there; each pass writes only
                // the len bytes actually read.
                while((len = in.read(buf)) > 0){
                    out.write(buf, 0, len);
                }
            }catch(Exception e){
                Logger.appendLog(context, "Error while copying file: " + fromFile);
            }
        }else{
            Logger.appendLog(context, "Error while copying file, source file doesn't exists: " + fromFile);
        }
    }

    /**
     * Returns false both for a missing file and for any exception, such as a null name.
     */
    public static boolean fileExists(String fileName){
        boolean ret = false;
        try {
            File file = new File(fileName);
            ret = file.exists();
        }catch(Exception e){}
        return ret;
    }

    public static void deleteFileByPath(Context context, String fileName){
        try {
            File file = new File(fileName);
            if(file.exists()) {
                // Unlike deleteInternalFile, this method logs a delete that returns false.
                if(!file.delete()) Logger.appendLog(context, "Error while deleting file: " + fileName);
            }
        }catch(NullPointerException e){
            Logger.appendLog(context, "Error while deleting file: " + fileName);
        }catch(Exception e){
            Logger.appendLog(context, "Error while deleting file: " + fileName);
        }

    }

    /**
     * Returns true only when the source existed and the whole copy finished without an exception.
     */
    public static boolean copyFileByPath(Context context, String fromFile, String toFile){
        boolean error = false;
        File fromf = new File(fromFile);
        File tof = new File(toFile);
        if(fromf.exists()){
            if(tof.exists()) deleteFileByPath(context, toFile);
            try (InputStream in = new FileInputStream(fromf);
                 OutputStream out = new FileOutputStream(tof)) {
                byte[] buf = new byte[1024];
                int len;
                while((len = in.read(buf)) > 0){
                    out.write(buf, 0, len);
                }
            }catch(Exception e){
                Logger.appendLog(context, "Error while copying file: " + fromFile);
                error = true;
            }
        }else{
            Logger.appendLog(context, "Error while copying file, source file doesn't exists: " + fromFile);
            error = true;
        }
        return !error;
    }

    /**
     * Deletes only the direct children of the folder. File.delete removes a directory only if it
     * is empty, so child folders that still hold files remain. A path that is not a directory is
     * left alone.
     */
    public static void deleteFolderContent(Context context, String folder){
        try {
            File dir = new File(folder);
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(dir, children[i]).delete();
                }
            }
        }catch(Exception e){
            Logger.appendLog(context, "Error while deleting folder content, " + e.toString());
        }
    }

    public static void deleteFilesBySuffix(Context context, String doFolder, String suffix){
        // deletes files with defined suffix from folder given by doFolder
        try {
            File dir = new File(doFolder);
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    File child = new File(dir, children[i]);
                    // The match is a plain suffix test on the name, so suffix ".bcb" deletes
                    // "x.bcb" and also "a.b.bcb".
                    if(child.getName().endsWith(suffix)) child.delete();
                }
            }
        }catch(NullPointerException e){
            Logger.appendLog(context, "Error while deleting old *.bcb files, " + e.toString());
        }catch(Exception e){
            Logger.appendLog(context, "Error while deleting old *.bcb files, " + e.toString());
        }
    }

    /**
     * Checks the name relative to the internal files directory, the same way deleteInternalFile
     * and copyInternalFile resolve it.
     */
    public static boolean internalFileExists(Context context, String fileName){
        File file = new File(context.getFilesDir().toString() + "/" + fileName);
        if(file.exists()){
            return true;
        }else{
            return false;
        }
    }

}

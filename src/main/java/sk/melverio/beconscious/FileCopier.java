/*
 * Zips a list of files into one flat archive and unpacks an archive into a folder, using 1024-byte
 * buffered copies. Both methods report any failure as false instead of throwing, and leave behind
 * whatever was written before the failure. BackupFragment uses zip to build its backup file.
 */
package sk.melverio.beconscious;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileCopier {
    /**
     * The context argument is not stored, so the instance holds no state.
     */
    public FileCopier(Context aContext) {
    }

    /**
     * The folder path and the entry names are joined by plain string concatenation, so aUnzipPath
     * must end with a separator. A file entry's folder must already exist or appear as an earlier
     * directory entry; otherwise opening the output throws and the whole call returns false.
     */
    public boolean unzip(String aUnzipPath, String aZipFileName) {
        boolean lResult = true;
        try (FileInputStream fis = new FileInputStream(aUnzipPath + aZipFileName);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {
            ZipEntry ze;
            int size;
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                // Skip entries that would be written outside the target folder
                if (filename.contains("..")) {
                    continue;
                }
                if (ze.isDirectory()) {
                    File fmd = new File(aUnzipPath + filename);
                    fmd.mkdirs();
                    continue;
                }

                try (FileOutputStream fout = new FileOutputStream(aUnzipPath + filename)) {
                    // For the current entry, read returns -1 at its end, which lets the loop copy
                    // exactly one entry's bytes.
                    while ((size = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, size);
                    }
                }
                zis.closeEntry();
            }
        } catch (IOException eIO) {
            lResult = false;
        }

        return lResult;
    }

    /**
     * Each entry is named after the text following the last "/" in its path, so folders are not
     * kept. Two inputs with the same file name produce a duplicate-entry exception, which makes
     * the call return false.
     */
    public boolean zip(String[] aFiles, String aZipFile) {
        boolean lResult = true;
        try (FileOutputStream dest = new FileOutputStream(aZipFile);
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest))) {
            byte data[] = new byte[1024];
            for (int i = 0; i < aFiles.length; i++) {
                try (FileInputStream fi = new FileInputStream(aFiles[i]);
                     BufferedInputStream origin = new BufferedInputStream(fi, 1024)) {
                    ZipEntry entry = new ZipEntry(aFiles[i].substring(aFiles[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, 1024)) != -1) {
                        out.write(data, 0, count);
                    }
                }
            }
        } catch (Exception e) {
            lResult = false;
        }

        return lResult;
    }
}

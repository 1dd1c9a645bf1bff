/*
 * Appends timestamped lines to log.txt in the app's internal files directory, unless the
 * log_enabled preference is false, which it is not by default. After each append, a file over
 * 20000 bytes is rewritten by truncateLog. That keeps the newer 80% of its non-empty lines and
 * adds a truncation note. readLog returns the non-empty lines joined by newlines, and clearLog
 * deletes the file. I/O failures are swallowed, so callers never see an error.
 */
package sk.melverio.beconscious;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Logger {

    /* Log messages to log file in internal storage.
    * The log file is truncated when its size is larger than 20000 bytes.
    * */

    private static boolean useMillis = false;

    public static String getTimestamp() {
        Calendar cal = Calendar.getInstance();
        Date dat = cal.getTime();
        SimpleDateFormat sdf;
        if (useMillis) {
            // SimpleDateFormat is not thread-safe, so a new instance is built on every call.
            sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");
        } else {
            sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        }
        return sdf.format(dat);
    }

    public static void clearLog(Context context) {
        try {
            File file = new File(context.getFilesDir().toString() + "/log.txt");
            if (file.exists()) {
                file.delete();
            }
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the class, so concurrent appends and the truncation they trigger do not
     * interleave.
     */
    public static synchronized void appendLog(Context context, String text) {

        if (!isLogEnabled(context)) {
            return;
        }

        File file = new File(context.getFilesDir().toString() + "/log.txt");

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
        }

        try {
            // Opens in append mode. The writer is closed before the size check, so file.length()
            // includes the line just written.
            BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
            buf.append(getTimestamp() + "  " + text);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
        }

        // The size is checked after writing, so the file can exceed 20000 bytes by one line before
        // it is truncated.
        if (file.length() > (1000 * 20)) {
            truncateLog(context);
        }

    }

    public static void setLogEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("log_enabled", enabled);
        // commit writes synchronously, so the next isLogEnabled call sees the new value.
        editor.commit();
    }

    public static long getLogSize(Context context) {
        File file = new File(context.getFilesDir().toString() + "/log.txt");
        if (file.exists()) {
            return file.length();
        } else {
            return 0;
        }
    }

    public static String readLog(Context context) {

        StringBuffer logContent = new StringBuffer();

        File file = new File(context.getFilesDir().toString() + "/log.txt");

        if (file.exists()) {

            try {
                InputStream inputStream = context.openFileInput("log.txt");
                if (inputStream != null) {

                    InputStreamReader inI = new InputStreamReader(inputStream);
                    BufferedReader reader = new BufferedReader(inI);

                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        // Blank lines are dropped, and each kept line gets a trailing newline.
                        if (!line.equals("")) {
                            logContent.append(line + "\n");
                        }
                    }

                }
                inputStream.close();
            } catch (Throwable t) {
            }

            return logContent.toString();

        } else {
            return "";
        }

    }

    public static boolean isLogEnabled(Context context) {
        // A missing preference counts as enabled.
        boolean logEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("log_enabled", true);
        return logEnabled;
    }

    public static void truncateLog(Context context) {

        ArrayList<String> lines = new ArrayList<String>();

        File file = new File(context.getFilesDir().toString() + "/log.txt");

        if (file.exists()) {

            try {
                InputStream inputStream = context.openFileInput("log.txt");
                if (inputStream != null) {
                    InputStreamReader inI = new InputStreamReader(inputStream);
                    BufferedReader reader = new BufferedReader(inI);
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        if (!line.equals("")) {
                            lines.add(line);
                        }
                    }
                    inputStream.close();
                }
            } catch (Throwable t) {
                // A failed read empties the list, so the recreated file holds only the truncation
                // note.
                lines.clear();
            }

            file.delete();

            try {
                file.createNewFile();
            } catch (IOException e) {
            }

            try {

                // Uses integer arithmetic: with 47 lines, 47 * 2 / 10 = 9, so indexes 9 to 46 are
                // kept. With fewer than 5 lines nothing is dropped.
                int firstLineIndex = lines.size() * 2 / 10; // Get rid of oldest 20% of records

                BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));

                for (int i = firstLineIndex; i < lines.size(); i++) {
                    buf.append(lines.get(i));
                    buf.newLine();
                }

                // The note is itself a log line and counts toward the next 20000-byte check.
                buf.append(getTimestamp() + "  Log file was truncated");
                buf.newLine();

                buf.close();

            } catch (IOException e) {
            }

        }

    }

}

/*
 * Appends timestamped debug lines to a named file under POWER_MANAGER_DIR, but only while the
 * debug preference is on, which needs Globals.setup to have run. Each write creates the directory
 * if needed and deletes the file once it passes the size limit. It then appends one line of the
 * form "MM/dd/yyyy,HH:mm:ss (pid.tid) method:line  message".
 */
package com.acme.android.powermanagerpro;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Writes debug messages to a log file when debugging is enabled.
 */
public class LogManager {
    private static final String TAG = "LogManager";
    String mFilename;
    Context mContext;
    /**
     * 2048 * 1024 = 2,097,152 bytes.
     */
    static long MAX_LOGFILE_SIZE = 2048 * 1024;
    public static final boolean WRITE_TO_SYSTEM_LOG = false;
    
    /**
     * Each frame is followed by a newline; an empty array gives "".
     */
    public static String getStackTraceString(StackTraceElement[] st) {
        StringBuffer s = new StringBuffer();
        for(int i = 0; i < st.length; i++) {
            s.append(st[i].toString());
            s.append("\n");
        }
        return s.toString();
    }
    
    public LogManager(Context context, String filename) {
        mContext = context;
        mFilename = filename;
    }
    
    public void write(String message) {
        String pathname = Globals.POWER_MANAGER_DIR;
        boolean debugEnabled = Preferences.getDebugEnabled();
        if (!debugEnabled) {
            return;
        }
        
        File path = new File(pathname);
        if (!path.exists()) {
            if (!path.mkdirs()) {
                Log.d(TAG, "PowerManager: write unable to create path " + pathname);
                return;
            }
        }
        
        String logFilename = pathname + File.separatorChar + mFilename;
        File f = new File(logFilename);
        FileWriter w = null;
        try {
            boolean exists = f.exists();
            // Size is checked before the append, so the file can pass the limit by one line; the
            // next write deletes it and starts a new file.
            if (exists && f.length() > MAX_LOGFILE_SIZE) {
                    f.delete();
            }
            f.createNewFile();
            w = new FileWriter(f, true /* append */);
            long now = System.currentTimeMillis();
            GregorianCalendar g = new GregorianCalendar();
            g.setTimeInMillis(now);
            DecimalFormat df = new DecimalFormat("00");
            // Calendar.MONTH counts from zero, hence + 1; for example, March 5 is written as
            // "03/05/".
            w.write(df.format(g.get(Calendar.MONTH) + 1) + "/"
                    + df.format(g.get(Calendar.DAY_OF_MONTH)) + "/"
                    + g.get(Calendar.YEAR) + ",");
            w.write(df.format(g.get(Calendar.HOUR_OF_DAY)) + ":"
                    + df.format(g.get(Calendar.MINUTE)) + ":" 
                    + df.format(g.get(Calendar.SECOND)));
            // Index 3 is taken as the frame of the method that called write.
            String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
            int lineNo = Thread.currentThread().getStackTrace()[3].getLineNumber();
            int pid = android.os.Process.myPid();
            long tid = Thread.currentThread().getId();
            // The pid is padded to four digits and the tid to at least two; pid 123 and tid 7 give
            // " (0123.07) ".
            String s = new StringBuilder()
                    .append(" (")
                    .append(new DecimalFormat("0000").format(pid))
                    .append(".")
                    .append(df.format(tid))
                    .append(") ")
                    .append(methodName)
                    .append(":")
                    .append(lineNo)
                    .append("  ")
                    .toString();
            w.write(s);
            if (message != null) {
                w.write(message);
            }
            w.write("\n");
            w.close();
        } catch (IOException e) {
            // Failures are only logged to the system log, and that message is dropped.
            Log.d(TAG, "PowerManager: IOException writing to " + mFilename);
        } finally {
            if (w != null) {
                try {
                    w.close();
                } catch (IOException e) {
                }
            }
        }
    }
}

/*
 * Keeps a text log in a static in-memory buffer and also forwards messages to the Android log
 * under the tag "flashMachine". appendLog adds only to the buffer. readLog returns the buffer
 * followed by the contents of FLASH_LOG, a file that other code writes to. clear deletes that file
 * and empties the buffer, so both sources start fresh. Every member is static, so all callers
 * share one buffer.
 */
package com.telterio.geekdomobile.util;

import android.util.Log;

import com.telterio.geekdomobile.GeekdoPaths;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Calendar;

public final class DebugLog {
    
    /**
     * verbose writes to the Android log only while this is true; info ignores it.
     */
    private static boolean enabled = false;
    /**
     * Starts empty; clear() empties it again.
     */
    private static String logBuffer = "";

    public static void clear() {
        if (GeekdoPaths.FLASH_LOG.exists()) {
            GeekdoPaths.FLASH_LOG.delete();
        }
        logBuffer = "";
    }

    public static void verbose(String s) {
        if (enabled) {
            Log.v("flashMachine", "----telterio----" + s);
        }
    }

    public static void info(String sender, String s) {
        Log.i("flashMachine", "[" + sender + "]  " + s);
    }

    public static void appendLog(String tag, String logMessage, Throwable t) {
        // The timestamp is taken once and put on the message line and on every stack line.
        String timeStamp = Calendar.getInstance().getTime().toGMTString();
        String logMsg = "";
        logMsg += timeStamp + " [" + tag + "] " + logMessage + "\n";
        if (t != null) {
            StackTraceElement[] stackTraceElements = t.getStackTrace();
            for (StackTraceElement e : stackTraceElements) {
                // Each frame line ends in "\n\t\t", so the next line starts indented. For example,
                // a throwable with two frames adds three lines: the message and then one line per
                // frame.
                logMsg += timeStamp + " [" + tag + "] " + e.toString() + "\n\t\t";
            }
        }
        logBuffer += logMsg;
    }

    public static String readLog() {
        // Buffered entries come first and file lines after, with each file line given back its
        // "\n". If reading fails part way, the exception is printed and the text gathered so far
        // is returned.
        String log = logBuffer;
        if (GeekdoPaths.FLASH_LOG.exists()) {
            try {
                String line;
                BufferedReader reader = new BufferedReader(new FileReader(GeekdoPaths.FLASH_LOG));
                line = reader.readLine();
                while (line != null) {
                    log += line + "\n";
                    line = reader.readLine();
                }
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return log;
    }

}

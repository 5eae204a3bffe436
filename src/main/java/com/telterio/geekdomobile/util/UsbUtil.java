/*
 * Decides whether USB is attached by reading kernel sysfs files. On API 14 and up it reads the
 * android_usb state and treats CONFIGURED or CONNECTED as attached. If that file is missing, it
 * falls back to the power-supply "online" flag, where 1 means attached. Below API 14 only the
 * power-supply flag is read. Read errors are logged through the shared Components DebugLog and
 * leave the result false.
 */
package com.telterio.geekdomobile.util;

import android.os.Build;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * This class represents usb related operations.
 */
public final class UsbUtil {

    /**
     * Get usb connection status.
     * 
     * @return true if usb attached, false if not
     */
    public static boolean isUsbConnected() {
        String fileName = "/sys/class/android_usb/android0/state";
        char[] buf = new char[1024];
        boolean usb = false;
        String state = null;
        FileReader reader = null;

        // The SDK level comes from the legacy string field, parsed to an int.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // SDK >= 14
            try {
                reader = new FileReader(fileName);
                int length = reader.read(buf);
                // Trimming removes the trailing newline, so "CONFIGURED\n" matches.
                state = new String(buf, 0, length).trim();
                if ("CONFIGURED".equals(state) || "CONNECTED".equals(state)) {
                    usb = true;
                }
            } catch (FileNotFoundException e) {
                // Fall back to the power supply state file
                fileName = "/sys/class/power_supply/usb/online";
                try {
                    // reader is still null when this point is reached, because the first
                    // FileReader failed while opening. The finally block therefore closes this
                    // second reader.
                    reader = new FileReader(fileName);
                    String usbState = new String(buf, 0, reader.read(buf));
                    if (Integer.parseInt(usbState.trim()) == 1) {
                        usb = true;
                    }
                } catch (IOException e1) {
                    Components.getInstance().getDebugLog().info("UsbUtil", "Emulator doesn't have usb state file: " + e1.toString());
                }
            } catch (IOException e) {
                Components.getInstance().getDebugLog().info("UsbUtil",
                        "Emulator doesn't have usb state file: /sys/class/android_usb/android0/state");
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // Ignored
                    }
                }
            }
        } else {
            // SDK < 14
            fileName = "/sys/class/power_supply/usb/online";
            try {
                reader = new FileReader(fileName);
                String usbState = new String(buf, 0, reader.read(buf));
                if (Integer.parseInt(usbState.trim()) == 1) {
                    usb = true;
                }
            } catch (IOException e1) {
                Components.getInstance().getDebugLog().info("UsbUtil", "Emulator doesn't have usb state file: " + e1.toString());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // Ignored
                    }
                }
            }
        }
        return usb;
    }
}

/*
 * Static helpers for a flashing tool. They run root commands through su and can append the command
 * output to FLASH_LOG. They query storage space as megabyte strings through formatMegabytes, check
 * zip entries, delete and create directories, hash strings and files with MD5, and read network
 * and package data. The storage queries return a two-element String array that keeps "-1" in any
 * slot they could not fill.
 */
package com.telterio.geekdomobile.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.telterio.geekdomobile.GeekdoPaths;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

public final class DeviceUtil {

    // Constant
    public static final List extraStoragePaths = new ArrayList();

    static {
        // getExtraStorageSpace walks these in order, and the last path that gives a reading wins.
        extraStoragePaths.add("/mnt/ext_sdcard");
        extraStoragePaths.add("/storage/extSdCard");
    }

    /**
     * Get intent to install the apk.
     * 
     * @param file apk file
     * @return intent to install the apk.
     */
    public static Intent createInstallIntent(File file) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        // The URI is built by hand from the absolute path with the file scheme.
        Uri uri = Uri.parse("file://" + file.getAbsolutePath());
        String type = "application/vnd.android.package-archive";
        intent.setDataAndType(uri, type);
        return intent;
    }

    /**
     * Run "chmod 755" as root on this application's own apk.
     * 
     * @param context Context
     * @return true if the command succeeded
     */
    public static boolean makeSourceExecutable(Context context) {
        String cmd;
        // Looks for this app's own entry among non-system packages. If it is not found, source
        // stays empty and the command becomes "chmod 755 " with no path.
        List<ApplicationInfo> installedPackages = context.getPackageManager().getInstalledApplications(0);
        String appPackageName = context.getPackageName();
        String source = "";
        for (ApplicationInfo app : installedPackages) {
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && appPackageName.equals(app.packageName)) {
                source = app.sourceDir;
            }
        }
        cmd = "chmod 755 " + source;
        // The command output is not logged; only the exit status decides the result.
        return runSuCommand(cmd, false);
    }

    /**
     * Check whether a file exist in a zip file or not.
     * 
     * @param zip a zip file path
     * @param entry the zip entry to check
     * @return true if the zip contains entry, false otherwise
     */
    public static boolean zipHasEntry(String zip, String entry) {
        try {
            // If the zip cannot be opened or read, the IOException is printed and false is
            // returned. The finally block closes the zip on both the found and not-found paths.
            ZipFile zipFile = new ZipFile(zip);
            try {
                if (zipFile.getEntry(entry) != null) {
                    return true;
                }
            } finally {
                zipFile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Run a command as root through su.
     * 
     * @param cmd command to run
     * @param logOutput whether to append the command output to the flash log
     * @return true if the command exited with 0
     */
    public static boolean runSuCommand(String cmd, boolean logOutput) {
        Process process = null;
        DataOutputStream dos = null;
        boolean result = false;

        try {
            // This starts a root shell, feeds it the command and then "exit" on stdin, so the
            // shell ends after the single command.
            process = Runtime.getRuntime().exec("su");
            dos = new DataOutputStream(process.getOutputStream());

            dos.writeBytes(cmd + "\n");
            dos.writeBytes("exit\n");
            dos.flush();

            // With logOutput true, stdout and then stderr are appended to FLASH_LOG. They are read
            // before waitFor, so long output on stdout cannot fill the pipe and block the command.
            if (logOutput) {
                InputStream is = process.getInputStream();
                writeStreamToLog(is);
                InputStream error = process.getErrorStream();
                writeStreamToLog(error);
                is.close();
                error.close();
            }            
            // This blocks until su exits. True is returned only on exit code 0; a non-zero code is
            // logged, and any exception leaves the result false.
            int r = process.waitFor();
            
            if (r == 0) {
                result = true;
            } else {                
                Log.d("CMD", cmd);
                Log.d("CMD", "cmd failed, result: " + r);
            }
        } catch (Exception e) {
            Log.d("CMD", "cmd exception", e);
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
                if (process != null) {
                    // The stream is closed and the process destroyed whether the command passed,
                    // failed or threw.
                    process.destroy();
                }
            } catch (Exception e) {
            }
        }

        return result;
    }

    private static void writeStreamToLog(InputStream is) {
        FileWriter writer = null;
        int i = -1;
        InputStreamReader reader = new InputStreamReader(is);
        char buffer[] = new char[1024];
        
        try {
            // The log file is created if missing, and then opened in append mode so earlier output
            // is kept.
            if (GeekdoPaths.FLASH_LOG.exists() == false) {
                GeekdoPaths.FLASH_LOG.createNewFile();
            }
            
            writer = new FileWriter(GeekdoPaths.FLASH_LOG, true);
            // The stream is copied in chunks of up to 1024 chars, with a flush after each chunk,
            // until end of stream. Errors are printed and the writer is closed.
            while ((i = reader.read(buffer, 0, buffer.length)) != -1) {
                writer.write(buffer, 0, i);
                writer.flush();
            }
                                
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e2) {
                }
            }
        }
    }
    
    /**
     * Get sdcard space.
     * 
     * @return [0] sdcard free space or -1
     * <p>
     *         [1] sdcard total space or -1
     */
    public static String[] getExternalStorageSpace() {
        String status = Environment.getExternalStorageState();
        // This stays {"-1","-1"} when external storage is not mounted. Otherwise index 0 is free
        // space and index 1 is total space, in whole megabytes.
        String[] storageSpace = {"-1", "-1"};
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            File pathFile = Environment.getExternalStorageDirectory();

            StatFs statFs = new StatFs(pathFile.getAbsolutePath());
            // The block size and counts are held as long, so products above 2 GiB do not overflow.
            long blocSize = statFs.getBlockSize();
            // 可用块数量
            long availablebloks = statFs.getAvailableBlocks();
            // 块总数
            long totalBlocks = statFs.getBlockCount();

            storageSpace[0] = DeviceUtil.formatMegabytes(availablebloks * blocSize);
            storageSpace[1] = DeviceUtil.formatMegabytes(totalBlocks * blocSize);
        }
        return storageSpace;
    }

    /**
     * Check whether external storage is mounted.
     * 
     * @return true if mounted.
     */
    public static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();
        return status.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Transfer byte to K, M, G.
     * 
     * @param fileS bytes
     * @return formatted string.
     */
    public static String formatSize(long fileS) {

        String s;
        // Thresholds are binary: 1073741824 bytes and up shows one decimal in G, 1048576 bytes and
        // up shows a rounded whole M, and smaller sizes show a rounded whole K. For example,
        // 1610612736 gives "1.5G" and 3145728 gives "3M".
        if (fileS >= 1024 * 1024 * 1024) {
            s = String.format("%.1fG", fileS / (1024 * 1024 * 1024f));
        } else if (fileS >= 1024 * 1024) {
            s = String.format("%.0fM", fileS / (1024 * 1024f));
        } else {
            s = String.format("%.0fK", fileS / 1024f);
        }
        return s;

    }
    
    /**
     * 判断字符串是否是ASCII字符串
     * @return
     */
    public static boolean isAscii(String str) {
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // False is returned at the first char above 127. An empty string gives true.
            if (c > 127 || c < 0) {
                return false;
            }
        }
        return true;
    }

    public static String[] getExtraStorageSpace() {
        String[] storageSpace = {"-1", "-1"};
        for (int i = 0; i < extraStoragePaths.size(); i++) {
            try {
                // A path that makes StatFs throw is skipped, and the previous values stay in
                // place.
                StatFs statFs = new StatFs((String)extraStoragePaths.get(i));
                long blocSize = statFs.getBlockSize();
                // 可用块数量
                long availablebloks = statFs.getAvailableBlocks();
                // 块总数
                long totalBlocks = statFs.getBlockCount();
                storageSpace[0] = DeviceUtil.formatMegabytes(availablebloks * blocSize);
                storageSpace[1] = DeviceUtil.formatMegabytes(totalBlocks * blocSize);
            } catch (Exception e) {
            }
        }
        return storageSpace;
    }

    /**
     * 获取Data分区空间
     * @return
     */
    public static String[] getDataStorageSpace() {
        String[] storageSpace = {"-1", "-1"};
        try {        
            File pathFile = android.os.Environment.getDataDirectory();
            StatFs statfs = new StatFs(pathFile.getPath());
            // The int block size is cast to long before multiplying so large partitions do not
            // overflow.
            long totalSize = (long) statfs.getBlockSize() * statfs.getBlockCount();
            
            File dataFile = android.os.Environment.getDataDirectory();
            StatFs dataStatFs = new StatFs(dataFile.getPath());
            long availableBlocks = dataStatFs.getAvailableBlocks();
            long blockSize = dataStatFs.getBlockSize();  //每格所占的大小，一般是4K:4096  
            long availableSize = availableBlocks * blockSize;
            
            // Unlike getExternalStorageSpace, index 0 here holds the total size and index 1 the
            // available size.
            storageSpace[0] = DeviceUtil.formatMegabytes(totalSize);
            storageSpace[1] = DeviceUtil.formatMegabytes(availableSize);
        } catch (Exception e) {
            // ignore
        }
        return storageSpace;
    }
    /**
     * 判断是否有剩余空间
     * 
     * @param byteCountToFlash 需要的空间（bytes）
     * @return true-> 有空间，false->无空间
     */
    public static boolean hasFreeSpace(long byteCountToFlash) {
        String status = Environment.getExternalStorageState();
        // When external storage is not mounted the check is skipped and true is returned.
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            File pathFile = Environment.getExternalStorageDirectory();
            String path = pathFile.getPath();
            StatFs statFs = new StatFs(path);
            long blocSize = statFs.getBlockSize();

            // 可用块数量
            long availablebloks = statFs.getAvailableBlocks();
            long currentFree = availablebloks * blocSize;

            // False comes only when the request is strictly larger than the free bytes, so an
            // exact fit passes.
            if (byteCountToFlash > currentFree) {
                return false;
            }

        }
        return true;
    }

    /**
     * Transfer bytes to a megabytes string.
     * 
     * @param bytes
     * @return megabytes string
     */
    private static String formatMegabytes(long bytes) {
        String s;
        // Anything up to and including 1048576 bytes shows as "0". Larger values are truncated, so
        // 5767168 bytes (5.5 MiB) gives "5".
        if (bytes < 0) {
            s = "-1";
        } else if (bytes <= 1048576 && bytes >= 0) {
            s = "0";
        } else {
            s = String.valueOf(bytes / 1048576);
        }
        return s;

    }
    /**
     * 获取当前mac地址
     * @param context
     * @return
     */
    public static String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // An empty string stands for no connection info.
        return wifiInfo == null ? "" : wifiInfo.getMacAddress();
    }
   
    /**
     * Get network type.
     * 
     * @param context
     * @return network type: ConnectivityManager.TYPE_WIFI, ConnectivityManager.
     *         TYPE_MOBILE
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null) {
            // This returns a ConnectivityManager type constant, or -1 when there is no active
            // network.
            return netInfo.getType();
        }
        return -1;
    }

    /**
     * Check network.
     * 
     * @param context
     * @return whether network is connected
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null) {
            return netInfo.isConnected();
        }
        return false;
    }

    /**
     * Delete directory recursively.
     * 
     * @param dir directory to delete
     */
    public static void deleteDir(File dir) {
        deleteContents(dir);
        // Children go first, because a directory must be empty before delete can remove it.
        dir.delete();
    }

    /**
     * Delete all files in directory recursively.
     * 
     * @param dir directory to delete content.
     */
    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        // A null listing means dir is not a readable directory. It is deleted as a plain path and
        // recursion stops there.
        if (files == null) {
            dir.delete();
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                // This recurses depth-first, so each subdirectory is emptied before its own
                // delete.
                deleteContents(file);
            }
            file.delete();
        }
    }

    /**
     * Create temp directory.
     * 
     * @param ctx Context
     * @return temp directory
     */
    public static File createTempDir(Context ctx) {
        Date date = new Date();
        String time = String.valueOf(date.getTime());
        // The name is the current time in milliseconds, so two calls in the same millisecond
        // return the same directory. Only one level is created, and the mkdir result is not
        // checked.
        File tempDir = new File(ctx.getCacheDir().getAbsolutePath(), time);

        if (!tempDir.exists()) {
            tempDir.mkdir();
        }
        return tempDir;
    }

    /**
     * Create timestamp directory and return.
     * 
     * @return File timestamped directory
     */
    public static File createTimestampDir() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, hence the +1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int date = calendar.get(Calendar.DATE);
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // The name reads year-month-day-hour-minute-second, with every field after the year
        // zero-padded to two digits.
        String fileName = String.format(Locale.getDefault(), "%d-%02d-%02d-%02d-%02d-%02d", year, month, date, hourOfDay, minute, second);

        File file = new File(GeekdoPaths.BACKUP_DIR, fileName);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static String getImei(Context ctx) {        
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        // A null device id is replaced by "unknown".
        if (imei == null) {
            imei = "unknown";
        }
        return imei;
    }

    
    public static String md5(String string) { // MD5加密
        final int MD5_LENGTH = 32;
        byte[] hash = null;
        try {
            // getBytes uses the platform default charset, so the hash of non-ASCII input depends
            // on that charset.
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
        // The signum 1 keeps the number positive. toString(16) drops leading zeros, so the loop
        // pads back to 32 hex digits; a digest starting with byte 0x0f gives 31 digits and gets
        // one "0".
        BigInteger bi = new BigInteger(1, hash);
        String result = bi.toString(16);
        for (int i = MD5_LENGTH - result.length(); i > 0; --i) {
            result = "0" + result;
        }
        Log.d("MD5", "String MD5:" + result);
        return result;
    }
    
    public static String fileMd5(File f) { // MD5加密
        FileInputStream fis = null;
        try {
            final int MD5_LENGTH = 32;
            byte[] hash = null;
            MessageDigest digest = null;
            int len = -1;
            
            fis = new FileInputStream(f);
            byte[] buffer = new byte[1024];
            digest = MessageDigest.getInstance("MD5");
            // The loop stops when read returns -1 or 0. Any exception, such as a missing file,
            // makes the method return "".
            while ((len = fis.read(buffer)) > 0){
                digest.update(buffer,0,len);
            }
            hash = digest.digest();
            
            BigInteger bi = new BigInteger(1, hash);
            String result = bi.toString(16);
            for (int i = MD5_LENGTH - result.length(); i > 0; --i) {
                result = "0" + result;
            }
            Log.d("MD5", "File MD5:" + result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }  finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {                   
                }
            }
        }
        return "";
    }
    
    public static String getCacheDirPath(Context context) {
        File cacheDir = context.getCacheDir();
        return cacheDir.getAbsolutePath();
    }

    public static void clearSolutionCache() {
        File toolsDir = GeekdoPaths.TOOLS_DIR;
        // The tools directory is removed recursively, then the solution zip if it exists.
        DeviceUtil.deleteDir(toolsDir);
        File solutionZip = GeekdoPaths.SOLUTION_ZIP;
        if (solutionZip.exists()) {
            solutionZip.delete();
        }
    }

    public static String getVersionName(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // When the package is not found, "Unknown" is returned instead of a version name.
            version = "Unknown";
        }
        return version;
    }
    
    public static boolean isUpdaterZip(String path) {
        String script = "META-INF/com/google/android/updater-script";
        // A zip counts as an updater package only if it holds this updater-script entry.
        return DeviceUtil.zipHasEntry(path, script);
    }

    public static boolean isValidFile(String path) {
        // True when the path names an existing file.
        return path != null && new File(path).isFile();
    }

    public static int getVersionCode(Context context) {
        int version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // -1 marks a version code that could not be read.
            version = -1;
        }
        return version;
    }

    public static List getThirdPartyAppPaths(Context context) {
        List paths = new ArrayList();
        List<ApplicationInfo> installedPackages = context.getPackageManager().getInstalledApplications(0);
        String appPackageName = context.getPackageName();
        for (ApplicationInfo app : installedPackages) {
            // The list keeps only non-system apps other than this one, and holds the String
            // sourceDir of each.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && 
                !appPackageName.equals(app.packageName)) {
                paths.add(app.sourceDir);
            }
        }
        return paths;
    }

    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        AlertDialog.Builder builder;
        // On API 11 and up the builder is wrapped in the Holo theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Theme_Holo's style
            builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo));
        } else {
            builder = new AlertDialog.Builder(context);
        }
        return builder;
    }
    
    /**
     * Only direct non-directory entries of path and of its "sd" child are counted, without
     * recursion. For example, 3 files plus an sd folder holding 2 files gives 5; the sd folder
     * itself is not counted. A path that is not a directory gives 0.
     */
    public static int countFiles(File path) {
        int numberOfFiles = 0;
        
        File sdPath = new File(path, "sd");
        if (path.isDirectory()) {
            for (File file : path.listFiles()) {
                if (!file.isDirectory()) {
                    numberOfFiles++;
                }
            }
            if (sdPath.isDirectory()) {
                for (File file : sdPath.listFiles()) {
                    if (!file.isDirectory()) {
                        numberOfFiles++;
                    }
                }
            }
            return numberOfFiles;
        } else {
            return 0;
        }
    }
}

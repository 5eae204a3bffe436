/*
 * Stands in for the files the vendor's servers hand out by URL (see download/RequestClient and its
 * callers): ROM zips, app and security APKs, the flash plugin zip, and the PNG icons and
 * screenshots of the ROM market. Everything is built in memory from the catalogue.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ProviderFiles {

    /** Entry time of the zips that have no date of their own (2013-01-01). */
    private static final long FIXED_TIME = 1356998400000L;

    private ProviderFiles() {
    }

    /** A flashable ROM zip: the updater script the app checks for, a build.prop and filler. */
    static byte[] romZip(String id, String name, String versionName, long time, int sizeKb) {
        String script = "ui_print(\"Installing " + name + " " + versionName + "\");\n"
                + "show_progress(1.000000, 0);\n"
                + "package_extract_dir(\"system\", \"/system\");\n"
                + "ui_print(\"Done.\");\n";
        String buildProp = "ro.build.id=" + id + "\n"
                + "ro.build.display.id=" + name + " " + versionName + "\n";
        byte[] filler = new byte[sizeKb * 1024];
        new Random(Long.parseLong(id)).nextBytes(filler);
        return zip(time,
                "META-INF/com/google/android/updater-script", utf8(script),
                "system/build.prop", utf8(buildProp),
                "system/filler.bin", filler);
    }

    /** An APK as far as the app looks into one: a zip holding AndroidManifest.xml. */
    static byte[] apk(String packageName, int versionCode) {
        String manifest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
                + "    package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\" />\n";
        return zip(FIXED_TIME, "AndroidManifest.xml", utf8(manifest));
    }

    /** The flash plugin: a zip holding flash.sh at its root. */
    static byte[] plugin() throws IOException {
        return zip(FIXED_TIME, "flash.sh", resource("/stubs/flash.sh"));
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0); // filter type: none
            for (int x = 0; x < width; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(idat);
        raw.writeTo(deflater);
        deflater.close();

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[] {8, 2, 0, 0, 0}); // 8 bits, truecolour, deflate, no filter, no interlace

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    /** Lower-case hex MD5, 32 digits, as DeviceUtil.fileMd5 writes it. */
    static String md5(byte[] data) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(data);
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] resource(String name) throws IOException {
        InputStream in = ProviderFiles.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("missing resource " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // names and contents alternate; a fixed entry time keeps the bytes and MD5 the same each run
    private static byte[] zip(long time, Object... entries) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            for (int i = 0; i < entries.length; i += 2) {
                ZipEntry entry = new ZipEntry((String) entries[i]);
                entry.setTime(time);
                zip.putNextEntry(entry);
                zip.write((byte[]) entries[i + 1]);
                zip.closeEntry();
            }
            zip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}

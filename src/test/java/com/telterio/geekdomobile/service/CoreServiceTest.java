package com.telterio.geekdomobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.telterio.geekdomobile.Phone;
import com.telterio.geekdomobile.command.RestoreFileCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import stubs.PhoneProviders;

/** Job 13: the PC link commands a client sends to CoreService's server on port 6018. */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {
    /**
     * The running service. It is set to null once a test has destroyed it itself, so tearDown does
     * not destroy it a second time.
     */
    private ServiceController<CoreService> service;

    @Before
    public void setUp() {
        Phone.setUp();
        // The arguments are block count, free blocks and available blocks for the extra card's
        // path. They feed the extra card's free and total figures in the info reply.
        ShadowStatFs.registerStats("/storage/extSdCard", 3000, 2600, 2600); // an extra card
        // Gives a fresh provider with 3 calls, 2 contacts and 3 SMS, which are the three counts
        // that appear in every info and backup reply below.
        PhoneProviders.register().addSamples();
        Context app = RuntimeEnvironment.getApplication();
        // This id comes back as the first line of the info reply.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("350000000000001");
        // Sticky, so the battery state (level 77) is still there whenever the service asks for it
        // after this point.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 77));
        // Calls onCreate, then onStartCommand with flags 0 and startId 1. Tests do not wait here;
        // connect() retries until the server accepts.
        service = Robolectric.buildService(CoreService.class, new Intent(app, CoreService.class)).create().startCommand(0, 1);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
            // Checks that the port is released, so the next test's service can listen on 6018
            // again.
            assertTrue("port 6018 still open", portClosedWithin(5000));
        }
    }

    @Test
    public void answersPingInfoAndBackupMessage() throws Exception {
        try (Socket pc = connect()) {
            // Reply length 10 is exactly "[ping-ok]" plus its NUL.
            assertEquals("[ping-ok]\0", send(pc, "--ping--", 10));
            // device id, then MB: SD free/total, extra card free/total, data total/free, battery, 3 calls, 2 contacts, 3 SMS, no apps
            String info = "[350000000000001\n5\n7\n10\n11\n3\n1\n77\n3\n2\n3\n0\nnull\0]";
            assertEquals(info, send(pc, "--getinfo--", info.length()));
            // The backup message is the info reply without the device id, the extra card and the
            // data partition figures. The trailing "0" and "null" mean no apps and no app paths.
            String message = "[5\n7\n77\n3\n2\n3\n0\nnull\0]";
            assertEquals(message, send(pc, "--getbackupmes--", message.length()));

            // 30 apps make the reply longer than the server's 1024-byte buffer
            StringBuilder paths = new StringBuilder();
            // Each path is 35 characters, plus 1 for its ';', so 30 apps add 30 × 36 = 1080
            // characters. That alone is over the 1024-byte buffer.
            for (int i = 10; i < 40; i++) {
                String apk = "/data/app/com.example.notes" + i + "-1.apk";
                paths.append(apk).append(';');
                Phone.install("com.example.notes" + i, apk);
            }
            message = "[5\n7\n77\n3\n2\n3\n30\n" + paths + "\0]";
            assertTrue(message.length() > 1024);
            // read() keeps reading until the whole length has arrived, so a reply that comes in
            // several pieces is still compared whole.
            assertEquals(message, send(pc, "--getbackupmes--", message.length()));
            // If any bytes of the long reply were still waiting on the connection, this ping reply
            // would not match.
            assertEquals("[ping-ok]\0", send(pc, "--ping--", 10));
        }
    }

    @Test
    public void backsUpAndRestoresTheZipOverTheSocket() throws Exception {
        try (Socket pc = connect()) {
            // The three flags are all true. 57 is the 25-character prefix
            // "[backup_data_result\ntrue\n" plus 32 hex digits of MD5, which substring(25) then
            // takes.
            String result = send(pc, "--backupfile--;true#true#true", 57);
            assertTrue(result, result.startsWith("[backup_data_result\ntrue\n"));
            String md5 = result.substring(25);
            // The zip's length is not announced, so bytes are collected until their MD5 equals the
            // one just reported.
            byte[] zip = readUntilMd5(pc, "--backupfile--;getbyte#x#x", md5);
            assertTrue(entries(zip).containsAll(Arrays.asList("calllogs.xml", "contacts.xml", "smses.xml")));

            // Registering again replaces the providers with a new empty instance, so every row
            // counted below must come from the restored zip.
            PhoneProviders.register(); // an empty phone
            // The fields are the byte count, three flags and the MD5. 19 is "[senddatatoclient"
            // plus NUL and "]".
            assertEquals("[senddatatoclient\0]", send(pc, "--restore_datafile--;" + zip.length + "#true#true#true#" + md5, 19));
            pc.getOutputStream().write(zip);
            // 25 characters cover "[restore_data_result\ntrue" only; anything after it is not
            // compared. The false reply is one character longer, hence 26 below.
            assertEquals("[restore_data_result\ntrue", read(pc, 25));
            assertEquals(PhoneProviders.SAMPLE_CALLS, count("content://call_log/calls"));
            assertEquals(PhoneProviders.SAMPLE_CONTACTS, count("content://com.android.contacts/contacts"));
            assertEquals(PhoneProviders.SAMPLE_SMS, count("content://sms"));
        }
    }

    @Test
    public void restoreWithWrongMd5AnswersFalse() throws Exception {
        byte[] data = "not the data".getBytes("UTF-8");
        try (Socket pc = connect()) {
            assertEquals("[senddatatoclient\0]",
                    send(pc, "--restore_datafile--;" + data.length + "#true#true#true#" + RestoreFileCommand.md5Hex("other data".getBytes("UTF-8")), 19));
            pc.getOutputStream().write(data);
            assertEquals("[restore_data_result\nfalse", read(pc, 26));
        }
    }

    @Test
    public void clientsThatResetOrLeaveMidRestoreLeaveTheServerUpForOthers() throws Exception {
        Socket gone = connect();
        assertEquals("[ping-ok]\0", send(gone, "--ping--", 10));
        // A linger time of 0 makes close() send a reset instead of a normal end of stream.
        gone.setSoLinger(true, 0); // closes with a reset
        gone.close();
        // Gives the server time to meet the reset before the next client connects.
        Thread.sleep(200);
        try (Socket pc = connect()) {
            assertEquals("[senddatatoclient\0]",
                    send(pc, "--restore_datafile--;100#true#true#true#" + RestoreFileCommand.md5Hex(new byte[100]), 19));
            pc.getOutputStream().write(new byte[10]);
        } // gone before the rest of the data
        Thread.sleep(200);
        try (Socket pc = connect()) {
            // A ping answered here shows the server still accepts clients after both broken
            // connections.
            assertEquals("[ping-ok]\0", send(pc, "--ping--", 10));
        }
    }

    @Test
    public void destroyClosesThePort() throws Exception {
        // Connecting first makes sure the server is listening before it is destroyed.
        connect().close();
        service.destroy();
        service = null;
        assertTrue(portClosedWithin(5000));
    }

    private static Socket connect() throws Exception {
        // Retries every 50 ms for up to 5 s, because the server may not be listening yet. Only a
        // refused connection is retried; any other failure is thrown at once.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(50)) {
            try {
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress("127.0.0.1", 6018), 2000);
                // A 5 s read timeout lets read() give back a short reply instead of blocking
                // forever.
                socket.setSoTimeout(5000);
                return socket;
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    /** True once a connection to port 6018 is refused. */
    public static boolean portClosedWithin(long millis) throws Exception {
        // Returns false if every attempt within the time is still accepted.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            try {
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress("127.0.0.1", 6018), 1000);
                socket.close();
            } catch (ConnectException e) {
                return true;
            } catch (SocketException e) {
                // reset while the server socket was closing: try again
            }
        }
        return false;
    }

    private static String send(Socket pc, String command, int replyLength) throws IOException {
        // The command is sent as raw UTF-8 with no terminator.
        pc.getOutputStream().write(command.getBytes("UTF-8"));
        return read(pc, replyLength);
    }

    /** Reads the reply up to the given length, or what came until the read timed out. */
    private static String read(Socket pc, int length) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buffer = new byte[length];
        try {
            // Asks only for the bytes still missing, so it never reads past the expected reply. It
            // stops at the full length, at end of stream or at a timeout.
            for (int n; reply.size() < length && (n = pc.getInputStream().read(buffer, 0, length - reply.size())) >= 0; ) {
                reply.write(buffer, 0, n);
            }
        } catch (SocketTimeoutException e) {
            // compared below
        }
        return reply.toString("UTF-8");
    }

    /** Sends the command and reads the reply until its bytes have the given MD5. */
    private static byte[] readUntilMd5(Socket pc, String command, String md5) throws IOException {
        pc.getOutputStream().write(command.getBytes("UTF-8"));
        InputStream in = pc.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The first check hashes an empty array. If the MD5 never matches, the read timeout ends
        // the loop with an exception.
        while (!md5.equals(RestoreFileCommand.md5Hex(bytes.toByteArray()))) {
            int n = in.read(buffer);
            if (n < 0) throw new IOException("closed after " + bytes.size() + " bytes");
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static List<String> entries(byte[] zip) throws IOException {
        List<String> names = new ArrayList<String>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) names.add(e.getName());
        return names;
    }

    private static int count(String uri) {
        // Queries every row and column and uses only the row count.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(uri), null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}

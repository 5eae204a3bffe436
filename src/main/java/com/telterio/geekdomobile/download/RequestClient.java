/*
 * Static helpers for the app's HTTP services: device recognition, upgrade checks, version lookup,
 * ROM list and detail, download reporting, feedback upload and screenshot fetching. Most of them
 * go through request, which sends an optional form body, reads the whole response as UTF-8 text
 * and returns it; the callers then parse JSON from that text. fetchSolution alone decodes the
 * response from Base64 first. downloadScreenShot uses the Apache HTTP client instead and returns
 * raw bytes. Network errors surface as IOException, even from downloadScreenShot, which throws it
 * without declaring it.
 */
package com.telterio.geekdomobile.download;

import android.content.Context;
import android.util.Log;

import com.telterio.geekdomobile.model.DeviceInfo;
import com.telterio.geekdomobile.model.SolutionPrefs;
import com.telterio.geekdomobile.model.UpgradeInfo;
import com.telterio.geekdomobile.util.DebugLog;
import com.telterio.geekdomobile.util.DeviceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;

import app.json.Json;
import org.json.simple.JSONObject;

import org.apache.commons.codec.binary.Base64;

public final class RequestClient {
    private static final String LOGTAG = "HttpRequest";

    public static SolutionPrefs fetchSolution(Context context, boolean force) throws IOException {
        SolutionPrefs prefs = SolutionPrefs.getInstance(context);
        int support = prefs.getSupport();
        // A cached support level of 2 is kept, so unless force is set no request is made and the
        // stored preferences are returned unchanged.
        if (!force && support == 2) {
            return prefs;
        }

        DeviceInfo info = DeviceInfo.getInstance(context);

        String url = "http://service.provider.example:8980/shuaji/android/request/recognizeDevice";
        // Key names are what the request sends and do not always match the getters: vid carries
        // the ABI and pid the kernel version.
        String params = "vid=" + info.getAbi() +
                "&basehand=" + info.getBaseband() +
                "&board=" + info.getBoard() +
                "&bootloader=" + info.getBootloader() +
                "&brand=" + info.getBrand() +
                "&device=" + info.getDevice() +
                "&displayid=" + info.getDisplay() +
                "&hardware=" + info.getHardware() +
                "&imei=" + info.getImei() +
                "&manufacturer=" + info.getManufacturer() +
                "&mode=" + info.getDataVersion() +
                "&model=" + info.getModel() +
                "&pid=" + info.getKernelVersion() +
                "&product=" + info.getProduct() +
                "&radio=" + info.getRadio() +
                "&sdk_int=" + info.getSdkVersion() +
                "&soft_version=" + info.getVersionName() +
                "&version_release=" + info.getRelease() +
                "&versioncode=" + info.getVersionCode();

        // The response body is Base64 text. It is decoded to bytes and rebuilt as a string in the
        // platform charset before JSON parsing.
        byte[] data = Base64.decodeBase64(request(url, "POST", params).getBytes());
        String json = new String(data);

        Log.d(LOGTAG, "getSolutionInfo: request = " + params);
        Log.d(LOGTAG, "Solution Info: " + json);

        // If parsing yields null, nothing is saved and the loaded prefs are returned.
        JSONObject result = (JSONObject) Json.parse(json);
        if (null != result) {
            try {
                int state = Integer.parseInt(result.get("support").toString());
                String pid = result.get("productId").toString();
                // Only a state of 2 carries plugin data and an sdcard value; any other state
                // stores -1 and null for those fields.
                if (state == 2) {
                    String plugin = result.get("plugin_md5").toString();
                    String pluginUrl = result.get("plugin_url").toString();
                    int sdcard = Integer.parseInt(result.get("sdcard").toString());

                    prefs.saveSolution(state, pid, sdcard, plugin, pluginUrl);
                } else {
                    prefs.saveSolution(state, pid, -1, null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.verbose("exception in postProductId() HttpRequest.java");
            }
        }

        return prefs;
    }

    public static UpgradeInfo checkUpgrade(int versionCode, String mac, String imei) throws IOException {
        String params = "versioncode=" + versionCode
                + "&idencode=0"
                + "&mac=" + mac
                + "&imei=" + imei;
        // Unlike fetchSolution, this response is read as plain JSON, not Base64.
        String json = request("http://service.provider.example:8980/shuaji/android/request/upgrade0131",
                "POST", params);
        JSONObject result = (JSONObject) Json.parse(json);
        if (null != result) {
            int flag = Integer.parseInt(result.get("flag").toString());
            // Flags 1 and 2 both mean an upgrade exists, and only 2 makes the first UpgradeInfo
            // argument true. A flag of zero or less, or a body that parses to null, returns null.
            if (flag > 0) {
                String url = result.get("upgradeUrl").toString();
                String md5 = result.get("upgrade_md5").toString();

                return new UpgradeInfo(flag == 2, url,
                        md5);
            } else {
                Log.d(LOGTAG, "No new version.");
            }
        }

        return null;
    }

    public static String fetchLatestVersionPath() throws IOException {
        // Only the language code is compared, so any Chinese locale, such as zh_CN or zh_TW, picks
        // the first endpoint.
        String url = Locale.getDefault().getLanguage().equals("zh")
                ? "http://security.provider.example:8080/DefenderService_1.8/client/lastVersion/defender_zhihuiyun/zh"
                : "http://security.provider.example:8080/DefenderService_1.8/client/lastVersion/defender_zhihuiyun/en";
        String json = request(url, null, null);
        JSONObject result = (JSONObject) Json.parse(json);
        if (null != result) {
            // The parsed value must come back as a Long; any result other than 0 leads to the
            // empty string.
            long code = (Long) result.get("result");
            if (code == 0) {
                return result.get("upgradePath").toString();
            }
        }

        return "";
    }

    public static String fetchRomList(int page, String productId) throws IOException {
        String url = "http://service.provider.example/romMarket/android/client/romlist";
        // Asks for the given page at ten rows, sorted by the recommand field in descending order;
        // the raw JSON text goes back to the caller.
        String params = "productid=" + productId
                + "&page=" + page
                + "&rowSize=10"
                + "&sidx=recommand"
                + "&sord=desc";

        return request(url, "POST", params);
    }

    public static String fetchRomDetail(String id) throws IOException {
        String url = "http://service.provider.example/romMarket/android/client/romDetail/" + id;
        return request(url, null, null);
    }

    private static String request(String url, String method, String content) throws IOException {
        URL url2 = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) url2.openConnection();
        connection.setDoInput(true);
        connection.setUseCaches(false);
        // With no method set, HttpURLConnection uses GET; every caller here that sends content
        // passes POST.
        if (null != method) {
            connection.setRequestMethod(method);
        }

        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Cache-Control", "no-cache");

        if (null != content) {
            Log.d(LOGTAG, "Send request: " + content);
            // Send param to server
            connection.setDoOutput(true);
            connection.getOutputStream().write(content.getBytes());
            connection.getOutputStream().flush();
            connection.getOutputStream().close();
        }

        BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), "utf-8"));
        String str = "";
        String inputLine = "";
        // readLine drops line terminators, so a multi-line body comes back as one joined string.
        while ((inputLine = reader.readLine()) != null) {
            str += inputLine;
        }
        reader.close();

        connection.disconnect();

        return str;
    }

    public static void sendFeedback(Context ctx, boolean isSuc, String reason, int errorCode) throws IOException {
        String url = "http://service.provider.example:8980/shuaji/android/request/feedback";

        // The accumulated debug log is read first and sent Base64-encoded in the log field.
        String info = DebugLog.readLog();

        DeviceInfo phoneInfo = DeviceInfo.getInstance(ctx);
        StringBuffer sb = new StringBuffer();
        sb.append("imei=" + phoneInfo.getImei());
        sb.append("&bootloader=" + phoneInfo.getBootloader());
        sb.append("&brand=" + phoneInfo.getBrand());
        sb.append("&manufacturer=" + phoneInfo.getManufacturer());
        sb.append("&model=" + phoneInfo.getModel());
        sb.append("&pid=" + phoneInfo.getKernelVersion());
        sb.append("&radio=" + phoneInfo.getRadio());
        sb.append("&sdk_int=" + phoneInfo.getSdkVersion());
        sb.append("&soft_version=" + phoneInfo.getVersionName());
        sb.append("&version_release=" + phoneInfo.getRelease());
        sb.append("&vid=" + phoneInfo.getAbi());

        sb.append("&success=" + (isSuc ? 1 : 0));
        // Free text, so it is URL-encoded before it is appended to the form body.
        sb.append("&reason=" + URLEncoder.encode(reason, "UTF-8"));
        sb.append("&os_version=Android");
        sb.append("&os_bit=32");
        sb.append("&mac=" + DeviceUtil.getMacAddress(ctx));
        sb.append("&errorcode=" + errorCode);

        byte[] data = Base64.encodeBase64(info.getBytes());
        // Base64 output can contain +, / and =, which form decoding would change, so the encoded
        // log is URL-encoded as well.
        sb.append("&log=" + URLEncoder.encode(new String(data), "UTF-8"));

        request(url, "POST", sb.toString());

        // Reached only when request returns without throwing, so a failed upload keeps the log for
        // the next attempt.
        DebugLog.clear();
    }

    public static byte[] downloadScreenShot(String uri) {
        DebugLog.verbose("getRomScreenShot() url = " + uri);
        InputStream content = null;
        ByteArrayBuffer buffer = null;
        HttpGet httpGet = new HttpGet(uri);
        DefaultHttpClient defaultClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(defaultClient.getParams(), 10000);
        HttpConnectionParams.setSoTimeout(defaultClient.getParams(), 10000);
        HttpResponse response;
        try {
            response = defaultClient.execute(httpGet);
            // Any status other than 200, or an entity without content, leaves buffer null, and the
            // method then returns null.
            if (response.getStatusLine().getStatusCode() == 200) {
                content = response.getEntity().getContent();
                if (content != null) {
                    buffer = new ByteArrayBuffer(1024);
                    int current = 0;
                    byte[] data = new byte[1024];
                    while ((current = content.read(data)) != -1) {
                        buffer.append(data, 0, current);
                    }
                }
            }
        } catch (IOException e) {
            // Passed on to the caller without being declared
            throw RequestClient.<RuntimeException>sneakyThrow(e);
        } finally {
            // Runs on every path, including the rethrow, so the client's connections are released.
            defaultClient.getConnectionManager().shutdown();
        }
        return buffer == null ? null : buffer.toByteArray();
    }

    public static void reportDownloadSuccess(String id) throws IOException {
        String url = "http://service.provider.example/romMarket/android/client/downloadSuc/" + id;
        // A plain GET whose response body is read and then discarded.
        request(url, null, null);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

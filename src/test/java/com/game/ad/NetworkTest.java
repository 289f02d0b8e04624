/*
 * Robolectric tests of the app's network calls against a MockWebServer bound to the host and port
 * of deviceReportUrl. The track and report URLs must point at that same address, because one
 * server takes every request here. Each test queues the server's replies, makes one bridge call,
 * reads the posted form back as a URL query, then checks what went back to JS and what was stored
 * in the "app-data" preferences.
 */
package com.game.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.android.util.SharedPreferenceUtil;
import com.game.ad.util.AppTrackUtil;
import com.game.util.AppUtil;
import com.game.util.ReportUtil;
import com.njbinglong.kxdfk.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The network calls and the branches they rest on, with a mock game server at strings.xml's address. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh server with an empty
     * request queue and count.
     */
    private final MockWebServer server = new MockWebServer();
    private Application app;

    @Before
    public void start() throws Exception {
        // Launching sets the activity that replies go through. Robolectric has already run
        // App.onCreate by then.
        AppLauncher.launch();
        app = RuntimeEnvironment.getApplication();
        // The app's static state outlives one test in Robolectric's sandbox; a launch starts without it.
        reset(AppUtil.class, "deviceId", null);
        reset(AppUtil.class, "oaidCache", "");
        reset(AppTrackUtil.class, "playerId", 0L);
        HttpUrl url = HttpUrl.get(app.getString(R.string.deviceReportUrl));
        // Binds the exact host and port the app's URLs use, so the unchanged app reaches it. The
        // start fails if that port is taken.
        server.start(InetAddress.getByName(url.host()), url.port());
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private static void reset(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 250 × 20 ms = 5 s, then asserts once more, so the final state decides.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static List<String> awaitReplies(int count) throws InterruptedException {
        await(() -> AppInfoTest.replies().size() >= count);
        return AppInfoTest.replies();
    }

    /** The form the server got, with the path it was posted to. */
    private HttpUrl takeForm() throws InterruptedException {
        // Waits up to 5 s for the next request, in the order they arrived.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        // Putting the form-encoded body after "?" lets HttpUrl decode it. queryParameter gives ""
        // for a posted "key=" and null for a key not posted, so an expected "" means the field was
        // sent empty. Only the path and query are read, so any host name works here.
        return HttpUrl.get("http://server" + request.getPath() + "?" + request.getBody().readUtf8());
    }

    private String stored(String key) {
        // "" is the default, so an empty result means nothing was stored under the key.
        return SharedPreferenceUtil.get(app, "app-data", key, "");
    }

    private void setAndroidId(String androidId) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    @Test
    public void getDeviceIdStoresTheServersIdThenAnswersItAtOnce() throws Exception {
        // The surrounding whitespace checks that the id is trimmed: " 42\n" must come back as 42.
        server.enqueue(new MockResponse().setBody(" 42\n"));
        AppUtil.getDeviceId("cb");
        HttpUrl form = takeForm();
        assertEquals(HttpUrl.get(app.getString(R.string.deviceReportUrl)).encodedPath(), form.encodedPath());
        // No id is known yet, so the first report posts deviceId empty.
        assertEquals("", form.queryParameter("deviceId"));
        assertEquals(List.of("cb('42')"), awaitReplies(1));
        assertEquals("42", stored("deviceId"));

        AppUtil.getDeviceId("again");
        assertEquals(List.of("cb('42')", "again('42')"), awaitReplies(2));
        // The second answer came from the kept id, so no second request was made.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void getOAIDStoresAndReportsTheSupportedDevicesOaid() throws Exception {
        setAndroidId("a1b2c3");
        server.enqueue(new MockResponse().setBody("7"));
        AppUtil.getOAID("cb");
        HttpUrl form = takeForm();
        // This is how the OAID library used in the tests derives an OAID from the ANDROID_ID. For
        // an ASCII id the default charset and UTF-8 give the same bytes.
        String oaid = UUID.nameUUIDFromBytes("a1b2c3".getBytes()).toString();
        assertEquals(oaid, form.queryParameter("oaid"));
        assertEquals("a1b2c3", form.queryParameter("androidId"));
        // AndroidUtil gives "" for IMEI and IMSI on Robolectric's device.
        assertEquals("", form.queryParameter("imei"));
        assertEquals("", form.queryParameter("imsi"));
        assertEquals("android", form.queryParameter("deviceFrom"));
        assertEquals(oaid, stored("oaid"));
        // The JS reply is the server's device id, 7, not the OAID.
        assertEquals(List.of("cb('7')"), awaitReplies(1));
    }

    @Test
    public void getDeviceTokenAnswersTheTokenAndFetchesAMissingId() throws Exception {
        server.enqueue(new MockResponse().setBody("5"));
        AppUtil.getDeviceToken("cb");
        takeForm();
        // The regex strips the "cb('" head and the "')" tail, leaving the token's JSON. code 10000
        // is what the device-risk library used in the tests always gives.
        JSONObject token = new JSONObject(awaitReplies(1).get(0).replaceAll("^cb\\('|'\\)$", ""));
        assertEquals(10000, token.getInt("code"));
        assertFalse(token.getString("token").isEmpty());

        // The token was answered without waiting for the network, so the test waits separately
        // until the fetched id 5 is stored.
        await(() -> stored("deviceId").equals("5"));
        AppUtil.getDeviceToken("cb");
        // Once known, the id appears in the token JSON as the number 5, not a string.
        assertTrue(awaitReplies(2).get(1).contains("\"deviceId\":5"));
        // The stored id was reused, so no second request was made.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void recordDataPostsTheRecordAndKeepsANumericPid() throws Exception {
        setAndroidId("a1b2c3");
        server.enqueue(new MockResponse().setBody("ok"));
        AppTrackUtil.recordData(1, "start", "42");
        HttpUrl form = takeForm();
        assertEquals(HttpUrl.get(app.getString(R.string.appTrackUrl)).encodedPath(), form.encodedPath());
        assertEquals(App.LAUNCH_UUID, form.queryParameter("launchUuid"));
        // oaid is empty because getOAID was not called in this test and its cache was reset to "".
        assertEquals("", form.queryParameter("oaid"));
        assertEquals("", form.queryParameter("imei"));
        assertEquals("a1b2c3", form.queryParameter("androidId"));
        assertEquals("", form.queryParameter("imsi"));
        assertEquals("1.0.0", form.queryParameter("version"));
        assertEquals("", form.queryParameter("deviceId"));
        assertEquals("start", form.queryParameter("remark"));
        assertEquals("42", form.queryParameter("playerId"));
        assertEquals("1", form.queryParameter("status"));
        assertEquals("android", form.queryParameter("platform"));
        // A numeric playerId is kept both in memory and in the preferences.
        assertEquals(42, AppTrackUtil.getPlayerId());
        assertEquals("42", stored("playerId"));
    }

    @Test
    public void reportAdErrorPostsTheError() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        ReportUtil.reportAdError(2, 404, "no fill", "banner");
        HttpUrl form = takeForm();
        assertEquals(HttpUrl.get(app.getString(R.string.reportUrl)).encodedPath(), form.encodedPath());
        assertEquals("2", form.queryParameter("adType"));
        assertEquals(Long.toString(ReportUtil.startId), form.queryParameter("startId"));
        // The ad-error report posts 0 for an unknown device, where the tracking record posts "".
        assertEquals("0", form.queryParameter("deviceId"));
        assertEquals("android", form.queryParameter("platform"));
        assertEquals("404", form.queryParameter("errorCode"));
        assertEquals("no fill", form.queryParameter("errorMessage"));
        assertEquals("banner", form.queryParameter("remark"));
    }

    @Test
    public void aNonNumericDeviceIdReplyIsOnlyLogged() throws Exception {
        server.enqueue(new MockResponse().setBody("busy"));
        AppUtil.getDeviceId("cb");
        takeForm();
        // A reply that never comes can't be awaited. The "onResponse" log line under the AppUtil
        // tag shows the response was handled, so the following checks are not made too early.
        await(() -> ShadowLog.getLogsForTag("AppUtil").stream().anyMatch(item -> item.msg.equals("onResponse")));
        assertEquals(List.of(), AppInfoTest.replies());
        assertEquals("", stored("deviceId"));
    }

    @Test
    public void anUnsupportedDeviceReportsAnEmptyOaid() throws Exception {
        // No ANDROID_ID is set here, so the OAID lookup reports the device as unsupported.
        server.enqueue(new MockResponse().setBody("3"));
        AppUtil.getOAID("cb");
        assertEquals("", takeForm().queryParameter("oaid"));
        assertEquals(List.of("cb('3')"), awaitReplies(1));
        // The reply still comes with the server's id 3, but the empty OAID is not stored.
        assertEquals("", stored("oaid"));
    }

    @Test
    public void withoutAPidTheStoredOneIsSentAndAnUnparsableOneChangesNothing() throws Exception {
        SharedPreferenceUtil.set(app, "app-data", "playerId", "5");
        // Both replies are queued up front, because this test makes two requests.
        server.enqueue(new MockResponse().setBody("ok"));
        server.enqueue(new MockResponse().setBody("ok"));
        // With no pid given, the stored "5" is posted, and a null remark is posted as "".
        AppTrackUtil.recordData(2, null, null);
        HttpUrl form = takeForm();
        assertEquals("5", form.queryParameter("playerId"));
        assertEquals("", form.queryParameter("remark"));
        assertEquals(5, AppTrackUtil.getPlayerId());

        // A pid that isn't a number is posted as given, but the kept value stays 5 in memory and
        // in storage.
        AppTrackUtil.recordData(3, "x", "abc");
        assertEquals("abc", takeForm().queryParameter("playerId"));
        assertEquals(5, AppTrackUtil.getPlayerId());
        assertEquals("5", stored("playerId"));
    }
}

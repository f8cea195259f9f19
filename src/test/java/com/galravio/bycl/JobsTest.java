/*
 * Robolectric tests that drive the app the way its page would. Each test starts the launcher
 * activity, finds the web view and start view in its layout, and calls JsApi methods through the
 * stub bridge's call entry. call gives each request a fresh callback name, and answer waits until
 * a script carrying that callback's value is evaluated. fix feeds GPS positions until the page's
 * last script shows them.
 */
package com.galravio.bycl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.NaviType;
import com.galravio.bycl.activity.GPSNaviActivity;
import com.galravio.bycl.activity.MainActivity;
import com.galravio.bycl.application.BSJApplication;
import com.galravio.bycl.comm.IContants;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import wendu.dsbridge.DWebView;

/** Each job from its start: MainActivity launched from the manifest, the page played through the bridge's entry. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private Application app;
    private MainActivity activity;
    private View startView;
    private DWebView web;
    private DWebView.Bridge bridge;
    /**
     * Counter behind the callback names cb1, cb2 and so on; answer looks for the newest one.
     */
    private int calls;

    @Before
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The launcher activity is resolved from the manifest rather than named, so the setup
        // fails if the manifest's entry point changes.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, resume and visible, so onCreate has loaded the page and
        // started location before any test runs.
        activity = (MainActivity) Robolectric.buildActivity(main, launcher).setup().get();
        // The content view's first child is the FrameLayout from onCreate, whose children are the
        // web view and then the start view.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (DWebView) root.getChildAt(0);
        startView = root.getChildAt(1);
        // The object registered as _dsbridge stands in for the page's JavaScript calls.
        bridge = (DWebView.Bridge) shadowOf(web).getJavascriptInterface("_dsbridge");
        // Draining it here leaves later getNextStartedActivity checks with only the intents the
        // tests cause.
        shadowOf(activity).getNextStartedActivity(); // the runtime permission request
    }

    /**
     * Returns the synchronous {code,data} JSON; the pre-increment makes the first call use cb1.
     */
    private String call(String method, String argJson) {
        return bridge.call(method, argJson, "cb" + ++calls);
    }

    /** What the last call's callback received: "value,done". */
    private String answer() throws InterruptedException {
        // Matching only this call's callback name ignores older scripts, such as location pushes.
        String prefix = "cb" + calls + "(";
        // Polls up to 200 times with 50 ms sleeps (about 10 s), idling the main looper each round
        // so posted work and background answers can land.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                // Strips the prefix and closing parenthesis: cb3("x",true) yields "x",true.
                return js.substring(prefix.length(), js.length() - 1);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no answer to call " + calls);
    }

    private JSONObject result() throws Exception {
        // Parses only the first JSON value of the answer, which drops the done flag.
        return (JSONObject) new JSONTokener(answer()).nextValue();
    }

    /** Feeds GPS fixes until the page's last script holds {@code expected}, calling {@code poll} each round. */
    private String fix(double lat, String poll, String expected) throws Exception {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Up to 60 rounds; each sends a fresh fix timed now, then advances the main looper one
        // simulated second before checking.
        for (int i = 0; i < 60; i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(lat);
            location.setLongitude(2.35);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
            if (poll != null) {
                // With a poll method, it is called every round so that its answer can become the
                // last script.
                call(poll, "null");
            }
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            // Only the last evaluated script is checked, so a push or an answer must be the newest
            // one to match.
            if (js != null && js.contains(expected)) {
                return js;
            }
        }
        throw new AssertionError("no fix reached the page: " + expected);
    }

    @Test
    public void start() {
        assertSame(app, BSJApplication.application);
        // The start view covers the page until the page asks for it to be hidden.
        assertEquals(View.VISIBLE, startView.getVisibility());
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        // Single-parameter methods answer synchronously in data with code 0, so a null callback is
        // enough.
        assertEquals("{\"code\":0,\"data\":\"hi［syn call］\"}", bridge.call("testSyn", "\"hi\"", null));
    }

    @Test
    public void bridgeSelfTests() throws Exception {
        assertEquals("testNoArgSyn called [ syn call]", new JSONObject(call("testNoArgSyn", "null")).get("data"));
        // An empty object is expected to give the same failure shape that doUpdateFiles returns on
        // a failed update.
        call("testAsyn", "{}");
        assertEquals("{\"msg\":\"更新失败\",\"flag\":0}", result().toString());
        call("testNoArgAsyn", "null");
        assertEquals("\"testNoArgAsyn   called [ asyn call]\",true", answer());
        // Code -1 means the bridge found no usable testNever method or the call threw.
        assertEquals(-1, new JSONObject(call("testNever", "{\"msg\":\"x\"}")).getInt("code"));
    }

    @Test
    public void progressCountsDownThenCompletes() throws Exception {
        call("callProgress", "null");
        StringBuilder got = new StringBuilder();
        // Eleven answers arrive one simulated second apart: 10 down to 1 with done false as
        // progress, then 0 with done true.
        for (int i = 0; i < 11; i++) {
            got.append(answer()).append(' ');
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("10,false 9,false 8,false 7,false 6,false 5,false 4,false 3,false 2,false 1,false 0,true ",
                got.toString());
    }

    @Test
    public void pageReadyHideSwitchAndClose() {
        // onReady marks the page as ready, and location pushes depend on that flag.
        call("onReady", "null");
        assertTrue(activity.isReady);
        call("doHideStartView", "null");
        // After the start view is hidden and the page is switched, isReady is expected false
        // again, so pushes wait for the new page's onReady.
        call("toView", "{\"unzipPath\":\"/v2\"}");
        // Runs the hide and load Runnables that were posted to the UI thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, startView.getVisibility());
        assertFalse(activity.isReady);
        assertEquals("file://" + IContants.FILE_PATH + "/v2/index.html", shadowOf(web).getLastLoadedUrl());
        // doCloseApp is expected to finish the activity.
        call("doCloseApp", "null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notifyThenStop() {
        // Gives Robolectric's media player shadow 1000 ms of media for the default ringtone;
        // without it the shadow has no info for that source.
        DataSource ringtone = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        ShadowMediaPlayer.addMediaInfo(ringtone, new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] created = new MediaPlayer[1];
        // Captures the player TipHelper creates, since its static field is private.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);

        call("openNotification", "{\"isShake\":true,\"isRing\":true}");
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        // isShake is expected to start this pattern with repeat index 1, so vibration keeps
        // looping.
        assertArrayEquals(new long[]{1000, 1000, 2000, 50}, vibrator.getPattern());
        assertEquals(1, vibrator.getRepeat());
        assertTrue(vibrator.isVibrating());
        MediaPlayer player = created[0];
        assertTrue(player.isPlaying() && player.isLooping());

        call("closeNotification", "null");
        assertFalse(vibrator.isVibrating());
        // END is the state after release, so the player was stopped and freed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void callAndMail() {
        // ACTION_DIAL only fills in the number in the dialer, so no call is placed.
        call("phoneCall", "\"10086\"");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // A string in place of an object must start no activity.
        call("sendEmail", "\"not an email\"");
        assertNull(shadowOf(activity).getNextStartedActivity());
        call("sendEmail", "{\"address\":\"ops@example.com\",\"subject\":\"Hi\",\"content\":\"Body\"}");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:ops@example.com", mail.getDataString());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void positionAndPush() throws Exception {
        for (int i = 0; i < 40; i++) { // with no fix, the client soon reports an error: it is no position
            // Forty rounds, one simulated second apart, check that the failure answer holds over
            // time and not only on the first poll.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
            call("getLocation", "null");
            assertEquals("{\"msg\":\"位置获取失败！\",\"errrorCode\":99999,\"flag\":0}", result().toString());
        }

        // Pushes go out only once the page is ready, so onReady comes before waiting for one.
        call("onReady", "null");
        fix(48.85, "getLocation", "\"lat\":48.85");
        assertEquals("{\"lon\":2.35,\"lat\":48.85}", result().getJSONObject("data").toString());
        // With no poll, only a changeLocation push from the app can bring the new latitude into
        // the last script.
        String pushed = fix(48.8502, null, "changeLocation");
        // The pushed script must carry flag 1 and the newer fix.
        assertTrue(pushed, pushed.contains("\"flag\":1") && pushed.contains("\"lat\":48.8502"));
    }

    @Test
    public void navigationPlansAndStartsRoute() throws Exception {
        String target = "{\"toPosition\":{\"lat\":48.86,\"lon\":2.36}}";
        // Before any fix exists, doNavigation is expected to show a toast and start nothing.
        call("doNavigation", target);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("获取位置失败，无法导航！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // After a fix at 48.85, 2.35, doNavigation should start GPSNaviActivity with that position
        // and the target as LatLng extras.
        fix(48.85, "getLocation", "\"lat\":48.85");
        call("doNavigation", target);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(new LatLng(48.85, 2.35), intent.getParcelableExtra("peoLatLng"));
        assertEquals(new LatLng(48.86, 2.36), intent.getParcelableExtra("vehLatlng"));
        // Builds the navigation activity from the captured intent; with the stub navigator, the
        // route is planned and guidance starts inside onCreate.
        Robolectric.buildActivity(GPSNaviActivity.class, intent).setup();
        // Returns the same singleton the activity used, because nothing has destroyed it yet.
        AMapNavi navi = AMapNavi.getInstance(app);
        assertEquals(48.85, navi.getNaviPath().getStartPoint().getLatitude(), 0);
        assertEquals(2.36, navi.getNaviPath().getEndPoint().getLongitude(), 0);
        // The straight line from 48.85, 2.35 to 48.86, 2.36 is about 1112 m north and 731 m east,
        // so about 1330 m; 20 m of slack covers rounding.
        assertEquals(1330, navi.getNaviPath().getAllLength(), 20);
        assertEquals(NaviType.GPS, navi.getNaviType());
    }

    @Test
    public void deviceInfo() throws Exception {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // Without READ_PHONE_STATE, APP_UUID is expected to be empty and PushKey a fixed value.
        telephony.setReadPhoneStatePermission(false);
        call("getIMEI", "null");
        JSONObject denied = result();
        assertEquals("", denied.getString("APP_UUID"));
        assertEquals("YOUR_PUSH_KEY", denied.getString("PushKey"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        telephony.setReadPhoneStatePermission(true);
        // With the permission but no device id, the Android ID is expected to serve as APP_UUID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        call("getIMEI", "null");
        assertEquals("a1b2c3", result().getString("APP_UUID"));
        // Once a device id exists, it takes precedence over the Android ID.
        telephony.setDeviceId("866123");
        call("getIMEI", "null");
        assertEquals("866123", result().getString("APP_UUID"));
    }

    @Test
    public void hotUpdateAndGet() throws Exception {
        // Builds in memory a zip holding one file, page/index.html, which serves as version v2.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("page/index.html"));
            out.write("<p>v2</p>".getBytes());
        }
        // Port 0 lets the system choose a free port. The handler serves the zip at /v2.zip,
        // answers 404 at /missing, and echoes any other path as the body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/v2.zip") ? zip.toByteArray() : path.getBytes();
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            call("doUpdateFiles", "{\"downloadPath\":\"" + base + "/v2.zip\",\"unzipPath\":\"/v2\"}");
            assertEquals("{\"msg\":\"更新成功\",\"flag\":1}", result().toString());
            // The entry lands at FILE_PATH + unzipPath + the entry name.
            assertEquals("<p>v2</p>", new String(Files.readAllBytes(new File(IContants.FILE_PATH + "/v2/page/index.html").toPath())));
            // Each string ends downloadPath and may add an unzipPath. The cases are an unzipPath
            // that climbs out of the web folder, a 404 download and a body that is not a zip, and
            // each must answer flag 0.
            for (String bad : new String[]{"/v2.zip\",\"unzipPath\":\"/../outside", "/missing\",\"unzipPath\":\"/v3",
                    "/not-a-zip\",\"unzipPath\":\"/v3"}) {
                call("doUpdateFiles", "{\"downloadPath\":\"" + base + bad + "\"}");
                assertEquals(bad, "{\"msg\":\"更新失败\",\"flag\":0}", result().toString());
            }

            // doGet returns the response body as data, here the echoed path.
            call("doGet", "\"" + base + "/hello\"");
            assertEquals("/hello", result().getString("data"));
        } finally {
            server.stop(0);
        }
        // Opening and then closing a socket yields a port that nothing listens on, so doGet there
        // must fail with flag 0.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        call("doGet", "\"http://127.0.0.1:" + closed + "/\"");
        assertEquals(0, result().getInt("flag"));
    }

    @Test
    public void pushReceiverLogsAndOpensMain() {
        // Each JPush action is sent with an alert extra, and the receiver is expected to log every
        // one under the tag JIGUANG-Example.
        String[] actions = {"REGISTRATION", "MESSAGE_RECEIVED", "NOTIFICATION_RECEIVED", "NOTIFICATION_OPENED",
                "ACTION_RICHPUSH_CALLBACK", "CONNECTION"};
        for (String action : actions) {
            app.sendBroadcast(new Intent("cn.jpush.android.intent." + action).putExtra("cn.jpush.android.ALERT", "hi"));
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (String action : actions) {
            assertTrue(action, ShadowLog.getLogsForTag("JIGUANG-Example").stream()
                    .anyMatch(log -> log.msg.startsWith("[MyReceiver] onReceive - cn.jpush.android.intent." + action)));
        }
        // One of the broadcasts is expected to start MainActivity, carrying the alert extra along.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("hi", opened.getStringExtra("cn.jpush.android.ALERT"));
    }
}

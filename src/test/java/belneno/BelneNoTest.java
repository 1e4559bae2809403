/*
 * Drives the BelneNo Cordova plugin through a real PluginManager under Robolectric and checks the
 * PluginResult that each action sends back. Every test goes through exec, which sends one action
 * with a JSON argument array and then waits until the mocked CordovaWebView receives the result
 * for that call's callback id. The door-controller library keeps its controllers in static state,
 * so setUp empties it and puts one controller, SN1, in range before each test; some tests add SN2.
 * The status is compared by ordinal, and error codes are compared as decimal strings.
 */
package belneno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.intelligoo.sdk.LibDevModel;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BelneNoTest {
    /**
     * Serial, MAC, type and eKey, in the same order and with the same values that setUp passes to
     * putInRange, so actions given DEV reach that controller.
     */
    private static final String DEV = "\"SN1\",\"AA:BB\",5,\"key1\"";
    /**
     * Same as DEV except the serial, which setUp never puts in range, so the library answers
     * NOT_IN_RANGE.
     */
    private static final String NOT_IN_RANGE = "\"SN9\",\"AA:BB\",5,\"key1\"";
    private AppCompatActivity activity;
    private CordovaWebView webView;
    private PluginManager pm;
    /**
     * Counter that gives each exec call its own callback id.
     */
    private int calls;

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme must be set before create(), because AppCompatActivity refuses to create
        // without an AppCompat theme.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        activity = controller.create().get();
        webView = mock(CordovaWebView.class);
        pm = new PluginManager(webView, new CordovaInterfaceImpl(activity),
                Collections.singletonList(new PluginEntry("BelneNo", "belneno.BelneNo", false)));
        // The in-range table is static, so it is reset here, or controllers and passwords changed
        // by one test would carry into the next.
        LibDevModel.clearRange();
        LibDevModel.putInRange("SN1", "AA:BB", 5, "key1");
    }

    private PluginResult exec(String action, String args) {
        // A fresh id per call means verify below matches only this call's result, not a result
        // sent earlier in the same test to the shared mock.
        String id = "BelneNo" + ++calls;
        pm.exec("BelneNo", action, id, "[" + args + "]");
        ArgumentCaptor<PluginResult> result = ArgumentCaptor.forClass(PluginResult.class);
        // Waits up to ten seconds, so an action that answers from another thread still gets
        // checked; verify fails if no result arrives with this id.
        verify(webView, timeout(10000)).sendPluginResult(result.capture(), eq(id));
        return result.getValue();
    }

    private static void assertResult(PluginResult.Status status, String message, PluginResult result) {
        assertEquals(status.ordinal(), result.getStatus());
        // String messages are read with getStrMessage, which avoids the JSON quoting that
        // getMessage adds to a string.
        assertEquals(message, result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                ? result.getStrMessage() : result.getMessage());
    }

    private static void assertOk(PluginResult result) {
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
    }

    @Test
    public void scanDevReportsAllOrTheFirstFound() {
        LibDevModel.putInRange("SN2", "CC:DD", 2, "key2");
        // With false, the expected message joins every serial in range with commas; with true,
        // only the first one found is expected.
        assertResult(PluginResult.Status.OK, "SN1,SN2", exec("scanDev", "1000,false"));
        assertResult(PluginResult.Status.OK, "SN1", exec("scanDev", "1000,true"));
        LibDevModel.clearRange();
        // An empty range still succeeds, with an empty message rather than an error.
        assertResult(PluginResult.Status.OK, "", exec("scanDev", "1000,false"));
    }

    @Test
    public void openDoorChecksTheControllerAndItsKey() {
        assertResult(PluginResult.Status.OK, "0", exec("openDoor", DEV));
        // SN1 is in range, but the wrong eKey makes the library answer WRONG_EKEY, and the plugin
        // is expected to pass that code on as an error.
        assertResult(PluginResult.Status.ERROR, "" + LibDevModel.WRONG_EKEY, exec("openDoor", "\"SN1\",\"AA:BB\",5,\"bad\""));
        assertResult(PluginResult.Status.ERROR, "" + LibDevModel.NOT_IN_RANGE, exec("openDoor", NOT_IN_RANGE));
    }

    @Test
    public void setCfgAndCardsShowInGetInfo() throws Exception {
        // The three numbers come back from getInfo as wig 26, openTime 5 and ctrType 1.
        assertOk(exec("setCfg", DEV + ",26,5,1"));
        assertOk(exec("addCard", DEV + ",\"C1\""));
        assertOk(exec("addCard", DEV + ",\"C2\""));
        assertOk(exec("delCard", DEV + ",\"C1\""));
        // After adding C1 and C2 and deleting C1, one card is left, so regNum is expected to be 1.
        JSONObject info = new JSONObject(exec("getInfo", DEV).getMessage());
        assertEquals(0, info.getInt("sta"));
        assertEquals(5, info.getInt("openTime"));
        assertEquals(1, info.getInt("ctrType"));
        assertEquals(26, info.getInt("wig"));
        assertEquals(1, info.getInt("regNum"));
        assertEquals(LibDevModel.MAX_CARDS, info.getInt("maxNum"));
        assertEquals(LibDevModel.VERSION, info.getInt("devVer"));
        assertOk(exec("clearData", DEV));
        assertEquals(0, new JSONObject(exec("getInfo", DEV).getMessage()).getInt("regNum"));
        assertResult(PluginResult.Status.ERROR, "" + LibDevModel.NOT_IN_RANGE, exec("getInfo", NOT_IN_RANGE));
    }

    @Test
    public void initDevResetsAndSetsTheSectorKeyExceptForTypes2And13() throws Exception {
        assertOk(exec("addCard", DEV + ",\"C1\""));
        // Initialising clears the card added just before, which the next line confirms with regNum
        // 0.
        assertResult(PluginResult.Status.OK, "0", exec("initDev", DEV + ",\"20261212120000\",1,\"FFFFFFFFFFFF\",1"));
        assertEquals(0, new JSONObject(exec("getInfo", DEV).getMessage()).getInt("regNum"));
        // Sector 99 is outside the sixteen sectors the library accepts, so its BAD_SECTOR code is
        // expected as the error.
        assertResult(PluginResult.Status.ERROR, "" + LibDevModel.BAD_SECTOR,
                exec("initDev", DEV + ",\"20261212120000\",99,\"FFFFFFFFFFFF\",1"));
        // The time must be fourteen digits; a time written with separators is expected to fail
        // with BAD_TIME.
        assertResult(PluginResult.Status.ERROR, "" + LibDevModel.BAD_TIME,
                exec("initDev", DEV + ",\"2026-12-12 12:00\",1,\"FFFFFFFFFFFF\",1"));
        LibDevModel.putInRange("SN2", "CC:DD", 2, "key2");
        // SN2 has type 2, so the same out-of-range sector 99 is expected to give 0 here, meaning
        // the sector-key step is not run for this type.
        assertResult(PluginResult.Status.OK, "0", exec("initDev", "\"SN2\",\"CC:DD\",2,\"key2\",\"20261212120000\",99,\"FF\",1"));
    }

    @Test
    public void chgPwdNeedsTheOldPassword() {
        // The first change moves the password from the default to 654321, so the default is wrong
        // on the next call.
        assertResult(PluginResult.Status.OK, "0", exec("chgPwd", DEV + ",\"" + LibDevModel.DEFAULT_PASSWORD + "\",\"654321\""));
        assertResult(PluginResult.Status.ERROR, "" + LibDevModel.WRONG_PASSWORD,
                exec("chgPwd", DEV + ",\"" + LibDevModel.DEFAULT_PASSWORD + "\",\"111111\""));
        assertResult(PluginResult.Status.OK, "0", exec("chgPwd", DEV + ",\"654321\",\"111111\""));
    }

    @Test
    public void timeWifiAndCardModeJobs() {
        assertOk(exec("chgTime", DEV + ",\"20261212120000\""));
        assertOk(exec("setWifi", DEV + ",\"10.0.0.2\",8080,\"ap\",\"secret\""));
        for (int mode : new int[]{1, -1, 2, -2}) assertOk(exec("chgCardMode", DEV + "," + mode));
        // Only the four modes looped over above are expected to be accepted; 3 is rejected with
        // the code the plugin itself reports.
        assertResult(PluginResult.Status.ERROR, "-201", exec("chgCardMode", DEV + ",3"));
        // The range check comes before the time check, so the bad time "x" still gives
        // NOT_IN_RANGE.
        assertResult(PluginResult.Status.ERROR, "" + LibDevModel.NOT_IN_RANGE, exec("chgTime", NOT_IN_RANGE + ",\"x\""));
    }

    @Test
    public void initBoothTurnsBluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // The first call is expected to fail while Bluetooth is off but to switch the shadow
        // adapter on, so the second call succeeds.
        assertResult(PluginResult.Status.ERROR, "-101", exec("initBooth", ""));
        assertTrue(adapter.isEnabled());
        assertResult(PluginResult.Status.OK, "0", exec("initBooth", ""));
    }

    @Test
    public void apkDownloadThenInstall() throws Exception {
        // Before any download there is nothing to install, and -1 is expected.
        assertResult(PluginResult.Status.ERROR, "-1", exec("apkInstall", ""));
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] apk = "not really an apk".getBytes();
        server.createContext("/app.apk", x -> {
            x.sendResponseHeaders(200, apk.length);
            x.getResponseBody().write(apk);
            x.close();
        });
        server.start();
        try {
            String url = "\"http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk\"";
            assertResult(PluginResult.Status.OK, "0", exec("apkDownload", url));
        } finally {
            // Stopped in finally so the server is shut down even when the assertion fails.
            server.stop(0);
        }
        // The download is expected to be saved as zonepark.apk in the app's files directory,
        // holding exactly the bytes that were served.
        File file = new File(activity.getFilesDir(), "zonepark.apk");
        assertEquals("not really an apk", new String(Files.readAllBytes(file.toPath())));
        assertOk(exec("apkInstall", ""));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The file is expected to be handed to the installer through the app's FileProvider as a
        // content URI, not as a file path.
        assertEquals("content://belneno.app.fileprovider/files/zonepark.apk", intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void apkDownloadFailsWhereNothingListens() throws Exception {
        int port;
        // Binding to port 0 and closing the socket at once gives a port that very likely has no
        // listener, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertResult(PluginResult.Status.ERROR, "-1", exec("apkDownload", "\"http://127.0.0.1:" + port + "/app.apk\""));
    }

    @Test
    public void unknownActionsAndBadArguments() {
        // An action the plugin does not know is expected to give -200.
        assertResult(PluginResult.Status.ERROR, "-200", exec("fly", DEV));
        // openDoor given only a serial, without the other three arguments, is expected to fail
        // with -202.
        assertResult(PluginResult.Status.ERROR, "-202", exec("openDoor", "\"SN1\""));
        // A string where setCfg expects a number fails with the same -202 as missing arguments.
        assertResult(PluginResult.Status.ERROR, "-202", exec("setCfg", DEV + ",\"x\",5,1"));
    }
}

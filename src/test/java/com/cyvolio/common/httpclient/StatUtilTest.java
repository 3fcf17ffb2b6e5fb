/*
 * Robolectric tests for StatUtil, run against a test HTTP service started before each test that
 * reports, per app id, the records it has received. A record exists only between init and uninit.
 * putInt adds to a value, coverInt replaces it, and putString collects values into an array.
 * uninit writes an unsent record to the cache folder as <bid>.stat, and the next init loads that
 * file and deletes it. Records go out only on Wi-Fi, and each is sent once.
 */
package com.cyvolio.common.httpclient;

import static com.cyvolio.common.member.XLUserUtilTestHelper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class StatUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StatUtil stat = StatUtil.getInstance();

    @Before
    public void setUp() {
        StandIn.start();
    }

    /** What the stand-in received for an app. */
    private static JsonArray received(String bid) throws Exception {
        // Asks the service what it logged for bid; the JSON array has one element per record sent.
        return JsonParser.parseString(new String(new URL("http://standin.example/statistics?bid=" + bid).openStream()
                .readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray();
    }

    private void wifi(boolean connected) {
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // Registers this NetworkInfo for TYPE_WIFI in Robolectric's connectivity shadow, so the
        // tests can switch between Wi-Fi and no Wi-Fi.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    @Test
    public void recordsAreSavedLoadedAgainAndSentOnWifiOnly() throws Exception {
        // No record exists before init, so the value is dropped and putInt returns false.
        assertFalse(stat.putInt("app-a", "opens", 1));
        assertTrue(stat.init(app, "app-a", "1.0", "PEER"));
        // Adds to the existing count: opens ends at 2 + 3 = 5, without the 1 dropped above.
        stat.putInt("app-a", "opens", 2);
        stat.putInt("app-a", "opens", 3);
        // coverInt overwrites, so size ends at 7.
        stat.coverInt("app-a", "size", 1);
        stat.coverInt("app-a", "size", 7);
        stat.putString("app-a", "pages", "home");
        stat.putString("app-a", "pages", "list");
        stat.uninit("app-a");
        File saved = new File(app.getCacheDir(), "app-a.stat");
        assertTrue(saved.exists());
        assertTrue(stat.init(app, "app-a", "1.0", "PEER"));
        // init has consumed the file, yet the loaded record still holds opens, size and pages, as
        // the sent JSON below shows.
        assertFalse(saved.exists());

        // not on Wi-Fi: nothing is sent and the record is kept
        wifi(false);
        stat.report("app-a");
        stat.asynReport("app-a");
        // Neither the synchronous nor the asynchronous report sent anything while Wi-Fi was down.
        assertEquals(0, received("app-a").size());
        wifi(true);
        stat.asynReport("app-a");
        // asynReport does not finish within the call, so this polls until the one record shows up.
        await(() -> {
            try {
                return received("app-a").size() == 1;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Gson compares JSON objects by their members, so key order does not matter here.
        assertEquals(JsonParser.parseString("{\"version\":\"1.0\",\"peerid\":\"PEER\",\"opens\":5,\"size\":7,\"pages\":[\"home\",\"list\"]}"),
                received("app-a").get(0));
        // a sent record is not saved again
        stat.uninit("app-a");
        assertFalse(saved.exists());
    }

    @Test
    public void reportSendsAtOnce() throws Exception {
        wifi(true);
        assertTrue(stat.init(app, "app-b", "2.0", "PEER"));
        stat.putString("app-b", "page", "home");
        stat.report("app-b");
        // report has sent the record by the time it returns, so there is no waiting here.
        assertEquals("home", received("app-b").get(0).getAsJsonObject().get("page").getAsString());
        // a sent record is not sent again
        stat.report("app-b");
        assertEquals(1, received("app-b").size());
        stat.uninit("app-b");
        // After a send, uninit writes no file.
        assertFalse(new File(app.getCacheDir(), "app-b.stat").exists());
    }
}

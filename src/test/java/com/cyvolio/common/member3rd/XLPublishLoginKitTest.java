/*
 * Robolectric tests that drive the login kit singleton end to end. Login opens the kit's web
 * activity, the page's form is posted over HTTP, and the reply is handed to the page's
 * OauthCallback interface, after which the Got listener holds the code and user. A second path
 * installs apps that declare fetched OAuth actions and lets the user-util SDK answer the request
 * the kit sends to one of them. setUp clears the kit's kept operations and actions by reflection
 * and re-Inits it, so each test starts from the same singleton state. Every helper idles the main
 * looper so that posted callbacks have run before anything is asserted.
 */
package com.cyvolio.common.member3rd;

import static android.os.Looper.getMainLooper;
import static com.cyvolio.common.member.XLUserUtilTestHelper.await;
import static com.cyvolio.common.member.XLUserUtilTestHelper.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import com.cyvolio.common.member.XLOAuthInfo;
import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserUtil;
import com.cyvolio.common.member.XLUserUtilTestHelper;
import com.cyvolio.common.member3rd.XLKBaseType.ActionElement;
import com.cyvolio.common.member3rd.XLKBaseType.UserInfo;
import com.cyvolio.common.member3rd.operation.xlk_web_activity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class XLPublishLoginKitTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same instance is shared by every test in the run, which is why setUp resets its private
     * lists instead of building a new kit.
     */
    private final XLPublishLoginKit kit = XLPublishLoginKit.GetInstance();
    private final XLKBaseType.Identify id = new XLKBaseType.Identify("red-app", "st", "com.example.app.oauth.resp", "", "红钻助手", "1.0");
    private ActivityController<xlk_web_activity> web;
    private ShadowWebView page;

    /** Keeps the code and user of the last callback. */
    static class Got extends XLKOperationListener {
        /**
         * MIN_VALUE means no callback has come yet; the cancel case asserts that it is still
         * there.
         */
        int code = Integer.MIN_VALUE;
        UserInfo user;

        @Override
        public boolean xlkOnLogin(int errorCode, int seq, String desc, UserInfo userInfo, Object data) {
            code = errorCode;
            user = userInfo;
            return true;
        }

        @Override
        public boolean xlkOnLogout(int errorCode, int seq, String desc, Object data) {
            code = errorCode;
            return true;
        }
    }

    /** The kit is a singleton: forget the operations and actions of earlier tests, then Init for this test's app. */
    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // Each of these fields may be a Collection or a Map; for a Map, clearing its values view
        // removes the entries from the map itself.
        for (String name : new String[] {"xlk_tasks", "xlk_action_list"}) {
            Field field = XLPublishLoginKit.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(kit);
            (value instanceof Collection ? (Collection<?>) value : ((java.util.Map<?, ?>) value).values()).clear();
        }
        // Uninit comes first so that Init always runs on an uninitialised kit, and Init must
        // return true for the rest of the test to mean anything.
        kit.Uninit();
        assertTrue(kit.Init(app, "0123456789ABCDEF", id));
        // as on a device, starting an activity that no installed app declares fails
        shadowOf(app).checkActivities(true);
    }

    private Got login() {
        Got got = new Got();
        kit.Login(got, null);
        // Login delivers its result through the main looper, so idling it runs the listener before
        // the caller reads Got.
        shadowOf(getMainLooper()).idle();
        return got;
    }

    private Got logout() {
        Got got = new Got();
        kit.Logout(got, null);
        shadowOf(getMainLooper()).idle();
        return got;
    }

    /** Logs in on the web page that Login opened; returns the listener. */
    private Got openWebLogin() {
        Got got = login();
        // getNextStartedActivity consumes the Intent, so each openWebLogin needs its own Login to
        // have started a new activity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(xlk_web_activity.class.getName(), started.getComponent().getClassName());
        web = Robolectric.buildActivity(xlk_web_activity.class, started).setup();
        // Finds the WebView by the numeric id the activity gives it and keeps its shadow; submit
        // reads the last loaded URL from it and callback reads the JavaScript interface from it.
        page = shadowOf((WebView) web.get().findViewById(0xEFFF0000));
        return got;
    }

    /** Posts the page's form as a user does; returns what the reply page hands to OauthCallback. */
    private String submit(String account, String password) throws Exception {
        // Posts account and password as a form body to the same URL the page loaded; the values
        // are sent unescaped, so callers pass plain characters only.
        HttpURLConnection c = (HttpURLConnection) new URL(page.getLastLoadedUrl()).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("account=" + account + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        // The reply page passes its result to JSON.stringify(...)); the greedy group captures
        // everything up to the last "));" on that line. The first test parses the captured text as
        // JSON.
        Matcher m = Pattern.compile("JSON\\.stringify\\((.*)\\)\\);").matcher(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(m.find());
        return m.group(1);
    }

    private void callback(String result) throws Exception {
        Object js = page.getJavascriptInterface("OauthCallback");
        // The interface object is looked up by name and its callback method is invoked by
        // reflection, as the page's script would call it; setAccessible lets the call through even
        // when the object's class is not public.
        Method method = js.getClass().getMethod("callback", String.class);
        method.setAccessible(true);
        method.invoke(js, result);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void webLoginPutsTheTokenOnTheUserThenLoginAgainAndLogout() throws Exception {
        Got got = openWebLogin();
        // The start URL carries the Identify's app id and state, and it is the address that submit
        // posts to.
        assertEquals("https://login.example/platform?client_id=red-app&state=st&redirect_uri=&grant_type=token&scope=invalid&wap=1",
                page.getLastLoadedUrl());
        String result = submit("blue@example.com", "blue123");
        callback(result);
        assertEquals(0, got.code);
        assertTrue(web.get().isFinishing());
        assertTrue(got.user.xbt_login_state);
        assertEquals(new JSONObject(result).getString("token"), got.user.xbt_oauth.xlk_token);
        assertEquals(7200, got.user.xbt_oauth.xlk_expire);
        assertEquals("st", got.user.xbt_state);
        assertEquals("red-app", got.user.xbt_oauth.xlk_appid);
        // With the user still signed in, a second Login answers 258; after Logout, a second Logout
        // answers 259.
        assertEquals(258, login().code);
        assertEquals(0, logout().code);
        assertFalse(kit.GetUser().xbt_login_state);
        assertEquals(259, logout().code);
    }

    @Test
    public void failedOrCancelledLoginsAndCallsBeforeInit() throws Exception {
        // A wrong password gives 1025 and a result that is not JSON gives 1024, and in both cases
        // the user stays signed out. Each openWebLogin asserts that a new page was started, so
        // each failure must have ended the earlier login.
        Got wrong = openWebLogin();
        callback(submit("blue@example.com", "nope"));
        assertEquals(1025, wrong.code);
        Got notJson = openWebLogin();
        callback("<html>");
        assertEquals(1024, notJson.code);
        assertFalse(kit.GetUser().xbt_login_state);

        // a cancelled login tells nothing; once its page is gone a new Login opens another
        Got cancelled = openWebLogin();
        // check_opt_action gives the value of the pending TT_LOGIN operation that CancleOpreation
        // takes; once the page is destroyed it gives 0.
        kit.CancleOpreation(kit.check_opt_action(XLKBaseType.OPERATIONTYPE.TT_LOGIN));
        assertTrue(web.get().isFinishing());
        // destroy runs the activity's teardown, and idling lets its posted work run before the
        // test checks that the listener was never called.
        web.destroy();
        shadowOf(getMainLooper()).idle();
        assertEquals(Integer.MIN_VALUE, cancelled.code);
        assertEquals(0, kit.check_opt_action(XLKBaseType.OPERATIONTYPE.TT_LOGIN));

        // After Uninit, both calls answer 256 through the listener.
        kit.Uninit();
        assertEquals(256, login().code);
        assertEquals(256, logout().code);
    }

    private void install(String action, ComponentName activity) throws Exception {
        // Registers an activity that answers the action in the default category, so an implicit
        // Intent for it resolves even with checkActivities(true) on.
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void fetchedActionsAreKeptAndTheHighestInstalledAppSignsIn() throws Exception {
        // Init fetches the remote action list in the background and stores it under
        // XLRemoteAction. The test waits until the stored string is non-empty and then Inits
        // again, so the list read afterwards comes from that store.
        await(() -> !app.getSharedPreferences("XLRemoteAction", 0).getString("XLRemoteActionList", "").isEmpty());
        kit.Uninit();
        kit.Init(app, "0123456789ABCDEF", id);
        List<ActionElement> actions = kit.getRemoteActionList();
        // The fetched action is the last of four entries, naming the miner action with priority
        // 500.
        ActionElement fetched = actions.get(actions.size() - 1);
        assertEquals(Arrays.asList(4, "com.cyvolio.publish.miner.oauth.action", "矿机", 500),
                Arrays.asList(actions.size(), fetched.action_name, fetched.action_app, fetched.action_priority));

        install("com.cyvolio.publish.miner.oauth.action", new ComponentName("com.example.miner", "Auth"));
        install("com.cyvolio.publish.kankan.oauth.action", new ComponentName("com.example.kankan", "Auth"));
        // Both apps are installed, yet Login starts exactly one request, for the kankan action,
        // which is the app the test expects to win on priority.
        Got got = login();
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals("com.cyvolio.publish.kankan.oauth.action", request.getAction());
        assertNull(shadowOf(app).getNextStartedActivity());

        // the installed app (the sign-in SDK) signs the user in, authorises and answers
        XLUserUtil util = XLUserUtilTestHelper.init();
        // The SDK side reads the request Intent and returns the asking app's id.
        assertEquals("red-app", util.X3rdInitLoginEnv(app, request, 67, "1.0.0", "P"));
        assertEquals(0, signIn("red@example.com", "red123"));
        XLOAuthInfo[] oauth = {null};
        util.X3rdUserOAuth(new XLOnUserListener() {
            @Override
            public boolean onOAuthCatched(int errorCode, String appkey, XLOAuthInfo info, Object userdata) {
                oauth[0] = info;
                return true;
            }
        }, "red-app", Arrays.asList(1), null);
        await(() -> oauth[0] != null);
        // The answer Intent uses the kit's own action, so the web activity is registered for it
        // here to let the start resolve.
        install(id.xbt_action, new ComponentName(app, xlk_web_activity.class));
        assertEquals(0, util.X3rdRespToRemoteApplication("red-app"));
        Intent answer = shadowOf(app).getNextStartedActivity();
        // the token goes to the asking app alone, not to any app that declares its action
        assertEquals(app.getPackageName(), answer.getPackage());
        // Created from the answer, the web activity hands the token over and finishes at once;
        // idling then delivers the listener call.
        assertTrue(Robolectric.buildActivity(xlk_web_activity.class, answer).create().get().isFinishing());
        shadowOf(getMainLooper()).idle();
        assertEquals(0, got.code);
        assertEquals(oauth[0].oau_token, got.user.xbt_oauth.xlk_token);
        assertTrue(kit.GetUser().xbt_login_state);
    }
}

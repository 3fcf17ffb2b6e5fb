package com.cyvolio.common.member;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.cyvolio.miner.constant.Const;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: XLUserUtil is initialised once per class loader, which Robolectric shares between
 * tests. init() initialises it again for the current test's application and forgets the signed-in
 * user, third-party requests and global listeners (the app's LoginHelper attaches one when it
 * stores a sign-in).
 */
public final class XLUserUtilTestHelper {
    private XLUserUtilTestHelper() {
    }

    public static XLUserUtil init() throws Exception {
        XLUserUtil util = XLUserUtil.getInstance();
        Application app = RuntimeEnvironment.getApplication();
        // Reinitialises only when a new test brings a new Application. Both flags are cleared so
        // the once-per-class-loader state doesn't block Init.
        if (field("mContext").get(util) != app) {
            field("isInit").set(util, false);
            field("isUninit").set(util, false);
            util.Init(app, Const.MINE_APP_BUSSNISS_TYPE, "1.0.0", "0123456789ABCDEF");
        }
        // This state is cleared for every test, even when Init isn't run again.
        util.getCurrentUser().clearUserData();
        ((Map<?, ?>) field("appIdToAction").get(util)).clear();
        ((List<?>) field("listListener").get(util)).clear();
        return util;
    }

    /** Runs the main looper until done, for at most ten seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Ten-second limit. Sleeping lets replies arrive on background threads, and idling the
        // main looper runs the listener callbacks posted there.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no reply in time");
            }
            Thread.sleep(5);
            shadowOf(getMainLooper()).idle();
        }
        // One last idle runs callbacks that were posted after the condition became true.
        shadowOf(getMainLooper()).idle();
    }

    /** Signs an account in with its plain password, as LoginActivity's manual login; returns the error code. */
    public static int signIn(String account, String password) throws InterruptedException {
        // Integer.MIN_VALUE marks "no reply yet". An array lets the anonymous listener write the
        // code.
        final int[] code = {Integer.MIN_VALUE};
        XLUserUtil.getInstance().userLogin(account, false, password, "", "", "", new XLOnUserListener() {
            @Override
            public boolean onUserLogin(int errorCode, XLUserInfo userinfo, Object userdata, String errorDesc) {
                code[0] = errorCode;
                return true;
            }
        }, null);
        await(() -> code[0] != Integer.MIN_VALUE);
        return code[0];
    }

    /** Sets the stand-in's session lifetime (StandIn.reset() puts it back). */
    public static void setSessionLifetime(long seconds) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://standin.example/member/session_lifetime?seconds=" + seconds).openConnection();
        // Reading the body makes sure the request has finished before returning.
        c.getInputStream().readAllBytes();
        c.disconnect();
    }

    private static Field field(String name) throws NoSuchFieldException {
        // Looks only at fields declared on XLUserUtil itself. Renaming one breaks these tests at
        // run time, not at compile time.
        Field field = XLUserUtil.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}

/*
 * Checks where SplashActivity sends the user after its delay, as chosen by the stored preferences.
 * A first start goes to WelcomeActivity. With auto login on and no DCDN type it goes to
 * LoginActivity, and once a type is stored it goes to MainActivity with need_login true. With auto
 * login off it goes to LoginActivity. Preferences persist between route calls within the test, so
 * each step changes only the value it is about.
 */
package com.cyvolio.miner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Shows the splash for its 2.5 seconds and returns where it went. */
    private Intent route() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Idling the main looper for 3 seconds runs the splash's delayed routing, which must have
        // finished the activity by then.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void routesToWelcomeLoginOrHome() {
        PreferenceHelper prefs = PreferenceHelper.getInstance();
        assertEquals(WelcomeActivity.class.getName(), route().getComponent().getClassName());

        prefs.setBoolean(Const.IS_FIRST_START, false);
        prefs.setBoolean(Const.USER_AUTO_LOGIN, true);
        assertEquals(LoginActivity.class.getName(), route().getComponent().getClassName());

        // The red type stays stored for the last step, so turning auto login off alone is what
        // sends the user back to login.
        prefs.setInt(Const.USER_DCDN_TYPE, Const.DCDN_TYPE_RED);
        Intent home = route();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("need_login", false));

        prefs.setBoolean(Const.USER_AUTO_LOGIN, false);
        assertEquals(LoginActivity.class.getName(), route().getComponent().getClassName());
    }
}

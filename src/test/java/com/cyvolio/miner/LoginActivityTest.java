/*
 * Drives LoginActivity under Robolectric through sign-in, the values it stores, automatic sign-in
 * on later starts, and the messages shown for empty, refused and offline attempts. setUp runs
 * StandIn.start() and then XLUserUtilTestHelper.init() before each test. The signIn helper builds
 * a fresh activity, fills both fields and taps the button. assertOpensHome then waits for that
 * activity to finish and checks that it launched MainActivity without asking for another login.
 */
package com.cyvolio.miner;

import static com.cyvolio.common.member.XLUserUtilTestHelper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvolio.common.member.XLUserUtilTestHelper;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.util.LoginHelper;
import com.cyvolio.miner.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        // StandIn is started before the sign-in helper's init, the same order every test class
        // here uses in its set-up.
        StandIn.start();
        XLUserUtilTestHelper.init();
    }

    private static LoginActivity signIn(String account, String password) {
        // setup() takes the activity through create, start and resume so its views exist before
        // the fields are filled; the click fires at once and nothing waits for its network result,
        // so callers must wait themselves.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.textview_login_user_name)).setText(account);
        ((EditText) login.findViewById(R.id.textview_login_user_pwd)).setText(password);
        login.findViewById(R.id.login_ok_layout).performClick();
        return login;
    }

    /** Waits for the home screen to be opened (after sign-in and the white-list queries). */
    private static void assertOpensHome(LoginActivity login) throws InterruptedException {
        // Finishing is the signal that sign-in and the white-list queries are done; the started
        // intent is read only after it.
        await(login::isFinishing);
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The default of true makes a missing extra fail, so the extra must be present and false.
        assertFalse(home.getBooleanExtra("need_login", true));
    }

    @Test
    public void signInFindsTheDcdnTypeThenAutoLoginReusesIt() throws Exception {
        PreferenceHelper prefs = PreferenceHelper.getInstance();
        assertOpensHome(signIn("red@example.com", "red123"));
        // The -9 default matches no type, so a type that was never stored fails the check instead
        // of passing by chance.
        assertEquals(Const.DCDN_TYPE_RED, prefs.getInt(Const.USER_DCDN_TYPE, -9));

        // After a sign-out the next account finds its own type.
        LoginHelper.getInstance().logout(10);
        // The sign-out before this lets blue store its own type in place of the red one kept from
        // the first sign-in.
        assertOpensHome(signIn("blue@example.com", "blue123"));
        assertEquals(Const.DCDN_TYPE_BLUE, prefs.getInt(Const.USER_DCDN_TYPE, -9));
        assertEquals("10001", prefs.getString(Const.USER_ID, null));
        assertEquals("blue@example.com", prefs.getString(Const.USER_ACCOUNT, null));
        // The password itself is kept nowhere in the preferences.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("miner", Context.MODE_PRIVATE)
                .getAll().containsValue("blue123"));

        // A later start signs in by itself with the stored encrypted password.
        XLUserUtilTestHelper.init();
        // No fields are filled here: after init the activity must reach home from the stored
        // account and encrypted password alone.
        assertOpensHome(Robolectric.buildActivity(LoginActivity.class).setup().get());

        // A start without a network signs in by itself on the tap once the network is back.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so the same object can be put back after the offline start.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity offline = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The network returns after setup but before the tap, so the start itself ran offline and
        // only the tap has a network.
        shadowOf(cm).setActiveNetworkInfo(network);
        offline.findViewById(R.id.login_ok_layout).performClick();
        assertOpensHome(offline);
    }

    @Test
    public void emptyFieldsAndRefusedSignInsShowTheirHints() throws Exception {
        // Each empty-field case gets a new activity; the message appears as the field's hint, so
        // the hint text is compared rather than a toast.
        LoginActivity login = signIn("", "blue123");
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.user_account_edit_empty_hint),
                ((EditText) login.findViewById(R.id.textview_login_user_name)).getHint().toString());
        login = signIn("blue@example.com", "");
        assertEquals(app.getString(R.string.user_password_edit_empty_hint),
                ((EditText) login.findViewById(R.id.textview_login_user_pwd)).getHint().toString());

        // Each row holds account, password and expected message; the refusal arrives later, so
        // await polls the latest PopupWindow until it is showing with that text in its tip view.
        String[][] cases = {{"nobody@example.com", "x", app.getString(R.string.user_account_not_exist)},
            {"blue@example.com", "wrong", app.getString(R.string.user_account_passwd_error)}};
        for (String[] c : cases) {
            signIn(c[0], c[1]);
            await(() -> {
                PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                return pop != null && pop.isShowing()
                        && c[2].equals(((TextView) pop.getContentView().findViewById(R.id.tip)).getText().toString());
            });
        }

        signIn("locked@example.com", "locked123");
        // A locked account is reported by a toast, not by the popup used for the two cases above.
        await(() -> ShadowToast.showedToast(app.getString(R.string.user_account_locked)));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        signIn("blue@example.com", "blue123");
        // Read without await, so the offline check must already have shown its toast by the time
        // the click returns.
        assertEquals(app.getString(R.string.network_failed), ShadowToast.getTextOfLatestToast());
    }
}

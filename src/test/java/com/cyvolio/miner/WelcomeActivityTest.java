/*
 * Checks the four-page welcome pager and where its start button leads. readThrough pages through
 * every page, checks the dot indicators, taps start and asserts the screen finishes. The two tests
 * differ only in the IS_FIRST_START preference set before it runs.
 */
package com.cyvolio.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /** Pages to the last page, checking the dots, and taps the start button there. */
    private WelcomeActivity readThrough() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.welcome_viewpage);
        LinearLayout dots = (LinearLayout) welcome.findViewById(R.id.welcome_dot);
        assertEquals(4, pager.getAdapter().getCount());
        for (int page = 0; page < 4; page++) {
            pager.setCurrentItem(page);
            for (int i = 0; i < 4; i++) {
                // Exactly one dot, the one at the current page index, uses the hover drawable. The
                // shadow drawable reports which resource it was created from.
                assertEquals(i == page ? R.drawable.hover_dot : R.drawable.unhover_dot,
                        shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
            }
        }
        welcome.findViewById(R.id.iv_start_miner).performClick();
        assertTrue(welcome.isFinishing());
        return welcome;
    }

    @Test
    public void firstStartEndsOnTheLoginScreen() {
        WelcomeActivity welcome = readThrough();
        // Reading false despite a default of true shows the first run wrote the flag.
        assertFalse(PreferenceHelper.getInstance().getBoolean(Const.IS_FIRST_START, true));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fromSettingsItJustCloses() {
        PreferenceHelper.getInstance().setBoolean(Const.IS_FIRST_START, false);
        // With the flag already false, the start button only finishes the screen and starts
        // nothing.
        assertNull(shadowOf(readThrough()).getNextStartedActivity());
    }
}

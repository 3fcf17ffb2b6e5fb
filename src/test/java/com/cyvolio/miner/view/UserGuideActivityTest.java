/*
 * Checks the user guide screen's title and its three-page pager. A ViewPager keeps only the
 * current page and its neighbours as children, and their child order need not match page order. So
 * each page's title is looked for among all children rather than at one index.
 */
package com.cyvolio.miner.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvolio.miner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserGuideActivityTest {

    @Test
    public void theGuideShowsItsThreePages() {
        UserGuideActivity screen = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
        assertEquals("使用指南", ((TextView) screen.findViewById(R.id.tv_common_title_bar_main)).getText().toString());
        ViewPager pager = (ViewPager) screen.findViewById(R.id.user_guide_viewpage);
        assertEquals(3, pager.getAdapter().getCount());
        String[] titles = {"连接矿机", "绑定矿机", "开始挖矿"};
        for (int page = 0; page < 3; page++) {
            // Passing false turns off smooth scrolling, so the page changes at once.
            pager.setCurrentItem(page, false);
            boolean shown = false;
            for (int i = 0; i < pager.getChildCount(); i++) {
                TextView title = (TextView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
                shown |= title.getText().toString().equals(titles[page]);
            }
            assertTrue(titles[page], shown);
        }
    }
}

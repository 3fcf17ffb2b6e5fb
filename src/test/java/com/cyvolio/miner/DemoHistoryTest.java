/*
 * Robolectric check that the demo_history activity builds and puts exactly one root view, its
 * layout, under the content frame.
 */
package com.cyvolio.miner;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemoHistoryTest {
    @Test
    public void demoScreenOpensWithItsLayout() {
        demo_history screen = Robolectric.buildActivity(demo_history.class).setup().get();
        assertEquals(1, ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount());
    }
}

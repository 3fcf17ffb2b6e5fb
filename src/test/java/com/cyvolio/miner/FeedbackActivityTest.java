/*
 * One Robolectric test submits feedback four times, each time on a fresh FeedbackActivity: with
 * empty content, with a blank contact, with a full form, and with the full form while offline. It
 * checks the hint, the confirm dialog, the toasts and whether the screen finishes.
 */
package com.cyvolio.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    /**
     * Builds a new screen on every call, fills both fields and taps send, so each submission
     * starts fresh.
     */
    private static FeedbackActivity fill(String content, String contact) {
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.et_feedback_content)).setText(content);
        ((EditText) screen.findViewById(R.id.et_feedback_contact)).setText(contact);
        screen.findViewById(R.id.ll_feedback_send).performClick();
        return screen;
    }

    @Test
    public void emptyContentHintsNoContactAsksAndAFullFormIsSentWhenOnline() {
        FeedbackActivity screen = fill("", "a@example.com");
        EditText content = (EditText) screen.findViewById(R.id.et_feedback_content);
        // Empty content turns the hint red (#e36767) and opens no dialog.
        assertEquals(Color.parseColor("#e36767"), content.getCurrentHintTextColor());
        assertEquals("请输入您的意见或建议", content.getHint().toString());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(screen.isFinishing());

        // A contact of a single space counts as missing, so a dialog asks for one. Confirming it
        // still sends the feedback.
        screen = fill("矿机离线", " ");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals(screen.getString(R.string.feedback_reqeust_contact),
                ((TextView) confirm.findViewById(R.id.dlg_content)).getText().toString());
        confirm.findViewById(R.id.dlg_right_btn).performClick();
        assertEquals("感谢您的反馈！", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        screen = fill("矿机离线", "a@example.com");
        // Two toasts in all: one from the blank-contact send and this one. The empty-content
        // attempt showed none.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("感谢您的反馈！", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the full form is refused with the network-failure toast and the
        // screen stays open.
        shadowOf(cm).setActiveNetworkInfo(null);
        screen = fill("矿机离线", "a@example.com");
        assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }
}

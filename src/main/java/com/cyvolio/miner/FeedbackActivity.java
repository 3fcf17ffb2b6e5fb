/*
 * Checks the feedback and contact fields when the send button is tapped, acting on them in order.
 * Empty content marks the content field. An empty contact opens a confirm dialog. Otherwise the
 * keyboard is hidden and the network is checked. When that check passes, or the user picks send
 * anyway in the dialog, a success toast appears and the activity finishes.
 */
package com.cyvolio.miner;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyvolio.miner.app.BaseActivity;
import com.cyvolio.miner.dialog.XLTwoButtonDialog;
import com.cyvolio.miner.util.NetHelper;

public class FeedbackActivity extends BaseActivity {
	private EditText mContentEditText;
	private EditText mContactEditText;
	private String mContent;
	private String mContact;
	private XLTwoButtonDialog mSendConfirm;
	private LinearLayout mLlFeedbackSend;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, and the views, including the inherited
		// mTitleBar, are bound only after it returns.
		setContentView(R.layout.activity_feedback);
		super.onCreate(savedInstanceState);
		bindingUI();
		bindingEvent();
	}
	
	private void bindingUI(){
		mTitleBar.tvTitle.setText(getString(R.string.app_settings_feedback));
		mTitleBar.tvHeaderRight.setVisibility(View.INVISIBLE);
		
		mContentEditText = (EditText) findViewById(R.id.et_feedback_content);
		mContactEditText = (EditText) findViewById(R.id.et_feedback_contact);
		mLlFeedbackSend = (LinearLayout) findViewById(R.id.ll_feedback_send);
	}
	
	private void bindingEvent(){
		mLlFeedbackSend.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Content is not trimmed but the contact is, so content of only spaces counts as
				// present, while a contact of "  " becomes "" and leads to the confirm dialog.
				mContent = mContentEditText.getText().toString();
				mContact = mContactEditText.getText().toString().trim();
				if (TextUtils.isEmpty(mContent)) {
					showContentEmptyTip();
				}else if (TextUtils.isEmpty(mContact)) {
					showConfirmDialog();
				}else {
					hideSoftInput();
					if(!NetHelper.isNetworkAvalable(FeedbackActivity.this)){
						showNetworkFailedTip();
					}else{
						showToast(getString(R.string.feedback_send_succ));
						finish();
					}
				}
			}
		});
	}
	
	private void showContentEmptyTip(){
		// Content is already empty when this runs; the hint is recoloured red so it reads as a
		// warning, and focus moves to the field.
		mContentEditText.setText("");
		mContentEditText.setHintTextColor(Color.parseColor("#e36767"));
		mContentEditText.setHint(R.string.feedback_content_hint);
		mContentEditText.requestFocus();
	}
	
	/*
	 * 收缩软键盘
	 */
	private void hideSoftInput(){
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(mContentEditText.getWindowToken(), 0);
		im.hideSoftInputFromWindow(mContactEditText.getWindowToken(), 0);
	}
	
	private void showNetworkFailedTip(){
		showToast(R.string.network_failed);
	}
	
	/*
	 * 弹出是否继续发送对话框
	 */
	private void showConfirmDialog(){
		// The dialog is built once and reused; title, text and both listeners are set again on
		// every call, and the isShowing check below keeps repeated taps from showing it twice.
		if (mSendConfirm==null) {
			mSendConfirm = new XLTwoButtonDialog(this, 1);
		}
		mSendConfirm.setTitle(R.string.tips);
		mSendConfirm.setContent(getString(R.string.feedback_reqeust_contact));
		mSendConfirm.setRightBtnStr(getString(R.string.feedback_send_button_anyway));
		mSendConfirm.setLeftBtnListener(new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Cancelling puts the cursor in the contact field so it can be filled in.
				mContactEditText.requestFocus();
			}
		});
		mSendConfirm.setRightBtnListener(new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				/*
				 * 这里模拟成功
				 */
				showToast(getString(R.string.feedback_send_succ));
				finish();
				mSendConfirm=null;
			}
		});
		if (!mSendConfirm.isShowing()) {
			mSendConfirm.show();
		}
	}
	
}

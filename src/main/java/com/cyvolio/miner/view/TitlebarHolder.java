/*
 * Holds the views of the common title bar, looked up by fixed ids either from an activity or from
 * a given header view. Each public field is null when the layout lacks that id. Only the activity
 * constructor adds click handling, where both the left container and the right text close the
 * activity. setHeadRightEnabled switches the right text between enabled white and disabled grey.
 */
package com.cyvolio.miner.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvolio.miner.R;
import com.cyvolio.miner.app.BaseActivity;

public class TitlebarHolder {
	
	public LinearLayout llHeaderLeft;
	public ImageView ivHeaderLeft;
	public TextView tvTitle;
	public LinearLayout llHeaderRight;
	public TextView tvHeaderRight;
	private BaseActivity activity;

	public TitlebarHolder(BaseActivity activity) {
		this.activity = activity;
		llHeaderLeft = (LinearLayout) activity.findViewById(R.id.ll_common_title_bar_left);
		ivHeaderLeft = (ImageView) activity.findViewById(R.id.iv_common_title_bar_left);
		tvTitle = (TextView) activity.findViewById(R.id.tv_common_title_bar_main);
		llHeaderRight = (LinearLayout) activity.findViewById(R.id.ll_common_title_bar_right);
		tvHeaderRight = (TextView) activity.findViewById(R.id.tv_common_title_bar_right);
		// Listeners are attached only when the view exists, so layouts without that part of the
		// bar do not fail here.
		if (llHeaderLeft != null) {
			llHeaderLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					activity.finish();
				}

			});
		}
		if (tvHeaderRight != null) {
			tvHeaderRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					activity.finish();
				}

			});
		}
	}
	
	/**
	 * Finds the same views but attaches no listeners, leaving click handling to the caller.
	 */
	public TitlebarHolder(View headerView) {
		llHeaderLeft = (LinearLayout) headerView.findViewById(R.id.ll_common_title_bar_left);
		ivHeaderLeft = (ImageView) headerView.findViewById(R.id.iv_common_title_bar_left);
		tvTitle = (TextView) headerView.findViewById(R.id.tv_common_title_bar_main);
		llHeaderRight = (LinearLayout) headerView.findViewById(R.id.ll_common_title_bar_right);
		tvHeaderRight = (TextView) headerView.findViewById(R.id.tv_common_title_bar_right);
	}

	/**
	 * Needs tvHeaderRight to be present; the colour is read from that view's own resources on each
	 * call.
	 */
	public void setHeadRightEnabled(boolean enable) {
		tvHeaderRight.setEnabled(enable);
		if (enable) {
			tvHeaderRight.setTextColor(tvHeaderRight.getResources().getColor(R.color.white));
		} else {
			tvHeaderRight.setTextColor(tvHeaderRight.getResources().getColor(R.color.grey2));
		}
	}
}

/*
 * Shows four guide pages in a pager, with a row of dots that marks the current page, and closes
 * when the button on the last page is tapped. onCreate reads the first-start flag once, defaulting
 * to true when it was never stored. leave() then clears the flag, opens LoginActivity only when
 * the flag was true at launch, and finishes this screen in every case.
 */
package com.cyvolio.miner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvolio.miner.app.BaseActivity;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.util.PreferenceHelper;
import com.cyvolio.miner.view.UserGuideViewPageAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 欢迎页：首次启动时看完后进入登录，从设置打开时看完即关闭
 */
public class WelcomeActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	private LinearLayout ll_dots;
	private boolean isFirstStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.welcome_dot);
		super.onCreate(savedInstanceState);
		// Read before leave() writes false, so the field keeps the launch-time value that leave()
		// later tests.
		isFirstStart = PreferenceHelper.getInstance().getBoolean(Const.IS_FIRST_START, true);

		LayoutInflater layoutInflater = LayoutInflater.from(this);
		List<View> views = new ArrayList<View>();
		views.add(layoutInflater.inflate(R.layout.welcome_1, null));
		views.add(layoutInflater.inflate(R.layout.welcome_2, null));
		views.add(layoutInflater.inflate(R.layout.welcome_3, null));
		views.add(layoutInflater.inflate(R.layout.welcome_4, null));
		// Index 3 is the fourth page added above, so it must follow the order of the adds if pages
		// are inserted or reordered.
		views.get(3).findViewById(R.id.iv_start_miner).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leave();
			}
		});

		ViewPager viewPager = (ViewPager) findViewById(R.id.welcome_viewpage);
		viewPager.setAdapter(new UserGuideViewPageAdapter(views, this));
		viewPager.setOnPageChangeListener(this);
		ll_dots = (LinearLayout) findViewById(R.id.welcome_dot);
		// Lights the first dot before any swipe, since the listener is only told about later page
		// changes.
		onPageSelected(0);
	}

	private void leave() {
		// The flag is cleared before the branch, but the branch tests the field read at launch, so
		// a first run still goes on to login.
		PreferenceHelper.getInstance().setBoolean(Const.IS_FIRST_START, false);
		if (isFirstStart) {
			startActivity(new Intent(this, LoginActivity.class));
		}
		finish();
	}

	@Override
	public void onPageSelected(int position) {
		// Each child of ll_dots must be an ImageView. The dot whose index equals position is lit
		// and all others are dimmed, so a position beyond the last dot leaves every dot dim.
		for (int i = 0; i < ll_dots.getChildCount(); i++) {
			((ImageView) ll_dots.getChildAt(i)).setImageResource(i == position ? R.drawable.hover_dot : R.drawable.unhover_dot);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}

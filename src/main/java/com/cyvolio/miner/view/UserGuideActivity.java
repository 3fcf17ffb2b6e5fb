/*
 * Shows a three-page user guide in a ViewPager under the shared title bar, with the bar's right
 * item hidden. The pages are inflated from layouts and handed to UserGuideViewPageAdapter. The
 * activity registers itself for page changes but does nothing in those callbacks.
 */
package com.cyvolio.miner.view;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.cyvolio.miner.R;
import com.cyvolio.miner.app.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class UserGuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	private ViewPager viewPager;
	private UserGuideViewPageAdapter userGuideViewPageAdapter;
	private List<View> views;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the base class runs with this activity's
		// views already in place; bindUI then uses the inherited mTitleBar.
		setContentView(R.layout.activity_user_guide);
		super.onCreate(savedInstanceState);
		bindUI();
		initViews();
	}

	private void bindUI() {
		mTitleBar.tvTitle.setText(R.string.app_settings_user_guide);
		// INVISIBLE hides the right item while keeping its layout space.
		mTitleBar.tvHeaderRight.setVisibility(View.INVISIBLE);
	}

	private void initViews() {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		views = new ArrayList<View>();
		// Pages are inflated without a parent, and their order in the list is the order in which
		// they are shown.
		views.add(layoutInflater.inflate(R.layout.user_guide_1, null));
		views.add(layoutInflater.inflate(R.layout.user_guide_2, null));
		views.add(layoutInflater.inflate(R.layout.user_guide_3, null));
		userGuideViewPageAdapter = new UserGuideViewPageAdapter(views, this);
		viewPager = (ViewPager) findViewById(R.id.user_guide_viewpage);
		viewPager.setAdapter(userGuideViewPageAdapter);
		viewPager.setOnPageChangeListener(this);
	}

	/**
	 * The three page-change callbacks are left empty, so paging needs no handling here.
	 */
	@Override
	public void onPageScrollStateChanged(int position) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

}

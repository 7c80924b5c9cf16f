/*
 * Hosts the 60s video screens in fragment_container under a bottom tab bar, where only the
 * download and favourites tabs stay visible. onCreate chooses the first fragment from the
 * TAB_INDEX extra and makes sure the 60s root folder exists. Tab clicks swap fragments and
 * recolour the tab icons and text. currentFragment is shared state: replaceFragment and
 * onChangeCurrentFragment set it, and onStart and onBackPressed hand refresh and back handling to
 * it.
 */
package com.obvarel.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvarel.app.GloableParams;
import com.obvarel.app.R;
import com.obvarel.app.utils.VideoUtils;

import java.io.File;

/**
 * 60s英语主活动
 */
public class Eng60sActivity extends FragmentActivity implements View.OnClickListener, BaseFragment.FragmentListener {
	/**
	 * The fragment now shown in fragment_container; null until onCreate replaces the first one.
	 */
	private BaseFragment currentFragment;

	private LinearLayout llTab1, llTab2, llTab3, llTab4, llTab5;
	private LinearLayout llBottom;
	private TextView tvTab1, tvTab2, tvTab3;
	private ImageView ivTab1, ivTab2, ivTab3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_main2);
		findViews();
		bindListener();

		// TAB_INDEX 1 opens the downloads tab with it highlighted; any other value, or no intent
		// extra, shows the main video fragment.
		if (getIntent() != null && getIntent().getIntExtra("TAB_INDEX", 0) == 1) {
			replaceFragment(new Eng60sDownloadFragment());
			ivTab2.setImageResource(R.drawable.download_60s);
			ivTab3.setImageResource(R.drawable.stars_normal);
			tvTab2.setTextColor(0xff4389e7);
			tvTab3.setTextColor(0xff565457);
		} else {
			replaceFragment(new Eng60sMainFragment());
			llTab1.setBackgroundResource(R.drawable.shape_corner_bg);
		}

		// 创建60s文件夹
		File dirFile = new File(VideoUtils.get60sRootPath());
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
	}

	private void findViews() {
		llBottom = (LinearLayout) findViewById(R.id.ll_bottom);
		llTab1 = (LinearLayout) findViewById(R.id.ll_bottom_tab1);
		llTab2 = (LinearLayout) findViewById(R.id.ll_bottom_tab2);
		llTab3 = (LinearLayout) findViewById(R.id.ll_bottom_tab3);
		llTab4 = (LinearLayout) findViewById(R.id.ll_bottom_tab4);
		llTab5 = (LinearLayout) findViewById(R.id.ll_bottom_tab5);
		// Tabs 1, 4 and 5 are hidden, and bindListener only wires tabs 2 and 3.
		llTab1.setVisibility(View.GONE);
		llTab4.setVisibility(View.GONE);
		llTab5.setVisibility(View.GONE);
		tvTab1 = (TextView) findViewById(R.id.tv_tab_name1);
		tvTab2 = (TextView) findViewById(R.id.tv_tab_name2);
		tvTab3 = (TextView) findViewById(R.id.tv_tab_name3);
		llBottom.setBackgroundResource(R.drawable.foot_bg);

		tvTab1.setText("视频首页");
		tvTab2.setText("我的下载");
		tvTab3.setText("我的收藏");
		// 0xff565457 is the unselected text colour; 0xff4389e7 marks the selected tab.
		tvTab2.setTextColor(0xff565457);
		tvTab3.setTextColor(0xff565457);

		ivTab1 = (ImageView) findViewById(R.id.iv_tab_icon1);
		ivTab2 = (ImageView) findViewById(R.id.iv_tab_icon2);
		ivTab3 = (ImageView) findViewById(R.id.iv_tab_icon3);
		ivTab1.setImageResource(R.drawable.home);
		ivTab2.setImageResource(R.drawable.download);
		ivTab3.setImageResource(R.drawable.stars_normal);
	}

	private void bindListener() {
		llTab2.setOnClickListener(this);
		llTab3.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// frag stays null when the click picks no fragment, and replaceFragment then does nothing.
		BaseFragment frag = null;
		switch (v.getId()) {
		case R.id.ll_bottom_tab2:
			frag = new Eng60sDownloadFragment();
			ivTab2.setImageResource(R.drawable.download_60s);
			ivTab3.setImageResource(R.drawable.stars_normal);
			tvTab2.setTextColor(0xff4389e7);
			tvTab3.setTextColor(0xff565457);
			break;
		case R.id.ll_bottom_tab3:
			// Favourites need a login; with no loginInfo the login screen opens and the shown
			// fragment and tab styles stay as they were.
			if (GloableParams.loginInfo == null) {
				startActivity(new Intent(Eng60sActivity.this, LoginActivity.class));
				break;
			}
			frag = new Eng60sFavoritFragment();
			ivTab2.setImageResource(R.drawable.download);
			ivTab3.setImageResource(R.drawable.hot_class_icon);
			tvTab2.setTextColor(0xff565457);
			tvTab3.setTextColor(0xff4389e7);
			break;
		}
		replaceFragment(frag);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (currentFragment != null) {
			// The shown fragment reloads each time the activity starts again, for example after
			// returning from LoginActivity.
			currentFragment.refreshData();
		}
	}

	@Override
	public void onBackPressed() {
		// If the fragment consumes Back, both tabs are reset to unselected; otherwise the default
		// Back runs.
		if (currentFragment != null && currentFragment.catchBackPressed()) {
			tvTab2.setTextColor(0xff565457);
			tvTab3.setTextColor(0xff565457);

			ivTab2.setImageResource(R.drawable.download);
			ivTab3.setImageResource(R.drawable.stars_normal);
		} else {
			super.onBackPressed();
		}
	}

	private void replaceFragment(BaseFragment frag) {
		if (frag != null) {
			// Set before commit, which only schedules the replace, so the fragment may not be
			// attached yet when this returns.
			currentFragment = frag;
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction trans = manager.beginTransaction();
			trans.replace(R.id.fragment_container, frag);
			trans.commit();
		}
	}

	@Override
	public void onChangeCurrentFragment(BaseFragment newfragment) {
		// Lets a fragment report a new current fragment so onStart and onBackPressed reach the one
		// being shown.
		this.currentFragment = newfragment;
	}

}

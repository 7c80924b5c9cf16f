/*
 * Hosts the spoken-practice fragments above a bottom bar. It opens with SpokenMainFragment, and
 * the download and favorites tabs swap in their fragments and recolor icons and text to mark the
 * chosen tab. currentFragment follows the shown fragment, whether it was set by replaceFragment or
 * reported by a fragment through onChangeCurrentFragment. That fragment gets refreshData on each
 * onStart and the first chance to consume a back press.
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
 * 口语播放主要界面
 *
 */
public class SpokenActivity extends FragmentActivity implements
		View.OnClickListener, BaseFragment.FragmentListener {

	private LinearLayout llBottom;// 底部导航栏
	private LinearLayout llTab1;// 口语首页
	private LinearLayout llTab2;// 我的下载
	private LinearLayout llTab3;// 我的收藏
	private LinearLayout llTab4;
	private LinearLayout llTab5;
	private ImageView ivTab1;// 图标一
	private ImageView ivTab2;// 图标二
	private ImageView ivTab3;// 图标三
	private TextView tvTab1;// 文本一
	private TextView tvTab2;// 文本二
	private TextView tvTab3;// 文本三

	private BaseFragment currentFragment;// 当前使用的fragment

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_main2);
		findViews();
		bindListener();
		// 设置默认的首页fragment
		replaceFragment(new SpokenMainFragment());
		llTab1.setBackgroundResource(R.drawable.shape_corner_bg);

		// Creates the directory and any missing parents when it is absent.
		File dirFile = new File(VideoUtils.getEpiRootPath());
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
	}

	/**
	 * 初始化控件
	 */
	private void findViews() {
		llBottom = (LinearLayout) findViewById(R.id.ll_bottom);
		llTab1 = (LinearLayout) findViewById(R.id.ll_bottom_tab1);
		llTab2 = (LinearLayout) findViewById(R.id.ll_bottom_tab2);
		llTab3 = (LinearLayout) findViewById(R.id.ll_bottom_tab3);
		llTab4 = (LinearLayout) findViewById(R.id.ll_bottom_tab4);
		llTab5 = (LinearLayout) findViewById(R.id.ll_bottom_tab5);

		// Only tabs two and three stay visible. A click on tab one's listener falls to the default
		// case, which leaves the fragment unchanged.
		llTab1.setVisibility(View.GONE);
		llTab4.setVisibility(View.GONE);
		llTab5.setVisibility(View.GONE);

		tvTab1 = (TextView) findViewById(R.id.tv_tab_name1);
		tvTab2 = (TextView) findViewById(R.id.tv_tab_name2);
		tvTab3 = (TextView) findViewById(R.id.tv_tab_name3);

		llBottom.setBackgroundResource(R.drawable.foot_bg);
		tvTab1.setText("口语首页");
		tvTab2.setText("我的下载");
		tvTab3.setText("我的收藏");
		// The opaque grey used for unselected tabs; 0xFF8E2B4F in onClick marks the selected one.
		tvTab2.setTextColor(0xFF565457);// 我的下载文本颜色
		tvTab3.setTextColor(0xFF565457);// 我的收藏文本颜色
		ivTab1 = (ImageView) findViewById(R.id.iv_tab_icon1);
		ivTab2 = (ImageView) findViewById(R.id.iv_tab_icon2);
		ivTab3 = (ImageView) findViewById(R.id.iv_tab_icon3);

		ivTab1.setImageResource(R.drawable.home);
		ivTab2.setImageResource(R.drawable.download);// 正常下载图标
		ivTab3.setImageResource(R.drawable.stars_normal);// 正常收藏图标
	}

	/**
	 * 绑定Listener
	 */
	private void bindListener() {
		llTab1.setOnClickListener(this);
		llTab2.setOnClickListener(this);
		llTab3.setOnClickListener(this);

	}

	@Override
	public void onStart() {
		super.onStart();
		// Null until replaceFragment or onChangeCurrentFragment sets it.
		if (currentFragment != null) {
			currentFragment.refreshData();
		}
	}

	@Override
	public void onClick(View view) {
		// Stays null for tab one and when login is missing. replaceFragment ignores null, so the
		// shown fragment and the tab look both stay as they were.
		BaseFragment frag = null;
		switch (view.getId()) {
		case R.id.ll_bottom_tab2:
			frag = new SpokenDownloadFragment();
			ivTab2.setImageResource(R.drawable.download_spoken);
			ivTab3.setImageResource(R.drawable.stars_normal);
			tvTab2.setTextColor(0xFF8E2B4F);// 我的下载文本颜色
			tvTab3.setTextColor(0xFF565457);// 我的收藏文本颜色
			break;
		case R.id.ll_bottom_tab3:
			// Without login info, LoginActivity opens and the favorites tab is not selected.
			if (GloableParams.loginInfo == null) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			} else {
				frag = new SpokenFavoritFragment();
				ivTab2.setImageResource(R.drawable.download);
				ivTab3.setImageResource(R.drawable.stars_spoken);
				tvTab2.setTextColor(0xFF565457);// 我的下载文本颜色
				tvTab3.setTextColor(0xFF8E2B4F);// 我的收藏文本颜色
			}

			break;
		default:
			break;
		}
		replaceFragment(frag);
	}

	@Override
	public void onBackPressed() {
		if (currentFragment != null) {
			// When the fragment consumes the press, both tabs go back to their normal look and the
			// activity stays open; otherwise the default back handling runs.
			if (currentFragment.catchBackPressed()) {
				tvTab2.setTextColor(0xFF565457);// 我的下载文本颜色
				tvTab3.setTextColor(0xFF565457);// 我的收藏文本颜色
				ivTab2.setImageResource(R.drawable.download);// 正常下载图标
				ivTab3.setImageResource(R.drawable.stars_normal);// 正常收藏图标
				return;
			}
		}

		super.onBackPressed();
	}

	/**
	 * 替换fragment
	 * 
	 * @param frag
	 */
	private void replaceFragment(BaseFragment frag) {

		if (frag != null) {
			currentFragment = frag;
			FragmentManager manager = getSupportFragmentManager();
			// 开启事务
			FragmentTransaction trans = manager.beginTransaction();
			trans.replace(R.id.fragment_container, frag);
			// commit schedules the replace on the main thread; it does not run at once.
			trans.commit();
		}
	}

	@Override
	public void onChangeCurrentFragment(BaseFragment newfragment) {
		// Lets a fragment report a fragment it swapped in itself, so refreshData and back presses
		// reach the one actually shown.
		currentFragment = newfragment;
	}

}

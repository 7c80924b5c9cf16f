/*
 * Hosts a fragment container and a bottom bar in which only tabs 2 and 3 are shown and clickable,
 * starting on EnglishFcdFragment. Tab 2 shows EnglishFcdDownloadFragment; tab 3 shows
 * EnglishFcdCollectionFragment when logged in and opens LoginActivity otherwise. Each switch
 * clears the back stack and recolours both tabs. Back presses go first to currentFragment, which
 * fragments can replace through onChangeCurrentFragment.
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

import com.obvarel.app.NcApplication;
import com.obvarel.app.R;

public class EnglishFcdActivity extends FragmentActivity implements
		View.OnClickListener, BaseFragment.FragmentListener {

	private LinearLayout llBottom, llTab1, llTab2, llTab3, llTab4, llTab5;
	private TextView tvTab2, tvTab3;
	private ImageView ivTab2, ivTab3;
	private BaseFragment currentFragment;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_main2);
		findViews();
		bindListener();
		replaceFragment(new EnglishFcdFragment());
	}

	private void findViews() {
		llBottom = (LinearLayout) findViewById(R.id.ll_bottom);
		llTab1 = (LinearLayout) findViewById(R.id.ll_bottom_tab1);
		llTab2 = (LinearLayout) findViewById(R.id.ll_bottom_tab2);
		llTab3 = (LinearLayout) findViewById(R.id.ll_bottom_tab3);
		llTab4 = (LinearLayout) findViewById(R.id.ll_bottom_tab4);
		llTab5 = (LinearLayout) findViewById(R.id.ll_bottom_tab5);
		// INVISIBLE keeps the space of tabs 1 and 4, while GONE removes tab 5 from the layout.
		llTab1.setVisibility(View.INVISIBLE);
		llTab4.setVisibility(View.INVISIBLE);
		llTab5.setVisibility(View.GONE);

		tvTab2 = (TextView) findViewById(R.id.tv_tab_name2);
		tvTab3 = (TextView) findViewById(R.id.tv_tab_name3);

		llBottom.setBackgroundResource(R.drawable.foot_bg);

		tvTab2.setTextColor(0xff000000);
		tvTab3.setTextColor(0xff000000);

		tvTab2.setText("非常下载");
		tvTab3.setText("我的收藏");

		ivTab2 = (ImageView) findViewById(R.id.iv_tab_icon2);
		ivTab3 = (ImageView) findViewById(R.id.iv_tab_icon3);

		ivTab2.setImageResource(R.drawable.download_uncheck_efcd);
		ivTab3.setImageResource(R.drawable.stars_normal);
	}

	private void bindListener() {

		llTab2.setOnClickListener(this);
		llTab3.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		BaseFragment frag = null;
		switch (v.getId()) {
		case R.id.ll_bottom_tab2:
			// Clearing the back stack stops back from returning to fragments opened under the
			// other tab.
			clearBackStack();
			ivTab2.setImageResource(R.drawable.download_check_efcd);
			tvTab2.setTextColor(0xff88d050);
			ivTab3.setImageResource(R.drawable.stars_normal);
			tvTab3.setTextColor(0xff000000);
			frag = new EnglishFcdDownloadFragment();
			break;
		case R.id.ll_bottom_tab3:
			clearBackStack();
			ivTab2.setImageResource(R.drawable.download_uncheck_efcd);
			tvTab2.setTextColor(0xff000000);
			ivTab3.setImageResource(R.drawable.stars_green);
			tvTab3.setTextColor(0xff88d050);
			// When not logged in, frag stays null, so replaceFragment does nothing though tab 3 is
			// highlighted.
			if (!NcApplication.isLogin()) {
				// 跳到登录页面
				intent = new Intent(EnglishFcdActivity.this,
						LoginActivity.class);
				startActivity(intent);
			} else {
				frag = new EnglishFcdCollectionFragment();
			}
			break;
		default:
			break;
		}
		replaceFragment(frag);
	}

	/**
	 * 清空Fragment回退栈
	 */
	private void clearBackStack() {
		getSupportFragmentManager().popBackStack(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	// 捕获后退键事件
	@Override
	public void onBackPressed() {
		// A true return means the fragment handled back; both tabs then get their unselected look,
		// otherwise default back handling runs.
		if (currentFragment == null || !currentFragment.catchBackPressed()) {
			super.onBackPressed();
		} else {
			tvTab2.setTextColor(0xff000000);
			tvTab3.setTextColor(0xff000000);

			ivTab2.setImageResource(R.drawable.download);
			ivTab3.setImageResource(R.drawable.stars_normal);
		}
	}

	private void replaceFragment(BaseFragment frag) {
		if (frag != null) {
			// Tracked so onBackPressed can offer back to this fragment.
			currentFragment = frag;
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction trans = manager.beginTransaction();
			// The transaction is not added to the back stack, so back does not undo this
			// replacement.
			trans.replace(R.id.fragment_container, frag);
			trans.commit();
		}
	}

	@Override
	public void onChangeCurrentFragment(BaseFragment newfragment) {
		currentFragment = newfragment;
	}

	/**
	 * Lets fragments hide the bottom bar completely (GONE) or show it.
	 */
	public void isShowBottom(Boolean b) {
		if (b) {
			llBottom.setVisibility(View.VISIBLE);
		} else {
			llBottom.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 200) {
			switch (requestCode) {
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}

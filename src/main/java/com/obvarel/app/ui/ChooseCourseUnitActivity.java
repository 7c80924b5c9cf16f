/*
 * Hosts the course-selection area: a bottom bar of four visible tabs swaps fragments into the
 * fragment container, starting with the hot course tab. The cart and order tabs need a logged-in
 * user; without one they open LoginActivity for a result, and onActivityResult shows the requested
 * page once login reports success. The activity tracks the current fragment, both from its own
 * swaps and from BaseFragment's listener callback, so a back press can go to that fragment first.
 * A handler registered through setHandler receives any returned data as message 69.
 */
package com.obvarel.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvarel.app.GloableParams;
import com.obvarel.app.R;

public class ChooseCourseUnitActivity extends FragmentActivity implements View.OnClickListener,
		ISetHandler,BaseFragment.FragmentListener {
	private LinearLayout llBottom, llTab1, llTab2, llTab3, llTab4, llTab5;
	private TextView tvTab1, tvTab2, tvTab3, tvTab4;
	private ImageView ivTab1, ivTab2, ivTab3, ivTab4;
	private Handler addHandler;
	private BaseFragment currentFragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_main);
		findViews();
		bindListener();
		replaceFragment(new HotClassFragment());
	}

	@Override
	public void setHandler(Handler handler) {
		addHandler = handler;
	}

	private void findViews() {
		llBottom = (LinearLayout) findViewById(R.id.ll_bottom);
		llTab1 = (LinearLayout) findViewById(R.id.ll_bottom_tab1);
		llTab2 = (LinearLayout) findViewById(R.id.ll_bottom_tab2);
		llTab3 = (LinearLayout) findViewById(R.id.ll_bottom_tab3);
		llTab4 = (LinearLayout) findViewById(R.id.ll_bottom_tab4);
		llTab5 = (LinearLayout) findViewById(R.id.ll_bottom_tab5);
		// Only four tabs are used here, so the fifth is hidden.
		llTab5.setVisibility(View.GONE);

		tvTab1 = (TextView) findViewById(R.id.tv_tab_name1);
		tvTab2 = (TextView) findViewById(R.id.tv_tab_name2);
		tvTab3 = (TextView) findViewById(R.id.tv_tab_name3);
		tvTab4 = (TextView) findViewById(R.id.tv_tab_name4);
		llBottom.setBackgroundResource(R.drawable.foot_bg);
		tvTab1.setText("热门课程");
		tvTab2.setText("课程分类");
		tvTab3.setText("购物车");
		tvTab4.setText("我的订单");
		ivTab1 = (ImageView) findViewById(R.id.iv_tab_icon1);
		ivTab2 = (ImageView) findViewById(R.id.iv_tab_icon2);
		ivTab3 = (ImageView) findViewById(R.id.iv_tab_icon3);
		ivTab4 = (ImageView) findViewById(R.id.iv_tab_icon4);
		// Resets every tab to its idle look, then marks the first tab as selected to match the
		// initial HotClassFragment.
		initBottomStatus();
		ivTab1.setImageResource(R.drawable.hot_class_icon);
		tvTab1.setTextColor(0xff4389e8);
	}

	/**
	 * The idle look is black text and each tab's normal icon; onClick calls this before
	 * highlighting the tapped tab in blue.
	 */
	private void initBottomStatus() {
		tvTab1.setTextColor(0xff000000);
		tvTab2.setTextColor(0xff000000);
		tvTab3.setTextColor(0xff000000);
		tvTab4.setTextColor(0xff000000);
		ivTab1.setImageResource(R.drawable.stars_normal);
		ivTab2.setImageResource(R.drawable.classes_sort_icon);
		ivTab3.setImageResource(R.drawable.shoopping);
		ivTab4.setImageResource(R.drawable.my_order);
	}

	private void bindListener() {
		llTab1.setOnClickListener(this);
		llTab2
				.setOnClickListener(this);
		llTab3.setOnClickListener(this);
		llTab4.setOnClickListener(this);
	}

	/**
	 * Holds the fragment opened after login in onActivityResult; onClick uses its own local frag
	 * instead.
	 */
	private BaseFragment frag;

	@Override
	public void onClick(View v) {
		BaseFragment frag = null;
		llTab1.setBackgroundResource(0);
		llTab2.setBackgroundResource(0);
		llTab3.setBackgroundResource(0);
		llTab4.setBackgroundResource(0);
		switch (v.getId()) {
		case R.id.ll_bottom_tab1:// 点击热门课程
			// Each tab first pops the whole back stack, so the new tab page starts with an empty
			// history.
			clearBackStack();
			initBottomStatus();
			ivTab1.setImageResource(R.drawable.hot_class_icon);
			tvTab1.setTextColor(0xff4389e8);
			frag = new HotClassFragment();
			break;
		case R.id.ll_bottom_tab2:// 点击课程分类
			clearBackStack();
			initBottomStatus();
			ivTab2.setImageResource(R.drawable.course_current);
			tvTab2.setTextColor(0xff4389e8);
			frag = new CourseSortFragment();

			break;
		case R.id.ll_bottom_tab3: // 点击购物车
			clearBackStack();
			initBottomStatus();
			ivTab3.setImageResource(R.drawable.shopping_check);
			tvTab3.setTextColor(0xff4389e8);
			// Without login info, frag stays null, so replaceFragment does nothing and the current
			// page stays until the login result arrives with request code 2.
			if (GloableParams.loginInfo == null) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivityForResult(intent, 2);
			} else {
				frag = new ShoppingCarFragment();
			}

			break;
		case R.id.ll_bottom_tab4:// 点击我的订单
			clearBackStack();

			initBottomStatus();
			ivTab4.setImageResource(R.drawable.myorder_check);
			tvTab4.setTextColor(0xff4389e8);
			if (GloableParams.loginInfo == null) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivityForResult(intent, 3);
			} else {
				frag = new MyOrderFragment();
			}
			break;
		default:
			break;
		}
		// A null frag, from an unmatched id or a pending login, leaves the container untouched.
		replaceFragment(frag);
	}

	private void clearBackStack() {
		getSupportFragmentManager().popBackStack(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returned data goes to the registered handler before the result codes are checked.
		if (data != null && addHandler != null) {
			Message msg = Message.obtain();
			msg.what = 69;
			msg.obj = data;
			addHandler.sendMessage(msg);
		}

		// 登录成功后打开对应页面
		if (resultCode == 200) {
			switch (requestCode) {
			case 2:
				frag = new ShoppingCarFragment();
				replaceFragment(frag);
				break;
			case 3:
				frag = new MyOrderFragment();
				replaceFragment(frag);
				break;

			}
		}

		// Result 300 is passed on to this activity's own caller, and this screen closes.
		if (resultCode == 300) {
			setResult(300);
			finish();
			System.out.println("选课报班页退出....");
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void replaceFragment(BaseFragment frag) {
		if (frag != null) {
			this.currentFragment = frag;
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container, frag);
			// A state-loss commit lets the swap go through even if the activity's state has
			// already been saved.
			fragmentTransaction.commitAllowingStateLoss();
		}
	}
	
	public void setBottomHidden(){
		llBottom.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		if (currentFragment != null && currentFragment.catchBackPressed())
			return;
		// With an empty back stack, back opens MainActivity with CLEAR_TOP, which removes
		// activities above an existing MainActivity, and reports 300 to this activity's caller.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			Intent intent = new Intent(getApplicationContext(),MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			setResult(300);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onChangeCurrentFragment(BaseFragment newfragment) {
		currentFragment = newfragment;
	}
}

/*
 * Hosts the bottom-tab navigation. Each of five tabs clears the back stack, highlights itself and
 * swaps a BaseFragment into the fragment container. Two tabs need a logged-in user: without
 * GloableParams.loginInfo they start LoginActivity with request code 1 or 2, and onActivityResult
 * opens the matching fragment when the result is 200. Back presses go first to the current
 * fragment, then to the back stack, and finally to a two-press exit run by the internal handler.
 * Fragments can register a Handler through setHandler to receive activity results.
 */
package com.obvarel.app.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;

import com.obvarel.app.GloableParams;
import com.obvarel.app.R;
import com.obvarel.app.utils.PromptManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 主页面,点击底部按钮后可切换页面
 * 
 */
public class MainActivity extends FragmentActivity implements
		View.OnClickListener, ISetHandler, BaseFragment.FragmentListener {

	private LinearLayout llTab1, llTab2, llTab3, llTab4, llTab5,
			llBottom;

	private BaseFragment currentFragment;

	/**
	 * Set by a fragment through setHandler; onActivityResult forwards any result Intent to it as
	 * message 69.
	 */
	private Handler addHandler;

	private static final int MSG_EXIT = 1;

	private static final int MSG_EXIT_WAIT = 2;

	/**
	 * Window in milliseconds in which a second back press exits.
	 */
	private static final long EXIT_DELAY_TIME = 2000;

	/**
	 * Read once from the launching Intent. "1" opens MyCourseFragment with tab 2 highlighted;
	 * "update" keeps the home tab and also runs the update check; null or anything else shows the
	 * home tab.
	 */
	private String tag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = getIntent().getStringExtra("TAG");
		showHomePage();
	}

	/**
	 * Umeng 版本更新
	 */
	private void checkVersion() {
		UmengUpdateAgent.setUpdateOnlyWifi(false); //非Wi-Fi环境下也进行更新提醒
		UmengUpdateAgent.setUpdateAutoPopup(true); //有更新时自动弹出提示
		UmengUpdateAgent.update(this); //检测更新
	}

	private void showHomePage() {
		setContentView(R.layout.fragment_main);
		findViews();
		bindListener();
		if (StringUtils.isNotBlank(tag) && tag.equals("1")) {
			replaceFragment(new MyCourseFragment());
			llTab2.setBackgroundResource(R.drawable.shape_maintab_bg);
		} else{
			replaceFragment(new HomeFragment());
			llTab1.setBackgroundResource(R.drawable.shape_maintab_bg);
		}
		if("update".equals(tag)){
			checkVersion();
		}
	}

	@Override
	public void setHandler(Handler handler) {
		addHandler = handler;
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_EXIT:// 退出APP
				// The first press shows a hint and posts MSG_EXIT_WAIT delayed by EXIT_DELAY_TIME.
				// A second press while that message is pending kills each process in the list
				// returned by getRunningAppProcesses. For example, presses 1.5 s apart exit, while
				// presses 2.5 s apart just show the hint again.
				if (handler.hasMessages(MSG_EXIT_WAIT)) {
					ActivityManager am = (ActivityManager) MainActivity.this
							.getSystemService(Context.ACTIVITY_SERVICE);
					List<ActivityManager.RunningAppProcessInfo> list = am
							.getRunningAppProcesses();
					for (ActivityManager.RunningAppProcessInfo app : list) {
						android.os.Process.killProcess(app.pid);
					}
				} else {
					PromptManager.showToast(getApplicationContext(), "再按一次返回键要退出了哦~！");
					handler.sendEmptyMessageDelayed(MSG_EXIT_WAIT,
							EXIT_DELAY_TIME);
				}
				break;
			case 7:
				if (msg != null) {
					PromptManager.showToast(getApplicationContext(),
							R.string.server_exeception);
				}
				break;
			default:
				break;
			}
		};
	};

	private void findViews() {
		llTab1 = (LinearLayout) findViewById(R.id.ll_bottom_tab1);
		llTab2 = (LinearLayout) findViewById(R.id.ll_bottom_tab2);
		llTab3 = (LinearLayout) findViewById(R.id.ll_bottom_tab3);
		llTab4 = (LinearLayout) findViewById(R.id.ll_bottom_tab4);
		llTab5 = (LinearLayout) findViewById(R.id.ll_bottom_tab5);
		llBottom = (LinearLayout) findViewById(R.id.ll_bottom);
	}

	private void bindListener() {
		llTab1.setOnClickListener(this);
		llTab2.setOnClickListener(this);
		llTab3.setOnClickListener(this);
		llTab4.setOnClickListener(this);
		llTab5.setOnClickListener(this);
	}

	/**
	 * Target of the latest tab tap. It stays null for a login-gated tab when no one is logged in,
	 * so replaceFragment does nothing and the shown fragment remains.
	 */
	private BaseFragment frag;

	@Override
	public void onClick(View v) {
		frag = null;
		llTab1.setBackgroundResource(0);
		llTab2.setBackgroundResource(0);
		llTab3.setBackgroundResource(0);
		llTab4.setBackgroundResource(0);
		llTab5.setBackgroundResource(0);
		// All five tabs are reset before the tapped one is highlighted, so one tab at a time shows
		// the selected background.
		v.setBackgroundResource(R.drawable.shape_maintab_bg);
		switch (v.getId()) {
		case R.id.ll_bottom_tab1:
			clearBackStack();
			frag = new HomeFragment();
			break;
		case R.id.ll_bottom_tab2:
			clearBackStack();
			if (GloableParams.loginInfo == null) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivityForResult(intent, 1);
			} else {
				frag = new MyNewChannelFragment();
			}
			break;
		case R.id.ll_bottom_tab3:
			clearBackStack();
			if (GloableParams.loginInfo == null) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivityForResult(intent, 2);
			} else {
				frag = new ShoppingCarFragment();
			}
			break;
		case R.id.ll_bottom_tab4:
			clearBackStack();
			frag = new SearchCourseFragment();
			break;
		case R.id.ll_bottom_tab5:
			clearBackStack();
			frag = new MoreFragment();
			break;
		}
		replaceFragment(frag);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result that carries data is forwarded to the registered fragment handler, whatever
		// the request and result codes.
		if (data != null && addHandler != null) {
			Message msg = Message.obtain();
			msg.what = 69;
			msg.obj = data;
			addHandler.sendMessage(msg);
		}

		if (resultCode == 200) {
			switch (requestCode) {
			case 1:
				frag = new MyNewChannelFragment();
				replaceFragment(frag);
				break;
			case 2:
				frag = new ShoppingCarFragment();
				replaceFragment(frag);
				break;
			}
		}

		// Result 300 closes this activity.
		if(resultCode == 300){
			this.finish();
			System.out.println("首页退出....");
		}
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 显示其他的Fragment
	 */
	public void replaceFragment(BaseFragment frag) {
		// Null is ignored. commitAllowingStateLoss lets the swap go through even after state has
		// been saved, as can happen when it runs from onActivityResult.
		if (frag != null) {
			currentFragment = frag;
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction trans = manager.beginTransaction();
			trans.replace(R.id.fragment_container, frag);
			trans.commitAllowingStateLoss();
		}
	}

	@Override
	public void onBackPressed() {
		// A fragment that returns true from catchBackPressed consumes the press. Otherwise
		// back-stack entries are popped before the exit logic runs.
		if (currentFragment != null && currentFragment.catchBackPressed()) {
		} else {
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				handler.sendEmptyMessage(MSG_EXIT); // 判断是否要关闭APP
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Called by fragments through FragmentListener so that back presses reach the fragment now
	 * showing.
	 */
	public void onChangeCurrentFragment(BaseFragment newfragment) {
		currentFragment = newfragment;
	}

	private void clearBackStack() {
		// Passing null with POP_BACK_STACK_INCLUSIVE pops every entry, so each tab switch starts
		// from an empty stack.
		getSupportFragmentManager().popBackStack(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
}

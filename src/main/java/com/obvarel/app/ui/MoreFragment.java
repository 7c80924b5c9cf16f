/*
 * Builds the "more" settings tab. The layout's rows and its single login/logout button all send
 * clicks to onClick, which can swap a child fragment into fragment_container, start LoginActivity,
 * log out, or run an update check. initBtn sets the button label from NcApplication.isLogin(). It
 * runs both when the view is built and in onStart, so the label is correct again after the user
 * comes back from LoginActivity. The update check shows a progress dialog, and the update
 * listener's callback closes it.
 */
package com.obvarel.app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obvarel.app.NcApplication;
import com.obvarel.app.R;
import com.obvarel.app.utils.PromptManager;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class MoreFragment extends BaseFragment {

	private RelativeLayout rl_recommend_app;
	private RelativeLayout rl_set_city;
	private RelativeLayout rl_about_us;
	private View view;
	private RelativeLayout rl_check_update;
	private Button btn_login_logout;
	private RelativeLayout rl_feed_back;

	/**
	 * The call order matters: findView needs the inflated views, and both initBtn and setListener
	 * use the fields that findView fills.
	 */
	@Override
	public void initContentViews(ViewGroup view_content) {
		setTitle(R.drawable.more_title);
		setTitleBg(R.drawable.top_bg);
		iv_base_back.setVisibility(View.GONE);
		// With a non-null root, View.inflate attaches the layout to view_content and returns that
		// root, so the later findViewById calls search inside the container.
		view = View.inflate(getActivity(), R.layout.fragment_more,
				view_content);
		findView();
		initBtn();
		setListener();
	}

	/**
	 * Only the label changes here; onClick reads the login state again itself, so a click does the
	 * right thing even if the label is stale.
	 */
	private void initBtn(){
		if(NcApplication.isLogin()){
			btn_login_logout.setText("注销");
		}else{
			btn_login_logout.setText("登录");
		}
	}
	
	private void setListener() {
		rl_recommend_app.setOnClickListener(this);
		rl_set_city.setOnClickListener(this);
		rl_about_us.setOnClickListener(this);
		rl_check_update.setOnClickListener(this);
		rl_feed_back.setOnClickListener(this);
		btn_login_logout.setOnClickListener(this);
	}

	private void findView() {
		rl_recommend_app = (RelativeLayout) view
				.findViewById(R.id.rl_recommend_app);
		rl_set_city = (RelativeLayout) view.findViewById(R.id.rl_set_city);
		rl_about_us = (RelativeLayout) view.findViewById(R.id.rl_about_us);
		rl_check_update = (RelativeLayout) view
				.findViewById(R.id.rl_check_update);
		rl_feed_back = (RelativeLayout) view.findViewById(R.id.rl_feed_back);
		btn_login_logout = (Button) view.findViewById(R.id.btn_login_logout);
	}

	@Override
	public void onClick(View v) {
		BaseFragment fragment;
		switch (v.getId()) {
		// The bottom tab bar is hidden before the city list is shown; no branch in this class
		// makes it visible again.
		case R.id.rl_set_city:
			((LinearLayout) getActivity().findViewById(R.id.ll_bottom))
					.setVisibility(View.GONE);
			fragment = new CityListFragment();
			changeFragment(fragment, R.id.fragment_container, true);
			break;
		case R.id.rl_recommend_app:
			fragment = new RecommendAppFragment();
			changeFragment(fragment, R.id.fragment_container, true);
			break;
		case R.id.rl_about_us:
			fragment = new AboutUsFragment();
			changeFragment(fragment, R.id.fragment_container, true);
			break;
		case R.id.rl_check_update:
			checkVersion();
			break;
		// Feedback needs a signed-in user; otherwise the login screen opens and no fragment is
		// swapped.
		case R.id.rl_feed_back:
			
			if(NcApplication.isLogin()){
				fragment = new FeedBackFragment();
				changeFragment(fragment, R.id.fragment_container, true);
			}else{
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.btn_login_logout:
			if(NcApplication.isLogin()){//注销
				logOut();
			}else{//登录
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
			break;

		default:
			break;
		}
		// Runs for every id, including the ones handled above, so BaseFragment's own click
		// handling still sees each view.
		super.onClick(v);
	}

	/**
	 * initBtn runs right after logout so the button switches to the login label without waiting
	 * for onStart.
	 */
	private void logOut() {
		NcApplication.logout();
		initBtn();
		PromptManager.showToast(getActivity(), "注销成功！");
	}

	private void checkVersion() {
		final ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
				"", "正在检查版本...", true, true);
		// Lets the check run on any network and turns off the library's automatic popup, so the
		// listener below decides what to show for each status.
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.update(getActivity());
		progressDialog.show();
		
		
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,  
                    UpdateResponse updateInfo) {  
				// The user may have cancelled the wait and left this tab: nothing to show then.
				if (getActivity() == null) return;
                switch (updateStatus) {  
                case 0: // has update  
                	progressDialog.dismiss(); 
                    UmengUpdateAgent.showUpdateDialog(getActivity(), updateInfo);  
                    break;  
                case 1: // has no update  
                	progressDialog.dismiss();
                    Toast.makeText(getActivity(), "已经是最新版本！", Toast.LENGTH_SHORT)  
                            .show();  
                    break;  
                case 3: // time out  
                	progressDialog.dismiss();
                    Toast.makeText(getActivity(), "连接超时,请重试！", Toast.LENGTH_SHORT)  
                            .show();  
                    break;
                }}});
	}
	
	@Override
	public void onStart() {
		initBtn();
		super.onStart();
	}
}

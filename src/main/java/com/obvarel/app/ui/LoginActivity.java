package com.obvarel.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;

import com.obvarel.app.GloableParams;
import com.obvarel.app.R;

/**
 * 登录页面，承载 LoginFragment。
 * LoginFragment sets result 200 and finishes on a login. Registration (RegistActivity, started by
 * LoginFragment) logs the new user in and comes back here; then this activity also returns 200.
 */
public class LoginActivity extends FragmentActivity {

	private LinearLayout llBottom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The main screen layout provides fragment_container; its bottom bar is hidden here.
		setContentView(R.layout.fragment_main);
		findViews();
		replaceFragment(new LoginFragment());
	}

	private void findViews() {
		llBottom = (LinearLayout) findViewById(R.id.ll_bottom);
		llBottom.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 注册成功后已自动登录，直接返回登录成功
		if (GloableParams.loginInfo != null) {
			setResult(200);
			finish();
		}
	}

	private void replaceFragment(Fragment frag) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.fragment_container, frag);
		transaction.commit();
	}

}

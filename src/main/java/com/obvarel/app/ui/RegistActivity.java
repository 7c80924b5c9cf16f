/*
 * Hosts the registration screen: it uses the fragment_main layout, hides that layout's bottom bar,
 * and puts a new RegistFragment into fragment_container on creation.
 */
package com.obvarel.app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;

import com.obvarel.app.R;

public class RegistActivity extends FragmentActivity {
	
	private LinearLayout llBottom;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_main);
		findViews();
		bindListener();
		replaceFragment(new RegistFragment());
	}
	
	private void findViews() {
		// ll_bottom lives in fragment_main, so this must follow setContentView.
		llBottom = (LinearLayout) findViewById(R.id.ll_bottom);
		llBottom.setVisibility(View.GONE);
	}

	private void bindListener() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private void replaceFragment(Fragment frag){
		if(frag != null){
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// replace removes any fragment already in the container, and no back-stack entry is
			// added.
			transaction.replace(R.id.fragment_container, frag);
			transaction.commit();
		}
	}
	

}

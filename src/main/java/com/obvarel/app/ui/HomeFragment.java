/*
 * Home screen that starts loading the city list as soon as it is built, and routes each tile tap
 * to another screen. The city list arrives on the handler with code 1 and is stored in
 * GloableParams.cityInfo for other screens to read. Server errors are logged (code 7) or shown as
 * a toast (code 8).
 */
package com.obvarel.app.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvarel.app.GloableParams;
import com.obvarel.app.R;
import com.obvarel.app.engine.CampusEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.PromptManager;
import com.obvarel.app.utils.SpUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Title: HomeFragment
 * </p>
 * <p>
 * Description: 应用程序主界面
 * </p>
 * 
 */
public class HomeFragment extends BaseFragment {

	private LinearLayout ll_to_search;
	private ImageView iv_to_choose_course, iv_to_campus_search,
			iv_to_spoken_coming, iv_to_english_fcd, iv_to_sixty_english;
	private Intent intent;
	private View view;

	@Override
	public void initContentViews(ViewGroup parent) {
		// The home layout has no title bar.
		isShowTitle(false);
		view = View.inflate(getActivity(),
				R.layout.activity_home, parent);
		// Requested before the views are looked up; the result is stored globally by the handler,
		// not kept in this fragment.
		getCitys();
		initView();
		setListenner();
	}

	private void getCitys() {
		new CampusEngine(getActivity()).getAllCity(this.handler);
	}

	private void setListenner() {
		ll_to_search.setOnClickListener(this);
		iv_to_choose_course.setOnClickListener(this);
		iv_to_campus_search.setOnClickListener(this);
		iv_to_spoken_coming.setOnClickListener(this);
		iv_to_english_fcd.setOnClickListener(this);
		iv_to_sixty_english.setOnClickListener(this);
	}

	private void initView() {
		ll_to_search = (LinearLayout) view.findViewById(R.id.ll_to_search);
		iv_to_choose_course = (ImageView) view
				.findViewById(R.id.iv_to_choose_course);
		iv_to_campus_search = (ImageView) view
				.findViewById(R.id.iv_to_campus_search);
		iv_to_spoken_coming = (ImageView) view
				.findViewById(R.id.iv_to_spoken_coming);
		iv_to_english_fcd = (ImageView) view
				.findViewById(R.id.iv_to_english_fcd);
		iv_to_sixty_english = (ImageView) view
				.findViewById(R.id.iv_to_sixty_english);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ll_to_search:
			// Search reuses the host activity's fourth bottom tab by simulating a click, so the
			// host layout must contain ll_bottom_tab4.
			LinearLayout ll = (LinearLayout)getActivity().findViewById(R.id.ll_bottom_tab4);
			ll.performClick();
			break;
		case R.id.iv_to_choose_course:

			intent = new Intent(getActivity(), ChooseCourseUnitActivity.class);
			// Started for a result with request code 0.
			startActivityForResult(intent, 0);
			break;

		case R.id.iv_to_campus_search:
			intent = new Intent(getActivity(), CampusQueryFragment.class);
			startActivity(intent);
			break;

		case R.id.iv_to_spoken_coming:
			intent = new Intent(getActivity(), SpokenActivity.class);
			startActivity(intent);
			break;
			
		case R.id.iv_to_english_fcd:
			// The splash screen is shown only on the first visit
			String tag = SpUtils.getString("fcd_tag", "");
			// Any non-blank stored value counts as already seen; the marker is saved before the
			// splash is launched, so it is shown only once.
			if (StringUtils.isBlank(tag)) {
				SpUtils.putString("fcd_tag", "tag");
				intent = new Intent(getActivity(), FcdSplash.class);
			} else {
				intent = new Intent(getActivity(), EnglishFcdActivity.class);
			}
			startActivity(intent);
			break;

		case R.id.iv_to_sixty_english:
			intent = new Intent(getActivity(), Eng60sActivity.class);
			startActivity(intent);
			break;

		}

	}
	
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Each code 1 message replaces the whole global list with the raw List in msg.obj.
				GloableParams.cityInfo = (List) msg.obj;
				break;
			case 7:
				if (msg != null) {
					CommonErrorException exception = (CommonErrorException) msg.obj;
					if (exception != null) {
						LogUtil.info(getClass(), exception.getDesString());
					}
				}
				break;
			case 8:
				if (msg != null) {
					PromptManager.showToast(getActivity(),
							R.string.server_exeception);
				}
				break;
			}
		}

	};



}

/*
 * Shows hot search keywords as tags in 20 fixed slots and opens a result screen for a tapped tag
 * or a typed keyword. initContentViews sets the title and city button, inflates and finds the
 * views, creates the ShakeListener, registers listeners, starts the looping shake hint and hides
 * all tags. A shake or a tap on the shake image asks SearchEngine for hot keys and, when the
 * network check passes, shows a waiting overlay. Replies reach handler by code: 7 and 8 clear the
 * overlay and log or toast, while 12 and 13 clear it and place the keys with showResult. The city
 * button opens a city list, and onStop stops the shake listener.
 */
package com.obvarel.app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvarel.app.R;
import com.obvarel.app.content.ClassInfo;
import com.obvarel.app.db.CityInfo;
import com.obvarel.app.db.HotKey;
import com.obvarel.app.engine.SearchEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.serivce.ShakeListener;
import com.obvarel.app.utils.CommonUtils;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.NetUtil;
import com.obvarel.app.utils.PromptManager;
import com.obvarel.app.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang3.StringUtils;

/**
 * 微课-摇一摇搜课
 * 
 */
@SuppressLint("HandlerLeak") 
public class SearchCourseFragment extends BaseFragment {
	
	private EditText et_search_key;
	private TextView[] tvSchools;
	
	private ImageView iv_shake;
	private LinearLayout ll_yao_bg;
	
	private String CourseSort_URL = "http://app.courses.example/server/server/search/filter";
	
	private View view;
	
	private List<ClassInfo> courseList;
	
	private ScheduledExecutorService scheduledExecutorService;
	private ShakeListener shakeListener;
	
	@Override
	public void initContentViews(ViewGroup container) {
		setTitle(R.drawable.search_classes);
		//显示城市
		btn_city.setVisibility(View.VISIBLE);
		//返回
		if (getActivity() instanceof MainActivity) {
			iv_base_back.setVisibility(View.GONE);
		}
		String cityName = SpUtils.getString("current_city_name", "");
		// A blank stored city name leaves the button's text as the layout set it.
		if(StringUtils.isNotBlank(cityName)){
			btn_city.setText(cityName);
		}
		view = View.inflate(getActivity(), R.layout.fragment_search_course, container);
		findView();
		
		// shakeListener must exist before setListenenr, which registers the shake callback on it.
		shakeListener = new ShakeListener(getActivity());
		
		setListenenr();
		
		initShakPic(iv_shake);
		
		// All 20 tags start hidden; only a hot-key reply reveals any of them.
		initView();
	}

	private void initView() {
		for (int i = 0; i < tvSchools.length; i++) {
			tvSchools[i].setVisibility(View.GONE);
		}
	}
	
	protected void showResult(List<HotKey> hotKeys) {
		// indexList starts as slots 0 to 19 and each pick is removed, so no two keys share a
		// TextView.
		List<Integer> indexList = new ArrayList<Integer>();
		for(int i=0;i<20;i++){
			indexList.add(i);
		}
		Random ran = new Random();
		for(HotKey key:hotKeys){
			int nextInt = ran.nextInt(indexList.size());
			int index = indexList.get(nextInt);
			TextView tv = tvSchools[index];
			tv.setVisibility(View.VISIBLE);
			String hotKey = key.SubSubCatNameName;
			// Names over five chars show their first five plus '...', while the tag keeps the full
			// name used for the search.
			if(hotKey.length() > 5){
				hotKey = hotKey.substring(0, 5) + "...";
			}
			tv.setText(hotKey);
			tv.setTag(key.SubSubCatNameName);
			// The background follows nextInt, the position in the shrinking list, not the slot.
			// With 20 left, nextInt 7 gives slot 7 and background 7 % 5 = 2; slot 7 is then
			// removed, so a later nextInt 7 gives slot 8 with the same background.
			tv.setBackgroundResource(tagBackgrounds[nextInt%tagBackgrounds.length]);
			indexList.remove(nextInt);
		}
		
	}

	/**
	 * Five tag backgrounds, picked by modulo in showResult.
	 */
	private int[] tagBackgrounds = {R.drawable.shape_corner_school_black,R.drawable.shape_corner_school_blue,
			R.drawable.shape_corner_school_dgreen,R.drawable.shape_corner_school_green,
			R.drawable.shape_corner_school_orange};

	/**这里是处理图片的*/  
    private void initShakPic(final ImageView iv){  
        Animation shakeAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_anim);
        iv.startAnimation(shakeAnim);
        shakeAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				 // When the shake hint ends, the same Animation, still carrying this listener,
				 // restarts 5 s later through handler, so it repeats with a 5 s pause.
				 handler.postDelayed(new Runnable(){
					 @Override
					 public void run() {
						 iv.startAnimation(animation);
					 }
				 },5000);//五秒后播动画
			}
		});
    }  
    
	private void setListenenr() {
		for (int i = 0; i < tvSchools.length; i++) {
			
			// Each tag searches by its tag value, the full hot-key name set in showResult.
			tvSchools[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					goSearchResult((String) v.getTag());
				}
			});
		}
		iv_shake.setOnClickListener(this);
		btn_city.setOnClickListener(this);
		
		shakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
			
			@Override
			public void onShake() {
				initView();
				LogUtil.info(SearchCourseFragment.class, "摇一摇~~~~~~~~~~~~~~~");
				// The hot-key request is sent whatever the network check says; only the waiting
				// overlay is skipped when the check fails.
				new SearchEngine(getActivity()).getHotKeys(handler);;
				if(NetUtil.checkNetWork(getActivity())) {
					doWaitingAnim();
				} 
			}
		}); 
		
		et_search_key.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
					// ENTER sends both down and up events; acting only on ACTION_DOWN gives one
					// search per press.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
			            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			            if (imm.isActive()) {
			                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			            }
			            String content = et_search_key.getText().toString().trim();
						if(StringUtils.isNotBlank(content)){
							goSearchResult(content);
						}else{
							PromptManager.showToast(getActivity(), "关键字不可以为空哦~~");
						}
			        }
					break;

				default:
					break;
				}
				// Returning false lets the key event go on to the EditText's normal handling.
				return false;
			}
		});
		
	}
	
	/**
	 * 进入查询结果界面
	 */
	private void goSearchResult(String content){
		SearchResultFragment fragment = new SearchResultFragment();
		Bundle bundle = new Bundle();
		// The keyword travels to SearchResultFragment under the "content" argument key.
		bundle.putString("content", content);
		fragment.setArguments(bundle);
		changeFragment(fragment, R.id.fragment_container, true);
	}
	
	protected void doWaitingAnim() {
		// The overlay and the wait animation replace the shake hint on iv_shake until a handler
		// reply clears them.
		ll_yao_bg.setVisibility(View.VISIBLE);
		Animation waitAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.wait_anim);
		iv_shake.startAnimation(waitAnim);
	}

	private String[] getCityNames(List<CityInfo> cityList) {
		List<String> nameList = new ArrayList<String>();
		for(CityInfo info:cityList){
			nameList.add(info.CityName);
		}
		return nameList.toArray(new String[]{});
	}
	
	public void findView() {
		// Slot i holds tv_school_(i+1); initView, setListenenr and showResult index all 20, so
		// each must be found in the layout.
		tvSchools = new TextView[20];
		tvSchools[0] = (TextView) view.findViewById(R.id.tv_school_1);
		tvSchools[1] = (TextView) view.findViewById(R.id.tv_school_2);
		tvSchools[2] = (TextView) view.findViewById(R.id.tv_school_3);
		tvSchools[3] = (TextView) view.findViewById(R.id.tv_school_4);
		tvSchools[4] = (TextView) view.findViewById(R.id.tv_school_5);
		tvSchools[5] = (TextView) view.findViewById(R.id.tv_school_6);
		tvSchools[6] = (TextView) view.findViewById(R.id.tv_school_7);
		tvSchools[7] = (TextView) view.findViewById(R.id.tv_school_8);
		tvSchools[8] = (TextView) view.findViewById(R.id.tv_school_9);
		tvSchools[9] = (TextView) view.findViewById(R.id.tv_school_10);
		tvSchools[10] = (TextView) view.findViewById(R.id.tv_school_11);
		tvSchools[11] = (TextView) view.findViewById(R.id.tv_school_12);
		tvSchools[12] = (TextView) view.findViewById(R.id.tv_school_13);
		tvSchools[13] = (TextView) view.findViewById(R.id.tv_school_14);
		tvSchools[14] = (TextView) view.findViewById(R.id.tv_school_15);
		tvSchools[15] = (TextView) view.findViewById(R.id.tv_school_16);
		tvSchools[16] = (TextView) view.findViewById(R.id.tv_school_17);
		tvSchools[17] = (TextView) view.findViewById(R.id.tv_school_18);
		tvSchools[18] = (TextView) view.findViewById(R.id.tv_school_19);
		tvSchools[19] = (TextView) view.findViewById(R.id.tv_school_20);		
		iv_shake = (ImageView) view.findViewById(R.id.iv_shake);
		et_search_key = (EditText) view.findViewById(R.id.et_search_key);
		ll_yao_bg = (LinearLayout) view.findViewById(R.id.ll_yao_bg);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_shake:
			// Repeated quick taps are dropped before any request is made.
			if (CommonUtils.isFastDoubleClick()) {   
	        	return;
	        } 
			new SearchEngine(getActivity()).getHotKeys(handler);
			if(NetUtil.checkNetWork(getActivity())) {
				doWaitingAnim();
			}
			break;
		case R.id.btn_city:
			// The city button pops the back stack, hides the host's bottom bar and opens
			// CityListFragment with flag search_select_city.
			getFragmentManager().popBackStack();
			//去掉底端导航栏
			LinearLayout llBottom = (LinearLayout) getActivity().findViewById(R.id.ll_bottom);
			llBottom.setVisibility(View.GONE);
			
			CityListFragment cityListFragment = new CityListFragment();
			Bundle bundle = new Bundle();
			bundle.putString("flag", "search_select_city");
			cityListFragment.setArguments(bundle);
			changeFragment(cityListFragment, R.id.fragment_container, true);
			
			break;
		default:
			break;
		}
		super.onClick(v);
	}
	
	private Handler handler = new Handler(){
		private List<HotKey> hotKeys;
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 7://失败
				// On failure or exception the waiting animation stops and its overlay hides, but the
				// tags stay hidden.
				iv_shake.clearAnimation();
				ll_yao_bg.setVisibility(View.GONE);
				if(msg != null){
					CommonErrorException e = (CommonErrorException) msg.obj;
					if(e != null){
						LogUtil.info(getClass(), e.getDesString());
					}
				}
				break;
			case 8://异常
				iv_shake.clearAnimation();
				ll_yao_bg.setVisibility(View.GONE);
				if(msg != null){
					PromptManager.showToast(getActivity(), R.string.server_exeception);
				}
				break;
			// Case 12 saves msg.obj as courseList and, with no break, runs on into case 13, so the
			// same object is also read as the hot-key list.
			case 12:
				courseList = (List<ClassInfo>) msg.obj;
				// 继续执行热词的处理
			case 13:
				// Tags from the last result are hidden before showResult reveals the new ones.
				initView();
				hotKeys = (List<HotKey>) msg.obj;
				iv_shake.clearAnimation();
				ll_yao_bg.setVisibility(View.GONE);
				showResult(hotKeys);
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	public void onStop() {
		// Stopping the ShakeListener ends shake callbacks once the fragment stops; the executor is
		// shut down only if one was assigned.
		if (shakeListener != null) {
			shakeListener.stop();
		}
		if(scheduledExecutorService != null){
			scheduledExecutorService.shutdownNow();
		}
		super.onStop();
	}
	
	
}

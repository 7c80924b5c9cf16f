/*
 * Shows the course categories for the city saved in SpUtils as a list, and routes a tapped
 * category to either a course list or a search result page. initContentViews reads the arguments,
 * builds the view and then calls fillData, which asks CourseEngine for the categories. The engine
 * posts its result back to the handler, which sets the adapter or reports the error. Item clicks
 * and the city button each pop this page off the back stack or push a new fragment into
 * fragment_container.
 */
package com.obvarel.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.obvarel.app.R;
import com.obvarel.app.adapter.CourseSortAdapter;
import com.obvarel.app.db.CityInfo;
import com.obvarel.app.db.CourseCategoryInfo;
import com.obvarel.app.engine.CourseEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.DensityUtil;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.PromptManager;
import com.obvarel.app.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 课程分类列表
 */
public class CourseSortFragment extends BaseFragment implements XListView.IXListViewListener {

	private XListView lv_course_sort;
	private View view;
	public List<CourseCategoryInfo> courseCategoryList;
	private int tag;
	private String hotKey;

	/**
	 * Created without a looper, so it runs on the thread that constructs the fragment; message 4
	 * carries the category list, 7 a CommonErrorException that is only logged, 8 a server failure
	 * shown as a toast, and other codes are ignored.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case 4:{
				// Item clicks index this same list, so it must stay the one the adapter below is
				// built from.
				courseCategoryList = (List<CourseCategoryInfo>) msg.obj;
				lv_course_sort.setAdapter(new CourseSortAdapter(getActivity(), courseCategoryList));
			}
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
					PromptManager.showToast(getActivity(), R.string.server_exeception);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void initContentViews(ViewGroup parent) {
		// Runs first so tag and hotKey are set before any click can read them.
		getData();
		setTitle(R.drawable.title_course_sort);
		btn_city.setVisibility(View.VISIBLE);
		String cityName = SpUtils.getString("current_city_name", "");
		if(StringUtils.isNotBlank(cityName)){
			btn_city.setText(cityName);
		}
		view = View.inflate(getActivity(), R.layout.activity_course_sort, parent);
		lv_course_sort = (XListView) view.findViewById(R.id.lv_course_sort);
		// 15dp is converted to pixels for the screen density.
		lv_course_sort.setDividerHeight(DensityUtil.dip2px(getActivity(), 15));
		// Pull-to-refresh and load-more are both off, which is why onRefresh and onLoadMore are
		// empty.
		lv_course_sort.setPullRefreshEnable(false);
		lv_course_sort.setPullLoadEnable(false);
		setListener();
		fillData();
	}

	private void setListener() {
		btn_city.setOnClickListener(this);
		lv_course_sort.setOnItemClickListener(new CourseListListenner());
	}

	// 获取数据
	private void getData() {
		if (getArguments() != null) {
			tag = getArguments().getInt("tag");
			hotKey = getArguments().getString("content");
		}
	}

	// 加载数据
	private void fillData() {
		
		// A blank city id means no city is chosen yet, so no request is made and the list stays
		// empty.
		final String cityId = SpUtils.getString("current_city_id", "");
		if(StringUtils.isNotBlank(cityId)){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// The runnable runs later from the handler's queue; if the fragment was detached
				// by then, getActivity() would not give a usable context.
				if (!isAdded()) return;
				new CourseEngine(getActivity()).setProgressPrompt("正在加载...").getCourseCategory(handler,cityId);

			}
		});
		}
	}

	class CourseListListenner implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// position 从 1 开始，列表头部占据第 0 项
			final String courseCategoryId = courseCategoryList.get(position - 1).CourseCategoryId+"";
			final String regionId = SpUtils.getString("current_city_id", "");
			// Without a saved city id the click does nothing.
			if(!StringUtils.isBlank(regionId)){
				final String	url = "http://app.example/server/server/course/" + regionId + "/" + courseCategoryId + "/";	
			// tag defaults to 0 when absent; a positive tag sends the category id and hotKey to
			// SearchResultFragment, otherwise the URL built above and the category name go to
			// CourseListFragment.
			if(tag>0){
				// This page is popped before the new one is pushed, so Back skips it.
				getFragmentManager().popBackStack();
				SearchResultFragment fragment = new SearchResultFragment();
				Bundle args = new Bundle();
				args.putString("courseCategoryId", courseCategoryId);
				args.putString("content", hotKey);
				fragment.setArguments(args);
				changeFragment(fragment, R.id.fragment_container, true);
			}else{
		CourseListFragment newFragment = new CourseListFragment();
				Bundle args = new Bundle();
				args.putString("URL", url);
				args.putString("CourseCategoryName", courseCategoryList.get(position - 1).CourseCategoryName);
				newFragment.setArguments(args);
				changeFragment(newFragment, R.id.fragment_container, true);
			}		}
		}
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.btn_city:
			getFragmentManager().popBackStack();
			((LinearLayout) getActivity().findViewById(R.id.ll_bottom)).setVisibility(View.GONE);
			CityListFragment cityListFragment = new CityListFragment();
			Bundle bundle = new Bundle();
			bundle.putString("flag", "classsort_select_city");
			cityListFragment.setArguments(bundle);
			changeFragment(cityListFragment, R.id.fragment_container, true);
			break;
			
		}
		
	}
	
	
	
	/**
	 * Maps each CityInfo to its CityName in list order; an empty list gives an empty array.
	 */
	private String[] getCityNames(List<CityInfo> cityList)
	{
	  List<String> list = new ArrayList<String>();
	  for(CityInfo info:cityList)
	  {
		  list.add(info.CityName);
	  }
	  return list.toArray(new String[0]);
	}
	

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {

	}

}

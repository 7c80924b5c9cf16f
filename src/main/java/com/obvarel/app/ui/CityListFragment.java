/*
 * Lets the user pick the current city. initContentViews reads the flag argument, then CampusEngine
 * requests the city list and posts the result to the handler, which fills the list. Tapping a city
 * stores its id and name in preferences and, depending on flag, pops back and opens the hot
 * course, course sort or search fragment. Leaving the view makes the activity's bottom bar visible
 * again.
 */
package com.obvarel.app.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obvarel.app.R;
import com.obvarel.app.adapter.CityListAdapter;
import com.obvarel.app.db.CityInfo;
import com.obvarel.app.engine.CampusEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.PromptManager;
import com.obvarel.app.utils.SpUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CityListFragment extends BaseFragment{
	private View view;
	private String flag; //选择城市的来源页面标志,以便选择完之后返回该页面
	
	@Override
	public void initContentViews(ViewGroup parent) {
		setTitle(R.drawable.city_list_title);
		setTitleBg(R.drawable.top_bg);
		view = View.inflate(getActivity(), R.layout.fragment_citylist,parent);
		// A missing argument bundle gives an empty flag, so a tap then only saves the city and
		// shows a toast.
		flag = getArguments() == null ? "" : getArguments().getString("flag");
		findView();
		initData();
	}
	
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1: //已有城市信息
				if(msg != null){
					// Replaces the inherited list, which started as the global city list, with the
					// received one before fillData builds the adapter.
					citys = (List<CityInfo>)msg.obj;
				}
				fillData();
				break;
			// Message 7 only logs the error description; message 8 shows a server error toast.
			case 7 :
				if (msg != null) {
					CommonErrorException ce = (CommonErrorException) msg.obj;
					if (ce != null) {
						LogUtil.info(this.getClass(), ce.getDesString());
					}
				}

				break;
			case 8 :
				if (msg != null) {
					PromptManager.showToast(getActivity(), R.string.server_exeception);
				}

				break;
			}
		}
		
	};
	
	protected void fillData() {
		lv_citylist.setAdapter(new CityListAdapter(getActivity(),citys)); 
		lv_citylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CityInfo model= (CityInfo) parent.getItemAtPosition(position);
				// The id is stored as text by appending an empty string.
				SpUtils.putString("current_city_id", model.CityId + "");
				SpUtils.putString("current_city_name",model.CityName);
				PromptManager.showToast(getActivity(), "当前城市修改为：" + model.CityName);
				if(StringUtils.isNotBlank(flag) && flag.equals("hotclass_select_city")){//热门课程
					// Pops the entry that brought this list up, then replaces the container
					// without adding to the back stack, so back does not return to the city list.
					getFragmentManager().popBackStack();
					HotClassFragment fragment = new HotClassFragment();
					changeFragment(fragment, R.id.fragment_container, false);
				}
				if(StringUtils.isNotBlank(flag) && flag.equals("classsort_select_city")){//课程分类
					getFragmentManager().popBackStack();
					CourseSortFragment fragment = new CourseSortFragment();
					changeFragment(fragment, R.id.fragment_container, false);
				}
				if(StringUtils.isNotBlank(flag) && flag.equals("search_select_city")){//搜索
					getFragmentManager().popBackStack();
					SearchCourseFragment fragment = new SearchCourseFragment();
					changeFragment(fragment, R.id.fragment_container, false);
				}
			}
		});
	}
	private void initData() {
		CampusEngine campusEngine = new CampusEngine(getActivity());
		campusEngine.setProgressPrompt("正在加载...").getAllCity(handler);
		//读取当前城市
		String cityName = SpUtils.getString("current_city_name", "");
		String cityId = SpUtils.getString("current_city_id", "");
		//显示当前城市
		if(StringUtils.isNotBlank(cityName) && StringUtils.isNotBlank(cityId)){
			PromptManager.showToast(getActivity(), "当前城市：" + cityName);
		}
	}

	private ListView lv_citylist;
	
	private void findView() {
		lv_citylist = (ListView)view.findViewById(R.id.lv_citylist);
	}
	
	@Override
	public void onDestroyView() {
		((LinearLayout)getActivity().findViewById(R.id.ll_bottom)).setVisibility(View.VISIBLE);
		super.onDestroyView();
	}
}

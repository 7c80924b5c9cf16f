/*
 * Shows a paged course list fetched from the "URL" argument, five courses per page, sorted by one
 * of four sort types. currentIndex is the offset shared by fillData, onLoadMore and the handler:
 * fillData resets it and asks for the first page, onLoadMore advances it before asking for the
 * next page, and error replies step it back. The handler's case 5 either replaces the list and
 * builds a new adapter for the first page, or appends later pages and refreshes the existing
 * adapter. The time and price buttons switch the sort type and reload from the first page. Tapping
 * a course opens CourseInfoFragment with its id.
 */
package com.obvarel.app.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvarel.app.R;
import com.obvarel.app.adapter.CourseListAdapter;
import com.obvarel.app.db.CourseInfo;
import com.obvarel.app.engine.CourseEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.DensityUtil;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.PromptManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示课程列表
 */
public class CourseListFragment extends BaseFragment implements XListView.IXListViewListener{

	private View view;
	private XListView xlv_course_list;
	/**
	 * Every request, the first page and each later page, goes to this address.
	 */
	private String url;//获取课程列表的网络请求数据接口地址，从参数传递得到
	private String courseCategoryName;//课程分类名称
	private CourseListAdapter adapter;//课程列表的适配器
	private int currentIndex = 0;//课程列表的列表起始索引
	/**
	 * Also the end test: a page with fewer than five items turns load-more off.
	 */
	private static final int pageSize = 5;
	private RelativeLayout rl_time_sort;
	private RelativeLayout rl_price_sort;
	private ImageView iv_start_time;
	private ImageView iv_price;
	private TextView tv_course_sort_time;
	private TextView tv_course_sort_price;
	/**
	 * 1 and 2 are the two time orders, and 3 and 4 are the two price orders. Each button toggles
	 * within its own pair, and the value is sent with every request.
	 */
	private int sortType = 1; 
	/**
	 * 课程列表信息
	 */
	private List<CourseInfo> courseList = new ArrayList<CourseInfo>();
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				// For example, a reply of 3 courses is fewer than 5, so pull-load is turned off.
				List<CourseInfo> page = (List<CourseInfo>) msg.obj;
				if(page.size()<pageSize){
					xlv_course_list.setPullLoadEnable(false);
				}
				if(currentIndex == 0){
					// The first page becomes the list object itself, and later pages are appended
					// to it.
					courseList = page;
				}else {
					courseList.addAll(page);
				}
				// The first page gets a new adapter. A later page joins the list the adapter already
				// shows, so the list keeps its scroll position.
				if(currentIndex == 0 || adapter == null){
					adapter = new CourseListAdapter(getActivity(),courseList);
					xlv_course_list.setAdapter(adapter);
				}else {
					adapter.notifyDataSetChanged();
				}
				break;
			case 6:
				PromptManager.showToast(getActivity(), "没有更多的数据了！");
				break;
			case 8:
				// For example, a failed request at offset 10 moves it back to 5; at 0, Math.max
				// keeps it at 0.
				currentIndex = Math.max(0, currentIndex - pageSize);
				if(msg != null){
					PromptManager.showToast(getActivity(),R.string.server_exeception);
				}
				break;
			case 7://服务器返回的数据错误信息
				currentIndex = Math.max(0, currentIndex - pageSize);
				if(msg!=null){
					CommonErrorException exception = (CommonErrorException) msg.obj;
					if(exception!=null){
						LogUtil.info(getClass(), exception.getDesString());
					}
				}
				break;
			default:
				break;
			}
		};
	};
	
	class CourseListListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			//点击进入课程信息页面，传递课程ID
			int CourseId  = (int) parent.getItemIdAtPosition(position);
			
			CourseInfoFragment newFragment = new CourseInfoFragment();
			Bundle args = new Bundle();
			args.putString("CourseId", CourseId+"");
			newFragment.setArguments(args  );
			changeFragment(newFragment , R.id.fragment_container , true);
		}
		
	}
	
	@Override
	public void initContentViews(ViewGroup container) {
		// Both values come from the arguments, so getArguments must not be null.
		url = getArguments().getString("URL");
		courseCategoryName = getArguments().getString("CourseCategoryName");
		setTitle(R.drawable.course_list);
		view = View.inflate(getActivity(), R.layout.activity_course_list, container);
		fingView();
		
		setListener();
		
    	fillData(sortType);//加载默认数据
	}
	
	/**
	 * 事件监听设置
	 */
	private void setListener() {
		xlv_course_list.setXListViewListener(this);
		xlv_course_list.setOnItemClickListener(new CourseListListener());
		xlv_course_list.setXListViewListener(this);
		rl_time_sort.setOnClickListener(this);
		rl_price_sort.setOnClickListener(this);
		// The divider height is 15 dp converted to pixels.
		xlv_course_list.setDividerHeight(DensityUtil.dip2px(getActivity(), 15));
		xlv_course_list.setPullRefreshEnable(false);
		xlv_course_list.setPullLoadEnable(true);
	}

	/**
	 * 组件初始化
	 */
	public void fingView(){
		xlv_course_list = (XListView) view.findViewById(R.id.xlv_course_list);
		
		rl_time_sort = (RelativeLayout) view.findViewById(R.id.rl_time_sort);
		rl_price_sort = (RelativeLayout) view.findViewById(R.id.rl_price_sort);
		iv_start_time = (ImageView) view.findViewById(R.id.iv_start_time);
		iv_price = (ImageView) view.findViewById(R.id.iv_price);
		tv_course_sort_time = (TextView) view.findViewById(R.id.tv_course_sort_time);
		tv_course_sort_price = (TextView) view.findViewById(R.id.tv_course_sort_price);
	}
	
	/**
	 * 给课程列表加载数据（从第一页开始）
	 */
	private void fillData(final int sortType) {
		// Reset first so the incoming page replaces the list rather than appending, and load-more
		// is on again until a short page turns it off.
		currentIndex = 0;
		xlv_course_list.setPullLoadEnable(true);
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				//加载课程信息
				CourseEngine engine = new CourseEngine(getActivity()).setProgressPrompt("正在加载...");
				// The offset is the literal 0, matching the reset of currentIndex above.
				engine.getCourseList(handler, url, sortType, 0, pageSize);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_time_sort:
			// The list is emptied before the reload; the next case 5 then replaces it with the new
			// first page.
			courseList.clear();
			// From 1 a tap gives 2, and from 2, 3 or 4 it gives 1. So switching over from price
			// always starts at 1, with dot3 marking it.
			if(sortType == 1){
				sortType=2;
        		iv_start_time.setImageResource(R.drawable.dot2);
        	}else{
        		sortType = 1;
        		iv_start_time.setImageResource(R.drawable.dot3);
        	}
			// The price button is reset to its unselected look (gray text, dot1 icon) so that only
			// the time button appears selected.
			rl_price_sort.setBackgroundResource(R.drawable.rbtn_circle_bg);
			rl_time_sort.setBackgroundResource(R.drawable.lbtn_circle_bg_blue);
			iv_price.setImageResource(R.drawable.dot1);
			tv_course_sort_price.setTextColor(Color.GRAY);
			tv_course_sort_time.setTextColor(Color.WHITE);
			fillData(sortType);
			break;
		case R.id.rl_price_sort:
			courseList.clear();
			// From 3 a tap gives 4, and from 1, 2 or 4 it gives 3, so switching over from time
			// always starts at 3.
			if(sortType == 3){
				sortType=4;
        		iv_price.setImageResource(R.drawable.dot2);
        	}else{
        		sortType = 3;
        		iv_price.setImageResource(R.drawable.dot3);
        	}
			rl_time_sort.setBackgroundResource(R.drawable.lbtn_circle_bg);
			rl_price_sort.setBackgroundResource(R.drawable.rbtn_circle_bg_blue);
			iv_start_time.setImageResource(R.drawable.dot1);
			tv_course_sort_time.setTextColor(Color.GRAY);
			tv_course_sort_price.setTextColor(Color.WHITE);
			fillData(sortType);
			break;
		default:
			break;
		}
		super.onClick(v);
	}

	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		// The offset moves before the request, e.g. 0 to 5 asks for items 5 to 9. A failed request
		// moves it back (cases 7 and 8), so the next load asks for the same page.
		currentIndex+=pageSize;
		CourseEngine engine = new CourseEngine(getActivity()).setProgressPrompt("正在加载...");
		engine.getCourseList(handler, url, sortType, currentIndex, pageSize);
	}
}

/*
 * Shows paged course search results for a keyword, category and city, with a sort by start time or
 * by price that can be flipped. Setup inflates the layout, wires the listeners and posts the first
 * search. Every search (first load, sort tap, refresh, load more) goes through a SearchEngine that
 * reports back to the shared handler. The handler reads currentPage to decide whether a result
 * page replaces courseList or is added to it, and error messages step currentPage back. Tapping a
 * row opens course details, and the city button reopens the sort fragment with the same keyword.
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
import com.obvarel.app.adapter.SearchCourseResultListAdapter;
import com.obvarel.app.content.ClassInfo;
import com.obvarel.app.content.SearchCourseResultInfo;
import com.obvarel.app.engine.SearchEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.DensityUtil;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.PromptManager;
import com.obvarel.app.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchResultFragment extends BaseFragment implements
		XListView.IXListViewListener {

	/**
	 * Also the threshold for pull-to-load-more: a page with fewer than 10 rows is taken as the
	 * last one.
	 */
	private static int pageSize = 10;
	/**
	 * Static, so all instances of this fragment share it, and the last getData call sets it.
	 */
	private static String hotKey;
	private String cityId;
	private XListView xlv_search_result;
	private List<SearchCourseResultInfo> courseList = new ArrayList<SearchCourseResultInfo>();
	/**
	 * Holds the last page the handler received.
	 */
	private List<SearchCourseResultInfo> tempList;
	private SearchCourseResultListAdapter adapter;
	private RelativeLayout rl_time_sort, rl_price_sort;
	private View view;
	private ImageView iv_start_time,iv_price;
	private TextView tv_course_sort_time,tv_course_sort_price;
	// 1/2: sort by start time, 3/4: sort by price
	private int sortType = 1;
	/**
	 * The 1-based number of the page last requested; the handler checks it to choose between
	 * replacing and appending.
	 */
	private int currentPage = 1;
	private ResultItemListener listener;
	private String courseCategoryId;

	@Override
	public void initContentViews(ViewGroup container) {
		setTitle(R.drawable.search_result_title);
		btn_city.setText("");
		btn_city.setBackgroundResource(R.drawable.selector_icon);
		btn_city.setVisibility(View.VISIBLE);

		view = View.inflate(getActivity(), R.layout.fragment_search_result,
				container);
		findView();
		setListenner();
		getData();
	}

	private void setListenner() {
		rl_time_sort.setOnClickListener(this);
		rl_price_sort.setOnClickListener(this);
		btn_city.setOnClickListener(this);
		xlv_search_result.setXListViewListener(this);
		listener = new ResultItemListener();
		xlv_search_result.setOnItemClickListener(listener);
	}

	private void findView() {
		xlv_search_result = (XListView) view
				.findViewById(R.id.xlv_search_result);
		rl_time_sort = (RelativeLayout) view.findViewById(R.id.rl_time_sort);
		rl_price_sort = (RelativeLayout) view.findViewById(R.id.rl_price_sort);
		iv_start_time = (ImageView) view.findViewById(R.id.iv_start_time);
		iv_price = (ImageView) view.findViewById(R.id.iv_price);
		tv_course_sort_time = (TextView) view.findViewById(R.id.tv_course_sort_time);
		tv_course_sort_price = (TextView) view.findViewById(R.id.tv_course_sort_price);
		xlv_search_result.setDividerHeight(DensityUtil.dip2px(getActivity(),18f));
		// Both pull gestures start off, and load-more is turned on only once a full page arrives.
		xlv_search_result.setPullLoadEnable(false);
		xlv_search_result.setPullRefreshEnable(false);
	}

	private void getData() {
		cityId = SpUtils.getString("current_city_id", "");
		// getArguments must be non-null: the fragment needs a Bundle carrying "courseCategoryId"
		// and "content".
		courseCategoryId = getArguments().getString("courseCategoryId");
		hotKey = getArguments().getString("content");
		// Posting the search to the handler runs it on the main thread after the current setup
		// pass, not inline.
		handler.post(new Runnable() {
			@Override
			public void run() {
				new SearchEngine(getActivity()).setProgressPrompt("正在搜索...")
						.search(handler, currentPage, pageSize, hotKey, cityId,
								sortType, courseCategoryId);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_city:
			// Pops the back stack first, then pushes CourseSortFragment with tag 1 and the current
			// keyword.
			getFragmentManager().popBackStack();
			CourseSortFragment csf = new CourseSortFragment();
			Bundle bdl = new Bundle();
			bdl.putInt("tag", 1);
			bdl.putString("content", hotKey);
			csf.setArguments(bdl);
			changeFragment(csf, R.id.fragment_container, true);
			break;
		case R.id.rl_time_sort:
				// When sortType is already 1, a tap sets it to 2; any other value (2, 3 or 4) goes
				// to 1. For example, 3 becomes 1 and the time icon shows dot2.
				if (sortType == 1) {
					sortType = 2;
					iv_start_time.setImageResource(R.drawable.dot3);
				} else {
					sortType = 1;
					iv_start_time.setImageResource(R.drawable.dot2);
				}
			rl_price_sort.setBackgroundResource(R.drawable.rbtn_circle_bg);
			rl_time_sort.setBackgroundResource(R.drawable.lbtn_circle_bg_blue);
			iv_price.setImageResource(R.drawable.dot1);
			tv_course_sort_price.setTextColor(Color.GRAY);
			tv_course_sort_time.setTextColor(Color.WHITE);
			// Going back to page 1 makes the handler replace the list and build a new adapter.
			currentPage = 1;
			new SearchEngine(getActivity()).setProgressPrompt("正在搜索...").search(
					handler, currentPage, pageSize, hotKey, cityId, sortType,
					courseCategoryId);
			break;
		case R.id.rl_price_sort:
				// Same toggle for price: 3 becomes 4, and any other value becomes 3.
				if (sortType == 3) {
					sortType = 4;
					iv_price.setImageResource(R.drawable.dot3);
				} else {
					sortType = 3;
					iv_price.setImageResource(R.drawable.dot2);
				}
			rl_time_sort.setBackgroundResource(R.drawable.lbtn_circle_bg);
			rl_price_sort.setBackgroundResource(R.drawable.rbtn_circle_bg_blue);
			iv_start_time.setImageResource(R.drawable.dot1);
			tv_course_sort_time.setTextColor(Color.GRAY);
			tv_course_sort_price.setTextColor(Color.WHITE);
			currentPage = 1;
			new SearchEngine(getActivity()).setProgressPrompt("正在搜索...").search(
					handler, currentPage, pageSize, hotKey, cityId, sortType,
					courseCategoryId);
			break;
		}
		// Runs after the switch so the base class still handles its own buttons.
		super.onClick(v);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 7:// 服務器返回的錯誤
				// Undoes the increment from onLoadMore but never goes below 1; a failed request
				// for page 3 leaves currentPage at 2.
				currentPage = Math.max(1, currentPage - 1);
				if (msg != null) {
					CommonErrorException ex = (CommonErrorException) msg.obj;
					if (ex != null) {
						LogUtil.info(getClass(), ex.getDesString());
					}
				}
				break;
			case 8:// 系統內部錯誤
				currentPage = Math.max(1, currentPage - 1);
				if (msg != null) {
					PromptManager.showToast(getActivity(),
							R.string.server_exeception);
				}
				break;
			case 12:// 搜索課程
				// arg1 == 1 means a result page. Any other value carries a ClassInfo and opens
				// ClassInfoFragment for that class without a back-stack entry.
				int type = msg.arg1;
				if (type == 1) {
					tempList = (List<SearchCourseResultInfo>) msg.obj;
					if (tempList != null) {
						// 判斷是否允許上拉加載更多
						xlv_search_result.setPullLoadEnable(tempList.size() >= pageSize);
						// Page 1 replaces the list and gets a new adapter. Later pages are appended to
						// the list the adapter already shows, so the list keeps its scroll position.
						if (currentPage == 1) {
							courseList = tempList;
						} else {
							courseList.addAll(tempList);
						}
						// The adapter == null check covers a later page that arrives before any
						// adapter was set.
						if (currentPage == 1 || adapter == null) {
							adapter = new SearchCourseResultListAdapter(
									getActivity(), courseList);
							xlv_search_result.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				} else {
					ClassInfo classInfo = (ClassInfo) msg.obj;
					ClassInfoFragment fragment = new ClassInfoFragment();
					Bundle bundle = new Bundle();
					bundle.putString("classId", classInfo.ClassId + "");
					fragment.setArguments(bundle);
					changeFragment(fragment, R.id.fragment_container, false);
					break;
				}
			}
		}
	};

	@Override
	public void onRefresh() {
		currentPage = 1;
		// Passes a literal 1 and resets currentPage to match, so the handler replaces the list.
		new SearchEngine(getActivity()).setProgressPrompt("正在刷新...").search(handler,
				1, pageSize, hotKey, cityId, sortType, courseCategoryId);
	}

	@Override
	public void onLoadMore() {
		// Incremented before the request, so the request asks for the next page and the handler
		// appends it because currentPage is no longer 1. A failed request moves it back (7 and 8).
		currentPage++;
		new SearchEngine(getActivity()).setProgressPrompt("正在加载...").search(handler,
				currentPage, pageSize, hotKey, cityId, sortType,
				courseCategoryId);
	}

	/**
	 * ListView的item监听器
	 */
	class ResultItemListener implements AdapterView.OnItemClickListener {
		public ResultItemListener() {
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position is offset by the list header
			SearchCourseResultInfo sri = courseList.get(position - 1);
			CourseInfoFragment courseInfoFragment = new CourseInfoFragment();
			Bundle bdl = new Bundle();
			// The chosen result goes through as a Serializable under "SearchResult", and the
			// details fragment is added to the back stack.
			bdl.putSerializable("SearchResult", sri);
			courseInfoFragment.setArguments(bdl);
			changeFragment(courseInfoFragment, R.id.fragment_container, true);
		}
	}
}

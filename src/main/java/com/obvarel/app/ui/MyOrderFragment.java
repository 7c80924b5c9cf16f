/*
 * Loads the logged-in user's orders and shows them in one list with three tabs: all, unfinished
 * and finished. initContentViews inflates the layout, binds views and listeners, then asks
 * OrderEngine for the orders, passing the handler. Message 22 delivers the result, which either
 * shows the empty page or splits the orders and binds the full list. Tab clicks rebind the list
 * view to one of the three lists. Each adapter also gets the handler, whose messages 27 and 29
 * open a class detail page or a pay page.
 */
package com.obvarel.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obvarel.app.GloableParams;
import com.obvarel.app.R;
import com.obvarel.app.adapter.MyOrderListAdapter;
import com.obvarel.app.content.MyOrderInfo;
import com.obvarel.app.engine.OrderEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.PromptManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MyOrderFragment extends BaseFragment {

	private View view;
	private RelativeLayout rl_nofinish_bill;
	private RelativeLayout rl_finish_bills;
	private RelativeLayout rl_all_bill;
	private RelativeLayout rl_myorder_null;
	private ListView lv_order_list;
	private List<MyOrderInfo> noFinishOrders;
	private List<MyOrderInfo> finishedOrders;
	private List<MyOrderInfo> orders;
	private ImageView iv_to_hotclass;
	private int classId;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	/**
	 * Dispatches on msg.what: 8 toasts a server error, 7 logs the CommonErrorException carried in
	 * obj, 22 receives the order list, 27 a class id and 29 a prepared PayFragment.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8:
				if(null != msg) {
					PromptManager.showToast(getActivity(), R.string.server_exeception);
				}
				break;
			case 7:
				if(null != msg){
					final CommonErrorException ce = (CommonErrorException)msg.obj;
					if(null != ce){
						LogUtil.info(getClass(), ce.getDesString());
					}
				}
				break;
			case 22:
				//我的订单列表
				orders = (List<MyOrderInfo>)msg.obj;
				// On a null or empty result fillData is skipped, so the finished and unfinished
				// lists stay null until a tab click replaces them with empty lists.
				if(orders == null || orders.size() == 0) {
					//显示空页面，隐藏列表
					setNullBg();
				}else {
					fillData();
				}
				break;
			case 27:
				// The int id is passed to ClassInfoFragment as a string argument under the key
				// "classId".
				classId = (Integer)msg.obj;
				if(StringUtils.isNotBlank(classId + "")) {
					ClassInfoFragment classInfoFragment = new ClassInfoFragment();
					Bundle bundle = new Bundle();
					bundle.putString("classId", classId + "");
					classInfoFragment.setArguments(bundle);
					changeFragment(classInfoFragment,R.id.fragment_container,true);
				}
				break;
			case 29:
			//进入支付页
				PayFragment payFragment =  (PayFragment) msg.obj;
				if(payFragment != null) {
					changeFragment(payFragment,R.id.fragment_container,true);
				}
			}
		}
		
	};
	
	/**
	 * 显示空界面
	 */
	protected void setNullBg() {
		rl_myorder_null.setVisibility(View.VISIBLE);
		lv_order_list.setVisibility(View.GONE);
	}

	@Override
	public void initContentViews(ViewGroup container) {
		setTitle(R.drawable.my_order_title);
		view = View.inflate(getActivity(),R.layout.fragment_myorder,container);
		findView( );
		setListener();
		initData();
	}
	
	/**
	 * 填充数据
	 */
	protected void fillData() {
		// The split must happen before any tab is tapped, because the finished and unfinished tabs
		// only read the lists built here.
		dealData();
		//设置默认listAdapter 为全部订单
		lv_order_list.setAdapter(new MyOrderListAdapter(getActivity(),orders,handler));
	}

	/**
	 * 将结果划分为未结束与已结束
	 */
	private void dealData() {
		// Both lists are recreated on each call, so a new result replaces rather than appends to
		// earlier ones.
		noFinishOrders = new ArrayList<MyOrderInfo>();
		finishedOrders = new ArrayList<MyOrderInfo>();
		for (MyOrderInfo order : orders) {
			// Status 0 or 3 counts as unfinished; any other value, such as 1 or 2, counts as
			// finished.
			if(!(order.Status == 0 || 3 == order.Status)) {
				if(finishedOrders == null) {
					finishedOrders = new ArrayList<MyOrderInfo>();
				}
				finishedOrders.add(order);
			}else {
				if(noFinishOrders == null) {
					noFinishOrders = new ArrayList<MyOrderInfo>();
				}
				noFinishOrders.add(order);
			}
		}
	}

	private void initData() {
		// Without login info no request is made, so the handler never gets message 22 and the list
		// stays as inflated.
		if( GloableParams.loginInfo != null) {
			new OrderEngine(getActivity()).setProgressPrompt("正在加载...").getMyOrders(handler);
			
		}
	}

	private void setListener() {
		rl_finish_bills.setOnClickListener(this);
		rl_nofinish_bill.setOnClickListener(this);
		rl_all_bill.setOnClickListener(this);
		iv_to_hotclass.setOnClickListener(this);
	}

	private void findView() {
		iv_to_hotclass = (ImageView) view.findViewById(R.id.iv_to_hotclass);
		rl_finish_bills = (RelativeLayout) view.findViewById(R.id.rl_finish_bills);
		rl_nofinish_bill = (RelativeLayout) view.findViewById(R.id.rl_nofinish_bill);
		rl_all_bill = (RelativeLayout) view.findViewById(R.id.rl_all_bill);
		rl_myorder_null = (RelativeLayout) view.findViewById(R.id.rl_myorder_null);
		lv_order_list = (ListView) view.findViewById(R.id.lv_order_list);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.rl_finish_bills:
			// All three tab backgrounds are reset first, so only the tapped tab shows its
			// highlighted background.
			initSelector();
			rl_finish_bills.setBackgroundResource(R.drawable.lbtn_circle_bg_blue);
			// Before any data has arrived this list is null, and an empty list is bound instead.
			if(finishedOrders == null) {
				finishedOrders = new ArrayList<MyOrderInfo>();
			}
			lv_order_list.setAdapter(new MyOrderListAdapter(getActivity(),finishedOrders,handler));
			break;
		case R.id.rl_nofinish_bill:
			initSelector();
			rl_nofinish_bill.setBackgroundResource(R.drawable.cbtn_circle_bg_blue);
			if(noFinishOrders == null){
				noFinishOrders = new ArrayList<MyOrderInfo>();
			}
			lv_order_list.setAdapter(new MyOrderListAdapter(getActivity(),noFinishOrders,handler));
			break;
		case R.id.rl_all_bill:
			initSelector();
			rl_all_bill.setBackgroundResource(R.drawable.rbtn_circle_bg_blue);
			if(orders == null ) {
				orders = new ArrayList<MyOrderInfo>();
			}
			lv_order_list.setAdapter(new MyOrderListAdapter(getActivity(),orders,handler));
			break;
		case R.id.iv_to_hotclass:
			onLeftClick();
			break;
		default:
				break;
		}
		// The base class still sees every click after the tab cases run.
		super.onClick(v);
	}
	
	private void onLeftClick() {
		// Inside ChooseCourseUnitActivity the first bottom tab is clicked in code instead of
		// starting the activity again. Elsewhere the current activity is finished and
		// ChooseCourseUnitActivity is started.
		if(getActivity() instanceof ChooseCourseUnitActivity) {
			LinearLayout ll_bottom_tab1 = (LinearLayout) getActivity().findViewById(R.id.ll_bottom_tab1);
			ll_bottom_tab1.performClick();
		}else {
			Intent intent = new Intent(getActivity(),ChooseCourseUnitActivity.class);
			getActivity().finish();
			startActivity(intent);
		}
	}

	private void initSelector() {
		rl_finish_bills.setBackgroundResource(R.drawable.lbtn_circle_bg);
		rl_nofinish_bill.setBackgroundResource(R.drawable.cbtn_circle_bg);
		rl_all_bill.setBackgroundResource(R.drawable.rbtn_circle_bg);
	}
}

/*
 * Shows the logged-in user's shopping cart grouped under city headings and lets the user check out
 * the selected classes. Setup inflates the views, wires the listeners and requests the cart only
 * when loginInfo is set. On message 18 the handler builds a flat list of city-name strings, each
 * followed by that city's items. It hands that list and the handler to ShopCartAdapter, which can
 * then post selection (19) and cart-update (25) messages back. selectItems is set from message 19
 * and drives both the total and checkout. Checkout needs a non-empty selection within a single
 * city and passes it to OrderFragment as JSON.
 */
package com.obvarel.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvarel.app.GloableParams;
import com.obvarel.app.R;
import com.obvarel.app.adapter.ShopCartAdapter;
import com.obvarel.app.db.CityInfo;
import com.obvarel.app.db.ShopCartItem;
import com.obvarel.app.engine.ShopCartEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.PromptManager;
import com.obvarel.app.utils.json.GsonUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShoppingCarFragment extends BaseFragment {

	private View view;
	private TextView tv_balance, tv_total_price;

	private ListView lv_goods_list;
	private List<Object> dealData;
	private List<ShopCartItem> cartItems;
	private ShopCartAdapter adapter;

	private RelativeLayout rl_shopcart_not_null, rl_shopcart_null;
	private ImageView iv_to_hotclass;
	private List<ShopCartItem> selectItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initContentViews(ViewGroup container) {
		setTitle(R.drawable.shopcart_title);
		// The back button is hidden only when MainActivity hosts the fragment.
		if (getActivity() instanceof MainActivity) {
			iv_base_back.setVisibility(View.GONE);// 主页進入時隱藏回退按鈕
		}
		view = View.inflate(getActivity(), R.layout.fragment_shopcart, container);
		findView();
		setListener();
		getData();
	}

	/**
	 * Adds up Price for every selected item as a BigDecimal, then formats the sum to two decimals;
	 * 12.5 and 30 give "合计：42.50元". A null or empty selection shows 0.00.
	 */
	protected void updateTotalPrice() {
		BigDecimal total = new BigDecimal("0");
		if (selectItems == null || selectItems.size() == 0) {
			tv_total_price.setText("合计：0.00" + "元");
		} else {
			for (ShopCartItem item : selectItems) {
				total = total.add(item.Price);
			}
			String temp = String.format("%.2f", Double.valueOf(total.toString()));
			tv_total_price.setText("合计：" + temp + "元");
		}
	}

	private void getData() {
		// Clears the selection before reloading, so the total and checkout start empty until the
		// adapter reports a new selection.
		selectItems = null;
		// 没有登录不让进入购物车
		if (GloableParams.loginInfo != null) {
			// When not logged in, no request is made, so both cart layouts stay hidden as findView
			// left them.
			new ShopCartEngine(getActivity()).setProgressPrompt("正在加载...").getShopCart(handler);
		}
	}

	private void fillData() {
		// cartItems must be non-null here, and message 18 sets it. A non-empty cart shows the
		// list; an empty one shows the empty-cart layout.
		if (cartItems.size() > 0) {
			rl_shopcart_not_null.setVisibility(View.VISIBLE);
			rl_shopcart_null.setVisibility(View.GONE);
			dealData = dealData(cartItems);
			adapter = new ShopCartAdapter(getActivity(), dealData, handler);
			lv_goods_list.setAdapter(adapter);

		} else {
			rl_shopcart_not_null.setVisibility(View.GONE);
			rl_shopcart_null.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 按城市对购物车item进行分组
	 * 
	 * @param data
	 *            购物车item
	 * @return 处理后的List<Object>，可直接显示
	 */
	private List<Object> dealData(List<ShopCartItem> data) {
		List<Object> newData = new ArrayList<Object>();
		// The HashMap serves as a set of city ids, so groups follow HashMap iteration order, not
		// the order they first appear. Items inside each group keep cart order. For example, items
		// in cities A, B, A give nameA, item1, item3, nameB, item2, with the two groups possibly
		// swapped.
		Map<String, Object> map = new HashMap<String, Object>();
		// 遍历item，存城市id到HashMap
		for (ShopCartItem item : data) {
			map.put(item.CityId, null);
		}
		// 遍历HashMap，
		for (String cityId : map.keySet()) {
			// 添加城市item
			String cityName = getCityName(cityId);
			newData.add(cityName);
			// 判断添加项的item
			List<ShopCartItem> cityItems = new ArrayList<ShopCartItem>();
			for (ShopCartItem item : data) {
				if (cityId.equals(item.CityId)) {
					cityItems.add(item);
				}
			}
			newData.addAll(cityItems);
		}
		return newData;
	}

	// 获取城市名称
	private String getCityName(String cityid) {
		// Fallback label when no entry in GloableParams.cityInfo matches. CityId is turned into a
		// string before the comparison.
		String cityName = "未知城市";
		List<CityInfo> cityInfo = GloableParams.cityInfo;
		for (CityInfo info : cityInfo) {
			if ((info.CityId + "").equals(cityid)) {
				return info.CityName;
			}
		}
		return cityName;
	}

	private void setListener() {
		tv_balance.setOnClickListener(this);
		iv_to_hotclass.setOnClickListener(this);
		lv_goods_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row whose id is -1 is ignored; any other id is passed as classId to
				// ClassInfoFragment.
				long classId = parent.getItemIdAtPosition(position);
				if (classId == -1) {
					return;
				}
				Bundle bundle = new Bundle();
				bundle.putString("classId", classId + "");
				ClassInfoFragment classInfoFragment = new ClassInfoFragment();
				classInfoFragment.setArguments(bundle);
				changeFragment(classInfoFragment, R.id.fragment_container, true);
			}
		});
	}

	private void findView() {
		tv_balance = (TextView) view.findViewById(R.id.tv_balance);
		lv_goods_list = (ListView) view.findViewById(R.id.lv_goods_list);
		tv_total_price = (TextView) view.findViewById(R.id.tv_total_price);
		iv_to_hotclass = (ImageView) view.findViewById(R.id.iv_to_hotclass);
		rl_shopcart_not_null = (RelativeLayout) view.findViewById(R.id.rl_shopcart_not_null);
		rl_shopcart_null = (RelativeLayout) view.findViewById(R.id.rl_shopcart_null);
		// Both layouts stay hidden until the cart data arrives and fillData picks one.
		rl_shopcart_not_null.setVisibility(View.GONE);
		rl_shopcart_null.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_to_hotclass:
			// Inside ChooseCourseUnitActivity this simulates a tap on the first bottom tab.
			// Anywhere else it finishes the current activity and starts ChooseCourseUnitActivity.
			if (getActivity() instanceof ChooseCourseUnitActivity) {
				LinearLayout ll_bottom_tab1 = (LinearLayout) getActivity().findViewById(R.id.ll_bottom_tab1);
				ll_bottom_tab1.performClick();
			} else {
				Intent intent = new Intent(getActivity(), ChooseCourseUnitActivity.class);
				getActivity().finish();
				startActivity(intent);
			}
			break;
		case R.id.tv_balance:
			if (selectItems == null || selectItems.size() <= 0) {
				PromptManager.showToast(getActivity(), "请选择报名班级");
				break;
			}
			// Only reached with a non-empty selection, which checkSelected needs because it reads
			// the first item.
			boolean sameCity = checkSelected(selectItems);
			if (sameCity) {
				OrderFragment orderfrag = new OrderFragment();
				Bundle bdl = new Bundle();
				String classJson = GsonUtil.serialize(selectItems);
				bdl.putString("DataFromOther", classJson);
				orderfrag.setArguments(bdl);
				changeFragment(orderfrag, R.id.fragment_container, true);
			} else {
				PromptManager.showToast(getActivity(), "亲~~您选择了不在同一城市的班级了哦！！");
			}
			break;
		}
		super.onClick(v);
	}

	/**
	 * 检查选择的item是否在同一个地区
	 * 
	 * @param selectitems
	 *            所有选择的item
	 * @return 返回boolean判断是否在同一地区
	 */
	public boolean checkSelected(List<ShopCartItem> selectitems) {
		// Compares each item's CityId with the first item's and stops at the first mismatch. The
		// list must be non-empty and each CityId must be non-null.
		boolean sameCity = true;
		String cityId = selectitems.get(0).CityId;
		for (ShopCartItem item : selectitems) {
			if (item.CityId.equals(cityId)) {
				continue;
			}
			sameCity = false;
			break;
		}
		return sameCity;
	}

	/**
	 * 消息处理中心
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 7:// 服務器返回的錯誤
				if (msg != null) {
					CommonErrorException ex = (CommonErrorException) msg.obj;
					if (ex != null) {
						LogUtil.info(getClass(), ex.getDesString());
					}
				}
				break;
			case 8:// 系統內部錯誤
				if (msg != null) {
					PromptManager.showToast(getActivity(), R.string.server_exeception);
				}
				break;
			case 18:// 获取购物车成功
				cartItems = (List<ShopCartItem>) msg.obj;
				fillData();
				break;
			case 25:// 更新购物车成功
				// When dealData has one entry or fewer, such as a lone city heading, the
				// empty-cart layout is shown instead of refreshing the list. The total is
				// recomputed in both cases.
				if (dealData.size() > 1) {
					adapter.notifyDataSetChanged();
				} else {
					rl_shopcart_not_null.setVisibility(View.GONE);
					rl_shopcart_null.setVisibility(View.VISIBLE);
				}
				updateTotalPrice();
				break;
			case 19:// 更新总额
				// The selection list from the adapter replaces selectItems, and checkout reads it
				// later.
				selectItems = (List<ShopCartItem>) msg.obj;
				updateTotalPrice();
				break;
			}
		}
	};

}

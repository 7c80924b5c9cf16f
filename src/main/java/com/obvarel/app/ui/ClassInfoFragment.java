/*
 * Shows one class's details, loaded by the id in the fragment arguments, and offers sign-up,
 * add-to-cart, share and phone actions. getData asks ClassEngine for the class and passes it the
 * handler. A message with what 9 carries the ClassInfo, which handleMessage stores in classInfo
 * before fillData fills the text views, the property list and the map marker. Two tabs switch
 * between the info list and the MapView. The click actions wait until classInfo is set, and the
 * MapView is sent the fragment's pause, resume, save and destroy calls.
 */
package com.obvarel.app.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.obvarel.app.GloableParams;
import com.obvarel.app.NcApplication;
import com.obvarel.app.R;
import com.obvarel.app.content.ClassInfo;
import com.obvarel.app.db.AboutInfo;
import com.obvarel.app.db.DescriptionInfo;
import com.obvarel.app.db.ShopCartItem;
import com.obvarel.app.engine.ClassEngine;
import com.obvarel.app.engine.ShopCartEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.PromptManager;
import com.obvarel.app.utils.SpUtils;
import com.obvarel.app.utils.json.GsonUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ClassInfoFragment extends BaseFragment {

	private View view;
	private Button btn_share;// 右上角title位置的share图标
	private Button btn_free_call;// 场馆名称下面的免费咨询按钮

	private TextView tv_class_name;// 课程名称
	private TextView tv_class_code;// 班号
	private TextView tv_class_price;// 班级名称的右侧的价格
	private LinearLayout ll_class_info;// 课程信息的父布局
	private Button btn_class_info_apply;// 报名

	private Button btn_class_info_joincart;// 加入购物车

	private MapView mMapView;
	private BMapManager mapManager;

	/**
	 * Reused by both login redirects in onClick, so it holds whichever Intent was built last.
	 */
	private Intent intent;

	private LinearLayout ll_class_brief;// 课程简介布局
	private LinearLayout ll_class_map;// 地图布局

	private ImageView iv_class_brief;// 课程简介文字上面的图标
	private TextView tv_class_brief;// 课程简介文字
	private ImageView iv_class_map;// 地图文字上面的图标
	private TextView tv_class_map;// 地图文字

	private TextView tv_class_start_time;// 开课时间
	private TextView tv_class_address;// 上课地点
	private TextView tv_class_intro;// 任课教师

	/**
	 * Null until the handler receives message 9 with a non-null object; every click action that
	 * reads it checks for null first.
	 */
	private ClassInfo classInfo;

	/**
	 * getData can run before inflation because it only posts a Runnable, so the engine call starts
	 * after this method returns and the views are found before any result comes back.
	 */
	@Override
	public void initContentViews(ViewGroup mainView) {
		setTitle(R.drawable.class_info_title);
		getData();
		view = View.inflate(getActivity(), R.layout.activity_class_info,
				mainView);
		findView();
		setListenner();
		// Must follow findView, which is where mMapView is assigned.
		mMapView.getController().setZoom(16);
	}

	private void setListenner() {
		btn_share.setOnClickListener(this);
		btn_free_call.setOnClickListener(this);
		ll_class_brief.setOnClickListener(this);
		ll_class_map.setOnClickListener(this);
		btn_class_info_apply.setOnClickListener(this);
		btn_class_info_joincart.setOnClickListener(this);
	}

	public void findView() {
		btn_share = (Button) view.findViewById(R.id.btn_share);
		btn_free_call = (Button) view.findViewById(R.id.btn_free_call);
		tv_class_name = (TextView) view.findViewById(R.id.tv_class_name);
		tv_class_code = (TextView) view.findViewById(R.id.tv_class_code);
		tv_class_price = (TextView) view.findViewById(R.id.tv_class_price);
		ll_class_info = (LinearLayout) view.findViewById(R.id.ll_class_info);
		btn_class_info_apply = (Button) view
				.findViewById(R.id.btn_class_info_apply);
		btn_class_info_joincart = (Button) view
				.findViewById(R.id.btn_class_info_joincart);
		mMapView = (MapView) view.findViewById(R.id.clss_info_map);
		ll_class_brief = (LinearLayout) view.findViewById(R.id.ll_class_brief);
		ll_class_map = (LinearLayout) view.findViewById(R.id.ll_class_map);
		iv_class_brief = (ImageView) view.findViewById(R.id.iv_class_brief);
		tv_class_brief = (TextView) view.findViewById(R.id.tv_class_brief);
		iv_class_map = (ImageView) view.findViewById(R.id.iv_class_map);
		tv_class_map = (TextView) view.findViewById(R.id.tv_class_map);
		tv_class_start_time = (TextView) view
				.findViewById(R.id.tv_class_start_time);
		tv_class_address = (TextView) view.findViewById(R.id.tv_class_address);
		tv_class_intro = (TextView) view.findViewById(R.id.tv_class_intro);
	}

	private void fillData() {
		SpUtils.getString("current_city_name", "");
		tv_class_name.setText(classInfo.ClassName);
		tv_class_code.setText("班号：" + classInfo.ClassCode);
		// Price is formatted to two decimals, so a price of 12.5 shows as "￥12.50".
		String price = String.format("%.2f", Double.valueOf(classInfo.Price));
		tv_class_price.setText("￥" + price);

		// 课程开课时间和具体时间
		StringBuffer sBuffer = new StringBuffer();
		// The start and end times always appear; each extra line below is added only when both of
		// its parts are non-blank.
		sBuffer.append((classInfo.StartTime + " 至 " + classInfo.EndTime));
		if (StringUtils.isNotBlank(classInfo.TimeType)
				&& StringUtils.isNotBlank(classInfo.AttendTime)) {
			sBuffer.append("\r\n" + classInfo.TimeType + " "
					+ classInfo.AttendTime);
		}

		if (StringUtils.isNotBlank(classInfo.Hour)
				&& StringUtils.isNotBlank(classInfo.ClassCount)) {
			sBuffer.append("\r\n共" + classInfo.Hour + "学时，" + classInfo.ClassCount
					+ "课次");
		}
		tv_class_start_time.setText(sBuffer.toString());
		tv_class_address.setText(classInfo.Address);

		// Properties named "备注" are skipped here because the remark row is added once below from
		// classInfo.Remark, so it always comes last.
		for (DescriptionInfo bean : classInfo.Properties) {
			if (!(bean.name.equals("备注"))) {
				LinearLayout view = (LinearLayout) View.inflate(getActivity(),
						R.layout.item_class_properties, null);
				((TextView) view.findViewById(R.id.name))
						.setText(bean.name + "：");
				((TextView) view.findViewById(R.id.value)).setText(bean.value);
				// Rows are appended to ll_class_info and existing children are not removed, so
				// each call adds a full set of rows.
				ll_class_info.addView(view);
			}
		}

		LinearLayout view = (LinearLayout) View.inflate(getActivity(),
				R.layout.item_class_properties, null);
		((TextView) view.findViewById(R.id.name)).setText("备注：");
		((TextView) view.findViewById(R.id.value)).setText(classInfo.Remark);
		ll_class_info.addView(view);

		// 地图
		String coordinatel = classInfo.Coordinatel;
		// Coordinatel is stored as "lng,lat". For example, "116.404,39.915" gives lng 116.404 and
		// lat 39.915, which become GeoPoint(39915000, 116404000) because GeoPoint takes latitude
		// first, in microdegrees.
		if (StringUtils.isNotBlank(coordinatel)) {
			// lng,lat => lat,lng
			String[] split = coordinatel.split(",");
			double lng = new BigDecimal(split[0]).doubleValue();
			double lat = new BigDecimal(split[1]).doubleValue();
			GeoPoint geoPoint = new GeoPoint((int) (lat * 1E6),
					(int) (lng * 1E6));
			toShowInMap(geoPoint);
		} else {
			// With no coordinates the map is left unmoved and without a marker, and only a toast
			// tells the user.
			PromptManager.showToast(getActivity(), "没有该班级位置信息！");
		}
	}

	/**
	 * 如何在地图上显示一个点
	 */
	private void toShowInMap(GeoPoint geoPoint) {
		// Centres the map on the point before the marker overlay is built.
		mMapView.getController().animateTo(geoPoint);
		ItemizedOverlay<OverlayItem> itemOverlay = new ItemizedOverlay<OverlayItem>(
				null, mMapView);// 创建自己的覆盖物类
		OverlayItem overlayItem = new OverlayItem(geoPoint, "", null);// 点击的弹窗
		Drawable marker = getResources().getDrawable(R.drawable.sign);// 获取自己定义的覆盖物图标
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
				marker.getIntrinsicHeight());// 定义图标的范围
		overlayItem.setMarker(marker);
		itemOverlay.addItem(overlayItem);// 添加要添加的覆盖物
		// Clearing before adding leaves the map with exactly one marker overlay, however often
		// this runs.
		mMapView.getOverlays().clear();// 清空覆盖物防止多次添加
		mMapView.getOverlays().add(itemOverlay);
		// Overlay changes are only drawn after refresh.
		mMapView.refresh();// 刷新地图
	}

	// 列表转成字符串
	private String list2String(List<DescriptionInfo> properties) {
		StringBuffer sb = new StringBuffer();
		for (DescriptionInfo bean : properties) {
			sb.append(bean.name + ":" + bean.value);
		}
		return sb.toString();
	}

	/**
	 * Receives results from ClassEngine and ShopCartEngine, both of which are given this handler.
	 * 9 carries the loaded ClassInfo, 7 carries a CommonErrorException that is only logged, 8
	 * shows the server-error toast and 17 confirms the cart add.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 9:
				classInfo = (ClassInfo) msg.obj;
				if (classInfo != null) {
					fillData();
				}
				break;
			case 7:
				if (msg != null) {
					CommonErrorException ce = (CommonErrorException) msg.obj;
					if (ce != null) {
						LogUtil.info(this.getClass(), ce.getDesString());
					}
				}
				break;
			case 8:
				if (msg != null) {
					PromptManager.showToast(getActivity(),
							R.string.server_exeception);
				}
				break;
			case 17:
				PromptManager.showToastTest(getActivity(), "加入购物车成功！");
				break;
			default:
				break;
			}
		};
	};

	/**
	 * The caller must set arguments holding "classId". Posting through the handler defers the
	 * request until initContentViews has finished.
	 */
	private void getData() {
		Bundle arguments = getArguments();
		final String classId = arguments.getString("classId");
		String url = "http://app.example/server/server/class/" + classId;
		handler.post(new Runnable() {
			@Override
			public void run() {
				new ClassEngine(getActivity()).setProgressPrompt("正在加载...")
						.getClassInfoById(handler, classId);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The two actions check login through different calls and use request codes 5 and 4 for
		// the login screen. Each checks classInfo only after login.
		case R.id.btn_class_info_apply:// 立即报名
			if (!NcApplication.isLogin()) {
				intent = new Intent(getActivity(), LoginActivity.class);
				startActivityForResult(intent, 5);
			} else {
				if (classInfo != null) {
					apply();
				} else {
					PromptManager.showToast(getActivity(), "班级信息还没有取到");
				}
			}
			break;
		case R.id.btn_class_info_joincart:// 加入购物车
			if (GloableParams.loginInfo == null) {
				intent = new Intent(getActivity(), LoginActivity.class);
				startActivityForResult(intent, 4);
			} else {
				if (classInfo != null) {
					// The result comes back through handler, where message 17 shows the success
					// toast.
					new ShopCartEngine(getActivity())
							.setProgressPrompt("正在处理中...").joinShopCart(handler,
									classInfo.ClassId + "");
				} else {
					PromptManager.showToast(getActivity(), "班级信息还没有取到");
				}
			}
			break;
		// initStatus first resets both tabs, then the chosen tab is highlighted in opaque blue,
		// and the info list and map view swap visibility.
		case R.id.ll_class_brief:
			initStatus();
			iv_class_brief.setImageResource(R.drawable.class_brief_checked);
			tv_class_brief.setTextColor(0xff5794e8);
			mMapView.setVisibility(View.GONE);
			ll_class_info.setVisibility(View.VISIBLE);
			break;
		case R.id.ll_class_map:
			initStatus();
			iv_class_map.setImageResource(R.drawable.map_icon_checked);
			tv_class_map.setTextColor(0xff5794e8);
			mMapView.setVisibility(View.VISIBLE);
			ll_class_info.setVisibility(View.GONE);
			break;

		case R.id.btn_share:
			// The share text has a base of name, address and phone. The about info adds the share
			// description and both app links when NcApplication has it.
			AboutInfo aboutInfo = NcApplication.getAboutInfo();
			if (classInfo != null) {
				String content;
				if (aboutInfo == null) {
					content = classInfo.ClassName + "，上课地址："
							+ classInfo.Address + "，联系电话："
							+ classInfo.Tel + "；";
				} else {
					content = classInfo.ClassName + "，上课地址："
							+ classInfo.Address + "，联系电话："
							+ classInfo.Tel + "，"
							+ aboutInfo.ShareDescribe + "。 Android APP："
							+ aboutInfo.AndroidURL + "，IOS APP："
							+ aboutInfo.IOSURL;
				}
				useUmeng(content);
			} else {
				PromptManager.showToast(getActivity(), "没有班级信息！");
			}
			break;
		case R.id.btn_free_call:// 拨打电话
			if (classInfo != null) {
				// ACTION_DIAL opens the dialer with the number filled in and does not place the
				// call itself.
				Uri data = Uri.parse("tel:" + classInfo.Tel);
				Intent it = new Intent(Intent.ACTION_DIAL, data);
				startActivity(it);
			} else {
				PromptManager.showToast(getActivity(), "没有班级信息！");
			}
			break;
		default:
			break;
		}
		// Runs after every case, so the base fragment also sees each click, including ids not
		// handled here.
		super.onClick(v);
	}

	/**
	 * Sets both tabs to the unselected icon and translucent black text, so onClick only needs to
	 * highlight the chosen one.
	 */
	private void initStatus() {
		iv_class_brief.setImageResource(R.drawable.class_brief_uncheck);
		iv_class_map.setImageResource(R.drawable.map_icon_uncheck);
		tv_class_brief.setTextColor(0x99000000);
		tv_class_map.setTextColor(0x99000000);
	}

	/**
	 * Does nothing when no current city id is stored, so the sign-up button then gives no
	 * feedback.
	 */
	private void apply() {
		String cityId = SpUtils.getString("current_city_id", "");
		if (!StringUtils.isBlank(cityId)) {
			List<ShopCartItem> selectItems = new ArrayList<ShopCartItem>();
			// Builds a one-item list with the class id as a string, an empty fourth field, the
			// price as a BigDecimal and the stored city id.
			ShopCartItem item = new ShopCartItem(classInfo.ClassId + "",
					classInfo.ClassName, classInfo.ClassCode, "",
					new BigDecimal(classInfo.Price), cityId);
			selectItems.add(item);
			OrderFragment fragment = new OrderFragment();
			Bundle bdl = new Bundle();
			// OrderFragment reads the list as JSON under the "DataFromOther" key, then it replaces
			// this fragment in fragment_container.
			String classJson = GsonUtil.serialize(selectItems);
			bdl.putString("DataFromOther", classJson);
			fragment.setArguments(bdl);
			changeFragment(fragment, R.id.fragment_container, true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map keeps its own state in the same bundle as the fragment.
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// The map is destroyed before super.onDestroy, while the fragment's views still exist.
		mMapView.destroy();
		super.onDestroy();
	}

}

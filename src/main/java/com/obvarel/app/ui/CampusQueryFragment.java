/*
 * Lets the user pick a city and then a campus, showing the chosen city's campuses either as up to
 * twenty randomly placed name labels or as markers on a Baidu map. On create it asks the server
 * for all cities; the reply selects a city and triggers two more requests, one for random campuses
 * and one for the full campus list. Every server, geocoding and location reply arrives as a
 * Message on the single handler field, which parses the JSON with Gson and passes the result to
 * the matching setter or to nearbyCampus. cityIndex, citycampuses and currentPoiType are shared by
 * the dropdowns, the map taps and the random labels, and all of them switch city or campus through
 * changedItem. Each campus-data request raises a counter behind one progress dialog, and each
 * reply lowers it.
 */
package com.obvarel.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.common.CommonUtils.StringUtils;
import com.google.gson.reflect.TypeToken;
import com.zalroro.common.locator.Locator;
import com.obvarel.app.NcApplication;
import com.obvarel.app.R;
import com.obvarel.app.db.BDGeoResult;
import com.obvarel.app.db.CampusCityInfo;
import com.obvarel.app.db.CampusCityInfo.SchoolInfo;
import com.obvarel.app.db.CityInfo;
import com.obvarel.app.db.ResponseInfo;
import com.obvarel.app.db.THandler;
import com.obvarel.app.engine.CampusCityEngine;
import com.obvarel.app.engine.GeocodeEngine;
import com.obvarel.app.utils.json.GsonHelper;

import java.io.File;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CampusQueryFragment extends Activity implements View.OnClickListener {

	/**
	 * Title of the own-position marker; when that marker is tapped in school mode, findSchool
	 * finds no school with this name unless one has it, so no panel opens.
	 */
	protected static final String MY_LOCATION = "我的位置";
	private TextView sp_city;
	private TextView sp_campus;
	private ImageView iv_Back;
	private RelativeLayout rl_content;

	// 百度地图相关
	private MapView mMapView;
	/**
	 * One itemized overlay reused for both city markers and school markers; drawAllCities and
	 * drawAllSchoolsInCity each replace its whole contents.
	 */
	private SchoolOverlay schoolOverlay;

	// 数据
	private List<CityInfo> cities;
	/**
	 * Full campus list of the selected city; dropdown position p refers to index p-1 here, because
	 * position 0 is the all-campuses entry.
	 */
	private List<CampusCityInfo.SchoolInfo> citycampuses;
	/**
	 * Campuses from the random request, in the same order as the slot numbers in randomTVList.
	 */
	private List<CampusCityInfo.SchoolInfo> randcampuses;

	private ListView lv_select_city;
	private ListView lv_select_campus;
	// 当前选择的city和campuse
	private int cityIndex;
	/**
	 * Dropdown position of the chosen campus, where 0 means all campuses and -1 nothing yet.
	 */
	private int campusIndex;

	/**
	 * Reused for both dropdowns and rebuilt on each open when data exists.
	 */
	private String[] lsData;

	private MapView.LayoutParams layoutParam;
	private TextView tvSchollTitle;
	private TextView tvSchollNumber;
	private TextView tvSchollAddress;
	private ImageView ivSchollRoad;
	private ImageView ivSchollPhone;
	private View llSchoolPanel;

	// 选择原因
	private TextView tvSelectCause;
	// 附近校区
	private TextView tvShake;

	// 随机展示校区部分
	private RelativeLayout rlRandomList;
	/**
	 * Twenty fixed label slots from the layout; setSchoolRandom draws slot numbers with
	 * nextInt(20), so the array size and that bound must stay equal.
	 */
	private TextView tvSchools[];
	// 用于记录tvSchools中显示数据的序号 ,重置时都设置为可见的
	private List<Integer> randomTVList;

	// 显示所有城市
	private Button btnAllCity;

	/**
	 * Name saved in preferences under current_city_name; setCityList preselects the city whose
	 * name equals it.
	 */
	private String currentCity;

	/**
	 * 0 while city markers are drawn and 1 while school markers are drawn; showInfo uses it to
	 * decide what a marker tap means, and changedItem redraws the schools while it is 0.
	 */
	private int currentPoiType;

	// 所有城市弹出
	private PopupOverlay popupOverlay;

	/**
	 * Last located position in microdegrees, set by nearbyCampus.
	 */
	private GeoPoint myLoc;
	/**
	 * One-shot flag set by nearbyCampus; the next drawAllSchoolsInCity adds the own-position
	 * marker, pans to it and clears the flag.
	 */
	private boolean centerMyLocation;
	/**
	 * Counts changedItem calls since the last city list load. The first call keeps the random
	 * labels on screen; later calls switch to the map.
	 */
	private int changeCampusTime;
	// 上次显示随机校区的城市的编号
	private int lastRandomCityIndex;

	/**
	 * Views are found before listeners are bound. Both indexes start at -1, meaning nothing is
	 * chosen until setCityList runs, and the reply to the city request (what 50) drives the rest
	 * of the loading.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_campus_query);
		findViews();
		bindListener();

		cityIndex = -1;
		campusIndex = -1;
		currentCity = NcApplication.APP_PREFERENCE.getString("current_city_name", null);
		// 向服务器请求所有城市
		createEngine().getAllCity(handler);
	}

	/**
	 * Requests started through createEngine whose replies have not yet called
	 * dismissProgressDialog.
	 */
	private int showDialogCount;
	private ProgressDialog progressDialog;

	/**
	 * Creates the cancelable, indeterminate dialog once, shows it and counts one pending request
	 * before returning a new engine. For example, setCityList calls this twice, so the count
	 * reaches 2 and the dialog closes only after both replies.
	 */
	private CampusCityEngine createEngine() {
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, "", "获取数据中...", true, true);
		}
		progressDialog.show();
		showDialogCount++;
		return new CampusCityEngine(this);
	}

	/**
	 * Counts one reply down and closes the dialog once nothing is pending; any exception from
	 * dismiss is swallowed.
	 */
	private void dismissProgressDialog() {
		try {
			showDialogCount--;
			if (showDialogCount <= 0 && progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onDestroy() {
		if (mMapView != null) {
			Log.d("maptag", "mMapView.destroy");
			mMapView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Linear search by exact name; returns the first match, or null when there is no list or no
	 * match.
	 */
	private SchoolInfo findSchool(String title) {
		if (citycampuses != null) {
			SchoolInfo si = null;
			for (int i = 0; i < citycampuses.size(); i++) {
				if (citycampuses.get(i).SchoolName.equals(title)) {
					si = citycampuses.get(i);
					break;
				}
			}
			return si;
		}
		return null;
	}

	/**
	 * Runs when a city marker is tapped. An unknown name does nothing. The already selected city
	 * is re-selected as all campuses (position 0), which redraws its schools. Any other city goes
	 * through changedItem, which loads that city's school list.
	 */
	private void gotoCity(String title) {
		if (cities != null) {
			int index = -1;
			for (int i = 0; i < cities.size(); i++) {
				if (cities.get(i).CityName.equals(title)) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				if (index == cityIndex) {
					changedItem(0, R.id.sp_campus);
				} else {
					changedItem(index, R.id.sp_city);
				}
			}
		}
	}

	/** 查找控件 */
	private void findViews() {
		sp_city = (TextView) findViewById(R.id.sp_city);
		sp_campus = (TextView) findViewById(R.id.sp_campus);
		iv_Back = (ImageView) findViewById(R.id.iv_back);
		lv_select_city = (ListView) findViewById(R.id.lv_select_city);
		lv_select_campus = (ListView) findViewById(R.id.lv_select_campus);

		rl_content = (RelativeLayout) findViewById(R.id.rl_content);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; only showInfo attaches it to the map, anchored at a school's
		// point.
		llSchoolPanel = inflater.inflate(R.layout.popup_window, null);

		// 附加学校信息
		tvSchollTitle = (TextView) llSchoolPanel.findViewById(R.id.tv_school_title);
		tvSchollAddress = (TextView) llSchoolPanel.findViewById(R.id.tv_school_address);
		tvSchollNumber = (TextView) llSchoolPanel.findViewById(R.id.tv_school_number);
		ivSchollRoad = (ImageView) llSchoolPanel.findViewById(R.id.iv_school_road);
		ivSchollPhone = (ImageView) llSchoolPanel.findViewById(R.id.iv_school_phone);

		// 选择原因
		tvSelectCause = (TextView) findViewById(R.id.tv_select_cause);
		// 寻找附近校区
		tvShake = (TextView) findViewById(R.id.tv_campus_nearby);
		// 显示所有城市
		btnAllCity = (Button) findViewById(R.id.btn_allcity);

		// 随机显示校区设置
		tvSchools = new TextView[20];
		tvSchools[0] = (TextView) findViewById(R.id.tv_school_1);
		tvSchools[1] = (TextView) findViewById(R.id.tv_school_2);
		tvSchools[2] = (TextView) findViewById(R.id.tv_school_3);
		tvSchools[3] = (TextView) findViewById(R.id.tv_school_4);
		tvSchools[4] = (TextView) findViewById(R.id.tv_school_5);
		tvSchools[5] = (TextView) findViewById(R.id.tv_school_6);
		tvSchools[6] = (TextView) findViewById(R.id.tv_school_7);
		tvSchools[7] = (TextView) findViewById(R.id.tv_school_8);
		tvSchools[8] = (TextView) findViewById(R.id.tv_school_9);
		tvSchools[9] = (TextView) findViewById(R.id.tv_school_10);
		tvSchools[10] = (TextView) findViewById(R.id.tv_school_11);
		tvSchools[11] = (TextView) findViewById(R.id.tv_school_12);
		tvSchools[12] = (TextView) findViewById(R.id.tv_school_13);
		tvSchools[13] = (TextView) findViewById(R.id.tv_school_14);
		tvSchools[14] = (TextView) findViewById(R.id.tv_school_15);
		tvSchools[15] = (TextView) findViewById(R.id.tv_school_16);
		tvSchools[16] = (TextView) findViewById(R.id.tv_school_17);
		tvSchools[17] = (TextView) findViewById(R.id.tv_school_18);
		tvSchools[18] = (TextView) findViewById(R.id.tv_school_19);
		tvSchools[19] = (TextView) findViewById(R.id.tv_school_20);
		rlRandomList = (RelativeLayout) findViewById(R.id.rl_random_school);

		// 地图
		mMapView = (MapView) findViewById(R.id.baidu_map);
		// Initial zoom; drawAllSchoolsInCity and drawAllCities later set their own levels, 11 and
		// 5.
		mMapView.getController().setZoom(16);// 设置地图zoom级别

		// 学校定点处理
		popupOverlay = new PopupOverlay(mMapView, null);
		schoolOverlay = new SchoolOverlay(null, mMapView);
		// 将Overlay添加进地图
		mMapView.getOverlays().clear();
		mMapView.getOverlays().add(schoolOverlay);
		mMapView.getOverlays().add(popupOverlay);

		// Start state: all labels hidden until random data arrives, random area shown, map hidden.
		for (int i = 0; i < 20; i++) {
			tvSchools[i].setVisibility(View.GONE);
		}
		mMapView.setVisibility(View.GONE);
		rlRandomList.setVisibility(View.VISIBLE);
	}

	/** 为控件绑定监听器 */
	private void bindListener() {
		sp_city.setOnClickListener(this);
		sp_campus.setOnClickListener(this);
		ivSchollRoad.setOnClickListener(this);
		ivSchollPhone.setOnClickListener(this);

		tvSelectCause.setOnClickListener(this);
		tvShake.setOnClickListener(this);

		iv_Back.setOnClickListener(this);
		btnAllCity.setOnClickListener(this);
		rl_content.setOnClickListener(this);

		// Both dropdowns share one listener class; type 0 routes to the city branch of changedItem
		// and type 1 to the campus branch.
		lv_select_city.setOnItemClickListener(new MyOnItemClickListenner(0));
		lv_select_campus.setOnItemClickListener(new MyOnItemClickListenner(1));
	}

	/**
	 * Forwards the tapped position to changedItem, then hides the list it came from.
	 */
	class MyOnItemClickListenner implements AdapterView.OnItemClickListener {

		private int type;

		public MyOnItemClickListenner(int type) {
			this.type = type;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (type) {
			case 0:
				changedItem(position, R.id.sp_city);
				lv_select_city.setVisibility(View.GONE);
				break;
			case 1:
				changedItem(position, R.id.sp_campus);
				lv_select_campus.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}

	}

	/** 请求完数据后，设置城市列表 */
	private void setCityList(List<CityInfo> list) {
		cities = list;

		// Defaults to the first city when no name matches the saved one.
		cityIndex = 0;
		if (cities != null && cities.size() > 0) {
			for (int i = 0; i < cities.size(); i++) {
				// Sends every city name for geocoding with identity 1; the what 49 reply later
				// fills that city's loc. When several names match, the last matching city wins.
				findCampuse(cities.get(i).CityName, cities.get(i).CityId, 1);
				if (cities.get(i).CityName.equals(currentCity)) {
					cityIndex = i;
				}
			}
		}

		// Only when at least one city exists: show the labels, reset the changedItem counter,
		// record which city the random labels belong to, then request random campuses and the full
		// list.
		if (cityIndex >= 0 && cities != null && cityIndex < cities.size()) {
			this.makeRandomVisibility(true);

			// 随机数据展示
			sp_city.setText(cities.get(cityIndex).CityName);
			changeCampusTime = 0;
			lastRandomCityIndex = cityIndex;
			createEngine().getCitySchoolRandom(handler, cities.get(lastRandomCityIndex).CityId);
			// 初始化校区列表
			createEngine().getCitySchool(handler, cities.get(cityIndex).CityId);
		}
	}

	/**
	 * Replaces the campus list and parses each "longitude,latitude" string into a GeoPoint in
	 * microdegrees. For example, "120.5,30.25" gives GeoPoint(30250000, 120500000). Strings that
	 * are empty, do not have exactly two parts, or do not parse leave loc untouched.
	 */
	private void setSchoolList(List<SchoolInfo> list) {
		if (citycampuses != null) {
			citycampuses.clear();
		}
		citycampuses = list;

		if (citycampuses != null && citycampuses.size() > 0) {
			for (int i = 0; i < citycampuses.size(); i++) {
				SchoolInfo si = citycampuses.get(i);
				if (!StringUtils.isNullOrEmpty(si.SchoolCoordinatel)) {
					try {
						String[] temp = si.SchoolCoordinatel.split(",");
						if (temp.length == 2) {
							// 纬度 经度
							si.loc = new GeoPoint((int) (Double.parseDouble(temp[1]) * 1e6), (int) (Double.parseDouble(temp[0]) * 1e6));
						}
					} catch (Exception ex) {
					}
				}
			}
		}

		// changedItem(0, sp_campus) runs first, selecting all campuses and panning to the city's
		// geocoded point; the posted draw runs later from the map view's queue.
		mMapView.post(new Runnable() {
			@Override
			public void run() {
				drawAllSchoolsInCity();
			}
		});
		changedItem(0, R.id.sp_campus);
	}

	/**
	 * Shows N random campuses in N distinct slots drawn from 0 to 19. For example, three campuses
	 * might get slots [7, 2, 15], so campus 0 appears in tvSchools[7]. Each label's listener keeps
	 * the campus's list index, and coordinates are parsed as in setSchoolList. A null or empty
	 * reply returns early.
	 */
	private void setSchoolRandom(List<SchoolInfo> list) {
		if (randcampuses != null) {
			randcampuses.clear();
		}
		randcampuses = list;
		if (randcampuses == null || randcampuses.size() == 0) {
			return;
		}
		// 源随机总数
		int srcCount = randcampuses.size();
		randomTVList = new ArrayList<Integer>();
		// 添加随机序号
		while (randomTVList.size() < srcCount) {
			int randInt = new Random().nextInt(20);
			if (!randomTVList.contains(randInt)) {
				randomTVList.add(randInt);
			}
		}
		for (int i = 0; i < randomTVList.size(); i++) {
			int randTextView = randomTVList.get(i);
			SchoolInfo si = randcampuses.get(i);
			tvSchools[randTextView].setText(si.SchoolName);
			tvSchools[randTextView].setOnClickListener(new SchoolClickListener(i));
			tvSchools[randTextView].setVisibility(View.VISIBLE);
			if (!StringUtils.isNullOrEmpty(si.SchoolCoordinatel)) {
				try {
					String[] temp = si.SchoolCoordinatel.split(",");
					if (temp.length == 2) {
						// 纬度 经度
						si.loc = new GeoPoint((int) (Double.parseDouble(temp[1]) * 1e6), (int) (Double.parseDouble(temp[0]) * 1e6));
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/** 根据定位结果切换到所在城市；无定位结果时请求定位 */
	private void nearbyCampus(final Object loc) {
		// A non-null argument is the location object from the locator reply; null starts a new
		// location request.
		if (loc != null) {
			BDLocation bdloc = (BDLocation) loc;
			if (bdloc != null) {
				// Latitude and longitude scaled by 1e6 to the microdegree integers GeoPoint takes.
				myLoc = new GeoPoint((int) (bdloc.getLatitude() * 1e6), (int) (bdloc.getLongitude() * 1e6));
				int index = -1;
				if (cities != null) {
					for (int i = 0; i < cities.size(); i++) {
						// Matches by containment, so a located city "杭州市" matches the list entry
						// "杭州"; the first match wins.
						if (bdloc.getCity().contains(cities.get(i).CityName)) {
							index = i;
							break;
						}
					}
				}
				Toast.makeText(this, bdloc.getCity(), Toast.LENGTH_SHORT).show();
				if (index != -1) {
					// For the current city, the map is redrawn with the flag set. For another
					// city, the flag is set and changedItem loads that city's schools; the draw
					// posted by setSchoolList then uses the flag.
					if (index == cityIndex) {
						mMapView.post(new Runnable() {
							@Override
							public void run() {
								centerMyLocation = true;
								drawAllSchoolsInCity();
							}
						});
					} else {
						centerMyLocation = true;
						changedItem(index, R.id.sp_city);
					}
				}
				// A location with no matching city only shows the toast.
				return;
			}
		}
		// 请求定位
		Locator locator = Locator.createInstance(this);
		locator.requestLocation(handler, 1);
		Toast.makeText(this, "获取位置 ...", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Geocodes a place name. The handler reads identity from arg1 of the what 49 reply (1 is a
	 * city, 2 a school) and the id from arg2.
	 */
	private void findCampuse(String addr, int id, int identity) {
		new GeocodeEngine(this).getGeoPoint(handler, id, identity, addr);
	}

	/**
	 * Sets loc on the first school with this id from the geocoded lat/lng in microdegrees; does
	 * nothing without a school list.
	 */
	private void setSchoolLocation(int schoolId, BDGeoResult bdp) {
		if (citycampuses != null) {
			GeoPoint p = new GeoPoint((int) (bdp.lat * 1e6), (int) (bdp.lng * 1e6));
			for (int i = 0; i < citycampuses.size(); i++) {
				if (citycampuses.get(i).SchoolId == schoolId) {
					citycampuses.get(i).loc = p;
					break;
				}
			}
		}
	}

	/**
	 * Same as setSchoolLocation for cities; this loc is the point changedItem pans to for all
	 * campuses.
	 */
	private void setCityLocation(int cityId, BDGeoResult bdp) {
		if (cities != null) {
			GeoPoint p = new GeoPoint((int) (bdp.lat * 1e6), (int) (bdp.lng * 1e6));
			for (int i = 0; i < cities.size(); i++) {
				if (cities.get(i).CityId == cityId) {
					cities.get(i).loc = p;
					break;
				}
			}
		}
	}

	/**
	 * Rebuilds the overlay with one marker per school that has a location, titled with the school
	 * name so a tap can look it up through findSchool. Schools without loc are left off. It sets
	 * currentPoiType to 1, and any exception leaves the drawing half done.
	 */
	private void drawAllSchoolsInCity() {
		try {
			GeoPoint center = null;
			// 清除图层
			schoolOverlay.removeAll();
			// 设置缩放级别
			mMapView.getController().setZoom(11);
			// 标记图标
			Drawable mark = getResources().getDrawable(R.drawable.icon_gcoding);
			// 设置边界
			mark.setBounds(0, 0, mark.getIntrinsicWidth(), mark.getIntrinsicHeight());
			if (citycampuses != null) {
				for (int i = 0; i < citycampuses.size(); i++) {
					if (citycampuses.get(i).loc != null) {
						if (center == null) {
							center = citycampuses.get(i).loc;
						}
						OverlayItem item = new OverlayItem(citycampuses.get(i).loc, citycampuses.get(i).SchoolName, null);
						item.setMarker(mark);
						schoolOverlay.addItem(item);
					}
				}
			}

			// Only after a location fix: adds the own-position marker and pans there, clearing the
			// flag so later redraws do not re-center.
			if (centerMyLocation && myLoc != null) {
				// 标记图标
				mark = getResources().getDrawable(R.drawable.v_circle_blue);
				// 设置边界
				mark.setBounds(0, 0, mark.getIntrinsicWidth(), mark.getIntrinsicHeight());
				centerMyLocation = false;
				OverlayItem item = new OverlayItem(myLoc, MY_LOCATION, null);
				item.setMarker(mark);
				schoolOverlay.addItem(item);
				mMapView.getController().animateTo(myLoc);
			}

			mMapView.refresh();
			currentPoiType = 1;
		} catch (Exception ex) {
		}
	}

	/**
	 * Markers are titled with the city name, so a tap reaches gotoCity through showInfo. It draws
	 * at zoom 5 around a fixed center, cities without a geocoded loc are left off, and it sets
	 * currentPoiType to 0.
	 */
	private void drawAllCities() {
		try {
			// 清除图层
			schoolOverlay.removeAll();
			// 设置缩放级别
			mMapView.getController().setZoom(5);
			// 标记图标
			Drawable mark = getResources().getDrawable(R.drawable.hot_class_icon);
			// 设置边界
			mark.setBounds(0, 0, mark.getIntrinsicWidth(), mark.getIntrinsicHeight());

			if (cities != null) {
				for (int i = 0; i < cities.size(); i++) {
					if (cities.get(i).loc != null) {
						OverlayItem item = new OverlayItem(cities.get(i).loc, cities.get(i).CityName, null);
						item.setMarker(mark);
						schoolOverlay.addItem(item);
					}
				}
			}

			mMapView.getController().animateTo(new GeoPoint(34440000, 116280000));
			mMapView.refresh();
			currentPoiType = 0;
		} catch (Exception ex) {
		}
	}

	/** 显示选中校区的基本信息 */
	private void showInfo(String sch) {
		// A null title, from a tap on empty map, detaches the panel. In city mode the title is
		// handed to gotoCity. In school mode the panel is re-added 32 pixels above the school's
		// point, aligned bottom-center, and currentSchool is set for the route and phone icons.
		if (sch == null) {
			mMapView.removeView(llSchoolPanel);
			return;
		}
		if (currentPoiType == 0) {
			gotoCity(sch);
		} else if (currentPoiType == 1) {
			mMapView.removeView(llSchoolPanel);
			currentSchool = findSchool(sch);
			if (currentSchool != null) {
				llSchoolPanel.setVisibility(View.VISIBLE);
				tvSchollTitle.setText(currentSchool.SchoolName);
				tvSchollAddress.setText(currentSchool.SchoolAddres);
				tvSchollNumber.setText(currentSchool.SchoolPhoneNumber);
				layoutParam = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, currentSchool.loc, 0, -32, MapView.LayoutParams.BOTTOM_CENTER);
				mMapView.addView(llSchoolPanel, layoutParam);
			}
		}
	}

	private void dialPhone(String phoneNumber) {
		// ACTION_DIAL fills in the number in the dialer without placing the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
		startActivity(intent);
	}

	/** 设置随机展示和校区地图的可显示性 */
	private void makeRandomVisibility(boolean visibility) {
		// Showing the map hides every label, so onBackPressed must make the slots in randomTVList
		// visible again. Both branches hide the school panel.
		if (!visibility) {
			rlRandomList.setVisibility(View.GONE);
			for (int i = 0; i < 20; i++) {
				tvSchools[i].setVisibility(View.GONE);
			}
			llSchoolPanel.setVisibility(View.GONE);
			mMapView.setVisibility(View.VISIBLE);
		} else {
			rlRandomList.setVisibility(View.VISIBLE);
			llSchoolPanel.setVisibility(View.GONE);
			mMapView.setVisibility(View.GONE);
		}

	}

	/**
	 * 打开百度地图的驾车路线规划
	 * 
	 * @param desAddress
	 *            目标地址
	 * @param desCity
	 *            目标城市
	 * @param geoPoint
	 *            起点坐标
	 * @param desName
	 *            起点名称
	 */
	private void openWebBaidu(String desAddress, String desCity, GeoPoint geoPoint, String desName) {
		// Builds origin, destination, mode and region parameters. If the map app's data directory
		// exists, its intent URI is parsed; otherwise the web direction page opens in a browser. A
		// malformed intent URI is only logged.
		try {

			String startPoint = "latlng:39.264642646862,116.95108518068";
			if (geoPoint != null) {
				// Microdegrees divided by 1E6; for example, 30250000 becomes 30.25. The one caller
				// shown passes null, so the fixed default start is used there.
				startPoint = "latlng:" + (geoPoint.getLatitudeE6() / 1E6) + "," + (geoPoint.getLongitudeE6() / 1E6);
			}
			// Each value is URL-encoded; an empty or null start name gets the default label.
			String params = "origin=" + startPoint + "|name:" + Uri.encode((desName == null || desName.length() == 0) ? "起点" : desName) + "&destination=" + Uri.encode(desAddress) + "&mode=driving&region=" + Uri.encode(desCity);
			Intent it = null;
			if (isInstallByread("com.baidu.BaiduMap")) {
				String uri = "intent://map/direction?" + params + "&src=com.obvarel.app#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
				it = Intent.getIntent(uri);
			} else {
				String url = "http://api.map.baidu.com/direction?" + params + "&output=html&src=com.obvarel.app";
				it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			}
			if (it != null) {
				startActivity(it);
			}
		} catch (URISyntaxException exc) {
			Log.d("maptag", "openWebBaidu:" + exc.getLocalizedMessage());
		}
	}

	/**
	 * Treats a package as installed only when its directory exists under /data/data.
	 */
	private boolean isInstallByread(String packageName) {
		return new File("/data/data/" + packageName).exists();
	}

	/**
	 * School whose panel was last opened by a marker tap; the route and phone icons read it.
	 */
	private SchoolInfo currentSchool;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			onBackPressed();
			break;
		// The map is made visible first, and the drawing is posted so it runs after that change.
		case R.id.btn_allcity: {
			makeRandomVisibility(false);
			mMapView.post(new Runnable() {
				@Override
				public void run() {
					drawAllCities();
				}
			});
		}
			break;
		// A tap on the content area closes both dropdowns.
		case R.id.rl_content:
			lv_select_city.setVisibility(View.GONE);
			lv_select_campus.setVisibility(View.GONE);
			break;
		// Opens course unit selection and finishes this activity.
		case R.id.tv_select_cause:
			// 跳转到课程选择
			mMapView.setVisibility(View.GONE);
			Intent intent = new Intent(this, ChooseCourseUnitActivity.class);
			startActivity(intent);
			finish();
			break;

		// Switches to the map; passing null always starts a fresh location request.
		case R.id.tv_campus_nearby:
			// 获取定位，选择附近的校区
			makeRandomVisibility(false);
			nearbyCampus(null);
			break;

		// Rebuilds the city names on each open, always closes the campus list and toggles this
		// one.
		case R.id.sp_city:
			if (cities != null && cities.size() > 0) {
				lsData = new String[cities.size()];
				for (int i = 0; i < cities.size(); i++) {
					lsData[i] = cities.get(i).CityName;
				}
			}
			fillData(lsData, 0);
			lv_select_campus.setVisibility(View.GONE);
			if (lv_select_city.getVisibility() == View.VISIBLE) {
				lv_select_city.setVisibility(View.GONE);
			} else {
				lv_select_city.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.sp_campus:
			// The array is one longer than the list because slot 0 holds all campuses. Coordinates
			// are parsed again here so a selection can pan to them.
			if (citycampuses != null && citycampuses.size() > 0) {
				lsData = new String[citycampuses.size() + 1];
				lsData[0] = "全部校区";
				for (int i = 0; i < citycampuses.size(); i++) {
					SchoolInfo si = citycampuses.get(i);
					lsData[i + 1] = si.SchoolName;
					if (!StringUtils.isNullOrEmpty(si.SchoolCoordinatel)) {
						try {
							String[] temp = si.SchoolCoordinatel.split(",");
							if (temp.length == 2) {
								// 纬度 经度
								si.loc = new GeoPoint((int) (Double.parseDouble(temp[1]) * 1e6), (int) (Double.parseDouble(temp[0]) * 1e6));
							}
						} catch (Exception ex) {
						}
					}
				}
			}
			fillData(lsData, 1);
			lv_select_city.setVisibility(View.GONE);
			if (lv_select_campus.getVisibility() == View.VISIBLE) {
				lv_select_campus.setVisibility(View.GONE);
			} else {
				lv_select_campus.setVisibility(View.VISIBLE);
			}
			break;

		case R.id.iv_school_road:
			// 自驾行车路线规划
			if (cities != null && currentSchool != null && cityIndex >= 0 && cityIndex < cities.size()) {
				openWebBaidu(currentSchool.SchoolAddres, cities.get(cityIndex).CityName, null, null);
			}
			break;
		case R.id.iv_school_phone:
			// 拨打当前校区电话
			dialPhone(currentSchool.SchoolPhoneNumber);
			break;
		}
	}

	/** 填充相应的数据列表 */
	private void fillData(String[] names, int type) {
		switch (type) {
		case 0:
			// 设置城市下拉数据
			lv_select_city.setAdapter(new ArrayAdapter<String>(this, R.layout.item_campus, names));
			break;
		case 1:
			// 设置校区下拉数据
			lv_select_campus.setAdapter(new ArrayAdapter<String>(this, R.layout.item_campus, names));
			break;
		}
	}

	/**
	 * When the map is showing, back returns to the labels instead of leaving. If the city changed
	 * since the labels were filled, fresh random campuses are requested; otherwise the old slots
	 * are shown again.
	 */
	@Override
	public void onBackPressed() {
		// 如果校区地图显示的话，点击则将其隐藏，还原随机展示
		if (rlRandomList.getVisibility() == View.GONE) {
			if (cityIndex >= 0) {
				if (lastRandomCityIndex != cityIndex && cities != null && cityIndex < cities.size()) {
					lastRandomCityIndex = cityIndex;
					createEngine().getCitySchoolRandom(handler, cities.get(lastRandomCityIndex).CityId);
				} else if (randomTVList != null) {
					for (int i = 0; i < randomTVList.size(); i++) {
						tvSchools[randomTVList.get(i)].setVisibility(View.VISIBLE);
					}
				}
			} else if (randomTVList != null) {
				for (int i = 0; i < randomTVList.size(); i++) {
					tvSchools[randomTVList.get(i)].setVisibility(View.VISIBLE);
				}
			}
			makeRandomVisibility(true);
		} else {
			super.onBackPressed();
		}
	}

	/** item 改变时，相应位置的改变 */
	public void changedItem(int position, int id) {
		changeCampusTime++;
		if (changeCampusTime > 1) {
			makeRandomVisibility(false);
		}
		if (id == R.id.sp_city) {
			// The city branch acts only for a new, in-range position; the school list it requests
			// is what later redraws the map.
			if (cityIndex != position && cities != null && position < cities.size()) {
				cityIndex = position;
				sp_city.setText(cities.get(position).CityName);
				if (position >= 0 && position < cities.size()) {
					createEngine().getCitySchool(handler, cities.get(position).CityId);
				}
			}
		} else if (id == R.id.sp_campus) {
			// The campus branch redraws schools if city markers are still showing, then pans.
			campusIndex = position;
			if (currentPoiType == 0) {
				mMapView.post(new Runnable() {
					@Override
					public void run() {
						drawAllSchoolsInCity();
					}
				});
			}
			if (cityIndex >= 0 && cityIndex < cities.size()) {
				if (campusIndex >= 0) {
					// Position 0 pans to the geocoded city point at zoom 11. Position p of 1 or
					// more uses citycampuses[p-1] at zoom 16, so position 3 pans to the school at
					// index 2.
					if (campusIndex == 0) {
						sp_campus.setText("全部校区");
						mMapView.getController().setZoom(11);
						mMapView.getController().animateTo(cities.get(cityIndex).loc);
					} else {
						if (citycampuses != null && campusIndex <= citycampuses.size()) {
							sp_campus.setText(citycampuses.get(position - 1).SchoolName);
							mMapView.getController().setZoom(16);
							mMapView.getController().animateTo(citycampuses.get(position - 1).loc);
							mMapView.refresh();
						}
					}
				}
			}
		}
	}

	// 事件处理指针
	private THandler<CampusQueryFragment> handler = new THandler<CampusQueryFragment>(this) {
		@Override
		public void handleMessage(Message msg) {
			CampusQueryFragment activity = get();
			if (activity != null) {
				switch (msg.what) {
				// City list reply; arg2 above 0 means success, and Data inside the ResponseInfo
				// wrapper holds the list.
				case 50: {
					// 加载所有城市信息
					if (msg.arg2 > 0) {
						Type type = new TypeToken<ResponseInfo<List<CityInfo>>>() {
						}.getType();
						ResponseInfo<List<CityInfo>> data = GsonHelper.getGson().fromJson(msg.obj.toString(), type);
						if (data != null) {
							setCityList(data.Data);
						}
					} else {
						// 给出提示
						Toast.makeText(activity, R.string.prompt_data_fail, Toast.LENGTH_SHORT).show();
					}
					dismissProgressDialog();
				}
					break;
				// Random campus reply, fed to setSchoolRandom.
				case 39: {
					if (msg.arg2 > 0) {
						Type type = new TypeToken<ResponseInfo<List<SchoolInfo>>>() {
						}.getType();
						ResponseInfo<List<SchoolInfo>> data = GsonHelper.getGson().fromJson(msg.obj.toString(), type);
						if (data != null) {
							setSchoolRandom(data.Data);
						}
					} else {
						// 给出提示
						Toast.makeText(activity, R.string.prompt_data_fail, Toast.LENGTH_SHORT).show();
					}
					dismissProgressDialog();
				}
					break;

				// Full campus list reply, fed to setSchoolList.
				case 42: {
					if (msg.arg2 > 0) {
						Type type = new TypeToken<ResponseInfo<List<SchoolInfo>>>() {
						}.getType();
						ResponseInfo<List<SchoolInfo>> data = GsonHelper.getGson().fromJson(msg.obj.toString(), type);
						if (data != null) {
							setSchoolList(data.Data);
						}
					} else {
						// 给出提示
						Toast.makeText(activity, R.string.prompt_data_fail, Toast.LENGTH_SHORT).show();
					}
					dismissProgressDialog();
					break;
				}
				// Location reply from the locator requested in nearbyCampus.
				case 1: {
					// 设置用户真实定位
					nearbyCampus(msg.obj);
				}
					break;
				// Geocode reply. It cuts out the first object after "location"; for example,
				// ...location":{"lng":120.5,"lat":30.25}... yields {"lng":120.5,"lat":30.25}. That
				// object is parsed as BDGeoResult and routed by arg1.
				case 49: {
					// 地理编码回调操作
					String json = msg.obj.toString();

					int start = json.indexOf("location");
					if (start >= 0) {
						start = json.indexOf("{", start);
						// A missing brace gives -1 and is rejected here.
						if (start > 8) {
							int end = json.indexOf("}", start);
							if (end > start) {
								json = json.substring(start, end + 1);
								Type type = new TypeToken<BDGeoResult>() {
								}.getType();
								BDGeoResult data = GsonHelper.getGson().fromJson(json, type);
								if (data != null) {
									if (msg.arg1 == 2) {
										setSchoolLocation(msg.arg2, data);
									} else if (msg.arg1 == 1) {
										setCityLocation(msg.arg2, data);
									}
								}
							}
						}
					}
					break;
				}
				}
			}
		}
	};

	/** 学校点击的监听类 */
	class SchoolClickListener implements View.OnClickListener {

		/**
		 * Index of the campus in randcampuses.
		 */
		private int index;

		public SchoolClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			// Acts only while the labels belong to the selected city. It finds the same SchoolId
			// in the full list and selects it at position i+1, because position 0 is all campuses.
			if (lastRandomCityIndex == cityIndex && index >= 0 && index < randcampuses.size() && citycampuses != null && randcampuses != null) {
				SchoolInfo si = randcampuses.get(index);
				for (int i = 0; i < citycampuses.size(); i++) {
					if (si.SchoolId == citycampuses.get(i).SchoolId) {
						changedItem(i + 1, R.id.sp_campus);
						break;
					}
				}
			}
		}

	}

	/** 覆盖物类 */
	class SchoolOverlay extends ItemizedOverlay<OverlayItem> {

		public SchoolOverlay(Drawable drawable, MapView mapView) {
			super(drawable, mapView);
		}

		/**
		 * Tapping a marker passes its title to showInfo, which treats it as a city or school name
		 * according to currentPoiType.
		 */
		@Override
		protected boolean onTap(int i) {
			if (getItem(i) != null) {
				showInfo(getItem(i).getTitle());
			}
			Log.d("maptag", "onTap1:" + i);
			return super.onTap(i);
		}

		/**
		 * A tap on the map outside a marker closes the school panel and returns false.
		 */
		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			Log.d("maptag", "onTap2:" + p);
			showInfo(null);
			return false;
		}

	}

}

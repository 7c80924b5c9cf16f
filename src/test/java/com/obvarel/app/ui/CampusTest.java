/*
 * Drives the campus map screen, CampusQueryFragment, against the stub server and the map and
 * location services. open saves a city, builds the activity and waits until both the random-school
 * slots and the map overlay hold the expected school count. slots, titles and marker read those
 * back, while geo and centre render points as text so they can be compared. The tests then click
 * slots, dropdowns, markers and buttons, and check the map's zoom, centre, markers and popup, the
 * intents it starts, and the requests the server saw.
 */
package com.obvarel.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.obvarel.app.AppTestBase;
import com.obvarel.app.R;
import com.obvarel.app.engine.GeocodeEngine;
import com.obvarel.app.utils.SpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The campus map (CampusQueryFragment) against the server stand-in, the map-service and the location stand-ins. */
public class CampusTest extends AppTestBase {
	/**
	 * The activity under test; each call to open replaces it.
	 */
	private CampusQueryFragment a;
	private MapView map;
	private CampusQueryFragment.SchoolOverlay overlay;

	/** Opens the campus screen with the city start-up saved, and waits for its random schools and markers. */
	private void open(String cityId, String cityName, final int schools) throws Exception {
		// The city is saved before the build so the screen starts on this city.
		SpUtils.putString("current_city_id", cityId);
		SpUtils.putString("current_city_name", cityName);
		a = Robolectric.buildActivity(CampusQueryFragment.class).setup().get();
		map = (MapView) a.findViewById(R.id.baidu_map);
		// The first overlay of the map is taken to be the school markers.
		overlay = (CampusQueryFragment.SchoolOverlay) map.getOverlays().get(0);
		idleUntil("random schools and markers", () -> slots().size() == schools && overlay.size() == schools);
	}

	/** The random slots shown. */
	private List<TextView> slots() {
		List<TextView> shown = new ArrayList<TextView>();
		// Slots tv_school_1 to tv_school_20 are looked up by resource name; only visible ones are
		// counted, in slot order.
		for (int i = 1; i <= 20; i++) {
			TextView tv = (TextView) a.findViewById(a.getResources().getIdentifier("tv_school_" + i, "id", a.getPackageName()));
			if (tv.getVisibility() == View.VISIBLE) {
				shown.add(tv);
			}
		}
		return shown;
	}

	private List<String> titles() {
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < overlay.size(); i++) {
			t.add(overlay.getItem(i).getTitle());
		}
		return t;
	}

	/**
	 * Index of the marker with that title, or -1 if no marker has it.
	 */
	private int marker(String title) {
		return titles().indexOf(title);
	}

	private static String geo(double lat, double lng) {
		// (int) truncates degrees times 1e6 to whole microdegrees; the point is compared as text
		// against what the map reports.
		return new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6)).toString();
	}

	private String centre() {
		// String.valueOf turns a null centre into "null" rather than throwing.
		return String.valueOf(map.getController().getCenter());
	}

	private void pick(int list, int position) {
		ListView lv = (ListView) a.findViewById(list);
		assertEquals(View.VISIBLE, lv.getVisibility());
		// The row view is built fresh from the adapter, and the position doubles as the row id.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void m1_campusQuery() throws Exception {
		open("1", "北京", 6);
		assertEquals("北京", text(R.id.sp_city));
		assertEquals("全部校区", text(R.id.sp_campus));
		// The map stays hidden while the random slots are shown.
		assertEquals(View.GONE, map.getVisibility());
		List<String> names = new ArrayList<String>();
		for (TextView tv : slots()) {
			names.add(tv.getText().toString());
		}
		// Every marker title must appear among the slot names.
		assertTrue(names + " vs " + titles(), names.containsAll(titles()));

		// a random school -> the map, centred on it
		TextView slot = slots().get(0);
		String name = slot.getText().toString();
		slot.performClick();
		assertEquals(View.VISIBLE, map.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.rl_random_school).getVisibility());
		assertEquals(name, text(R.id.sp_campus));
		// Zoom 16 marks a single school; the city view uses 11 and the all-cities view uses 5.
		assertEquals(16, map.getController().getZoom());
		assertEquals(overlay.getItem(marker(name)).getPoint().toString(), centre());

		// another city from the dropdown -> its schools as markers, centred on its geocoded point
		a.findViewById(R.id.sp_city).performClick();
		assertEquals(5, ((ListView) a.findViewById(R.id.lv_select_city)).getAdapter().getCount());
		pick(R.id.lv_select_city, 1);
		idleUntil("上海's markers", () -> titles().contains("上海徐家汇校区"));
		// 上海 has 4 schools, against 6 for 北京.
		assertEquals(4, overlay.size());
		assertEquals("上海", text(R.id.sp_city));
		assertEquals("全部校区", text(R.id.sp_campus));
		assertEquals(11, map.getController().getZoom());
		assertEquals(geo(31.2304, 121.4737), centre());

		// a campus from the dropdown -> zoom to it
		a.findViewById(R.id.sp_campus).performClick();
		assertEquals(5, ((ListView) a.findViewById(R.id.lv_select_campus)).getAdapter().getCount());
		// Row 2 of the campus list is 上海徐家汇校区.
		pick(R.id.lv_select_campus, 2);
		assertEquals("上海徐家汇校区", text(R.id.sp_campus));
		assertEquals(16, map.getController().getZoom());
		assertEquals(geo(31.195486, 121.436701), centre());

		// a tap on another school's marker -> its popup; route and dial go to that school
		overlay.onTap(marker("上海人民广场校区"));
		View panel = map.findViewById(R.id.tv_school_title);
		assertEquals("上海人民广场校区", ((TextView) panel).getText().toString());
		assertEquals("上海市黄浦区西藏中路268号", ((TextView) map.findViewById(R.id.tv_school_address)).getText().toString());
		assertEquals("021-63512299", ((TextView) map.findViewById(R.id.tv_school_number)).getText().toString());
		map.findViewById(R.id.iv_school_road).performClick();
		Intent route = nextStarted(a);
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		String url = route.getData().toString();
		assertTrue(url, url.startsWith("http://api.map.baidu.com/direction?")
				&& url.contains("&destination=" + Uri.encode("上海市黄浦区西藏中路268号") + "&mode=driving&region=" + Uri.encode("上海") + "&"));
		map.findViewById(R.id.iv_school_phone).performClick();
		Intent dial = nextStarted(a);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:021-63512299", dial.getData().toString());

		// a tap on the empty map closes the popup
		View popup = (View) panel.getParent().getParent();
		assertSame(map, popup.getParent());
		// 31 and 121 degrees in microdegrees, a point with no marker; the tap detaches the popup.
		overlay.onTap(new GeoPoint(31000000, 121000000), map);
		assertNull(popup.getParent());
	}

	@Test
	public void m1_geocoderGetsTheWholeAddress() throws Exception {
		// the stand-in geocodes whole city names only: an address cut at "&" was answered as 上海
		String answer = (String) reply(h -> new GeocodeEngine(app).getGeoPoint(h, 1, 1, "上海&徐汇区")).obj;
		assertTrue(answer, answer.contains("无相关结果"));
	}

	@Test
	public void allCitiesNearbyAndBack() throws Exception {
		open("1", "北京", 6);

		// all cities: one marker per geocoded city; a tap on one switches to it
		idleUntil("all cities on the map", () -> {
			a.findViewById(R.id.btn_allcity).performClick();
			return overlay.size() == 5;
		});
		assertEquals("[北京, 上海, 广州, 南京, 武汉]", titles().toString());
		assertEquals(5, map.getController().getZoom());
		assertEquals(View.VISIBLE, map.getVisibility());
		// Marker 3 is 南京, the fourth city, at its geocoded point.
		assertEquals(geo(32.0603, 118.7969), overlay.getItem(3).getPoint().toString());
		overlay.onTap(3);
		idleUntil("南京's markers", () -> titles().contains("南京鼓楼校区"));
		assertEquals("南京", text(R.id.sp_city));
		assertEquals(3, overlay.size());

		// nearby: the located city is chosen and the position marked and centred
		System.setProperty("location.city", "上海市");
		System.setProperty("location.latitude", "31.2281");
		System.setProperty("location.longitude", "121.4751");
		a.findViewById(R.id.tv_campus_nearby).performClick();
		assertEquals("获取位置 ...", lastToast());
		idleUntil("my position", () -> titles().contains(CampusQueryFragment.MY_LOCATION));
		assertEquals("上海市", lastToast());
		assertEquals("上海", text(R.id.sp_city));
		// The 4 上海 schools plus the my-location marker.
		assertEquals(5, overlay.size());
		assertEquals(geo(31.2281, 121.4751), overlay.getItem(marker(CampusQueryFragment.MY_LOCATION)).getPoint().toString());
		assertEquals(geo(31.2281, 121.4751), centre());

		// back: the random view of the new city; back again finishes
		int shakes = server.requests("GET /server/server/school/shake/2").size();
		a.findViewById(R.id.iv_back).performClick();
		assertEquals(View.GONE, map.getVisibility());
		idleUntil("上海's random schools", () -> slots().size() == 4);
		assertTrue(slots().get(0).getText().toString().startsWith("上海"));
		assertEquals(shakes + 1, server.requests("GET /server/server/school/shake/2").size());
		// Back on the random view finishes the activity.
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}

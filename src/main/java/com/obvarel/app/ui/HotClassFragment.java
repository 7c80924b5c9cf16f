/*
 * Shows a list of popular classes for the city chosen in the title bar, and lets the user open a
 * class, search, or switch city. On start, fillData either loads the city list first or goes
 * straight to the class request. Both network engines report back through the shared handler:
 * message 1 stores the cities and chains into getHotClass, and message 2 fills the list view. The
 * city id and name are kept in SpUtils under "current_city_id" and "current_city_name", and the
 * button text must equal a CityName for getHotClass to find an id.
 */
package com.obvarel.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obvarel.app.GloableParams;
import com.obvarel.app.R;
import com.obvarel.app.adapter.HotClassAdapter;
import com.obvarel.app.content.ClassInfo;
import com.obvarel.app.db.CityInfo;
import com.obvarel.app.engine.CampusEngine;
import com.obvarel.app.engine.ClassEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.PromptManager;
import com.obvarel.app.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 热门课程
 * 
 */
public class HotClassFragment extends BaseFragment {
	/**
	 * Root of the inflated layout; findView looks up children in it, so it must be set before
	 * findView runs.
	 */
	private View view;
	private ListView lv_hotclass;
	/**
	 * Classes currently shown; onItemClick indexes it by list position, so it must stay the same
	 * list that was handed to the adapter.
	 */
	protected List<ClassInfo> hotClass;
	private HotClassAdapter adapter;
	private ImageView iv_hot_search;

	@Override
	public void initContentViews(ViewGroup container) {
		setTitle(R.drawable.title_choose_class);
		btn_city.setVisibility(View.VISIBLE);
		// Restores the last chosen city on the button; getHotClass later reads this text to look
		// up the city id, so a blank stored name leaves whatever text the button already has.
		String cityName = SpUtils.getString("current_city_name", "");
		if(StringUtils.isNotBlank(cityName)){
			btn_city.setText(cityName);
		}
		// Passing container as root attaches the layout to it; the order inflate, findView,
		// setListener, fillData matters because each step uses fields set by the one before.
		view = View.inflate(getActivity(), R.layout.activity_choose_course,
				container);
		findView();
		setListener();
		fillData();
	}

	private void findView() {
		iv_hot_search = (ImageView) view.findViewById(R.id.iv_hot_search);
		lv_hotclass = (ListView) view.findViewById(R.id.lv_hotclass);
	}

	private void setListener() {
		iv_hot_search.setOnClickListener(this);
		btn_city.setOnClickListener(this);
		lv_hotclass.setOnItemClickListener(new HotClassListenner());
	}
	/**
	 * Receives results from CampusEngine and ClassEngine on the thread this Handler was created
	 * on; msg.what picks the case.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Message 1 carries the city list: it is cached both here and in GloableParams so
				// later visits skip the city request, then the matching city's classes are
				// requested.
				citys = (List<CityInfo>) msg.obj;
				GloableParams.cityInfo = citys;
				getHotClass();
				break;
			case 2:
				hotClass = (List<ClassInfo>) msg.obj;
				// Message 2 carries the hot classes; a new adapter replaces any previous one, so a
				// city change fully replaces the shown list.
				adapter = new HotClassAdapter(getActivity(), hotClass);
				lv_hotclass.setAdapter(adapter);
				break;
				
			case 7:
				if(msg!=null){
					// Message 7 only logs the error description; nothing is shown to the user.
					CommonErrorException exception = (CommonErrorException) msg.obj;
					if(exception!=null){
						LogUtil.info(getClass(), exception.getDesString());
					}
				}
				break;
			case 8:
				if(msg!=null){
					// Message 8 shows a generic server error toast.
					PromptManager.showToast(getActivity(), R.string.server_exeception);
				}
				break;
			default:
				break;
			}
		}
	}; 
	private void fillData() {
		
		String cityId = SpUtils.getString("current_city_id", "");
		// With no cached city list, cities are fetched first and message 1 chains into
		// getHotClass; with a cached list, a stored city id is used directly, and only without one
		// is the id looked up by the button's name.
		if(GloableParams.cityInfo == null){
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The Runnable runs later on the handler's thread; if the fragment is no
					// longer added by then, getActivity() may be null, so the request is skipped.
					if (!isAdded()) return;
					CampusEngine engine = new CampusEngine(getActivity());
					engine.setProgressPrompt("正在加载...").getAllCity(handler);
				}
			});
		}else{
			if(StringUtils.isNotBlank(cityId)){
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!isAdded()) return;
						ClassEngine engine = new ClassEngine(getActivity());
						engine.setProgressPrompt("正在加载...").getAllHotClass(handler,cityId);
					}
				});
			}else{
				getHotClass();
			}
		}
	}

	/**
	 * Maps a city name to its id as a string, e.g. a CityInfo with CityName "A" and CityId 12
	 * gives "12" for "A". Returns null when citys is null, the name is blank, or no entry matches;
	 * the first match wins.
	 */
	public String getCityId(String cityName) {
		if (citys!=null) {
			for (CityInfo cityInfo : citys) {
				boolean hasCityName = StringUtils.isNotBlank(cityName);
				if (hasCityName && cityName.equals(cityInfo.CityName)) {
					return cityInfo.CityId + "";
				}
			}
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_city:
			// Pops this screen off the back stack and hides the bottom bar before pushing the city
			// list with the argument flag "hotclass_select_city".
			getFragmentManager().popBackStack();
			LinearLayout ll_bottom = (LinearLayout)getActivity().findViewById(R.id.ll_bottom);
			ll_bottom.setVisibility(View.GONE);
			CityListFragment cityListFragment = new CityListFragment();
			Bundle bundle = new Bundle();
			bundle.putString("flag", "hotclass_select_city");
			cityListFragment.setArguments(bundle);
			changeFragment(cityListFragment, R.id.fragment_container, true);
			break;
		case R.id.iv_hot_search:
			SearchCourseFragment fragment = new SearchCourseFragment();
			changeFragment(fragment, R.id.fragment_container, true);
			break;
		default:
			break;
		}
		// The base click handling runs after the switch for every click, including the ones
		// handled here.
		super.onClick(v);
	}

	// 城市选择器
	private void selectCityInDialog() {
		// Preselects the stored city in the dialog: the loop keeps the last entry whose CityName
		// matches, and index stays 0 when nothing matches or the name is blank.
		String cityName = SpUtils.getString("current_city_name", "");
		int index = 0;
		// No dialog is shown when the city list is null or empty.
		if (citys != null && citys.size() != 0) {
			boolean hasCityName = StringUtils.isNotBlank(cityName);
			if (hasCityName) {
				for (CityInfo info : citys) {
					if (cityName.equals(info.CityName)) {
						index = citys.indexOf(info);
					}
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setSingleChoiceItems(
					new ArrayAdapter<String>(getActivity(),
							android.R.layout.select_dialog_singlechoice,
							getCityNames(citys)), index,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							// Index i from the dialog matches citys because getCityNames keeps the
							// list order.
							String _cityName = citys.get(i).CityName;
							String _cityId = citys.get(i).CityId + "";
							String old_cityId = SpUtils.getString("current_city_id","");
							// Choosing the city already stored only closes the dialog; a different
							// city updates the button and both stored values, then requests its
							// classes.
							if(!_cityId.equals(old_cityId)){
								btn_city.setText(_cityName);
								SpUtils.putString("current_city_id", _cityId);
								SpUtils.putString("current_city_name", _cityName);
								ClassEngine engine = new ClassEngine(getActivity());
								engine.setProgressPrompt("正在加载...").getAllHotClass(handler,_cityId);
							}
							dialog.dismiss();
						}
					})
					.setNegativeButton("取消", null).show();
		}
	}

	/**
	 * Builds the dialog labels in the same order as cityList; an empty list gives an empty array.
	 */
	private String[] getCityNames(List<CityInfo> cityList) {
		List<String> list = new ArrayList<String>();
		for (CityInfo cityInfo : cityList) {
			list.add(cityInfo.CityName);
		}
		return list.toArray(new String[0]);
	}

	/**
	 * Finds the city whose CityName equals the trimmed button text, stores its id and posts the
	 * class request; the loop stops at the first match, and with no match nothing is stored or
	 * requested.
	 */
	private void getHotClass() {
		String cityName = btn_city.getText().toString().trim();
		for (final CityInfo cityInfo : citys) {
			if (cityName.equals(cityInfo.CityName)) {
				SpUtils.putString("current_city_id", cityInfo.CityId
						+ "");
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!isAdded()) return;
						ClassEngine engine = new ClassEngine(getActivity());
						engine.setProgressPrompt("正在加载...").getAllHotClass(handler,cityInfo.CityId+"");
					}
				});
				break;
			}
		}
	}

	/**
	 * Opens the detail screen for the tapped class, passing ClassId as a string under "classId";
	 * for example, ClassId 305 is sent as "305".
	 */
	class HotClassListenner implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int classId = hotClass.get(position).ClassId;
			ClassInfoFragment newFragment = new ClassInfoFragment();
			Bundle bundle = new Bundle();
			bundle.putString("classId", classId+"");
			newFragment.setArguments(bundle);
			changeFragment(newFragment, R.id.fragment_container, true);
		}

	}

	/**
	 * Stores a selected city's id and name without requesting any classes.
	 */
	class CityListenner implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			String cityName = citys.get(position).CityName;
			String cityId = citys.get(position).CityId + "";
			SpUtils.putString("current_city_id", cityId);
			SpUtils.putString("current_city_name", cityName);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}
}

/*
 * Binds a list of CityInfo to rows built from item_city and shows each city's name. Rows are
 * reused through a ViewHolder stored in the view's tag.
 */
package com.obvarel.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvarel.app.R;
import com.obvarel.app.db.CityInfo;

import java.util.List;

/**
 * 城市列表，每行显示城市名称；getItem 返回该行的 CityInfo
 *
 */
public class CityListAdapter extends BaseAdapter {

	private Context context;
	private List<CityInfo> list;

	public CityListAdapter(Context context, List<CityInfo> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// The city list may not have arrived yet.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the CityId, so the id an item click receives is the city id rather than
		// the position.
		return list.get(position).CityId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when there is no recycled view; a recycled view already
		// carries its holder in its tag.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_city, null);
			holder = new ViewHolder();
			holder.tv_city_name = (TextView) convertView.findViewById(R.id.tv_city_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Runs for new and recycled rows alike, so a reused view always shows the current city's
		// name.
		holder.tv_city_name.setText(list.get(position).CityName);
		return convertView;
	}

	class ViewHolder {
		TextView tv_city_name;
	}
}

/*
 * Binds ClassInfo entries to rows built from item_hotclass and shows each class name, reusing rows
 * through a ViewHolder in the view's tag.
 */
package com.obvarel.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvarel.app.R;
import com.obvarel.app.content.ClassInfo;

import java.util.List;

/**
 * 热门课程列表，每行显示班级名称
 *
 */
public class HotClassAdapter extends BaseAdapter {

	private Context context;
	private List<ClassInfo> list;

	public HotClassAdapter(Context context, List<ClassInfo> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// The list must be non-null.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Unlike the city and category adapters, the row id is simply the position, so listeners
		// that need the class use getItem.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only new rows are inflated; recycled rows bring their holder along in the tag.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_hotclass, null);
			holder = new ViewHolder();
			holder.tv_hotclass_name = (TextView) convertView.findViewById(R.id.tv_hotclass_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set on every call so a reused row never shows another class's name.
		holder.tv_hotclass_name.setText(list.get(position).ClassName);
		return convertView;
	}

	class ViewHolder {
		TextView tv_hotclass_name;
	}
}

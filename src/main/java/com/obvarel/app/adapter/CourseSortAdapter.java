/*
 * Binds a list of CourseCategoryInfo to rows built from item_course_sort and shows each category's
 * name, reusing rows through a ViewHolder kept in the view's tag.
 */
package com.obvarel.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvarel.app.R;
import com.obvarel.app.db.CourseCategoryInfo;

import java.util.List;

/**
 * 课程分类列表，每行显示分类名称
 *
 */
public class CourseSortAdapter extends BaseAdapter {

	private Context context;
	private List<CourseCategoryInfo> list;

	public CourseSortAdapter(Context context, List<CourseCategoryInfo> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// The list must be non-null here; CityListAdapter, by contrast, counts a null list as
		// empty.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the CourseCategoryId, so an item click receives the category id rather
		// than the row position.
		return list.get(position).CourseCategoryId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates and caches the TextView only for new rows; recycled rows fetch the holder from
		// their tag.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_course_sort, null);
			holder = new ViewHolder();
			holder.tv_course_category = (TextView) convertView.findViewById(R.id.tv_course_category);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set on every call so a recycled row shows the current category.
		holder.tv_course_category.setText(list.get(position).CourseCategoryName);
		return convertView;
	}

	class ViewHolder {
		TextView tv_course_category;
	}
}

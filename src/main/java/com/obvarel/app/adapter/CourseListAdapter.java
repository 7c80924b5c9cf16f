/*
 * Fills course rows with a name, a summary line and a starting price from a list of CourseInfo.
 * The summary starts with the class count and adds the value of each property whose name equals
 * the audience label. The price is shown with two decimals and a "from" suffix.
 */
package com.obvarel.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvarel.app.R;
import com.obvarel.app.db.CourseInfo;
import com.obvarel.app.db.DescriptionInfo;

import java.util.List;

public class CourseListAdapter extends BaseAdapter {
	
	private Context context;
	private List<CourseInfo> list;
	
	public CourseListAdapter(Context context, List<CourseInfo> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Always returns null, so a click handler must read the list itself, using the position or
		// the CourseId from getItemId.
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return list.get(position).CourseId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled LinearLayout keeps its ViewHolder in its tag; any other view is inflated
		// fresh.
		if (convertView != null && convertView instanceof LinearLayout) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_course_list, null);
			holder.tv_course_name = (TextView) convertView.findViewById(R.id.tv_course_name);
			holder.tv_course_description = (TextView) convertView.findViewById(R.id.tv_course_description);
			holder.tv_course_price = (TextView) convertView.findViewById(R.id.tv_course_price);
			convertView.setTag(holder);
		}
		
		holder.tv_course_name.setText(list.get(position).CourseName);
		//Properties需要处理下, 再显示
		List<DescriptionInfo> properties = list.get(position).Properties;
		StringBuffer sb = new StringBuffer();
		// e.g. a ClassQuantity of 3 gives the three-classes text; each matching property is then
		// appended with no separator, and with no match only the count is shown.
		sb.append("共有" + list.get(position).ClassQuantity + "个班，");
		for (DescriptionInfo info : properties) {
			//只显示适合人群
			if ("适合人群".equals(info.name)) {
				sb.append("适合于" + info.value);
			}
		}
		holder.tv_course_description.setText(sb.toString());
		String price = String.format("%.2f", Double.valueOf(list.get(position).Price));
		holder.tv_course_price.setText("￥" + price + "元起");
		
		return convertView;
	}
	
	class ViewHolder {
		TextView tv_course_name;
		TextView tv_course_description;
		TextView tv_course_price;
	}

}

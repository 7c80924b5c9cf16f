/*
 * Binds ClassInfo records to rows showing name, class code, time range, address and price. No
 * listeners are set, so handling clicks is left to the list view that owns this adapter.
 */
package com.obvarel.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvarel.app.R;
import com.obvarel.app.content.ClassInfo;

import java.util.List;

public class MyCourseAdapter extends BaseAdapter {
	
	private Context context;
	private List<ClassInfo> list;
	
	public MyCourseAdapter(Context c, List<ClassInfo> list) {
		this.context = c;
		this.list = list;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the ClassId, so an item click handler receives the class's id directly.
		return list.get(position).ClassId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled LinearLayout is reused through the ViewHolder in its tag; anything else is
		// inflated fresh.
		if (convertView != null && convertView instanceof LinearLayout) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_my_course, null);
			holder.tv_class_name = (TextView) convertView.findViewById(R.id.tv_class_name);
			holder.tv_class_code = (TextView) convertView.findViewById(R.id.tv_class_code);
			holder.tv_class_time = (TextView) convertView.findViewById(R.id.tv_class_time);
			holder.tv_class_address = (TextView) convertView.findViewById(R.id.tv_class_address);
			holder.tv_class_price = (TextView) convertView.findViewById(R.id.tv_class_price);
			convertView.setTag(holder);
		}
		
		// The name is shown bare, unlike the other fields, which carry a label prefix.
		holder.tv_class_name.setText(list.get(position).ClassName);
		holder.tv_class_code.setText("班号："
									 + list.get(position).ClassCode);
		holder.tv_class_time.setText("时间："
									 + list.get(position).StartTime
									 + " - "
									 + list.get(position).EndTime);
		holder.tv_class_address.setText("地点："
										+ list.get(position).Address);
		// Price is joined as stored with a unit suffix and no two-decimal formatting, e.g. a Price
		// of 99.5 shows as 99.5, not 99.50.
		holder.tv_class_price.setText("价格："
									  + list.get(position).Price
									  + "元");
		
		return convertView;
	}
	
	class ViewHolder {
		TextView tv_class_name;
		TextView tv_class_code;
		TextView tv_class_time;
		TextView tv_class_address;
		TextView tv_class_price;
	}

}

/*
 * Shows one row per course found in a subject, with its name, class count and target audience, and
 * a starting price; rows are reused through a ViewHolder kept in the view's tag.
 */
package com.obvarel.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvarel.app.R;
import com.obvarel.app.content.SearchCourseResultInfo;

import java.util.List;

/*
 * 某一科目下的课程列表
 */
public class SearchCourseResultListAdapter extends BaseAdapter {
	private List<SearchCourseResultInfo> list;
	private Context context;

	
	public SearchCourseResultListAdapter(Context context,
			List<SearchCourseResultInfo> list) {
		super();
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		// The row id is the course's CourseId as a long.
		return Long.valueOf(list.get(arg0).CourseId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Only a recycled LinearLayout is reused; anything else gets a freshly inflated row.
		if(convertView != null && convertView instanceof LinearLayout){
			holder = (ViewHolder) convertView.getTag();
		}else{
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_course_list, null);
			holder.tv_course_name = (TextView) convertView.findViewById(R.id.tv_course_name);
			holder.tv_course_description = (TextView) convertView.findViewById(R.id.tv_course_description);
			holder.tv_course_price = (TextView) convertView.findViewById(R.id.tv_course_price);
			convertView.setTag(holder);
		}
		holder.tv_course_name.setText(list.get(position).CourseName);
		StringBuffer sb = new StringBuffer();
		// The description gives the class count from theClasses plus the People text, and ends
		// with a CRLF line break.
		sb.append("共有"+list.get(position).theClasses.size()+"个班，适合于"+list.get(position).People+"\r\n");
		holder.tv_course_description.setText(sb.toString());
		holder.tv_course_price.setText("￥"+list.get(position).Price+"元起");
		
		
		return convertView;
	}
	
	
	
	
	class ViewHolder{
		TextView tv_course_name;
		TextView tv_course_description;
		TextView tv_course_price;
	}

}

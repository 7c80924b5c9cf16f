/*
 * Binds RecApp entries to rows built from item_rec_app. getView fills in the name and hands the
 * row's holder to a RecAppEngine, which loads the icon from app.ICON. The holder's progress bar
 * and icon fields are public so that the engine can switch them once the icon is ready.
 */
package com.obvarel.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvarel.app.R;
import com.obvarel.app.db.RecApp;
import com.obvarel.app.engine.RecAppEngine;

import java.util.List;

/**
 * 推荐应用列表：图标(加载时显示进度)、应用名称和“免费下载”。
 * getItem returns the RecApp; a tap on the row (the download button included) is handled by
 * RecommendAppFragment.
 */
public class RecAppAdapter extends BaseAdapter {

	private Context context;
	private List<RecApp> list;

	public RecAppAdapter(Context context, List<RecApp> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// The server may answer without a list.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position; the RecApp itself comes from getItem.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only new rows are inflated; recycled rows bring their holder along in the tag.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_rec_app, null);
			holder = new ViewHolder();
			holder.pb = (ProgressBar) convertView.findViewById(R.id.pb);
			holder.iv_rec_app_icon = (ImageView) convertView.findViewById(R.id.iv_rec_app_icon);
			holder.tv_rec_app_name = (TextView) convertView.findViewById(R.id.tv_rec_app_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RecApp app = list.get(position);
		holder.tv_rec_app_name.setText(app.AppName);
		// 图标加载完成前显示进度
		holder.pb.setVisibility(View.VISIBLE);
		holder.iv_rec_app_icon.setVisibility(View.INVISIBLE);
		// A new engine is created for each bind and given the holder, so it updates whichever row
		// the holder belongs to.
		new RecAppEngine(context).setRecAppIcon(holder, app.ICON);
		return convertView;
	}

	/**
	 * Static and public so RecAppEngine can receive it; pb and iv_rec_app_icon are public for the
	 * engine, while the name field stays package-private.
	 */
	public static class ViewHolder {
		public ProgressBar pb;
		public ImageView iv_rec_app_icon;
		TextView tv_rec_app_name;
	}
}

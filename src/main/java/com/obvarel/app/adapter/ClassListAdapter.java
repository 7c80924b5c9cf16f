/*
 * Binds a list of ClassInfo records to rows showing name, class code, time range, address and a
 * two-decimal price, each row with an apply button and an add-to-cart button. The buttons do not
 * act here. Each listener wraps the row's ClassInfo in a Message and sends it to the Handler given
 * to the constructor, with code 31 for apply and 32 for add to cart. The owner of that Handler
 * decides what happens next.
 */
package com.obvarel.app.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvarel.app.R;
import com.obvarel.app.content.ClassInfo;

import java.util.List;

/**
 * 查看某课程的班级列表
 *
 */
public class ClassListAdapter extends BaseAdapter {
	
	/**
	 * Receives the apply and add-to-cart messages; it must be set before any button in a row is
	 * clicked.
	 */
	private Handler handler;
	private Context context;
	private List<ClassInfo> list;
	private int currentPosition;
	
	public ClassListAdapter(Context c, List<ClassInfo> list, Handler h) {
		this.context = c;
		this.list = list;
		this.handler = h;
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
		// The row id is the class's own ClassId, not its position.
		return list.get(position).ClassId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		currentPosition = position;
		// A recycled view is reused only if it is a LinearLayout, whose tag then holds the
		// ViewHolder stored below; any other view leads to a fresh inflation.
		if (convertView != null && convertView instanceof LinearLayout) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_class_info, null);
			holder.tv_class_name = (TextView) convertView.findViewById(R.id.tv_class_name);
			holder.tv_class_code = (TextView) convertView.findViewById(R.id.tv_class_code);
			holder.tv_class_time = (TextView) convertView.findViewById(R.id.tv_class_time);
			holder.tv_class_address = (TextView) convertView.findViewById(R.id.tv_class_address);
			holder.tv_class_price = (TextView) convertView.findViewById(R.id.tv_class_price);
			holder.btn_courseinfo_apply = (Button) convertView.findViewById(R.id.btn_courseinfo_apply);
			holder.btn_courseinfo_add_shopcart = (Button) convertView.findViewById(R.id.btn_courseinfo_add_shopcart);
			convertView.setTag(holder);
		}

		holder.tv_class_name.setText("班级名称："
									 + list.get(position).ClassName);
		holder.tv_class_code.setText("班号："
				  					 + list.get(position).ClassCode);
		holder.tv_class_time.setText("时间："
				 					 + list.get(position).StartTime
				 					 +" 至 "
				 					 + list.get(position).EndTime);
		holder.tv_class_address.setText("地点："
					 					+ list.get(position).Address);
		
		// The price is turned into a Double and shown with two decimals, e.g. a Price of 1200
		// becomes "￥1200.00".
		String price = String.format("%.2f", Double.valueOf(list.get(position).Price));
		holder.tv_class_price.setText("￥" + price);
		// New listeners are set on every bind, so a recycled row's buttons report the position it
		// shows now, not the one it was inflated for.
		holder.btn_courseinfo_apply.setOnClickListener(new ApplyListener(position));
		
		holder.btn_courseinfo_add_shopcart.setOnClickListener(new AddShopCartListener(position));
		
		return convertView;
	}
	
	/**
	 * 监听预约按钮
	 *
	 */
	class ApplyListener implements View.OnClickListener {
		
		private int position;
		
		public ApplyListener(int positon) {
			this.position = positon;
		}
		
		@Override
		public void onClick(View v) {
			// Message.obtain takes a message from the shared pool; obj carries the ClassInfo
			// looked up by the stored position when the click happens.
			Message msg = Message.obtain();
			msg.what = 31;			//预约课程
			msg.obj = list.get(position);
			handler.sendMessage(msg);
		}
		
	}
	
	/**
	 * 监听加入购物车按钮
	 *
	 */
	class AddShopCartListener implements View.OnClickListener {
		
		private int position;
		
		public AddShopCartListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			Message msg = Message.obtain();
			msg.what = 32;			//加入购物车
			msg.obj = list.get(position);
			handler.sendMessage(msg);
		}
		
	}
	
	class ViewHolder {
		TextView tv_class_name;
		TextView tv_class_code;
		TextView tv_class_time;
		TextView tv_class_address;
		TextView tv_class_price;
		Button btn_courseinfo_apply;			//预约按钮
		Button btn_courseinfo_add_shopcart;		//加入购物车按钮
	}

}

/*
 * Binds a list of orders to rows that show the student, order number, price, time and payment
 * state, each with an expandable list of the order's classes. getView fills a reused ViewHolder
 * row, rebuilds the class sub-rows through fillClassList, and attaches listeners created anew on
 * each bind. Expansion state lives in the show list of position strings, which getView and
 * ShowClassListener share, so a row opens or closes correctly after it is recycled. Clicks are not
 * acted on here but turned into Messages on the supplied Handler: what 27 carries a class id, and
 * what 29 carries a prepared PayFragment.
 */
package com.obvarel.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvarel.app.R;
import com.obvarel.app.content.ClassInfo;
import com.obvarel.app.content.MyOrderInfo;
import com.obvarel.app.db.ShopCartItem;
import com.obvarel.app.ui.PayFragment;
import com.obvarel.app.utils.json.GsonUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MyOrderListAdapter extends BaseAdapter {
	private List<MyOrderInfo> list;
	private Context context;
	private Handler handler;
	/**
	 * Scratch references that fillClassList reuses for each class sub-row it builds; after a call
	 * they only point at the last row's views and carry no state between calls.
	 */
	private TextView tv_class_name,tv_class_code,tv_class_price;
	/**
	 * Positions, as decimal strings, of orders whose class list is expanded; they are list
	 * indexes, not particular orders.
	 */
	private List<String> show = new ArrayList<String>();
	
	/**
	 * The list is kept by reference and read on every bind; the handler receives every click this
	 * adapter turns into a Message.
	 */
	public MyOrderListAdapter(Context context, List<MyOrderInfo> list,
			Handler handler) {
		super();
		this.context = context;
		this.list = list;
		this.handler = handler;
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
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A new row is inflated when there is nothing to reuse or the recycled view is not a
		// LinearLayout; the holder is stored as the tag so later binds skip the lookups.
		if(convertView == null || !(convertView instanceof LinearLayout)){
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_order, null);
			holder.tv_myorder_stu_name = (TextView) convertView.findViewById(R.id.tv_myorder_stu_name);
			holder.tv_myorder_orderid = (TextView) convertView.findViewById(R.id.tv_myorder_orderid);
			holder.tv_myorder_price = (TextView) convertView.findViewById(R.id.tv_myorder_price);
			holder.tv_myorder_to_pay = (TextView) convertView.findViewById(R.id.tv_myorder_to_pay);
			holder.ll_myorder_have_payed = (LinearLayout) convertView.findViewById(R.id.ll_myorder_have_payed);
			holder.tv_pay_type = (TextView) convertView.findViewById(R.id.tv_pay_type);
			holder.tv_myorder_time = (TextView) convertView.findViewById(R.id.tv_myorder_time);
			holder.iv_show_class = (ImageView) convertView.findViewById(R.id.iv_show_class);
			holder.ll_class_list = (LinearLayout) convertView.findViewById(R.id.ll_class_list);
			holder.ll_show_class_list = (LinearLayout) convertView.findViewById(R.id.ll_show_class_list);
			holder.ll_order_info = (LinearLayout) convertView.findViewById(R.id.ll_order_info);
			holder.iv_pic = (ImageView) convertView.findViewById(R.id.iv_pic);
			//加载课程列表
			fillClassList(holder.ll_class_list,position);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
			// a recycled row still holds the class list of its previous order
			holder.ll_class_list.removeAllViews();
			fillClassList(holder.ll_class_list,position);
		}
		// Names longer than four characters are cut to four plus an ellipsis, so a six-character
		// name shows as its first four characters followed by "...".
		String name = list.get(position).StudentName; 
		if(name.length()>4){
			name = name.substring(0,4)+"...";
		}
		holder.tv_myorder_stu_name.setText("学员："+name);
		holder.tv_myorder_orderid.setText("订单号："+list.get(position).OrderCode);
		holder.tv_myorder_price.setText("￥"+list.get(position).Price);
		// Only the text up to the second colon is shown, so a value a:b:c displays as a:b;
		// OrderTime needs at least one colon, or reading the second part fails.
		String [] timeParts = list.get(position).OrderTime.split(":");
		holder.tv_myorder_time.setText("时间："+timeParts[0]+":"+timeParts[1]);
		// Status 0 shows the pay button; 1, 2 and 3 show the paid area with a pay type, refund or
		// processing text; any other status leaves the visibility from the row's previous bind.
		switch (list.get(position).Status) {
		case 0:
			holder.tv_myorder_to_pay.setVisibility(View.VISIBLE);
			holder.ll_myorder_have_payed.setVisibility(View.GONE);
			break;
		case 1:
			holder.tv_myorder_to_pay.setVisibility(View.GONE);
			holder.ll_myorder_have_payed.setVisibility(View.VISIBLE);
			holder.iv_pic.setVisibility(View.VISIBLE);
			holder.tv_pay_type.setTextColor(Color.BLACK);
			// PayType codes 0, 1 and 2 map to three named payment methods; any other code shows a
			// plain paid label.
			if(list.get(position).PayType.equals("0")){
				holder.tv_pay_type.setText("余额支付");
			}else if(list.get(position).PayType.equals("1")){
				holder.tv_pay_type.setText("支付宝支付");
			}else if(list.get(position).PayType.equals("2")){
				holder.tv_pay_type.setText("银联支付");
			}else{
				holder.tv_pay_type.setText("已支付");
			}
			break;
		case 2:
			holder.tv_myorder_to_pay.setVisibility(View.GONE);
			holder.ll_myorder_have_payed.setVisibility(View.VISIBLE);
			holder.iv_pic.setVisibility(View.GONE);
			holder.tv_pay_type.setVisibility(View.VISIBLE);
			holder.tv_pay_type.setTextColor(0xff30af04);
			holder.tv_pay_type.setText("退款");
			break;
		case 3:
			holder.tv_myorder_to_pay.setVisibility(View.GONE);
			holder.ll_myorder_have_payed.setVisibility(View.VISIBLE);
			holder.iv_pic.setVisibility(View.GONE);
			holder.tv_pay_type.setVisibility(View.VISIBLE);
			holder.tv_pay_type.setTextColor(0xff30af04);
			holder.tv_pay_type.setText("处理中...");
			break;
		default:
			break;
		}
		
		// Expansion is restored from show rather than from the view, because a recycled row may
		// still be open from another position.
		if(show.contains(position+"")){
			holder.ll_show_class_list.setVisibility(View.VISIBLE);
			holder.iv_show_class.setImageResource(R.drawable.arrow_up_black);
		}else{
			holder.ll_show_class_list.setVisibility(View.GONE);
			holder.iv_show_class.setImageResource(R.drawable.arrow_down_black);
		}
		//监听
		holder.ll_order_info.setOnClickListener(new ShowClassListener(holder.ll_show_class_list,holder.iv_show_class,position+""));
		holder.tv_myorder_to_pay.setOnClickListener(new ToPayListener(list.get(position)));
		
		return convertView;
	}
	
	/**
	 * Toggles one row's class list and arrow icon and keeps show in step, so the expanded state
	 * survives scrolling.
	 */
	class ShowClassListener implements View.OnClickListener{
		private LinearLayout ll_show_class_list;
		private String position;
		private ImageView iv_show_class;
		public ShowClassListener(LinearLayout ll_show_class_list,
				ImageView iv_show_class, String position) {
			super();
			this.ll_show_class_list = ll_show_class_list;
			this.position = position;
			this.iv_show_class = iv_show_class;
		}
		@Override
		public void onClick(View v) {
			if(show.contains(position)){
				ll_show_class_list.setVisibility(View.GONE);
				iv_show_class.setImageResource(R.drawable.arrow_down_black);
				show.remove(position);
			}else{
				ll_show_class_list.setVisibility(View.VISIBLE);
				iv_show_class.setImageResource(R.drawable.arrow_up_black);
				show.add(position);
			}
		}
	}
	
	/**
	 * Adds one inflated sub-row to the container for each ClassInfo in the order's Property list,
	 * in list order; an empty list adds nothing, and a reused container must be cleared first or
	 * rows pile up.
	 */
	private void fillClassList(LinearLayout ll_class_list, int position) {
		List<ClassInfo> classInfos = list.get(position).Property;
		for (final ClassInfo info : classInfos) {
			View view = View.inflate(context, R.layout.item_myorder_class, null);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Message msg = Message.obtain();
					msg.what = 27;
					// The class id goes to the handler as message 27; what happens next is up to
					// the handler's owner.
					msg.obj = info.ClassId;
					handler.sendMessage(msg);
				}
			});
			tv_class_name = (TextView) view.findViewById(R.id.tv_class_name);
			tv_class_code = (TextView) view.findViewById(R.id.tv_class_code);
			tv_class_price = (TextView) view.findViewById(R.id.tv_class_price);
			
			tv_class_name.setText(info.ClassName);
			tv_class_code.setText("班号："+info.ClassCode);
			tv_class_price.setText("￥"+info.Price);
			
			ll_class_list.addView(view);
		}
		
	}
	
	/**
	 * Builds a payment screen for an unpaid order and hands it to the handler as message 29
	 * instead of showing it here.
	 */
	class ToPayListener implements View.OnClickListener{
		private MyOrderInfo info;
		public ToPayListener(MyOrderInfo info) {
			super();
			this.info = info;
		}
		@Override
		public void onClick(View v) {
			List<ShopCartItem> classList = new ArrayList<ShopCartItem>();
			List<ClassInfo> classInfos = info.Property;
			for (ClassInfo info : classInfos) {
				// Blank prices become 0 on the ClassInfo itself, because BigDecimal cannot parse a
				// blank string; the change stays on the order object.
				if(StringUtils.isBlank(info.Price)){
					info.Price = "0";
				}
				// Only the name, class code and price are carried over; the other ShopCartItem
				// arguments are empty or null.
				ShopCartItem item = new ShopCartItem("", info.ClassName, info.ClassCode, "", new BigDecimal(info.Price), null);
				classList.add(item);
			}
			
			Bundle bundle = new Bundle();
			// The classes travel as JSON under DataFromOther; OrderPrice comes from the order
			// itself, not from a sum of the class prices.
			String classJson = GsonUtil.serialize(classList);
			bundle.putString("DataFromOther", classJson);
			bundle.putLong("OrderId", Long.valueOf(info.OrderId));
			bundle.putString("OrderPrice", info.Price.toString());
			PayFragment payFragment = new PayFragment();
			payFragment.setArguments(bundle);
			
			
			Message message = Message.obtain();
			message.what = 29;
			message.obj = payFragment;
			handler.sendMessage(message);
		}
		
	}
	
	/**
	 * Caches the row's child views so a recycled row is rebound without findViewById calls.
	 */
	class ViewHolder{
		TextView tv_myorder_stu_name;
		TextView tv_myorder_orderid;
		TextView tv_myorder_price;
		TextView tv_myorder_to_pay;
		LinearLayout ll_myorder_have_payed;
		TextView tv_pay_type;
		TextView tv_myorder_time;
		LinearLayout ll_class_list;
		ImageView iv_show_class;
		LinearLayout ll_show_class_list;
		LinearLayout ll_order_info;
		ImageView iv_pic;
	}

}

/*
 * Lists payment journal entries, each row showing the order code, amount, order time and one of
 * two status labels. Rows with Type 2 show the refund label, and every other Type shows the
 * payment label. The list is held by reference and read again on each bind.
 */
package com.obvarel.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvarel.app.R;
import com.obvarel.app.content.JournalInfo;

import java.util.List;

/**
 * 收支明细
 *
 */
public class JournalListAdapter extends BaseAdapter {
	
	private Context context;
	private List<JournalInfo> list;
	
	public JournalListAdapter(Context context, List<JournalInfo> list) {
		this.context = context;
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
		// Every row reports id 0, so ids cannot tell entries apart; use the position or getItem
		// instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a recycled LinearLayout is reused, with its ViewHolder taken from its tag; any
		// other view is inflated again.
		if (convertView != null && convertView instanceof LinearLayout) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_inout, null);
			holder.tv_inout_orderid = (TextView) convertView.findViewById(R.id.tv_inout_orderid);
			holder.tv_inout_orderprice = (TextView) convertView.findViewById(R.id.tv_inout_orderprice);
			holder.tv_pay_status_pay = (TextView) convertView.findViewById(R.id.tv_pay_status_pay);
			holder.tv_pay_status_return = (TextView) convertView.findViewById(R.id.tv_pay_status_return);
			holder.tv_inout_ordertime = (TextView) convertView.findViewById(R.id.tv_inout_ordertime);
			convertView.setTag(holder);
		}

		holder.tv_inout_orderid.setText("订单号："
										+ list.get(position).OrderCode);
		
		// Amount is appended as it is stored, with no decimal formatting.
		holder.tv_inout_orderprice.setText("￥"
										   + list.get(position).Amount);
		
		holder.tv_inout_ordertime.setText("下单时间："
										  + list.get(position).Time);
		
		// 类型2为退款
		if (2 == list.get(position).Type) {
			holder.tv_pay_status_return.setVisibility(View.VISIBLE);
			holder.tv_pay_status_pay.setVisibility(View.GONE);
		} else {
			holder.tv_pay_status_return.setVisibility(View.GONE);
			holder.tv_pay_status_pay.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	class ViewHolder {
		TextView tv_inout_orderid;
		TextView tv_inout_orderprice;
		TextView tv_pay_status_pay;
		TextView tv_pay_status_return;
		TextView tv_inout_ordertime;
	}

}

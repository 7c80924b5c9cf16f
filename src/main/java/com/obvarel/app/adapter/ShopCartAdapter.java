/*
 * Shows a shopping cart as one flat list in which String entries are city headers and ShopCartItem
 * entries are the classes under them. Before getCount reports the size, it tidies the list by
 * dropping any header that is directly followed by another header. Each item row toggles its entry
 * in selectedInfos and reports the whole selection to the handler as message 19. Its delete button
 * asks for confirmation, removes the item from the list and asks ShopCartEngine to delete it by
 * ItemId.
 */
package com.obvarel.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvarel.app.R;
import com.obvarel.app.db.ShopCartItem;
import com.obvarel.app.engine.ShopCartEngine;

import java.util.ArrayList;
import java.util.List;

public class ShopCartAdapter extends BaseAdapter {
	/**
	 * Mixed list shared with the caller, with headers as Strings and items as ShopCartItem; this
	 * adapter removes entries from it in place.
	 */
	private List<Object> infos;
	private Context context;
	private Handler handler;
	/**
	 * Items the user has ticked; sent by reference in message 19, so the receiver sees later
	 * changes to this same list.
	 */
	private List<ShopCartItem> selectedInfos = new ArrayList<ShopCartItem>();
	
	public ShopCartAdapter(Context context, List<Object> infos,Handler handler) {
		super();
		this.context = context;
		this.infos = infos;
		this.handler = handler;
	}
	
	/**
	 * 检查信息，删除连续的地址
	 */
	private void checkInfos() {
		// When two headers are adjacent, the first one is removed, because it has no items under
		// it. [A, B, item] becomes [B, item]; the same index is checked again, so [A, B, C, item]
		// becomes [C, item].
		for(int i = 0; i < infos.size()-1; i++){
			if(infos.get(i) instanceof String && infos.get(i+1) instanceof String){
				infos.remove(i--);
			}
		}
		
	}

	@Override
	public int getCount() {
		// Cleaning here means every layout pass sees the list without empty headers before it asks
		// for rows.
		checkInfos();
		return infos.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Headers get id -1; items use their ItemId as a long.
		return infos.get(position) instanceof String ? -1 : Long.valueOf(((ShopCartItem)infos.get(position)).ItemId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated fresh on each call and convertView is ignored, since a recycled view
		// may be of the other row type.
		View view = null;
		if(infos.get(position) instanceof String){
			view = View.inflate(context, R.layout.item_shopcart_city, null);
			TextView tv_city_name = (TextView) view.findViewById(R.id.tv_city_name);
			tv_city_name.setText((String)infos.get(position));
		}else{
			ViewHolder holder = new ViewHolder();
			view = View.inflate(context, R.layout.item_shopcart, null);
			holder.tv_shop_classcode = (TextView) view.findViewById(R.id.tv_shop_classcode);
			holder.tv_shop_classname = (TextView) view.findViewById(R.id.tv_shop_classname);
			holder.tv_shop_price = (TextView) view.findViewById(R.id.tv_shop_price);
			holder.iv_shopcart_checked = (ImageView) view.findViewById(R.id.iv_shopcart_checked);
			holder.tv_shop_del = (ImageView) view.findViewById(R.id.tv_shop_del);
			view.setTag(holder);
			
			ShopCartItem item = (ShopCartItem)infos.get(position);
			// The tick icon is chosen from selectedInfos, so a rebuilt row matches the current
			// selection.
			if(selectedInfos.contains(infos.get(position))){
				holder.iv_shopcart_checked.setImageResource(R.drawable.check_pay);
			}else{
				holder.iv_shopcart_checked.setImageResource(R.drawable.uncheck_order);
			}
			holder.tv_shop_classcode.setText("班号："+item.ItemClassNumber);
			holder.tv_shop_classname.setText("班名："+item.ItemName);
			String price = String.format("%.2f", item.Price.doubleValue());
			holder.tv_shop_price.setText("￥"+price);
			
			holder.iv_shopcart_checked.setOnClickListener(new SelectItemListener(position));
			holder.tv_shop_del.setOnClickListener(new DelItemListener(position));
		}
		
		return view;
	}
	
	class DelItemListener implements View.OnClickListener{
		private int position;
		public DelItemListener(int position) {
			super();
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			new android.app.AlertDialog.Builder(context).setTitle("确定删除此班级吗？")
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The id is read before removal, because afterwards position refers to a
					// different entry.
					String itemId = ((ShopCartItem)infos.get(position)).ItemId;
					if(selectedInfos.contains(infos.get(position))){
						selectedInfos.remove(infos.get(position));
					}
					infos.remove(position);
					// If the list now ends with a header, that header has no items left and is
					// dropped; a header emptied in the middle, as in [A, B, item], is cleared by
					// checkInfos on the next getCount.
					if(infos.get(infos.size()-1) instanceof String){
						infos.remove(infos.size()-1);
					}
					// The deletion is also requested by ItemId through ShopCartEngine, with a
					// progress prompt while it runs; the engine is given the same handler.
					new ShopCartEngine(context).setProgressPrompt("正在删除...").delCartItem(handler,itemId);
					dialog.dismiss();
				}
			}).show();
		}
	}

	/**
	 * 选择
	 *
	 */
	class SelectItemListener implements View.OnClickListener{
		
		private int position;
		
		public SelectItemListener(int position) {
			super();
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			ImageView iv = (ImageView) v;
			// Flipping the entry and the icon together keeps the shown tick in step with
			// selectedInfos.
			if(!selectedInfos.contains(infos.get(position))){
				iv.setImageResource(R.drawable.check_pay);
				selectedInfos.add((ShopCartItem)infos.get(position));
			}else{
				iv.setImageResource(R.drawable.uncheck_order);
				selectedInfos.remove((ShopCartItem)infos.get(position));
			}
			
			Message msg = Message.obtain();
			msg.what = 19;
			
			msg.obj = selectedInfos;
			handler.sendMessage(msg);
		}
		
	}
	
	
	
	
	
	class ViewHolder{
		TextView tv_shop_classcode;
		TextView tv_shop_classname;
		TextView tv_shop_price;
		ImageView iv_shopcart_checked;
		ImageView tv_shop_del;
	}
}

/*
 * Shows the receipt for a paid order: it reads OrderId from the arguments, requests the order
 * detail and, when the reply reaches mHandler as code 66, fills in the order code, price, payment
 * method, applicant and class list. The activity's bottom bar and the back icon are hidden while
 * it is shown. Leaving goes through the "my course" link or catchBackPressed, both of which finish
 * the activity with result 300 and start another activity.
 */
package com.obvarel.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.CommonUtils.MLog;
import com.obvarel.app.NcApplication;
import com.obvarel.app.R;
import com.obvarel.app.content.ClassInfo;
import com.obvarel.app.content.OrderDetail;
import com.obvarel.app.db.DescriptionInfo;
import com.obvarel.app.engine.OrderEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.PromptManager;

import java.util.List;

public class PayResultFragment extends BaseFragment {
	protected static final String LOG_TAG = "PayResultFragment";

	private View view;
	private TextView tv_order_id, tv_order_price, tv_order_way,
			tv_applyer_name, tv_applyer_number, tv_my_course;

	private LinearLayout ll_class_list, ll_bottom;
	private long orderId;
	private Context context;
	private int payType;

	@Override
	public void initContentViews(ViewGroup parent) {
		setTitle(R.drawable.pay_success_title);
		// The back icon is hidden, so leaving goes through catchBackPressed or the my-course link.
		iv_base_back.setVisibility(View.GONE);
		ll_bottom = (LinearLayout) getActivity().findViewById(R.id.ll_bottom);
		ll_bottom.setVisibility(View.GONE);
		FragmentActivity activity = getActivity();
		view = View.inflate(activity, R.layout.fragment_pay_result, parent);
		context = activity;
		// 获取上下文，没有则获取全局变量
		if (context == null)
			context = NcApplication.APP_CONTEXT;

		findView();
		// 获取从上一个界面传入的值orderid
		Bundle bdl = getArguments();
		if (bdl != null) {
			orderId = bdl.getLong("OrderId");
			payType = bdl.getInt("PayType");
		}
		// Posting the request lets it run on a later pass of the loop, after the rest of
		// initContentViews, including setListener, has completed.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				OrderEngine oe = new OrderEngine(context);
				oe.setProgressPrompt("正在处理...").getOrderInfo(mHandler, orderId);
			}
		});

		setListener();
	}

	/**
	 * 设置监听器
	 */
	private void setListener() {
		tv_my_course.setOnClickListener(this);
	}

	/**
	 * 查找view
	 */

	private void findView() {
		tv_order_id = (TextView) view.findViewById(R.id.tv_order_id);
		tv_order_price = (TextView) view.findViewById(R.id.tv_order_price);
		tv_order_way = (TextView) view.findViewById(R.id.tv_order_way);
		ll_class_list = (LinearLayout) view.findViewById(R.id.ll_class_list);
		tv_applyer_name = (TextView) view.findViewById(R.id.tv_applyer_name);
		tv_applyer_number = (TextView) view
				.findViewById(R.id.tv_applyer_number);
		tv_my_course = (TextView) view.findViewById(R.id.tv_my_course);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_my_course:
			// Sets result 300 and finishes the host activity before starting MainActivity with TAG
			// "1".
			Intent intent = new Intent(context, MainActivity.class);
			intent.putExtra("TAG", "1");
			getActivity().setResult(300);
			getActivity().finish();
			startActivity(intent);
			break;

		default:
			break;
		}
		super.onClick(v);
	}

	/**
	 * 显示数据
	 * 
	 * @param order
	 */
	protected void fillPage(OrderDetail order) {
		// PayType is compared after trimming; values other than 0, 1 and 2 leave the method label
		// unchanged. A null PayType or a null list throws, and the handler's catch only logs it,
		// leaving the page partly filled.
		if (order != null) {
			tv_order_id.setText(order.OrderCode);
			tv_order_price.setText(order.Price + "元");
			if ("0".equals(order.PayType.trim()))
				tv_order_way.setText("余额支付");
			else if ("1".equals(order.PayType.trim()))
				tv_order_way.setText("支付宝支付");
			else if ("2".equals(order.PayType
					.trim()))
				tv_order_way.setText("银联支付");
			tv_applyer_name.setText(order.StudentName);
			tv_applyer_number.setText(order.StudentPhone);

			try {
				// 加载到选课列表
				LayoutInflater inflater = LayoutInflater
						.from(ll_class_list.getContext());

				// If one class fails to inflate or fill, the catch stops the loop and the classes
				// already added stay on screen.
				for (ClassInfo curProject : order.Property) {

					LinearLayout v = (LinearLayout) inflater.inflate(
							R.layout.pay_result_item_class, null);
					fillClassView(v, curProject);
					ll_class_list.addView(v);
				}
			} catch (Exception e) {
				MLog.e(LOG_TAG, e.getMessage());
			}

		}

	}

	private void fillClassView(LinearLayout v, ClassInfo classInfo) {
		TextView tv_result_classname = (TextView) v
				.findViewById(R.id.tv_result_classname);
		TextView tv_result_classcode = (TextView) v
				.findViewById(R.id.tv_result_classcode);
		TextView tv_class_intro = (TextView) v
				.findViewById(R.id.tv_class_intro);

		// Names longer than 10 characters are cut, so a 14-character name shows its first 10
		// characters followed by "...".
		tv_result_classname
				.setText(classInfo.ClassName.length() > 10 ? classInfo.ClassName
						.substring(0, 10) + "..." : classInfo.ClassName);
		tv_result_classcode.setText("班号：" + classInfo.ClassCode);
		tv_class_intro.setText(list2Str(classInfo.Properties));
	}

	/**
	 * 将课程属性拼接成字符串
	 */
	private String list2Str(List<DescriptionInfo> properties) {
		// Pairs are joined with no separator, so name "A" with value "1" and name "B" with value
		// "2" give "A:1B:2"; an empty list gives "".
		StringBuffer sb = new StringBuffer();
		for (DescriptionInfo desInfo : properties) {
			sb.append(desInfo.name + ":" + desInfo.value);
		}
		return sb.toString();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// 请求出错
			case 7: {
				CommonErrorException cex;

				if (msg != null) {
					cex = (CommonErrorException) msg.obj;
					if (cex != null) {
						LogUtil.info(getClass(), cex.getDesString());
					}
				}

				break;
			}

			// 请求异常
			case 8:
				if (msg != null) {
					PromptManager.showToast(getActivity(),
							R.string.server_exeception);
				}
				break;

			// 获取订单信息成功
			case 66: {
				try {
					OrderDetail order = (OrderDetail) msg.obj;
					fillPage(order);
				} catch (Exception e) {
					MLog.e(LOG_TAG, e.getMessage());
				}

				break;
			}
			default:
				break;
			}

		}

	};

	@Override
	public void onDestroyView() {
		ll_bottom.setVisibility(View.VISIBLE);
		super.onDestroyView();

	}
	/**
	 * Back opens ChooseCourseUnitActivity and finishes with result 300; returning true reports
	 * that the press was handled.
	 */
	@Override
	public boolean catchBackPressed() {
		Intent intent = new Intent(context, ChooseCourseUnitActivity.class);
		startActivity(intent);
		getActivity().setResult(300);
		getActivity().finish();
		return true;
		
	}


}

/*
 * Shows the checkout screen for an order passed in through fragment arguments, lets the user
 * choose balance or Alipay payment, submits the payment and, on success, replaces itself with
 * PayResultFragment. initContentViews inflates the layout, wires the listeners, requests the
 * user's balance and reads the order id, price and cart items from the arguments. Network replies
 * and payment SDK results all arrive as Message codes at the one mHandler, which onAttach also
 * hands to a host activity that implements ISetHandler. payType and isPaying are the shared state:
 * the handler reads them to decide what a successful pay reply means and when a new submission is
 * allowed.
 */
package com.obvarel.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.common.CommonUtils.MLog;
import com.obvarel.app.GloableParams;
import com.obvarel.app.NcApplication;
import com.obvarel.app.R;
import com.obvarel.app.content.PayInfo;
import com.obvarel.app.db.LoginBackInfo;
import com.obvarel.app.db.ShopCartItem;
import com.obvarel.app.db.User;
import com.obvarel.app.engine.OrderEngine;
import com.obvarel.app.engine.UserEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.PromptManager;
import com.obvarel.app.utils.json.GsonUtil;
import com.unionpay.UPPayAssistEx;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 支付界面
 * 
 */
public class PayFragment extends BaseFragment {
	private static final String LOG_TAG = "PayFragment";
	private View view;
	private LinearLayout ll_choose_class, ll_pay_in_balance, ll_pay_in_other,
			ll_bottom;
	private ImageView iv_check_alipay, iv_check_alipay_2, iv_check_union,
			iv_check_union_2;
	private TextView tv_pay_fee, tv_pay_in_balance, tv_pay_in_other;
	private Button btn_pay;

	private List<ShopCartItem> classList;
	private Context context;

	// 0 余额, 1 支付宝, 2 银联
	protected int payType = 0;
	// 订单金额
	private String price;
	/**
	 * Stays 0 when no arguments are given, and payOrder refuses to submit unless it is positive.
	 */
	private long orderId = 0;
	/**
	 * Together with isPaying this forms the repeat-submission guard in payOrder: a second tap is
	 * ignored until the pay flow ends or PayTimeoutMilliseconds has passed.
	 */
	private long payStartMilliSeconds;
	private boolean isPaying;
	/**
	 * The server-supplied total; when it is not blank it is shown instead of the sum of the item
	 * prices.
	 */
	private String orderPrice;

	@Override
	public void initContentViews(ViewGroup parent) {
		setTitle(R.drawable.pay_title);
		// ll_bottom belongs to the activity, not this layout, so it is hidden here and shown again
		// in onDestroyView.
		ll_bottom = (LinearLayout) getActivity().findViewById(
				R.id.ll_bottom);
		ll_bottom.setVisibility(View.GONE);
		context = getActivity();

		if (context == null)
			context = NcApplication.APP_CONTEXT;
		// Because a non-null parent is passed, the layout is attached to it and the returned view
		// is the parent itself, so findView searches inside the parent.
		view = View.inflate(context, R.layout.fragment_pay, parent);
		findView();
		setListener();
		// The balance request is asynchronous; its User reply arrives as code 21 and only updates
		// the balance label, so acceptData does not wait for it.
		initData();
		acceptData();

	}

	private void initData() {
		UserEngine user_en = new UserEngine(context);
		user_en.setProgressPrompt("正在获取中...").getUserInfo(mHandler);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Gives a host activity the same handler so that messages it sends, such as the Intent
		// that code 69 expects, are handled here.
		if (activity instanceof ISetHandler) {
			ISetHandler setH = (ISetHandler) activity;
			setH.setHandler(mHandler);
		}
	}

	/**
	 * 设置监听器
	 */
	private void setListener() {
		// ll_pay_in_other gets no listener; only the check images inside it react, selecting
		// Alipay or showing the UnionPay notice.
		ll_pay_in_balance.setOnClickListener(this);
		iv_check_alipay.setOnClickListener(this);
		iv_check_alipay_2.setOnClickListener(this);
		iv_check_union.setOnClickListener(this);
		iv_check_union_2.setOnClickListener(this);
		btn_pay.setOnClickListener(this);

	}

	/**
	 * 查找view
	 */
	private void findView() {
		ll_choose_class = (LinearLayout) view.findViewById(R.id.ll_choose_class);
		ll_pay_in_balance = (LinearLayout) view
				.findViewById(R.id.ll_pay_in_balance);
		iv_check_alipay = (ImageView) view.findViewById(R.id.iv_check_alipay);
		iv_check_alipay_2 = (ImageView) view
				.findViewById(R.id.iv_check_alipay_2);
		iv_check_union = (ImageView) view.findViewById(R.id.iv_check_union);
		iv_check_union_2 = (ImageView) view.findViewById(R.id.iv_check_union_2);
		ll_pay_in_other = (LinearLayout) view
				.findViewById(R.id.ll_pay_in_other);

		tv_pay_fee = (TextView) view.findViewById(R.id.tv_pay_fee);
		tv_pay_in_balance = (TextView) view
				.findViewById(R.id.tv_pay_in_balance);
		tv_pay_in_other = (TextView) view.findViewById(R.id.tv_pay_in_other);

		btn_pay = (Button) view.findViewById(R.id.btn_pay);
	}

	/**
	 * 接收数据来源
	 */
	private void acceptData() {
		Bundle bdl = getArguments();
		if (bdl != null) {
			// getLong returns 0 when the key is missing, which later blocks payOrder.
			orderId = bdl.getLong("OrderId");
			orderPrice = bdl.getString("OrderPrice");

			String classJson = bdl.getString("DataFromOther");
			// Without item JSON no items are listed and neither price nor the fee label is set,
			// even when OrderPrice was given.
			if (!com.common.CommonUtils.StringUtils.isNullOrEmpty(classJson)) {
				try {
					// A parse failure or a null Price falls into the catch, which only logs, so
					// the list may be partly filled and the fee label left unset.
					classList = GsonUtil.deserializeList(ShopCartItem.class,
							classJson);
					LayoutInflater inflater = LayoutInflater
							.from(ll_choose_class.getContext());
					double fee = 0d;
					for (ShopCartItem currSelectClass : classList) {
						// 加载到选课列表
						LinearLayout v = (LinearLayout) inflater.inflate(
								R.layout.pay_item_class, null);
						fillClassView(v, currSelectClass);
						ll_choose_class.addView(v);
						// 已选课程的费用累计
						fee += currSelectClass.Price.doubleValue();

					}
					// Example: items priced 12.5 and 30 with a blank OrderPrice show "42.50元"; an
					// OrderPrice of "40" is shown unchanged as "40元".
					if (StringUtils.isNotBlank(orderPrice)) {
						price = orderPrice;
					} else {
						price = String.format("%.2f", fee);
					}
					tv_pay_fee
							.setText(price + "元");
				} catch (Exception e) {
					MLog.e(LOG_TAG, e.getMessage());
				}
			}

		}

	}

	/**
	 * 填充选课条目
	 */
	private void fillClassView(View v, ShopCartItem classItem) {
		TextView tvClassName = (TextView) v
				.findViewById(R.id.pay_class_classname);
		TextView tvClassNo = (TextView) v.findViewById(R.id.pay_class_classno);
		tvClassName.setText(String.format(
				getString(R.string.format_classname), classItem.ItemName));
		tvClassNo.setText(String.format(getString(R.string.format_classno),
				classItem.ItemClassNumber));
	}

	@Override
	public void onClick(View v) {
		// Only balance and Alipay change payType here; the UnionPay images show a notice and leave
		// the current choice as it is.
		switch (v.getId()) {
		case R.id.btn_pay:
			payOrder();
			break;
		case R.id.ll_pay_in_balance:
			switchStatus(0);
			break;
		case R.id.iv_check_alipay:
		case R.id.iv_check_alipay_2:
			switchStatus(1);
			break;
		case R.id.iv_check_union:
		case R.id.iv_check_union_2:
			PromptManager.showToast(getActivity(), "暂不支持银联卡支付！");
			break;

		default:
			break;
		}
		// The base class still receives every click after this switch.
		super.onClick(v);
	}

	/**
	 * 改变支付状态
	 * 
	 * @param payType
	 */
	private void switchStatus(int payType) {
		// 初始化
		initStatus();
		switch (payType) {
		case 0:
			// 设置按钮“勾选”和字体
			tv_pay_in_balance.setTextColor(Color.WHITE);
			ll_pay_in_balance
					.setBackgroundResource(R.drawable.shape_green_topcircle_corner_bg);
			break;
		case 1:
			// 设置按钮“勾选”和字体
			tv_pay_in_other.setTextColor(Color.WHITE);
			ll_pay_in_other
					.setBackgroundResource(R.drawable.shape_green_bottomcircle_corner_bg);
			iv_check_alipay.setImageResource(R.drawable.check_pay);
			break;
		case 2:
			// 设置按钮“勾选”和字体
			tv_pay_in_other.setTextColor(Color.WHITE);
			ll_pay_in_other
					.setBackgroundResource(R.drawable.shape_green_bottomcircle_corner_bg);
			iv_check_union.setImageResource(R.drawable.check_pay);
			break;

		default:
			break;
		}
		// payType is sent by payOrder and read by the handler's code 64, so it must be set before
		// the user pays.
		this.payType = payType;
	}

	/**
	 * Resets both rows to the white background with black text and both check images to unchecked,
	 * so switchStatus only has to highlight one choice.
	 */
	private void initStatus() {
		ll_pay_in_balance
				.setBackgroundResource(R.drawable.shape_white_topcircle_corner_bg);
		ll_pay_in_other
				.setBackgroundResource(R.drawable.shape_white_bottomcircle_corner_bg);
		iv_check_alipay.setImageResource(R.drawable.uncheck_pay);
		iv_check_union.setImageResource(R.drawable.uncheck_pay);
		tv_pay_in_balance.setTextColor(Color.BLACK);
		tv_pay_in_other.setTextColor(Color.BLACK);
	}

	/**
	 * Built with the no-argument Handler constructor, it handles messages on the looper of the
	 * thread that creates the fragment, which is where the Alipay worker thread sends its result.
	 * paySucceeded is gathered across the cases so that paySuccess runs once, after the switch.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			boolean paySucceeded = false;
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

			// 支付请求成功
			case 64: {
				switch (payType) {
				case 0:
					// 余额
					paySucceeded = true;
					isPaying = false;
					break;

				case 1:
					// 支付宝
					String signOrderContentAlipay = (String) msg.obj;
					aliPay(signOrderContentAlipay);
					break;

				case 2:
					// 银联
					String signOrderContentUnionpay = (String) msg.obj;
					uniPay(signOrderContentUnionpay);
					break;

				default:
					break;
				}
			}
				break;

			// 支付请求失败
			case 65: {
				String errMsg = (String) msg.obj;
				PromptManager.showToast(context, errMsg);
				isPaying = false;
			}
				break;

			// 支付宝支付返回
			case 68: {
				String payResult = (String) msg.obj;
				String aliPayResultStatus = com.common.CommonUtils.StringUtils.getValue(
						"resultStatus", payResult, ";");
				int ridx = Arrays.asList(GloableParams.AliPayResults).indexOf(
						aliPayResultStatus);
				if (ridx == 0) {
					paySucceeded = true;
					OrderEngine oe = new OrderEngine(context);
					oe.finishPay(null, orderId);
				}

				if (ridx != -1) {
					payResult = GloableParams.AliPayResults[ridx + 1];
					PromptManager.showToast(context, payResult);
				}
				isPaying = false;
			}
				break;

			// 银联支付返回
			case 69: {
				String tradeResult = "";
				Intent data = (Intent) msg.obj;
				if (data != null) {
					String payResult = data.getExtras().getString("pay_result");
					if (payResult.equalsIgnoreCase("success")) {
						OrderEngine oe = new OrderEngine(context);
						oe.finishPay(null, orderId);
						tradeResult = "支付成功！";
						paySucceeded = true;
					} else if (payResult.equalsIgnoreCase("fail"))
						tradeResult = "支付失败！";
					else if (payResult.equalsIgnoreCase("cancel"))
						tradeResult = "用户取消了支付";
				}
				if (!com.common.CommonUtils.StringUtils.isNullOrEmpty(tradeResult))
					PromptManager.showToast(context, tradeResult);
				isPaying = false;
			}
				break;
			// 获取用户信息成功
			case 21: {
				User user = (User) msg.obj;
				if (user != null) {
					if (StringUtils.isNotBlank(user.AccountBalance)) {
						String price = String.format("%.2f",
								Double.valueOf(user.AccountBalance));
						tv_pay_in_balance.setText("余额支付(可用余额："
								+ price + "元)");
					} else {
						tv_pay_in_balance.setText("余额支付(可用余额：0.00 元)");
					}
					
				}
				break;
			}
			default:
				break;
			}
			if (paySucceeded)
				paySuccess();

		}
	};

	
	/**
	 * 支付成功，跳转到支付成功界面
	 */
	private void paySuccess() {
		// PayResultFragment reads the OrderId and PayType keys set here.
		Bundle bdl = new Bundle();

		bdl.putLong("OrderId", orderId);
		bdl.putInt("PayType", payType);
		PayResultFragment fragment = new PayResultFragment();
		// 访问数据跟fragment绑定
		fragment.setArguments(bdl);
		changeFragmentAllowingStateLoss(fragment, R.id.fragment_container, true);
	}

	/**
	 * 根据orderId和payType提交订单支付，支付进行中时在超时前不重复提交
	 */
	private void payOrder() {
		// Example: a tap at time t submits, a second tap at t + 10 s is ignored, and a tap at t +
		// 30 s submits again even if no reply has arrived. Code 64 for balance, 65, 68, 69 or a
		// failed precondition below clear the guard sooner.
		if (!isPaying
				|| (System.currentTimeMillis() - payStartMilliSeconds >= PayTimeoutMilliSeconds)) {
			isPaying = true;
			payStartMilliSeconds = System.currentTimeMillis();
			LoginBackInfo lbi = NcApplication.getLoginInfo();
			// A submission needs both a login and a positive orderId; otherwise the guard is
			// released at once and nothing is sent.
			if (lbi != null && orderId > 0) {

				PayInfo pi = new PayInfo(Long.parseLong(lbi.UserId), orderId,
						payType);
				OrderEngine oe = new OrderEngine(context);
				oe.setProgressPrompt("正在支付中...").payOrder(mHandler, pi);
			} else {
				isPaying = false;
			}
		}
	}

	/**
	 * 支付宝接口
	 */
	private void aliPay(final String signOrderContent) {
		// Calls AliPay.pay on a worker thread and returns its result string to mHandler as code
		// 68, so that all UI work happens on the handler's thread.
		Thread payThread = new Thread() {
			@Override
			public void run() {
				Activity activity = getActivity();
				AliPay alipay = new AliPay(activity, mHandler);
				String payResult = alipay.pay(signOrderContent);

				Message peymsg = Message.obtain();
				peymsg.what = 68;
				peymsg.obj = payResult;
				mHandler.sendMessage(peymsg);
			}
		};
		payThread.start();
	}

	/**
	 * 银联接口
	 */
	private void uniPay(String signOrderContent) {
		// startPay's return value is compared against the two plugin codes below; only those open
		// the install prompt.
		try {
			int ret = UPPayAssistEx.startPay(getActivity(), null, null,
					signOrderContent, UniPayMode);

			if ((ret == UniPayPluginNeedUpgrade)
					|| (ret == UniPayPluginNotInstalled)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("提示");
				builder.setMessage("完成购买需要安装银联支付控件，是否安装？");
				// The negative button carries the confirm label and starts the plugin install; the
				// positive button carries the cancel label and only dismisses.
				builder.setNegativeButton("确定",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								UPPayAssistEx.installUPPayPlugin(getActivity());
							}
						});
				builder.setPositiveButton("取消",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		} catch (Exception e) {
			// An exception only shows its message; isPaying remains set until the timeout lets the
			// user pay again.
			PromptManager.showToast(context, e.getMessage());
		}
	}

	private static final String UniPayMode = "00";
	/**
	 * Window during which payOrder ignores repeat taps while a payment is still marked in
	 * progress.
	 */
	private static final long PayTimeoutMilliSeconds = 30 * 1000;
	/**
	 * startPay return codes that lead to the install prompt in uniPay.
	 */
	private static final int UniPayPluginNotInstalled = -1;
	private static final int UniPayPluginNeedUpgrade = 2;
	private static final String ALIPAY_MODE = "01";
	private static final String PayUrl = "http://pay.example/server/server/order/pay";

	@Override
	public void onDestroyView() {
		// Shows again the activity bar that initContentViews hid.
		ll_bottom.setVisibility(View.VISIBLE);
		super.onDestroyView();
	}

}

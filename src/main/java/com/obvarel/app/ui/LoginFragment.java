/*
 * Builds the login screen inside a BaseFragment. It checks the typed email and password, derives a
 * per-attempt key from them with AAHelper and a fresh random UUID, and hands email, UUID and key
 * to UserEngine, which reports back through the handler field. The same handler receives
 * forgotten-password and third-party results. Third-party login first authorises through the
 * social service created in initContentViews, then fetches the platform profile and forwards it,
 * tagged with a source code, to UserEngine. The "LoginStatus" preference, toggled by the remember
 * row, decides whether a successful login is saved.
 */
package com.obvarel.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.CommonUtils.MLog;
import com.common.CommonUtils.StringUtils;
import com.obvarel.app.GloableParams;
import com.obvarel.app.NcApplication;
import com.obvarel.app.R;
import com.obvarel.app.db.LoginBackInfo;
import com.obvarel.app.engine.UserEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.AAHelper;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.PromptManager;
import com.obvarel.app.utils.SpUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.util.Map;
import java.util.UUID;

public class LoginFragment extends BaseFragment {

	private View view;
	private static final String LOG_TAG = "LoginFragment";
	private EditText et_login_email;
	private EditText et_login_psw;
	private Button btn_login;
	private LinearLayout ll_remain_status;
	private ImageView iv_remember_psw;
	private TextView tv_forget_psw;
	private String email;
	private String psw;
	private String uuid;
	private String pKey;
	/**
	 * Social service used by thirdPartyLogin; it is assigned in initContentViews, where a failure
	 * to create it is only logged.
	 */
	private UMSocialService mController = null;

	@Override
	public void initContentViews(ViewGroup parent) {
		setTitle(R.drawable.login_title);
		setTitleBg(R.drawable.top_bg);
		btn_city.setVisibility(View.VISIBLE);
		btn_city.setText("注册");
		// With a non-null parent the returned view is the parent itself, so findView and
		// setListener, which must run after this, search the container that now holds the inflated
		// layout.
		view = View.inflate(getActivity(), R.layout.fragment_login, parent);
		findView();
		setListener();
		try {
			mController = UMServiceFactory.getUMSocialService(
					"com.umeng.share", RequestType.SOCIAL);
		} catch (Exception e) {
			MLog.e(LOG_TAG, e.getMessage());
		}

	}

	// 初始化id
	private void findView() {
		et_login_email = (EditText) view.findViewById(R.id.et_login_email);
		et_login_psw = (EditText) view.findViewById(R.id.et_login_psw);
		btn_login = (Button) view.findViewById(R.id.btn_login);
		iv_remember_psw = (ImageView) view.findViewById(R.id.iv_remember_psw);
		ll_remain_status = (LinearLayout) view
				.findViewById(R.id.ll_remain_status);
		tv_forget_psw = (TextView) view.findViewById(R.id.tv_forget_psw);
		// The three third-party icons are wired here rather than in setListener, and onClick
		// routes each of them to thirdPartyLogin.
		view.findViewById(R.id.iv_renren).setOnClickListener(this);
		view.findViewById(R.id.iv_sina_weibo).setOnClickListener(this);
		view.findViewById(R.id.iv_qq_weibo).setOnClickListener(this);

		// 初始化免密保存状态
		if (SpUtils.getString("LoginStatus", "0").equals("0"))
			iv_remember_psw.setImageResource(R.drawable.unlock);// 关闭
		else
			iv_remember_psw.setImageResource(R.drawable.lock);// 开启
	}

	// 点击事件监听
	private void setListener() {
		btn_city.setOnClickListener(this);// 注册
		btn_login.setOnClickListener(this);// 登录
		ll_remain_status.setOnClickListener(this);// 保存密码点击区域
		tv_forget_psw.setOnClickListener(this);// 忘记密码
	}

	/**
	 * Dispatches on the view id, and after every branch the click is also passed to super.onClick
	 * so BaseFragment still sees it.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_city:// 点击注册
			Intent intent = new Intent();
			intent.setClass(getActivity(), RegistActivity.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.ll_remain_status:// 是否免密保存密码
			// The default here is empty rather than "0", and both count as off, so a tap turns the
			// option on: no stored value becomes "1" with the lock icon.
			String status = SpUtils.getString("LoginStatus", "");
			if (StringUtils.isNullOrEmpty(status) || status.equals("0")) {
				iv_remember_psw.setImageResource(R.drawable.lock);
				iv_remember_psw.setTag(1);
				SpUtils.putString("LoginStatus", "1");
			} else {
				iv_remember_psw.setImageResource(R.drawable.unlock);
				iv_remember_psw.setTag(null);
				SpUtils.putString("LoginStatus", "0");
			}
			break;
		case R.id.tv_forget_psw:// 点击忘记密码
			// Forgot-password needs only a valid email, and the engine's reply arrives on handler
			// as message 72.
			if (checkEmail()) {
				new UserEngine(getActivity()).setProgressPrompt("正在处理中...")
						.forgetPsw(handler, email);
			}
			break;
		case R.id.btn_login:// 登录
			InputMethodManager imm = (InputMethodManager) v.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(
						v.getApplicationWindowToken(), 0);
			}
			// Validation also fills email, uuid and pKey, which the login call reads next; the
			// outcome returns to handler as message 14, 7 or 8.
			boolean dataOk = checkDataAndTime();
			if (dataOk) {
				new UserEngine(getActivity()).setProgressPrompt("正在登录...")
						.login(handler, email, uuid, pKey);
			}
			break;
		case R.id.iv_renren:// 人人网登录
			thirdPartyLogin(SHARE_MEDIA.RENREN);
			break;
		case R.id.iv_sina_weibo:// 新浪微博登录
			thirdPartyLogin(SHARE_MEDIA.SINA);
			break;
		case R.id.iv_qq_weibo:// qq微博登录
			thirdPartyLogin(SHARE_MEDIA.TENCENT);
			break;
		default:
			break;
		}
		super.onClick(v);
	}

	/**
	 * 验证邮箱正则
	 */
	private boolean checkEmail() {
		boolean flag = false;
		// Trims the input and stores it in the email field, which the forgot-password call then
		// reads.
		email = et_login_email.getText().toString().trim();
		if (org.apache.commons.lang3.StringUtils.isBlank(email)) {
			PromptManager.showToast(getActivity(), "用户名不能为空！");
			et_login_email.requestFocus();
			et_login_email.setSelection(email.length());
		} else if (!email
				.matches("^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")) {// 不符合邮箱格式
			PromptManager.showToast(getActivity(), "用户名不是合法的邮箱地址！");
			et_login_email.requestFocus();
			et_login_email.setSelection(email.length());
		} else {// 合法的邮箱
			flag = true;
		}
		return flag;
	}

	/**
	 * Only an authorisation that completes with a non-empty "uid" goes on to fetch profile data;
	 * onStart, onError and onCancel do nothing, so those outcomes show no message.
	 */
	private void thirdPartyLogin(final SHARE_MEDIA type) {
		mController.doOauthVerify(getActivity(), type,
				new SocializeListeners.UMAuthListener() {

					@Override
					public void onStart(SHARE_MEDIA platform) {
					}

					@Override
					public void onError(SocializeException e,
							SHARE_MEDIA platform) {

					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						if (value == null
								|| StringUtils.isNullOrEmpty(value
										.getString("uid"))) {
							Toast.makeText(getActivity(), "授权失败",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getActivity(), "授权成功.",
									Toast.LENGTH_SHORT).show();
							mController.getPlatformInfo(getActivity(), type,
									new SocializeListeners.UMDataListener() {

										@Override
										public void onStart() {
											Toast.makeText(getActivity(),
													"获取平台数据开始...",
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onComplete(int status,
												Map<String, Object> info) {

											// Only status 200 with a map is forwarded. The three
											// handled platforms map to source codes "1", "2" and
											// "3", stored in the profile map under "Comefrom". Any
											// other platform leaves the code empty, and nothing is
											// sent.
											if (status == 200 && info != null) {
												String Comefrom = "";
												switch (type) {
												case RENREN:
													Comefrom = "1";
													break;
												case SINA:
													Comefrom = "2";
													break;
												case TENCENT:
													Comefrom = "3";
													break;
												default:
													break;
												}
												if (!StringUtils
														.isNullOrEmpty(Comefrom)) {
													info.put("Comefrom",
															Comefrom);

													new UserEngine(
															getActivity())
															.thirdPartyLogin(
																	handler,
																	info);
												}
											}
										}

									});
						}
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {

					}
				});
	}

	// 检查信息是否完整
	private boolean checkDataAndTime() {
		boolean flag = false;
		// Unlike checkEmail, the email is not trimmed here. A new UUID is drawn on every attempt,
		// and pKey combines it with a user key computed from email and password, so login receives
		// the key rather than the password.
		email = et_login_email.getText().toString();
		psw = et_login_psw.getText().toString();
		uuid = UUID.randomUUID().toString();
		pKey = AAHelper
				.CalculatePKey(AAHelper.CalculateUserKey(email, psw), uuid);
		if (StringUtils.isNullOrEmpty(email)
				|| StringUtils.isNullOrEmpty(psw)) {
			PromptManager.showToast(getActivity(), "用户名密码不能为空！");
			// Focus goes to the first empty field, email before password.
			if (StringUtils.isNullOrEmpty(email)) {
				et_login_email.requestFocus();
				et_login_email.setSelection(email.length());
			} else if (StringUtils.isNullOrEmpty(psw)) {
				et_login_psw.requestFocus();
				et_login_psw.setSelection(psw.length());
			}
		}else if(!email.matches("^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")){//不符合邮箱格式
			PromptManager.showToast(getActivity(), "不合法的邮箱地址！");
			et_login_email.requestFocus();
			et_login_email.setSelection(email.length());
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * Receives UserEngine replies on the main thread; each case follows the note beside its
	 * message code.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 14://登录成功回调
				PromptManager.showToast(getActivity(), "登录成功！");
				GloableParams.loginInfo = (LoginBackInfo) msg.obj;
				// Login data is saved only when the preference is exactly "1"; otherwise it is
				// kept only in GloableParams.loginInfo.
				String status = SpUtils.getString("LoginStatus", "");
				if (!StringUtils.isNullOrEmpty(status)) {
					if (status.equals("1"))// 免密开启
						NcApplication.saveLoginInfo(GloableParams.loginInfo);
				}
				// The host activity ends with result 200, the value MainActivity.onActivityResult
				// checks before opening a tab that needs login.
				getActivity().setResult(200);
				getActivity().finish();
				break;
			case 8://服务器错误回调
				if (msg != null)
					PromptManager.showToast(getActivity(), "服务器出错了，请联系管理员！");
				break;
			case 7://登录失败回调
				if (msg != null) {
					CommonErrorException e = (CommonErrorException) msg.obj;
					if (e != null) {
						// Only code 40111 is shown to the user; other error codes are just logged.
						if ("40111".equals(e.getCode())) {// 用户名或密码错误
							PromptManager.showToast(getActivity(),
									"用户名或密码错误！");
						} else {
							LogUtil.info(getClass(), e.getDesString());
						}

					}
				}
				break;
			case 72://成功发送邮件找回密码
				PromptManager.showToast(getActivity(), "邮件已发送，请登录您的邮箱查收邮件！");
				break;
			default:
				break;
			}
		};
	};
}

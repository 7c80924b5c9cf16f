/*
 * Registers an account from four form fields and then signs the user in. A tap on the register
 * button runs checkData, which reads and validates the fields and, on success, stores email,
 * alias, psw and a derived userKey. checkTime then refuses taps under three seconds apart before
 * UserEngine.regist is called. Replies arrive in handler by code: 15 calls doLogin with the stored
 * email and password, 14 stores the login info and finishes the activity with result 0, and 7 and
 * 8 show a toast.
 */
package com.obvarel.app.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.obvarel.app.GloableParams;
import com.obvarel.app.R;
import com.obvarel.app.db.LoginBackInfo;
import com.obvarel.app.engine.UserEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.AAHelper;
import com.obvarel.app.utils.PromptManager;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 注册
 * 
 */
public class RegistFragment extends BaseFragment {

	private EditText et_regist_email, et_regist_alias, et_regist_psw,
			et_regist_repsw;
	private ImageView iv_regist_agree;
	private Button btn_regist;

	private String email, alias, psw, repsw, userKey;

	private View view;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 7:// 失败
				if (msg != null) {
					CommonErrorException e = (CommonErrorException) msg.obj;
					if (e != null) {
						PromptManager.showToast(getActivity(),
								e.getDesString());
					}
				}
				break;
			case 8:// 异常
				if (msg != null) {
					PromptManager.showToast(getActivity(),
							R.string.server_exeception);
				}
				break;
			case 15:// 成功
				PromptManager.showToast(getActivity(), "注册成功！");
				/* 注册成功后直接登录 */
				doLogin();
				break;
			case 14:
				PromptManager.showToast(getActivity(), "登录成功！");
				GloableParams.loginInfo = (LoginBackInfo) msg.obj;
				Intent mIntent = new Intent();
				getActivity().setResult(0, mIntent);
				getActivity().finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void initContentViews(ViewGroup container) {
		// 填充视图
		view = View.inflate(getActivity(), R.layout.fragment_regist, container);
		// 设置title
		setTitle(R.drawable.regist_title);
		// 修改头条颜色
		setTitleBg(R.drawable.top_bg);
		findView();
		setListener();
	}

	/**
	 * 登录
	 */
	protected void doLogin() {
		// Each login uses a fresh random UUID; pKey is derived from the email-and-password user
		// key and that UUID, and login sends the email, UUID and pKey.
		String uuid = UUID.randomUUID().toString();
		String pKey = AAHelper.CalculatePKey(
				AAHelper.CalculateUserKey(email, psw), uuid);
		new UserEngine(getActivity()).setProgressPrompt("正在登陆...").login(
				handler, email, uuid, pKey);
	}

	private void setListener() {
		btn_regist.setOnClickListener(this);
	}

	private void findView() {
		et_regist_email = (EditText) view.findViewById(R.id.et_regist_email);
		et_regist_alias = (EditText) view.findViewById(R.id.et_regist_alias);
		et_regist_psw = (EditText) view.findViewById(R.id.et_regist_psw);
		et_regist_repsw = (EditText) view.findViewById(R.id.et_regist_repsw);
		btn_regist = (Button) view.findViewById(R.id.btn_regist);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_regist:
			boolean dataOk = checkData();
			if (dataOk) {
				// checkTime runs only after checkData passes, so an invalid form never starts or
				// resets the three-second timer.
				if(checkTime()){
					// 访问接口
					new UserEngine(getActivity()).setProgressPrompt("正在注册...")
							.regist(handler, email, alias, userKey);
				}
			}
			break;
		}
		super.onClick(v);
	}

	private long lastTime = 0;
	/**
	 * 判断两次点击时间间隔
	 * @return
	 */
	private boolean checkTime() {
		// The first tap always passes. Every later tap, passed or rejected, resets lastTime, so
		// taps at 0 s, 2 s and 4 s give pass, reject, reject: the 4 s tap is only 2 s after the
		// rejected one.
		boolean bool = true;
		long current = System.currentTimeMillis();
		if(lastTime == 0){
			lastTime = current;
		}else {
			long time = current - lastTime;
			if(time < 3000){
				lastTime = current;
				bool = false;
				PromptManager.showToast(getActivity(), "两次点击之间的间隔不能小于3秒！");
			}else{
				lastTime = current;
			}
		}
		return bool;
	}

	/**
	 * 数据校验
	 * 
	 * @return
	 */
	private boolean checkData() {
		boolean bool = false;

		email = et_regist_email.getText().toString();
		alias = et_regist_alias.getText().toString();
		psw = et_regist_psw.getText().toString();
		repsw = et_regist_repsw.getText().toString();
		// Blank fields are checked in form order; focus goes to the first blank one, and a single
		// toast covers them all.
		if (StringUtils.isBlank(email) || StringUtils.isBlank(alias)
				|| StringUtils.isBlank(psw) || StringUtils.isBlank(repsw)) {
			if (StringUtils.isBlank(email)) {
				et_regist_email.requestFocus();
				et_regist_email.setSelection(0);
			} else if (StringUtils.isBlank(alias)) {
				et_regist_alias.requestFocus();
				et_regist_alias.setSelection(0);
			} else if (StringUtils.isBlank(psw)) {
				et_regist_psw.requestFocus();
				et_regist_psw.setSelection(0);
			} else if (StringUtils.isBlank(repsw)) {
				et_regist_repsw.requestFocus();
				et_regist_repsw.setSelection(0);
			}
			PromptManager.showToast(getActivity(), "信息不可以为空！");
		} else if (!email.matches("^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")) {
			et_regist_email.requestFocus();
			et_regist_email.setSelection(email.length());
			PromptManager.showToast(getActivity(), "不合法的邮箱地址！");
		} else if (!(alias.length() >= 1 && alias.length() <= 20)) {
			et_regist_alias.requestFocus();
			et_regist_alias.setSelection(alias.length());
			PromptManager.showToast(getActivity(), "昵称长度必须为1~20位！");
		} else {
			// The whole password must be 6 to 20 letters, digits or underscores: abc_12 passes,
			// while abc-12 and abc12 fail.
			String regex = "[0-9a-zA-Z_]{6,20}";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(psw);
			if (!matcher.matches()) {
				et_regist_psw.requestFocus();
				et_regist_psw.setSelection(psw.length());
				PromptManager.showToast(getActivity(),
						"密码长度必须为6~20位字母数字或下划线！");
			} else if (!psw.equals(repsw)) {
				et_regist_repsw.requestFocus();
				et_regist_repsw.setSelection(repsw.length());
				PromptManager.showToast(getActivity(), "两次密码不一致！");
			} else {
				bool = true;
				// userKey is set only on success and is what regist sends in place of the
				// password.
				userKey = AAHelper.CalculateUserKey(email, psw);
			}
		}
		return bool;
	}
}

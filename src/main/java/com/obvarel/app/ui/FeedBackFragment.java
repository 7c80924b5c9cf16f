/*
 * Sends user feedback: the title-bar button becomes "submit", the text is checked for blankness
 * and byte length, then passed to UserEngine. The handler clears the field on success code 20 and
 * reports errors through codes 7 and 8.
 */
package com.obvarel.app.ui;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obvarel.app.R;
import com.obvarel.app.engine.UserEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.PromptManager;

import org.apache.commons.lang3.StringUtils;

public class FeedBackFragment extends BaseFragment {
	private View view;
	private EditText et_feedback_content;
	
	@Override
	public void initContentViews(ViewGroup parent) {
		// The shared title-bar button is reused as the submit button.
		btn_city.setVisibility(View.VISIBLE);
		btn_city.setText("提交");
		setTitle(R.drawable.feedback_title);
		setTitleBg(R.drawable.top_bg);
		view = View.inflate(getActivity(), R.layout.fragment_feedback, parent);
		findView();
		setListener();
	}

	private void setListener() {
		btn_city.setOnClickListener(this);
		
	}

	private void findView() {
		et_feedback_content = (EditText) view.findViewById(R.id.et_feedback_content);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_city:
			Editable text = et_feedback_content.getText();
			// isBlank also rejects text made only of whitespace.
			if (null != text) {
				String content = text.toString();
				if (StringUtils.isBlank(content)) {
					PromptManager.showToast(getActivity(), "反馈信息不可以为空，留点墨宝再发给我们吧~！");
					break;
				}
				
				// Counts encoded bytes in the platform default charset, not characters: under
				// UTF-8, 266 Chinese characters (798 bytes) pass and 267 (801 bytes) are rejected.
				if (content.getBytes().length > 800) {
					PromptManager.showToast(getActivity(), "太长，内容太多吃不下了~");
					break;
				}
				new UserEngine(this.getActivity()).
				setProgressPrompt("正在提交...").
				feedBack(handler,content);
			}
			break;
		}
		
		// Runs after every click, including those stopped by the checks above.
		super.onClick(v);
	}
	
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The input is cleared only when the server confirms receipt with code 20.
			case 20:
				et_feedback_content.setText("");
				PromptManager.showToast(getActivity(), "感谢您的反馈，我们会认真考虑您的建议！");
				break;
				
			case 7:
				if (msg != null) {
					CommonErrorException exception = (CommonErrorException) msg.obj;
					if (exception != null) {
						LogUtil.info(getClass(), exception.getDesString());
					}
				}
				break;
			case 8:
				if (msg != null) {
					PromptManager.showToast(getActivity(),
							R.string.server_exeception);
				}
				break;
			}
		}

	};

	
	
}

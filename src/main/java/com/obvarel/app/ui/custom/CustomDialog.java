/*
 * A dialog built from dialog_askuser, with a fixed title and a warning about mobile data use. Each
 * button forwards to the one OnButtonClickListener, passing the dialog itself so the listener can
 * dismiss it. The dialog does not close itself.
 */
package com.obvarel.app.ui.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvarel.app.R;

/**
 * 询问用户是否继续的对话框(当前不是 WIFI 网络时提示)。
 * btn_send answers onOk and btn_cancel answers onCancel; the listener decides whether to dismiss.
 */
public class CustomDialog extends Dialog {

	private TextView tv_title;
	private TextView tv_readme;
	private Button btn_cancel;
	private Button btn_send;
	private OnButtonClickListener listener;

	/**
	 * The theme goes straight to Dialog; the content and the button wiring are set up immediately,
	 * so the caller only needs to add a listener and show the dialog.
	 */
	public CustomDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dialog_askuser);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_readme = (TextView) findViewById(R.id.tv_readme);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_send = (Button) findViewById(R.id.btn_send);
		// The texts are fixed here, so every instance asks the same mobile-data question.
		tv_title.setText("温馨提示");
		tv_readme.setText("您当前使用的不是WIFI网络，继续使用将消耗手机流量，是否继续？");
		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, a tap does nothing and the dialog stays open.
				if (listener != null) {
					listener.onOk(CustomDialog.this, v);
				}
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling also leaves dismissal to the listener, so it must call d.dismiss()
				// itself if the dialog should close.
				if (listener != null) {
					listener.onCancel(CustomDialog.this, v);
				}
			}
		});
	}

	public void setOnButtonClickListener(OnButtonClickListener listener) {
		this.listener = listener;
	}

	/**
	 * 确定(btn_send)与取消(btn_cancel)按钮的回调
	 */
	public interface OnButtonClickListener {
		void onOk(CustomDialog d, View v);

		void onCancel(CustomDialog d, View v);
	}
}

/*
 * Shows the user's account journal and lets three tab buttons switch between all entries and two
 * subsets. initData requests the journal through UserEngine; message 23 stores the list, and
 * fillData splits it by Type before showing the full list. Entries of type 2 go into returnList
 * and every other type into payList. Each tab click resets all three backgrounds through
 * initSelector, highlights itself and sets a new adapter over its own list.
 */
package com.obvarel.app.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obvarel.app.R;
import com.obvarel.app.adapter.JournalListAdapter;
import com.obvarel.app.content.JournalInfo;
import com.obvarel.app.engine.UserEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.PromptManager;

import java.util.ArrayList;
import java.util.List;

public class InOutInfoFragment extends BaseFragment {
	private View view;
	private RelativeLayout rl_finish_bills, rl_nofinish_bill, rl_all_bill;

	@Override
	public void initContentViews(ViewGroup container) {
		setTitle(R.drawable.inout_title);
		view = View.inflate(getActivity(), R.layout.fragment_inout_info, container);
		findView();
		setListener();
		initData();
	}

	/**
	 * Example: entries with Types 1, 2 and 3 put the type 2 entry in returnList and the other two
	 * in payList, while all three appear in the shown list. A null list leaves the view and both
	 * sublists untouched.
	 */
	protected void fillData() {
		// 全部账单
		if (list != null) {
			for (JournalInfo info : list) {
				// 类型 2 归入 returnList，其余归入 payList
				if (2 == info.Type) {
					if (returnList == null) {
						returnList = new ArrayList<JournalInfo>();
					}
					returnList.add(info);
				} else {
					if (payList == null) {
						payList = new ArrayList<JournalInfo>();
					}
					payList.add(info);
				}
			}
			JournalListAdapter journalListAdapter = new JournalListAdapter(getActivity(), list);
			lv_order_list.setAdapter(journalListAdapter);
		}

	}

	/**
	 * Full journal from message 23; the tabs show either it or its split sublists.
	 */
	private List<JournalInfo> list;
	/**
	 * Message 23 carries the journal, message 7 logs an error description, and message 8 shows a
	 * server error toast.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 23:
				list = (List<JournalInfo>) msg.obj;
				fillData();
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
					PromptManager.showToast(getActivity(), R.string.server_exeception);
				}
				break;
			default:
				break;
			}
		}

	};
	/**
	 * Created on first use by fillData or onClick, so these may stay null until one of them runs.
	 */
	private List<JournalInfo> payList;
	private List<JournalInfo> returnList;
	private ListView lv_order_list;

	/**
	 * The request starts at once rather than being posted; its result arrives through handler.
	 */
	private void initData() {
		UserEngine engine = new UserEngine(getActivity());
		engine.setProgressPrompt("正在加载...").getUserJournal(handler);
	}

	private void setListener() {
		rl_finish_bills.setOnClickListener(this);
		rl_nofinish_bill.setOnClickListener(this);
		rl_all_bill.setOnClickListener(this);
	}

	private void findView() {
		rl_finish_bills = (RelativeLayout) view.findViewById(R.id.rl_finish_bills);
		rl_nofinish_bill = (RelativeLayout) view.findViewById(R.id.rl_nofinish_bill);
		rl_all_bill = (RelativeLayout) view.findViewById(R.id.rl_all_bill);
		lv_order_list = (ListView) view.findViewById(R.id.lv_order_list);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_finish_bills:
			initSelector();
			rl_finish_bills.setBackgroundResource(R.drawable.lbtn_circle_bg_blue);
			// A tab tapped before data arrives shows an empty list rather than passing null to the
			// adapter.
			if (payList == null) {
				payList = new ArrayList<JournalInfo>();
			}
			JournalListAdapter payListAdapter = new JournalListAdapter(getActivity(), payList);
			lv_order_list.setAdapter(payListAdapter);
			break;

		case R.id.rl_nofinish_bill:
			initSelector();
			rl_nofinish_bill.setBackgroundResource(R.drawable.cbtn_circle_bg_blue);
			if (returnList == null) {
				returnList = new ArrayList<JournalInfo>();
			}
			// 未完成
			JournalListAdapter returnListAdapter = new JournalListAdapter(getActivity(), returnList);
			lv_order_list.setAdapter(returnListAdapter);
			break;

		case R.id.rl_all_bill:
			initSelector();
			rl_all_bill.setBackgroundResource(R.drawable.rbtn_circle_bg_blue);
			if (list == null) {
				list = new ArrayList<JournalInfo>();
			}
			// 全部账单
			JournalListAdapter journalListAdapter = new JournalListAdapter(getActivity(), list);
			lv_order_list.setAdapter(journalListAdapter);
			break;
		default:
			break;
		}
		// The base click handling runs after the tab switch.
		super.onClick(v);
	}

	/**
	 * Puts all three tabs back to their plain backgrounds, so only the one set afterwards appears
	 * highlighted.
	 */
	private void initSelector() {
		rl_finish_bills.setBackgroundResource(R.drawable.lbtn_circle_bg);
		rl_nofinish_bill.setBackgroundResource(R.drawable.cbtn_circle_bg);
		rl_all_bill.setBackgroundResource(R.drawable.rbtn_circle_bg);
	}
}

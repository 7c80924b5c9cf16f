/*
 * Shows the courses the signed-in user has bought. initContentViews inflates the layout, wires the
 * clicks and asks UserEngine for the course list, which comes back to the handler as a message.
 * That reply either fills the list through MyCourseAdapter or replaces the list with an
 * empty-state panel. Tapping a row opens ClassInfoFragment for that course, and back always leads
 * to MyNewChannelFragment.
 */
package com.obvarel.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obvarel.app.R;
import com.obvarel.app.adapter.MyCourseAdapter;
import com.obvarel.app.content.ClassInfo;
import com.obvarel.app.engine.UserEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.PromptManager;

import java.util.List;

public class MyCourseFragment extends BaseFragment {

	private View view;
	private ImageView iv_to_hotclass;// 去热门课程
	private ListView lv_my_course_list;// 课程列表
	private List<ClassInfo> list;
	/**
	 * Receives the reply to the UserEngine request started in initData. list is assigned only
	 * here, so fillData and setNullbg depend on case 26 having run.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 7:// 错误异常
				if (msg != null) {
					CommonErrorException exception = (CommonErrorException) msg.obj;
					if (exception != null) {
						LogUtil.info(getClass(), exception.getDesString());
					}
				}
				break;
			case 8:// 连接服务器失败
				if (msg != null) {
					PromptManager.showToast(getActivity(),
							R.string.server_exeception);
				}
				break;
			case 26:// 获取用户购买的课程
				list = (List<ClassInfo>) msg.obj;
				// A null reply and an empty reply are treated the same way.
				if (list == null || list.size() == 0) {
					setNullbg();
				} else {
					fillData();
				}

			}
		}
	};
	private RelativeLayout rl_mycourse_null;

	protected void setNullbg() {
		lv_my_course_list.setVisibility(View.GONE);
		rl_mycourse_null.setVisibility(View.VISIBLE);
	}

	protected void fillData() {
		lv_my_course_list.setAdapter(new MyCourseAdapter(
				getActivity(), list));
	}

	@Override
	public void initContentViews(ViewGroup view_content) {
		setTitle(R.drawable.my_course_title);
		view = View.inflate(getActivity(), R.layout.fragment_mycourse,
				view_content);
		findView();
		setListener();
		initData();
	}

	private void initData() {
		new UserEngine(getActivity()).setProgressPrompt("正在加载...").getUserCourse(handler);
	}

	private void setListener() {
		iv_to_hotclass.setOnClickListener(this);
		lv_my_course_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The id comes from the adapter's getItemId, is narrowed to int and is passed on
				// as a string under the key classId; for example, id 42 becomes "42".
				int classId = (int) parent.getItemIdAtPosition(position);
				// 跳转到对应的课程详情页面
				ClassInfoFragment infofragment = new ClassInfoFragment();
				Bundle bundle = new Bundle();
				bundle.putString("classId", classId + "");
				infofragment.setArguments(bundle);
				changeFragment(infofragment, R.id.fragment_container, true);
			}
		});
	}

	private void findView() {
		iv_to_hotclass = (ImageView) view.findViewById(R.id.iv_to_hotclass);
		lv_my_course_list = (ListView) view.findViewById(R.id.lv_my_course_list);
		rl_mycourse_null = (RelativeLayout)view.findViewById(R.id.rl_mycourse_null);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_to_hotclass:// 跳转的推荐课程页面
			Intent intent = new Intent(getActivity(), ChooseCourseUnitActivity.class);
			// The intent is built from the hosting activity before that activity is finished, and
			// startActivity is still called from this fragment afterwards.
			getActivity().finish();
			startActivity(intent);
			break;

		default:
			break;
		}
	}
	
	@Override
	public boolean catchBackPressed() {
		// 返回时回到我的新航道页面
		MyNewChannelFragment classFragment=new MyNewChannelFragment();
		// A new MyNewChannelFragment replaces this one on back, with false as the third argument,
		// unlike the forward navigation calls; true is returned after the switch.
		changeFragment(classFragment,R.id.fragment_container,false);
		return true;
	}
}

/*
 * Provides the shared frame for app fragments: onCreateView inflates a common layout with a title
 * bar and back button, then hands its content area to the subclass's initContentViews. Subclasses
 * can then set the title image and background, hide the title bar, swap fragments with a fade
 * transaction, or open a share panel. When the host activity implements FragmentListener, each
 * swap through changeFragment or changeFragmentAllowingStateLoss is reported to it, so the
 * activity can track the current fragment.
 */
package com.obvarel.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obvarel.app.GloableParams;
import com.obvarel.app.R;
import com.obvarel.app.db.CityInfo;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.util.List;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
	protected Button btn_city;
	private ImageView iv_base_title;
	protected ImageView iv_base_back;
	protected FragmentListener listener;
	private View view;
	protected Handler addHandler;
	protected String[] cityNames; // 城市名称数组
	/**
	 * Starts out pointing at the global city list; a subclass may point it at another list without
	 * changing the global one.
	 */
	protected List<CityInfo> citys = GloableParams.cityInfo; // 城市信息

	public abstract void initContentViews(ViewGroup parent);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is set only when the host activity implements the interface; otherwise
		// fragment swaps are not reported.
		if (getActivity() instanceof FragmentListener) {
			listener = (FragmentListener) getActivity();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_base, null);
		findBaseViews(view);
		// 由子类填充内容区域
		initContentViews(rl_base_content);
		return view;
	}
	
	
	public interface FragmentListener {
		public void onChangeCurrentFragment(BaseFragment newfragment);
	}
	
	protected RelativeLayout rl_base_content;
	protected RelativeLayout rl_title;
	private void findBaseViews(View view) {
		iv_base_title = (ImageView) view.findViewById(R.id.iv_base_title);
		iv_base_back = (ImageView) view.findViewById(R.id.iv_base_back);
		// The back button is made visible here for each fragment and simply forwards to the
		// activity's back handling.
		iv_base_back.setVisibility(View.VISIBLE);
		btn_city = (Button) view.findViewById(R.id.btn_city);
		rl_title = (RelativeLayout) view.findViewById(R.id.rl_title);
		rl_base_content = (RelativeLayout) view.findViewById(R.id.rl_base_content);
		iv_base_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
	}
	
	protected void setTitleBg(int resource){
		rl_title.setBackgroundResource(resource);
	}
	
	protected void isShowTitle(boolean isShow){
		if(isShow){
			rl_title.setVisibility(View.VISIBLE);
		}else{
			rl_title.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		
	}
	

	protected void setTitle(int resource) {
		iv_base_title.setImageResource(resource);
	}
	
	/**
	 * A subclass returns true to consume a back press; the hosting activity checks this before
	 * doing its own back handling.
	 */
	public boolean catchBackPressed() {
		return false;
	}

	/**
	 * 刷新当前 view
	 * */
	public void refreshData() {
	}

	/**
	 * 获取当前 view 需要用到的数据
	 * */
	public void acceptData(Object obj) {
	}
	
	/**切换fragmnet 
	 * @param fragment 切换到 fragment
	 * @param fragmentRid	 fragment 容器id
	 * @param isAddToBackStack 是否加入退出栈*/
	protected void changeFragment(BaseFragment fragment,int fragmentRid,boolean isAddToBackStack){
		// Replaces whatever occupies fragmentRid, fading on both enter and pop; with
		// isAddToBackStack false, the user cannot return to the replaced fragment with back.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
				android.R.anim.fade_in, android.R.anim.fade_out);
		ft.replace(fragmentRid, fragment);
		if(isAddToBackStack)
			ft.addToBackStack(null);
		ft.commit();
		if(listener != null) listener.onChangeCurrentFragment(fragment);
	}
	protected void changeFragmentAllowingStateLoss(BaseFragment fragment,int fragmentRid,boolean isAddToBackStack){
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
				android.R.anim.fade_in, android.R.anim.fade_out);
		ft.replace(fragmentRid, fragment);
		if(isAddToBackStack)
			ft.addToBackStack(null);
		// Same as changeFragment, but commits even after the activity has saved its state, so this
		// change can be lost on restore.
		ft.commitAllowingStateLoss();
		if(listener != null) listener.onChangeCurrentFragment(fragment);
	}
	
	//umeng 分享
		protected static UMSocialService mController;
		/**
		 * Sets up the shared static controller with the content and three share platforms, turns
		 * off SMS and mail sharing, then opens the share panel on the host activity.
		 */
		protected void useUmeng(final String content) {
			mController = UMServiceFactory.getUMSocialService("com.umeng.share",
					RequestType.SOCIAL);
			mController.setShareContent(content);

			mController.getConfig().setPlatforms(
					SHARE_MEDIA.SINA,SHARE_MEDIA.TENCENT,SHARE_MEDIA.RENREN);

			mController.getConfig().setShareSms(false);
			mController.getConfig().setShareMail(false);
		
			mController.openShare(getActivity(),false);
		}
}

/*
 * Shows one course and the classes that can be chosen for it, taken from either of two argument
 * forms. With a "CourseId" argument, getData posts two engine requests whose replies come back to
 * the handler as messages 10 and 11, which fill the header and the class list. With only a
 * "SearchResult" argument, the same views are filled at once, and each search-result class is
 * converted into a ClassInfo. The handler also takes messages 31 and 32, each carrying a
 * ClassInfo, to apply for a class or add it to the cart; both first route to LoginActivity when
 * the user is not logged in. Tapping the header toggles the details area between 70 dp and 250 dp
 * high.
 */
package com.obvarel.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvarel.app.GloableParams;
import com.obvarel.app.NcApplication;
import com.obvarel.app.R;
import com.obvarel.app.adapter.ClassListAdapter;
import com.obvarel.app.content.ClassInfo;
import com.obvarel.app.content.SearchCourseResultInfo;
import com.obvarel.app.content.SearchResultClass;
import com.obvarel.app.db.CourseInfo;
import com.obvarel.app.db.DescriptionInfo;
import com.obvarel.app.db.ShopCartItem;
import com.obvarel.app.engine.ClassEngine;
import com.obvarel.app.engine.CourseEngine;
import com.obvarel.app.engine.ShopCartEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.DensityUtil;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.PromptManager;
import com.obvarel.app.utils.SpUtils;
import com.obvarel.app.utils.json.GsonUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CourseInfoFragment extends BaseFragment {

	/**
	 * Holds the result of View.inflate with the container as root, so it is the container itself,
	 * and findView searches the container's whole subtree.
	 */
	private View view;
	private RelativeLayout rl_course_name;
	private RelativeLayout rl_isshow_intro;
	private ImageView iv_show_class_description;//显示描述箭头图标
	private TextView tv_course_name;//课程名称
	private ListView lv_class_list;//可选班级列表
	private TextView tv_course_description;//课程特征描述
	private ScrollView sv_content;
	private LinearLayout ll_content;
	
	private CourseInfo courseInfo;//当前课程信息
	private List<ClassInfo> classList;//可选班级信息列表
	
	/**
	 * Starts true to match the collapsed 70 dp height; onClick flips it on each tap of the header.
	 */
	private boolean isCollapsed = true;//描述是否处于收起状态
	
	/**
	 * Dispatches on msg.what; the same handler is passed to every engine and to the class list
	 * adapter, so all their replies arrive here.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8:
				if(msg != null){
					PromptManager.showToast(getActivity(),R.string.server_exeception);
				}
				break;
			case 7://服务器返回的数据错误信息
				if(msg!=null){
					// A null obj only skips the log line; no message is shown to the user for this
					// case.
					CommonErrorException exception = (CommonErrorException) msg.obj;
					if(exception!=null){
						LogUtil.info(getClass(), exception.getDesString());
					}
				}
				break;
			case 10:
				// The field must be set before fillCourseData runs, since that method reads
				// courseInfo rather than taking a parameter.
				courseInfo = (CourseInfo) msg.obj;
				fillCourseData();
				break;
			case 11:
				classList = (List<ClassInfo>) msg.obj;
				fillClassData();
				break;
			case 17:
				PromptManager.showToast(getActivity(), "加入购物车成功！");
				break;
			case 31://用户申请
				final ClassInfo classInfo = (ClassInfo) msg.obj;
				// Applying checks NcApplication.isLogin, and a user who is not logged in gets
				// LoginActivity with request code 5 instead of the apply.
				if(!NcApplication.isLogin()){
				    Intent	intent = new Intent(getActivity(), LoginActivity.class);
					startActivityForResult(intent, 5);
				}else {
					if(classInfo!=null){
						apply(classInfo);
					}else {
						PromptManager.showToast(getActivity(), "班级信息还没有取到");
					}
				}
				break;
			case 32://有意进入购物车
				final ClassInfo cartClassInfo = (ClassInfo) msg.obj;
				// The cart path tests GloableParams.loginInfo rather than NcApplication.isLogin,
				// and uses request code 4.
				if(GloableParams.loginInfo == null){
				    Intent	intent = new Intent(getActivity(), LoginActivity.class);
					startActivityForResult(intent, 4);
				}else {
					if(cartClassInfo!=null){
						ShopCartEngine engine = new ShopCartEngine(getActivity())
						.setProgressPrompt("正在处理中...");
						// ClassId is an int and is sent as its decimal string, e.g. 1024 becomes
						// "1024".
						engine.joinShopCart(handler,cartClassInfo.ClassId+"");
					}else {
						PromptManager.showToast(getActivity(), "班级信息还没有取到");
					}
				}
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Builds a one-item order and opens OrderFragment with it. When the stored city id is blank,
	 * it does nothing and shows no message. The price is parsed with new BigDecimal, so a Price
	 * that is not a decimal string, such as an empty one, throws NumberFormatException; "99.0"
	 * gives 99.0.
	 */
	protected void apply(ClassInfo classInfo) {
		
		String cityId = SpUtils.getString("current_city_id", "");
		if(!StringUtils.isBlank(cityId)){
			List<ShopCartItem> selectItems = new ArrayList<ShopCartItem>();
			ShopCartItem item = new ShopCartItem(classInfo.ClassId+"", classInfo.ClassName, classInfo.ClassCode, "", new BigDecimal(classInfo.Price), cityId);
			selectItems.add(item );
			
			OrderFragment fragment = new OrderFragment();
			Bundle bdl = new Bundle();
			String classJson = GsonUtil.serialize(selectItems );
			// The order screen receives the item list as JSON under "DataFromOther", not as
			// separate fields.
			bdl.putString("DataFromOther", classJson);
			fragment.setArguments(bdl );
			changeFragment(fragment , R.id.fragment_container , true);
		}
	}
	
	@Override
	public void initContentViews(ViewGroup container) {
		setTitle(R.drawable.class_details);
		// Views must be inflated before findView, and findView must run before setListenner and
		// getData, since both use the fields that findView assigns.
		view = View.inflate(getActivity(), R.layout.fragment_course_info, container);
		
		findView();
		setListenner();
		getData();
	}
	
	/**
	 * 事件监听
	 */
	public void setListenner(){
		iv_show_class_description.setOnClickListener(this);
		tv_course_description.setOnClickListener(this);
		rl_course_name.setOnClickListener(this);
		rl_isshow_intro.setOnClickListener(this);
	}

	/**
	 * 组件初始化
	 */
	public void findView(){
		rl_isshow_intro = (RelativeLayout) view.findViewById(R.id.rl_isshow_intro);
		rl_course_name = (RelativeLayout) view.findViewById(R.id.rl_course_name);
		iv_show_class_description = (ImageView) view.findViewById(R.id.iv_show_class_description);
		tv_course_name = (TextView) view.findViewById(R.id.tv_course_name);
		lv_class_list = (ListView) view.findViewById(R.id.lv_class_list);
		tv_course_description = (TextView) view.findViewById(R.id.tv_course_description);
		// Lets the description text scroll inside its own bounds instead of growing the layout.
		tv_course_description.setMovementMethod(ScrollingMovementMethod.getInstance());
		ll_content = (LinearLayout) view.findViewById(R.id.ll_content);
		sv_content = (ScrollView) view.findViewById(R.id.sv_content);
	}
	
	/**
	 * 给班级列表设置数据（可选班级信息）
	 */
	protected void fillClassData() {
		// Passing the handler gives the adapter a way to post messages back to this fragment.
		lv_class_list.setAdapter(new ClassListAdapter(getActivity(), classList,handler));
		lv_class_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Overwritten on every tap; it only carries the tapped item within onItemClick.
			private ClassInfo classInfo;

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				classInfo = (ClassInfo) parent.getAdapter().getItem(position);
				
				int classId = classInfo.ClassId;
				ClassInfoFragment fragment = new ClassInfoFragment();
				Bundle bundle = new Bundle();
				// ClassInfoFragment receives the id as a string under "classId".
				bundle.putString("classId", classId+"");
				fragment.setArguments(bundle );
				changeFragment(fragment,R.id.fragment_container , true);
			}
		});
	}

	/**
	 * 获取数据
	 */
	private void getData()  {
		//获取数据：发送网络请求获取,需要课程ID
		//1 根据查询到的数据显示，2，根据课程ID发送网络请求查询
		String courseId = getArguments().getString("CourseId");
		// CourseId wins when both arguments are present; when neither is present, nothing is
		// loaded and the views stay empty. getArguments must not be null here.
		SearchCourseResultInfo	courseResultInfo = (SearchCourseResultInfo) getArguments().getSerializable("SearchResult");
		if(courseId!=null){
			// Both requests go through the same handler. Their replies fill different views, so
			// the order in which 10 and 11 arrive does not matter.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					//加载课程信息
					CourseEngine engine = new CourseEngine(getActivity()).setProgressPrompt("正在加载...");
					engine.getCourseInfo(handler,courseId);
					
					//加载班级信息
					ClassEngine classEngine = new ClassEngine(getActivity()).setProgressPrompt("正在加载...");
					classEngine.getClassListByCourseId(handler, courseId,1);
				}
			});
		}else if(courseResultInfo!=null){
			tv_course_name.setText(courseResultInfo.CourseName);
			// Rounds to two decimals for display, e.g. 88.5 becomes "88.50".
			final String price = String.format("%.2f", Double.valueOf(courseResultInfo.Price.doubleValue()));
			// The count comes from the size of the class list here, but from ClassQuantity in
			// fillCourseData.
			final String	descrip = "共有<font color=#89D24B>"+courseResultInfo.theClasses.size()+"</font>个班，价格低至<font color=#FF7700>"+ price +"元</font>起.";
			
			//适合人群
			LinearLayout peopleRow = (LinearLayout) View.inflate(getActivity(), R.layout.item_class_properties, null);
			((TextView)peopleRow.findViewById(R.id.name)).setText("适合人群：");
			((TextView)peopleRow.findViewById(R.id.value)).setText(courseResultInfo.People);
			// The three rows are added in a fixed order: people, content, remarks.
			ll_content.addView(peopleRow );
			LinearLayout contentRow = (LinearLayout) View.inflate(getActivity(), R.layout.item_class_properties, null);
			((TextView)contentRow.findViewById(R.id.name)).setText("课程内容：");
			((TextView)contentRow.findViewById(R.id.value)).setText(courseResultInfo.CourseContent);
			ll_content.addView(contentRow );
			LinearLayout remarksRow = (LinearLayout) View.inflate(getActivity(), R.layout.item_class_properties, null);
			((TextView)remarksRow.findViewById(R.id.name)).setText("备\t注：");
			((TextView)remarksRow.findViewById(R.id.value)).setText(courseResultInfo.Remarks);
			ll_content.addView(remarksRow );
			
			//加载描述
			tv_course_description.setText(Html.fromHtml(descrip));
			
			//构造班级列表数据，将course信息中的班级信息转成ClassInfo模式
			List<SearchResultClass> theClasses = courseResultInfo.theClasses;
			// Integer.parseInt throws NumberFormatException if a search-result ClassId is not
			// numeric. Price becomes the string form of Fee, which apply later parses back with
			// BigDecimal.
			classList = new ArrayList<ClassInfo>();// 班级信息
			for(SearchResultClass resultClass:theClasses){
				ClassInfo classInfo = new ClassInfo();
				classInfo.ClassId = Integer.parseInt(resultClass.ClassId);
				classInfo.ClassName = resultClass.ClassName;
				classInfo.ClassCode = resultClass.ClassNumber;
				classInfo.StartTime = resultClass.OpenDate;
				classInfo.EndTime = resultClass.CloseDate;
				classInfo.Address = resultClass.ClassAddress;
				classInfo.Price = ""+resultClass.Fee;
				classList.add(classInfo );
			}
			// No network request is made on this path; the list is shown from the converted data.
			fillClassData();
		}
	}
	
	/**
	 * 为课程信息加载设置数据
	 */
	private void fillCourseData() {
		tv_course_name.setText(courseInfo.CourseName);
		// A null or empty price falls back to "0", so it shows as "0.00". Any other text that is
		// not a number makes Double.valueOf throw.
		String price = courseInfo.Price!=null && !"".equals(courseInfo.Price)?courseInfo.Price:"0";
		price = String.format("%.2f", Double.valueOf(price));
		String desString = "共有<font size=25 color=#89D24B>"+courseInfo.ClassQuantity+"</font>个班，价格低至<font color=#FF7700>"+ price +"元</font>起.";
		tv_course_description.setText(Html.fromHtml(desString));
		List<DescriptionInfo> properties = courseInfo.Properties;
		// Rows are appended to ll_content, not replaced, so a second message 10 would add a second
		// set of rows.
		for(DescriptionInfo info :properties){
			LinearLayout view = (LinearLayout) View.inflate(getActivity(), R.layout.item_class_properties, null);
			((TextView)view.findViewById(R.id.name)).setText(info.name + "：");
			((TextView)view.findViewById(R.id.value)).setText(info.value);
			ll_content.addView(view );
		}
	}

	/**
	 * 点击事件处理方法
	 */
	@Override
	public void onClick(View v) {
		// All three ids share one toggle, so tapping the name row, the intro row or the arrow does
		// the same thing.
		switch (v.getId()) {
		case R.id.rl_isshow_intro:
		case R.id.rl_course_name:
		case R.id.iv_show_class_description://点击箭头事件，显示(或隐藏)描述
			if(isCollapsed){//点击显示详情
				iv_show_class_description.setImageResource(R.drawable.arrow_up);
				ViewGroup.LayoutParams layoutParams = sv_content.getLayoutParams();
				// dip2px converts dp to pixels for the current screen density; the expanded height
				// is 250 dp and the collapsed height is 70 dp.
				layoutParams.height = DensityUtil.dip2px(getActivity(), 250);
				sv_content.setLayoutParams(layoutParams);
				
				isCollapsed = false;
			}else{//点击隐藏详情
				iv_show_class_description.setImageResource(R.drawable.arrow_down);
				ViewGroup.LayoutParams layoutParams = sv_content.getLayoutParams();
				layoutParams.height = DensityUtil.dip2px(getActivity(), 70);
				sv_content.setLayoutParams(layoutParams);
				
				isCollapsed = true;
			}
			break;
		default:
			break;
		}
		// The base class also receives every click, after the toggle has run.
		super.onClick(v);
	}
}

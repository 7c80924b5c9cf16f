/*
 * Shows an order confirmation screen and submits the order. It reads a JSON cart from the fragment
 * arguments and adds one row per class. It requests the user's saved students, and the user either
 * picks and edits a saved student (type 1) or fills in a new one (type 2). On submit, the active
 * form is validated and copied into a StudentInfo, and a SubmitOrderInfo is built with the class
 * ids and summed price and handed to OrderEngine. Both engines answer through the one handler,
 * which on success opens PayFragment with the cart JSON and the order id. The click handler, the
 * handler and switchToStudentDetail share curStudentType, isStudentDetailOpenned and
 * selStudentIndex.
 */
package com.obvarel.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.CommonUtils.MLog;
import com.common.CommonUtils.StringUtils;
import com.google.gson.reflect.TypeToken;
import com.obvarel.app.NcApplication;
import com.obvarel.app.R;
import com.obvarel.app.content.StudentInfo;
import com.obvarel.app.content.SubmitOrderInfo;
import com.obvarel.app.db.LoginBackInfo;
import com.obvarel.app.db.ResponseInfo;
import com.obvarel.app.db.ShopCartItem;
import com.obvarel.app.engine.OrderEngine;
import com.obvarel.app.engine.UserEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.PromptManager;
import com.obvarel.app.utils.SpUtils;
import com.obvarel.app.utils.json.GsonUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class OrderFragment extends BaseFragment {
	private static final String LOG_TAG = "OrderFragment";
	private LinearLayout ll_class_list;
	private LinearLayout ll_older;
	private LinearLayout ll_newer;
	private LinearLayout ll_older_student_info;
	private RadioButton rb_older_male;
	private RadioButton rb_older_female;
	private RadioButton rb_newer_male;
	private RadioButton rb_newer_female;
	private EditText et_older_name;
	private EditText et_newer_name;
	private EditText et_older_phone;
	private EditText et_newer_phone;
	private EditText et_older_idcard;
	private EditText et_newer_idcard;
	private EditText et_older_email;
	private EditText et_newer_email;
	private EditText et_older_address;
	private EditText et_newer_address;
	private TextView tv_older_info;
	private EditText et_billhead_info;
	private RelativeLayout rl_older_student;
	private RelativeLayout rl_newer_student;
	private LinearLayout ll_older_select;
	private Button btn_order;
	private ImageView iv_order_check;
	private TextView tv_older_title;
	private TextView tv_newer_title;
	private View view;
	/**
	 * Holds the new-student form values; saveNewStudent fills it and createOrderInfo copies it
	 * into the order when curStudentType is 2.
	 */
	private StudentInfo newStudent;
	/**
	 * Cart items decoded in acceptData; it stays null when the argument is empty or decoding
	 * throws, and then createOrderInfo returns null, so pressing order does nothing.
	 */
	private List<ShopCartItem> classList;

	/**
	 * Null until message 62 arrives; switchToStudentDetail(1) and the picker click both check for
	 * null before using it.
	 */
	private List<StudentInfo> myStudents;

	private Context context;
	private boolean check;
	// 1 老用户, 2 新用户
	private int curStudentType = 2;
	/**
	 * Whether the detail panel of the current student type is shown; tapping the type that is
	 * already active flips it.
	 */
	private boolean isStudentDetailOpenned = true;
	/**
	 * Index into myStudents for the student being edited; it is -1 before the list loads, and
	 * saveOldStudent skips writing back while it is out of range.
	 */
	protected int selStudentIndex = -1;
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the fragment. Codes
	 * used: 7 logs an error, 8 reports a server error, 60 and 61 are submit results, and 62
	 * carries the student list bytes.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 7:
				// 记录错误信息
				if(msg!=null){
					CommonErrorException e = (CommonErrorException) msg.obj;
					if(e!=null){
						LogUtil.info(getClass(), e.getDesString());
					}
				}
				break;
				
			case 8:
				// 服务器异常
				if(msg!=null){
					PromptManager.showToast(getActivity(), R.string.server_exeception);
				}
				break;
				
			case 61:
				// 提交订单失败
				String errorMsg = (String) msg.obj;
				if(StringUtils.isNullOrEmpty(errorMsg)){
					errorMsg = "发生错误";
				}
				PromptManager.showToast(context, errorMsg);
				break;
			case 60:
				// 提交订单成功，跳转到支付
				PayFragment payFragment = new PayFragment();
				// If obj is not a Long, or is null, the cast or unboxing throws and is logged,
				// orderId stays 0, and the error toast is shown instead of opening payment.
				long orderId = 0;
				try {
					orderId = (Long)msg.obj;
				} catch (Exception e) {
					MLog.e(LOG_TAG, e.getMessage());
				}
				if(orderId>0){
					// 带数据了
					if(classList != null){
						Bundle b = new Bundle();
						String jsonData = GsonUtil.serialize(classList);
						b.putString("DataFromOther",jsonData);
						b.putLong("OrderId", orderId);
						payFragment.setArguments(b);
					}
					changeFragment(payFragment, R.id.fragment_container, true); 
				}else{
					PromptManager.showToast(context, "发生错误");
				}
				
				break;
				
			case 62:
				// 学员列表加载完成
				Type type = new TypeToken<ResponseInfo<List<StudentInfo>>>(){}.getType();
				ResponseInfo<List<StudentInfo>> respInfo = GsonUtil.fromJson(type, (byte[])msg.obj);
				myStudents = respInfo.Data;
				// Empty list trace: fillStudentInfo(0) finds 0 < 0 false and calls
				// switchToStudentDetail(2). Then curStudentType is set to 1 so the next
				// switchToStudentDetail(2) switches back to type 2 with the panel open. A
				// non-empty list instead switches to type 1, open, because myStudents is now set.
				selStudentIndex = 0;
				fillStudentInfo(0);
				if(myStudents.size()>0){
					switchToStudentDetail(1);
				}else{
					ll_older_student_info.setVisibility(View.GONE);
					curStudentType = 1;
					switchToStudentDetail(2);
				}
				
				break;
			default:
				break;
			}
		}

	};
	private int index = 0;

	@Override
	public void initContentViews(ViewGroup container) {
		setTitle(R.drawable.order_title);
		// Hides the activity's bottom bar for as long as this view exists; onDestroyView shows it
		// again.
		LinearLayout ll_bottom = (LinearLayout) getActivity().findViewById(R.id.ll_bottom);
		ll_bottom.setVisibility(View.GONE);
		try {
			FragmentActivity activity = getActivity();
			// With container as root, the layout is attached to container and the returned view is
			// container itself, so findView searches inside it.
			view = View.inflate(activity, R.layout.fragment_order, container);
			context = activity;
		} catch (Exception e) {
			MLog.e(LOG_TAG, e.getMessage());
		}
		// context is still null only if the block above threw before assigning it.
		if (context == null) {
			context = NcApplication.APP_CONTEXT;
		}
		findView();
		newStudent = new StudentInfo();
		// At start curStudentType is 2 and the flag is true, so this call flips the flag to false
		// and the new-student form begins hidden until message 62 reopens a panel.
		switchToStudentDetail(2);
		// Posting runs the request after initContentViews returns; the reply comes back to the
		// same handler as message 62.
		handler.post(new Runnable() {

			@Override
			public void run() {
				UserEngine engine = new UserEngine(context);
				engine.setProgressPrompt("初始化学员信息...").getMyStudents(handler);
			}
		});
		// Must follow findView, because acceptData adds rows to ll_class_list.
		acceptData();
		setListener();
	}

	private void setListener() {
		rl_older_student.setOnClickListener(this);
		rl_newer_student.setOnClickListener(this);
		btn_order.setOnClickListener(this);
		iv_order_check.setOnClickListener(this);
		ll_older_select.setOnClickListener(this);
	}

	private void findView() {
		rl_older_student = (RelativeLayout) view.findViewById(R.id.rl_older_student);
		rl_newer_student = (RelativeLayout) view.findViewById(R.id.rl_newer_student);
		
		ll_older = (LinearLayout) view.findViewById(R.id.ll_older);
		ll_newer = (LinearLayout) view.findViewById(R.id.ll_newer);
		
		btn_order = (Button) view.findViewById(R.id.btn_order);
		iv_order_check = (ImageView) view.findViewById(R.id.iv_order_check);
		et_billhead_info = (EditText) view.findViewById(R.id.et_billhead_info);
		ll_class_list = (LinearLayout) view.findViewById(R.id.ll_class_list);
		ll_older_select = (LinearLayout) view.findViewById(R.id.ll_older_select);
		tv_older_info = (TextView) view.findViewById(R.id.tv_older_info);
		tv_older_title = (TextView) view.findViewById(R.id.tv_older_title);
		tv_newer_title = (TextView) view.findViewById(R.id.tv_newer_title);
		
		ll_older_student_info = (LinearLayout) view.findViewById(R.id.ll_older_student_info);
		et_older_name = (EditText) view.findViewById(R.id.et_older_name);
		et_newer_name = (EditText) view.findViewById(R.id.et_newer_name);
		
		rb_older_male = (RadioButton) view.findViewById(R.id.rb_older_male);
		rb_older_female = (RadioButton) view.findViewById(R.id.rb_older_female);
		rb_newer_male = (RadioButton) view
				.findViewById(R.id.rb_newer_male);
		rb_newer_female = (RadioButton) view
				.findViewById(R.id.rb_newer_female);
		
		et_older_phone = (EditText) view.findViewById(R.id.et_older_phone);
		et_newer_phone = (EditText) view.findViewById(R.id.et_newer_phone);
		
		et_older_idcard = (EditText) view.findViewById(R.id.et_older_idcard);
		et_newer_idcard = (EditText) view.findViewById(R.id.et_newer_idcard);
		
		et_older_email = (EditText) view.findViewById(R.id.et_older_email);
		et_newer_email = (EditText) view.findViewById(R.id.et_newer_email);
		
		et_older_address = (EditText) view.findViewById(R.id.et_older_address);
		et_newer_address = (EditText) view.findViewById(R.id.et_newer_address);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The form is validated first, then name and phone are checked again on the built order.
		// That second check rejects a type 1 order when no student was selected, because
		// saveOldStudent returns true without checking in that case and the order Name stays null.
		case R.id.btn_order:
			final OrderEngine engine = new OrderEngine(context);
			if (curStudentType == 1) {

				this.check = saveOldStudent();
			}else if(curStudentType == 2){
				this.check = saveNewStudent();
			}
			// A failed check falls to the return below, so super.onClick is skipped; only a
			// passing check reaches the break.
			if (this.check) {
				final SubmitOrderInfo orderInfo = createOrderInfo();
				if (orderInfo == null) {
					return;
				}
				if(StringUtils.isNullOrEmpty(orderInfo.Name) || orderInfo.Name.length()<2 || orderInfo.Name.length()>16){
					PromptManager.showToast(context, "姓名必须为2~16个字符");
					return;
				}
				if(StringUtils.isNullOrEmpty(orderInfo.Phone) || orderInfo.Phone.length()!=11){
					PromptManager.showToast(context, "必须填写正确真实的手机号！");
					return;
				}
				if (orderInfo != null) {
					// Submission is posted to the handler, and the engine reports back as message
					// 60 with the order id or 61 with an error text.
					handler.post(new Runnable() {

						@Override
						public void run() {
							engine.setProgressPrompt("正在处理...").submitOrder(
									handler, orderInfo);
						}
					});
				}
				break;
			}
			return;
		case R.id.rl_older_student:
			switchToStudentDetail(1);
			break;
		case R.id.ll_older_select:
			// The picker opens only after the list has loaded; index is the pre-selected row and
			// starts at 0.
			if(myStudents!=null){
				List<String> students = getStudentNames();
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());   
			    alertDialog.setSingleChoiceItems(new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice, students), index,new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Picking a student refills the type 1 form and shows it whatever
						// isStudentDetailOpenned holds; curStudentType is not changed here.
						index = which;
						fillStudentInfo(index);
						ll_older.setVisibility(View.VISIBLE);
						dialog.dismiss();
					}					    	
				})
			    .setNegativeButton("取消", null)
			    .show();
			}
			break;
		case R.id.rl_newer_student:
			switchToStudentDetail(2);
			break;
		case R.id.iv_order_check:
			// The enabled state of the invoice field is the switch createOrderInfo reads to decide
			// whether to send InvoiceTitle.
			if (et_billhead_info.isEnabled()) {
				iv_order_check.setBackgroundResource(R.drawable.uncheck_order);
				et_billhead_info.setBackgroundColor(Color.TRANSPARENT);
				et_billhead_info.setEnabled(false);
			} else {
				iv_order_check.setBackgroundResource(R.drawable.check_pay);
				et_billhead_info.setBackgroundColor(Color.WHITE);
				et_billhead_info.setEnabled(true);
			}
			break;
		}
		super.onClick(v);
	}

	/**
	 * Copies the chosen student into the type 1 form. Sex must be exactly "男" or "女" to check a
	 * radio; any other value clears both. A null list or an index past the end goes to
	 * switchToStudentDetail(2) instead, which toggles the panel if type 2 is already active.
	 */
	protected void fillStudentInfo(int index) {
		if(myStudents != null && index<myStudents.size()){
			selStudentIndex = index;
			StudentInfo student = myStudents.get(index);
			et_older_name.setText(student.Name);
			if("男".equals(student.Sex)){
				rb_older_male.setChecked(true);
				rb_older_female.setChecked(false);
			}else if("女".equals(student.Sex)){
				rb_older_male.setChecked(false);
				rb_older_female.setChecked(true);
			}else{
				rb_older_male.setChecked(false);
				rb_older_female.setChecked(false);
			}
			et_older_phone.setText(student.Phone);
			et_older_idcard.setText(student.IdCard);
			et_older_email.setText(student.Email);
			et_older_address.setText(student.Addres);
			tv_older_info.setText(student.Name);
		}else{
			switchToStudentDetail(2);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void acceptData() {
		// getArguments is used directly, so the fragment expects an arguments bundle.
		String classJson = getArguments().getString("DataFromOther");
		if (!StringUtils.isNullOrEmpty(classJson)) {
			classList = null;
			try {
				// If inflating a row throws, the rows already added stay and classList keeps its
				// decoded value.
				classList = GsonUtil.deserializeList(ShopCartItem.class, classJson);
				LayoutInflater inflater = LayoutInflater
						.from(ll_class_list.getContext());
				for (ShopCartItem item : classList) {
					LinearLayout v = (LinearLayout) inflater.inflate(
							R.layout.order_item_class, null);
					fillClassView(v, item);
					ll_class_list.addView(v);
				}
			} catch (Exception e) {
				MLog.e(LOG_TAG, e.getMessage());
			}
		}
	}

	/**
	 * Returns null when there is no cart or no login info. CityId is set only when the stored
	 * preference is not blank, and UserId is parsed from the login string, where a non-numeric
	 * value throws.
	 */
	private SubmitOrderInfo createOrderInfo() {
		LoginBackInfo loginInfo = NcApplication.getLoginInfo();
		SubmitOrderInfo info = null;
		String cityId = SpUtils.getString("current_city_id", "");

		if (classList != null && loginInfo!=null) {
			info = new SubmitOrderInfo();
			if(org.apache.commons.lang3.StringUtils.isNotBlank(cityId)){
				info.CityId = Integer.parseInt(cityId);
			}
			info.UserId = Long.parseLong(loginInfo.UserId);
			if(curStudentType==1){
				StudentInfo studentInfo = null; 
				// selStudentIndex is the index into myStudents chosen last in fillStudentInfo.
				if(myStudents.size()>0){
					// When type is 1, myStudents has been loaded, and selStudentIndex is 0 after
					// loading or the last picked row.
					studentInfo = myStudents.get(selStudentIndex);
				}
				studentToOrderInfo(studentInfo, info);
			}else{
				studentToOrderInfo(newStudent, info);
			}
			if (et_billhead_info.isEnabled()) {
				info.InvoiceTitle = et_billhead_info.getText().toString();
			}
			// Price is recomputed from zero each time; for example, items priced 100 and 50.5 give
			// 150.5.
			info.Price = 0;
			for (ShopCartItem item : classList) {
				info.ClassesId.add(item.ItemId);
				info.Price += item.Price.doubleValue();
			}
		}
		return info;
	}

	private void studentToOrderInfo(StudentInfo student,
			SubmitOrderInfo order) {
		// If either argument is null nothing is copied, the order keeps a null Name, and the name
		// check in onClick rejects it.
		if(student != null && order!=null){

			order.Id = student.Id;
			order.Name = student.Name;
			order.Sex = student.Sex;
			order.Phone = student.Phone;
			order.IdCard = student.IdCard;
			order.Addres = student.Addres;
			order.Email = student.Email;
		}
	}

	private void fillClassView(View v, ShopCartItem classItem) {
		TextView tvClassName = (TextView) v
				.findViewById(R.id.order_class_classname);
		TextView tvClassNo = (TextView) v.findViewById(R.id.order_class_classno);
		TextView tvClassFee = (TextView) v
				.findViewById(R.id.order_class_classfee);
		tvClassName.setText(String.format(getString(R.string.format_classname),
				classItem.ItemName));
		tvClassNo.setText(String.format(getString(R.string.format_classno),
				classItem.ItemClassNumber));
		// Two decimals plus the yuan suffix; for example, 12.5 becomes "12.50元".
		String price = String.format("%.2f", classItem.Price);
		tvClassFee.setText(price + "元");
	}

	/**
	 * @param studentType 1 老用户, 2 新用户
	 */
	private void switchToStudentDetail(int studentType) {
		// Tapping the other type switches to it with the panel open, but type 1 is entered only
		// once myStudents is loaded; otherwise nothing changes and the current type is redrawn.
		// Tapping the active type flips the panel.
		switch(studentType){
		case 1:
			if(curStudentType==2){
				// 如果原为新用户，直接打开老用户 
				if(myStudents != null){
					curStudentType = 1;
					this.isStudentDetailOpenned = true;
				}
			}else{
				// 如果原为老用户，切换打开、关闭状态
				isStudentDetailOpenned =  !isStudentDetailOpenned;
			}
			break;
		case 2:
			if(curStudentType==1){
				// 如果原为老用户，直接转为新用户
				curStudentType = 2;
				this.isStudentDetailOpenned = true;
			}else{
				// 如果原为新用户，切换打开、关闭状态
				isStudentDetailOpenned =  !isStudentDetailOpenned;
			}
			break;
		default:
			return;
		}
		
		// The picker row is INVISIBLE, not GONE, for type 2, so it keeps its space in the layout.
		if(curStudentType==1){
			tv_older_title.setTextColor(Color.WHITE);
			tv_newer_title.setTextColor(Color.BLACK);
			rl_older_student.setBackgroundResource(R.drawable.shape_re_student_selected);
			rl_newer_student.setBackgroundColor(Color.WHITE);
			ll_newer.setVisibility(View.GONE);
			if(isStudentDetailOpenned){
				ll_older.setVisibility(View.VISIBLE);
			}else{
				ll_older.setVisibility(View.GONE);
			}
			ll_older_select.setVisibility(View.VISIBLE);
			
		}else{
			tv_older_title.setTextColor(Color.BLACK);
			tv_newer_title.setTextColor(Color.WHITE);
			rl_newer_student.setBackgroundResource(R.drawable.shape_re_student_selected);
			rl_older_student.setBackgroundColor(Color.WHITE);
			ll_older_select.setVisibility(View.INVISIBLE);
			ll_older.setVisibility(View.GONE);
			if(isStudentDetailOpenned){
				ll_newer.setVisibility(View.VISIBLE);
			}else{
				ll_newer.setVisibility(View.GONE);
			};
		}
	}

	/**
	 * Names follow list order, so the dialog position equals the myStudents index; the result is
	 * null before the list loads.
	 */
	private List<String> getStudentNames() {
		List<String> names = null;
		if(myStudents != null){
			names = new ArrayList<String>();
			for(StudentInfo item:myStudents){
				names.add(item.Name);
			}
		}
		return names;
	}

	/**
	 * The form is copied into newStudent before validation, so a rejected attempt still updates
	 * it. Name must be 2 to 16 characters and phone exactly 11. Sex takes the checked radio's
	 * label and is left unchanged when neither is checked.
	 */
	private boolean saveNewStudent() {
		boolean check = false;
		newStudent.Name = et_newer_name.getText().toString();
		newStudent.Addres = et_newer_address.getText().toString();
		newStudent.Email = et_newer_email.getText().toString();
		newStudent.IdCard = et_newer_idcard.getText().toString();
		newStudent.Phone = et_newer_phone.getText().toString();
		
		if(StringUtils.isNullOrEmpty(newStudent.Name) || newStudent.Name.length()<2 || newStudent.Name.length()>16){
			PromptManager.showToast(context, "姓名必须为2~16个字符");
			return check;
		}
		if(StringUtils.isNullOrEmpty(newStudent.Phone) || newStudent.Phone.length()!=11){
			PromptManager.showToast(context, "必须填写正确真实的手机号！");
			return check;
		}
		
		if(rb_newer_female.isChecked()){
			newStudent.Sex = rb_newer_female.getText().toString();
		}else if(rb_newer_male.isChecked()){
			newStudent.Sex = rb_newer_male.getText().toString();
		}
		check = true;
		return check;
	}

	/**
	 * Returns true without validating when the list is not loaded or no valid index is set;
	 * onClick's later checks on the built order catch that case.
	 */
	private boolean saveOldStudent() {
		if(myStudents != null){
			if(selStudentIndex>=0 && selStudentIndex < myStudents.size()){
				StudentInfo student = myStudents.get(selStudentIndex);
				// Edits are written back into the list item, so createOrderInfo reads the changed
				// values through selStudentIndex.
				student.Name = et_older_name.getText().toString();
				student.Addres = et_older_address.getText().toString();
				student.Email = et_older_email.getText().toString();
				student.IdCard = et_older_idcard.getText().toString();
				student.Phone = et_older_phone.getText().toString();
				
				if(StringUtils.isNullOrEmpty(student.Name) || student.Name.length()<2 || student.Name.length()>16){
					PromptManager.showToast(context, "姓名必须为2~16个字符");
					return false;
				}
				if(StringUtils.isNullOrEmpty(student.Phone) || student.Phone.length()!=11){
					PromptManager.showToast(context, "必须填写正确真实的手机号！");
					return false;
				}
				if(rb_older_female.isChecked()){
					student.Sex = rb_older_female.getText().toString();
				}else if(rb_older_male.isChecked()){
					student.Sex = rb_older_male.getText().toString();
				}
			}
		}
		return true;
	}

	@Override
	public void onDestroyView() {
		// Restores the bottom bar hidden in initContentViews before the view is torn down.
		LinearLayout ll_bottom = (LinearLayout) getActivity().findViewById(R.id.ll_bottom);
		ll_bottom.setVisibility(View.VISIBLE);
		super.onDestroyView();
	}
}

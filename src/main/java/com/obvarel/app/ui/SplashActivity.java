/*
 * Shows the splash screen while it fetches the city list, splash image data and about info, then
 * opens MainActivity once at least three seconds have passed. Server replies reach handler by
 * message code. A city reply either goes home, starts a location request or opens a city chooser,
 * and every route home goes through showHomePage, which posts message 0 after a delay. Splash
 * image JSON that differs from the stored copy starts one DownloadMgr job per image. dHandler
 * removes each finished id, and when the list is empty copy runs on a worker thread to move the
 * files out of guide/temp.
 */
package com.obvarel.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;

import com.baidu.location.BDLocation;
import com.common.downloadmgr.DownloadMgr;
import com.common.downloadmgr.content.DownloadStatus;
import com.google.gson.reflect.TypeToken;
import com.zalroro.common.locator.Locator;
import com.obvarel.app.GloableParams;
import com.obvarel.app.NcApplication;
import com.obvarel.app.R;
import com.obvarel.app.db.AboutInfo;
import com.obvarel.app.db.CityInfo;
import com.obvarel.app.db.FcdSplashPics;
import com.obvarel.app.db.ResponseInfo;
import com.obvarel.app.engine.AppInitEngine;
import com.obvarel.app.engine.CampusEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.NetUtil;
import com.obvarel.app.utils.PromptManager;
import com.obvarel.app.utils.SpUtils;
import com.obvarel.app.utils.ZipTools;
import com.obvarel.app.utils.json.GsonUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * app启动页
 */
public class SplashActivity extends Activity {
	/**
	 * Holds the ids returned by addDownload. An empty list means every image has finished.
	 */
	private List<Integer> downloadList;// 多线程下载,下载id列表
	private List<FcdSplashPics> list;// 启动页图片列表
	private Intent intent;// 跳转新页面的意图
	private long startTime;// 应用开始的时间
	private long locStartTime;// 定位开始时间
	private boolean isSuccess = false;// 定位是否成功
	private boolean isShowHome = false;//是否显示首页
	/**
	 * Set in case 28 only when the JSON is new. It is written to FCD_INIT by copy.
	 */
	private String fcdInit;// 启动页图片数据，图片全部下载并复制后才保存

	/**
	 * Callbacks from DownloadMgr. Only DownloadStatus.finished moves the splash images on; the
	 * other cases only show a toast and never open the home page.
	 */
	private Handler dHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloadStatus.finished:// 下载完成
				// Boxed as Integer so that remove takes the remove(Object) overload and drops the
				// matching id. An int would call remove(int) and drop the element at that index
				// instead.
				final Integer id = msg.arg1;
				if (downloadList != null) {
					downloadList.remove(id);
					System.out.println(id + ":下载完");
					if (downloadList.size() <= 0) {
						// 下载完了
						System.out.println("全部完成下载完");
						// copy does file I/O, so it runs off the main thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								copy();
							}
						}).start();
					}
				}

				break;
			case 8:
				if (msg != null) {
					PromptManager.showToast(SplashActivity.this,
							R.string.server_exeception);

				}
				break;
			case 7:// 服务器返回错误
				if (msg != null) {
					final CommonErrorException e = (CommonErrorException) msg.obj;
					if (e != null) {
						PromptManager.showToast(SplashActivity.this,
								e.getDesString());
					}

				}

				break;

			default:
				break;
			}
		};
	};

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 36:// 定位成功
			{
				// Set first so the 5000 ms fallback posted in getCurrentCity does not also open
				// the city chooser.
				isSuccess = true;
				// 至此，定位已成功
				BDLocation location = (BDLocation) msg.obj;
				String city = location.getCity();
				// Matches by prefix. For example, a location city of 北京市 starts with a stored
				// CityName of 北京, so that entry is returned.
				final CityInfo cityInfo = checkCity(city);// 验证获得的城市信息是否是已存在
				if (cityInfo != null) {
					// 提示并直接进入应用
					PromptManager.showToast(getApplicationContext(), "您当前所在城市："
							+ city);
					// Both name and id are stored here; the fallback paths elsewhere in this class
					// store only the name.
					SpUtils.putString("current_city_name", cityInfo.CityName);
					SpUtils.putString("current_city_id",
							String.valueOf(cityInfo.CityId));
					// 进入首页
					showHomePage();
				} else {
					selectCity(city);
				}

			}
				break;
			case 1:// 获取全部城市信息成功
			{
				final List<CityInfo> citys = (List<CityInfo>) msg.obj;
				if (citys != null) {
					GloableParams.cityInfo = citys;
					 // A non-blank stored name means a city is already known, so no location
					 // request is made.
					 String cityName =  SpUtils.getString("current_city_name", "");
					 if(StringUtils.isNotBlank(cityName)){//不为空
						 if (!isShowHome) {
							// 进入首页
							 showHomePage();
						}
					 }else{
						 getCurrentCity();
					 }
				} else {
					PromptManager.showToast(getApplicationContext(),
							"系统数据出现问题！");
					// 设置城市信息
					SpUtils.putString("current_city_name", "北京");

					if (!isShowHome) {
						// 进入首页
						showHomePage();
					}
				}
				break;
			}
			case 28:// 启动页图片数据
				//保存请求结果
				String jsonStr = (String) msg.obj;
				//判断是否是最新数据
				String fcd_init = SpUtils.getString("FCD_INIT", "");
				// If the JSON equals the last stored response, the images are taken as already
				// cached and nothing is downloaded. The new JSON is stored only once copy has put
				// every downloaded image in place.
				if (!StringUtils.isBlank(fcd_init)&&fcd_init.equals(jsonStr)) {
					return;
				}else{
					SpUtils.putString("fcd_tag", "");		
					fcdInit = jsonStr;
				}
				
				Type type = new TypeToken<ResponseInfo<List<FcdSplashPics>>>(){}.getType();
				ResponseInfo<List<FcdSplashPics>> info = GsonUtil.fromJson(type, jsonStr);
				// Each entry becomes one download, saved as its TitlePageId plus .jpg.
				list = info.Data;
				
				download(list);
				break;
			case 40:// 查询app关于我们成功
				final AboutInfo ai = (AboutInfo) msg.obj;
				NcApplication.setAboutInfo(ai);
				break;
			case 7:// 服务器返回错误
				if (msg != null) {
					final CommonErrorException e = (CommonErrorException) msg.obj;
					if (e != null) {
						PromptManager.showToast(SplashActivity.this,
								e.getDesString());
					}

				}
				// Three requests are sent in parallel, and each can fail into this branch. The
				// flag lets only the first failure post the jump home.
				if (!isShowHome) {
					isShowHome = true;
					// 进入首页
					showHomePage();
				}

				break;
			case 8:
				if (msg != null) {
					PromptManager.showToast(SplashActivity.this,
							R.string.server_exeception);

				}
				if (!isShowHome) {
					isShowHome = true;
					// 进入首页
					showHomePage();
				}
				break;
			case 0:// 进入首页
				// Posted only by showHomePage after its delay.
				intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.putExtra("TAG", "update");
				startActivity(intent);
				GloableParams.isTip = true;
				finish();
				break;
			default:
				break;
			}
		}

	};

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// Cleared while the splash is showing and set back to true in case 0 just before this
		// activity finishes.
		GloableParams.isTip = false;
		// 继续做准备工作
		doPrepare();

	}

	/**
	 * 连接用户选择城市
	 * 
	 * @param locStr
	 *            当前位置定位到的城市(有可能未定位成功null值)
	 */
	protected void selectCity(String locStr) {
		String title = "";
		// 获取所有城市信息
		if (locStr == null) {
			title = "定位失败，请手动设置城市";
		} else {
			title = "您当前在" + locStr + "，没有校区，请手动选择城市:";
		}

		// Filled by case 1. getCityNames keeps the list order, so the dialog position which
		// indexes this list directly.
		final List<CityInfo> citys = GloableParams.cityInfo;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
				.setSingleChoiceItems(
						new ArrayAdapter<String>(SplashActivity.this,
								android.R.layout.select_dialog_singlechoice,
								getCityNames(citys)), 0,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// 设置城市信息
								String city_name = citys.get(which).CityName;
								String city_id = String.valueOf(citys.get(which).CityId);
								// 设置城市信息
								SpUtils.putString("current_city_id", city_id);
								SpUtils.putString("current_city_name", city_name);
								// A selection stores both id and name, then goes home without
								// checking isShowHome.
								showHomePage();
								dialog.dismiss();
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					// 处理取消按钮点击事件
					public void onClick(DialogInterface dialog, int whichButton) {
						// 设置城市信息
						SpUtils.putString("current_city_name", "北京");

						// Cancel keeps only the default name and leaves the id as it was.
						if (!isShowHome) {
							// 进入首页
							showHomePage();
						}
					}
				}).show();
	}

	/**
	 * 获取城市名称集合
	 * 
	 * @param citys
	 * @return
	 */
	private String[] getCityNames(List<CityInfo> citys) {
		List<String> list = new ArrayList<String>();
		for (CityInfo info : citys) {
			list.add(info.CityName);
		}

		return list.toArray(new String[] {});
	}

	/**
	 * 获取当前所在城市
	 */
	private void getCurrentCity() {
		// A null default tells a missing key apart from a stored value. A stored empty string
		// counts as present here and leads straight to showHomePage.
		String current_city = SpUtils.getString("current_city_name", null);
		if (current_city == null) {// 尚未定位获取定位信息

			// Locator posts its result to handler with what 36.
			Locator.getInstance().requestLocation(handler, 36);
			// 5秒内未定位到，跳出选择城市dialog
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// If case 36 has not arrived within 5000 ms and no jump to the home page is
					// pending, the chooser opens with a null city and shows the location-failed title.
					if (!isSuccess && !isShowHome) {
						selectCity(null);
					}
				}
			}, 5000);
		} else {
			// 进入首页
			showHomePage();
		}

	}

	/**
	 * 显示首页,从启动时间算起
	 */
	private void showHomePage() {

		// Set before the delayed message so that the error cases and the fallback timer do not
		// post a second jump.
		isShowHome = true;
		long endTime = System.currentTimeMillis();
		long during = endTime - startTime;
		// 保证splash显示至少3秒钟
		if (during < 3000) {
			// Example: 1200 ms after startTime the delay becomes 1800 ms; after 4000 ms it becomes
			// 0.
			during = 3000 - during;
		} else {
			during = 0;
		}
		handler.sendEmptyMessageDelayed(0, during);
	}

	/**
	 * 复制数据到缓存
	 */
	protected void copy() {
		LogUtil.info(SplashActivity.class, "copy................");
		String dirTemp = GloableParams.fcdCacheUrl+"/guide/temp";
		String dir = GloableParams.fcdCacheUrl+"/guide";
		String splashFile = dir+"/splash";
		File sFile = new File(splashFile);
		if(!sFile.exists()){
			sFile.mkdirs();
		}
		File fileDir = new File(dir);
		// Deletes only plain files in guide and leaves the splash and temp subdirectories in
		// place.
		for (File f : fileDir.listFiles()) {
			if (f.isFile()) {
				f.delete();
			}
		}
		File file = new File(dirTemp);
		File[] files = file.listFiles();
		for (File f : files) {
			// A file whose name before the last dot is 1, such as 1.jpg, goes to guide/splash;
			// every other file goes to guide.
			if(f.getName().substring(0, f.getName().lastIndexOf(".")).equals("1")){
				ZipTools.copyFile(dirTemp + "/" + f.getName(), splashFile+ "/" + f.getName());
			}else{
				ZipTools.copyFile(dirTemp + "/" + f.getName(), dir+ "/" + f.getName());
			}
			
		}
		SpUtils.putString("fcd_tag", "");	
		// Stored only after all copies finish, so an interrupted run leaves the old JSON and case
		// 28 downloads again on the next launch.
		SpUtils.putString("FCD_INIT", fcdInit);
		ZipTools.deleteFileAndDir(dirTemp);
	}

	/**
	 * 开启多线程下载
	 * 
	 * @param list
	 *            下载列表
	 */
	protected void download(List<FcdSplashPics> list) {
		// A fresh list replaces any earlier one. With an empty image list nothing is queued, so
		// copy never runs and FCD_INIT is not updated.
		downloadList = new ArrayList<Integer>();

		for (FcdSplashPics fcdPic : list) {
			int downId = DownloadMgr
					.getInstance()
					.addDownload(
							"http://images.example/server/" + fcdPic.ImgURL,
							this,
							GloableParams.fcdCacheUrl + "/guide/temp",
							fcdPic.TitlePageId + ".jpg",
							dHandler);
			downloadList.add(downId);
		}

	}

	/**
	 * 检查城市是否存在
	 * 
	 * @param city
	 * @return
	 */
	protected CityInfo checkCity(String city) {

		// Returns the first entry whose CityName is a prefix of city, or null if none matches. The
		// list is non-null here because the location request is made only from case 1 after a
		// non-null list was stored.
		for (CityInfo info : GloableParams.cityInfo) {
			if (city.startsWith(info.CityName)) {// 存在
				return info;

			}
		}

		return null;
	}

	/**
	 * 准备工作,与服务器交互
	 */
	private void doPrepare() {

		// Recorded before any request is sent; showHomePage measures the three-second minimum from
		// this value.
		startTime = System.currentTimeMillis();
		if (NetUtil.checkNetWork(getApplicationContext())) {
			CampusEngine engine = new CampusEngine(this);
			// The three replies can arrive on handler in any order.
			engine.getAllCity(handler);
			// 获取启动页图片数据
			new AppInitEngine(this).getFcdInitPics(handler);
			//获取app信息
			new AppInitEngine(this).getAppAboutUs(handler);
		} else {// 无网络
		
			// With no network, the name defaults to 北京 only when none is stored, and both branches
			// go home.
			if (SpUtils.getString("current_city_name", null) == null) {
				SpUtils.putString("current_city_name", "北京");
				if (!isShowHome) {
					// 进入首页
					showHomePage();
				}
			} else {
				if (!isShowHome) {
					// 进入首页
					showHomePage();
				}
			}

		}

	}

}

/*
 * Runs one-shot location lookups for any number of Android Handlers through one process-wide
 * location client. createInstance must be called once with a Context before getInstance returns
 * non-null. requestLocation records a handler with its message code and starts the client. When
 * the listener gets a usable fix, it stores the fix and sends one Message holding it to every
 * waiting handler. It then forgets those handlers and stops the client, so each further fix needs
 * a new requestLocation.
 */
package com.zalroro.common.locator;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.common.CommonUtils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;

public class Locator {
	private final static String LOG_TAG = "Locator";

	private static Locator _instance;
	private static Object syncObj = new Object();
	private static LocationClient mLocationClient = null;
	private MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Maps each waiting handler to the Message.what it should receive; entries are removed once a
	 * fix is sent.
	 */
	private HashMap<Handler,Integer> handlerMap = new HashMap<Handler,Integer>();

	private BDLocation lastLocation;
	
	private Locator(Context context) {  
		mLocationClient = new LocationClient(context);
        mLocationClient.registerLocationListener(myListener);  
    }
  
	public static Locator createInstance(Context context) {
		synchronized(syncObj) {
			if (_instance == null) {
				_instance = new Locator(context);
			}
			return _instance;
		}
	}

	public static Locator getInstance() {
		synchronized(syncObj) {
			return _instance;
        }
	}
	
	public void requestLocation(Handler handler,int what) {
		if (handler == null) return;
		// A handler that is already waiting is ignored, so the what value from its first request
		// stays in effect.
		if (handlerMap.containsKey(handler)) return;
		handlerMap.put(handler, what);
		setLocationOption();
		if (mLocationClient.isStarted() == false) mLocationClient.start();		
		// Options are reapplied on every request, and the client is started only when stopped,
		// since dispatch stops it after each delivered fix.
		mLocationClient.requestLocation();
	}
	
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(false); //不打开gps
		option.setCoorType("bd09ll"); //设置坐标类型
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setPoiExtraInfo(false);
		option.setAddrType("all");     //需要地址信息
		option.setScanSpan(1200);        //设置发起定位请求的间隔时间
		option.setPriority(2);  //设置网络优先
		option.setPoiNumber(10); //最多返回POI个数	
		option.disableCache(true);
		mLocationClient.setLocOption(option);  
	}
      
	public class MyLocationListenner implements BDLocationListener {  
	    
		@Override  
		public void onReceiveLocation(BDLocation location) {  
			// A fix without a city is dropped and handlers keep waiting for a later one, whereas a
			// POI result below only has to be non-null.
			if (location == null || StringUtils.isNullOrEmpty(location.getCity())) return; 
			lastLocation = location;
			dispatchLocation(location);
        }
        
        @Override  
        public void onReceivePoi(BDLocation poiLocation) {
        	if (poiLocation == null) return; 
        	lastLocation = poiLocation;
        	dispatchLocation(poiLocation);
        }  
          
        private void dispatchLocation(BDLocation location) { 
        	if (location != null && handlerMap != null) {
        		Iterator<Handler> iterator = handlerMap.keySet().iterator();
            	while (iterator.hasNext()) {
            		Handler handler = iterator.next();
                	Message msg = Message.obtain();
                	msg.what = handlerMap.get(handler);
                	msg.obj = location;
    				handler.sendMessage(msg);
    				// Removing through the iterator avoids a ConcurrentModificationException and
    				// makes each registration one-shot.
    				iterator.remove();
            	}
        	} 
        	if (location != null) mLocationClient.stop();
        }  
          
    }  
}

/*
 * Shows one episode page as HTML in a WebView, built from fragment arguments: an optional local
 * image, the rich text and, on demand, its translation. Links not starting with #A001 are read as
 * two space-separated seconds values and passed in milliseconds, with the page index, to a host
 * activity implementing CallParentListener. showTrans toggles the translation, saving the scroll
 * before showing it and restoring it after hiding it.
 */
package com.obvarel.app.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.common.CommonUtils.StringUtils;
import com.obvarel.app.R;

public class SpokenEpiPage extends Fragment  {
	/**
	 * Keys the creator must put in the fragment's arguments.
	 */
	public static String ARG_INDEX = "page_index";
	public static String ARG_PICURI = "pic_uri";
	public static String ARG_RICHTEXT = "rich_text";
	public static String ARG_RICHTRANS = "rich_trans";
	private CallParentListener listener;
	private String argumentPic;
	private String argumentText;
	private String argumentTrans;
	private boolean showTrans;
	private WebView webContent;
	private int index;
	private int posY;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_episode_summery, null);
		webContent = (WebView) view.findViewById(R.id.webview);
		webContent.getSettings().setJavaScriptEnabled(true);
		webContent.setBackgroundColor(Color.TRANSPARENT);
		webContent.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links starting with #A001, and any link when no listener exists, are left to the
				// WebView.
				if (!url.startsWith("#A001") && listener != null) {
					String[] startend = url.split(" ");
					// URLs not made of exactly two space-separated parts are swallowed.
					if (startend == null||startend.length!=2)
						return true;
					
					// 秒(s)换为毫秒
					int start = (int) (Float
							.parseFloat(startend[0]) * 1000);
					int end = (int) (Float
							.parseFloat(startend[1]) * 1000);
					// Example: "1.5 3.25" gives start 1500 and end 3250.
					listener.onClickHref(index, start,end);
					return true;
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Hiding the translation reloads the page; the saved position is restored once it
				// has loaded, as the load resets an earlier scroll.
				if (!showTrans) {
					view.scrollTo(0, posY);
				}
			}
		});

		// Without an implementing activity, listener stays null and timing links are ignored.
		if (getActivity() instanceof CallParentListener) {
			listener = (CallParentListener) getActivity();
		}
		
		index = getArguments().getInt(ARG_INDEX);
		argumentPic = getArguments().getString(ARG_PICURI);
		argumentText = getArguments().getString(ARG_RICHTEXT);
		argumentTrans = getArguments().getString(ARG_RICHTRANS);

		webContent.getSettings().setDefaultTextEncodingName("utf-8");
		String text = argumentText;
		// A given picture path puts a full-width local image before the text.
		if(!StringUtils.isNullOrEmpty(argumentPic)){
			text = String.format("<img width=%s src=file://%s />%s", "100%",argumentPic, argumentText);
		}
		webContent.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
		showTrans = false;
		return view;
	}

	public void showTrans() {
		String pic = StringUtils.isNullOrEmpty(argumentPic) ? "" : String.format("<img width=%s src=file://%s />", "100%", argumentPic);
		String text = pic + argumentText;
		// Reloading the plain page lets onPageFinished restore posY.
		if (showTrans) {

			webContent.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);

		} else {

			// Saved before the load replaces the page.
			posY = webContent.getScrollY();
			// The script, run as the new page loads, sets the hash and so jumps to the GOTO001
			// anchor placed just before the translation.
			text = String.format("%s%s<a name=GOTO001 id=GOTO001></a>%s<script>window.location.hash='GOTO001';</script>", pic, argumentText, argumentTrans);
			webContent.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);

		}
		showTrans = !showTrans;
	}

	public interface CallParentListener {
		public void onClickHref(int pagerId,int start,int end);
	}
}

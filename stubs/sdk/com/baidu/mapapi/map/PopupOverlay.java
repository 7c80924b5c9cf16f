/* Stand-in for the Baidu map SDK's popup layer: a plain holder. */
package com.baidu.mapapi.map;

public class PopupOverlay extends Overlay {
	public interface PopupClickListener {
		void onClickedPopup(int index);
	}

	public PopupOverlay(MapView mapView, PopupClickListener listener) {
	}
}

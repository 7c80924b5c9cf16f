/*
 * Stand-in for the Baidu map SDK's MapView (a map renderer, not rebuilt): a plain FrameLayout that
 * keeps its controller's zoom and centre, its overlay list and the child views added to it.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private final MapController controller = new MapController();
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void refresh() {
		invalidate();
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Empty here, as are onResume and destroy; Baidu's MapView pauses, resumes and frees its map
	 * engine there.
	 */
	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
	}

	public static class MapController {
		private int zoom;
		private GeoPoint center;

		public void setZoom(int zoom) {
			this.zoom = zoom;
		}

		public int getZoom() {
			return zoom;
		}

		/**
		 * Sets the centre at once, without animating as Baidu's does.
		 */
		public void animateTo(GeoPoint point) {
			center = point;
		}

		public GeoPoint getCenter() {
			return center;
		}
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = 81;
		public final GeoPoint point;
		public final int x;
		public final int y;
		public final int align;

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int align) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.align = align;
		}
	}
}

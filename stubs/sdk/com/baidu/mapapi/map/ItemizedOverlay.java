/*
 * Stand-in for the Baidu map SDK: a list of markers. A tap on marker i is onTap(i); a tap on the
 * map elsewhere is onTap(point, mapView).
 */
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
	}

	public void addItem(Item item) {
		items.add(item);
	}

	public void removeAll() {
		items.clear();
	}

	public Item getItem(int index) {
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	public int size() {
		return items.size();
	}

	protected boolean onTap(int index) {
		return true;
	}

	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}

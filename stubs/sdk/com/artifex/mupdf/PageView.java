/* Stand-in for MuPDF's page view: a plain view that shows its page number. */
package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class PageView extends TextView {
	private final int page;

	public PageView(Context context, int page, int count) {
		super(context);
		this.page = page;
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.WHITE);
		setTextColor(Color.BLACK);
		setText((page + 1) + " / " + count);
	}

	public int getPage() {
		return page;
	}

	public void addHq() {
	}

	public void removeHq() {
	}
}

/* Stand-in for MuPDF's outline holder: a plain static slot. */
package com.artifex.mupdf;

public class OutlineActivityData {
	private static OutlineActivityData singleton;

	public static void set(OutlineActivityData data) {
		singleton = data;
	}
}

/*
 * Stand-in for MuPDF's native document core (a renderer, not rebuilt): opens the file, refuses one
 * that is not a PDF, and counts its pages from the page objects it declares.
 */
package com.artifex.mupdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
	private final int pageCount;

	public MuPDFCore(String path) throws Exception {
		File file = new File(path);
		byte[] data = new byte[(int) file.length()];
		InputStream in = new FileInputStream(file);
		try {
			int off = 0;
			int n;
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
				off += n;
			}
		} finally {
			in.close();
		}
		String text = new String(data, "ISO-8859-1");
		if (!text.startsWith("%PDF-")) {
			throw new Exception("Cannot open document: " + path);
		}
		int count = 0;
		Matcher m = PAGE.matcher(text);
		while (m.find()) {
			count++;
		}
		pageCount = count;
	}

	public int countPages() {
		return pageCount;
	}

	/** Releases the document; the stand-in keeps none open once it has counted the pages. */
	public void onDestroy() {
	}
}

/*
 * File helpers for course packages: extracting a zip archive, parsing an episode XML file with
 * SAX, and recursively copying, deleting and measuring files and directories. Extraction checks
 * every entry's canonical path against the target directory before writing.
 */
package com.obvarel.app.utils;

import com.common.CommonUtils.FileUtil;
import com.obvarel.app.db.EpisodeContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParserFactory;

/**
 * 压缩包与文件工具
 */
public class ZipTools {

	/** 解压 zipPath 到 destDir */
	public static void unZipFile(String zipPath, String destDir) throws Exception {
		ZipFile zip = new ZipFile(zipPath);
		try {
			// The separator is appended so that a sibling such as "out2" does not pass the prefix
			// check for "out".
			String root = new File(destDir).getCanonicalPath() + File.separator;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(destDir, entry.getName());
				// An entry that resolves outside destDir, such as "../x", stops the extraction
				// with an exception; files written before it stay on disk.
				if (!target.getCanonicalPath().startsWith(root)) {
					throw new Exception("bad zip entry " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parent folders are created because an archive may list files without listing
				// their directory entries.
				target.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try {
					// Copies in 8 KB chunks, so large entries are never held in memory all at
					// once.
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					// Both streams are closed even if the copy fails; the archive itself is closed
					// in the outer finally.
					out.close();
					in.close();
				}
			}
		} finally {
			zip.close();
		}
	}

	public static void upZipFile(String zipPath, String destDir) throws Exception {
		// Another name for unZipFile with the same behaviour.
		unZipFile(zipPath, destDir);
	}

	/** 解析课程的 episode.xml，失败时返回 null */
	public static EpisodeContent getEpisodeFromXML(String xmlPath) {
		// EpisodeContent is the SAX handler, so it collects the parsed data and is returned as the
		// result.
		EpisodeContent content = new EpisodeContent();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			InputStream in = new FileInputStream(xmlPath);
			try {
				factory.newSAXParser().parse(in, content);
			} finally {
				in.close();
			}
			return content;
		} catch (Exception e) {
			// A missing file, an I/O error or malformed XML all give null, so callers must check
			// for it.
			return null;
		}
	}

	public static void copyFile(String src, String dest) {
		FileUtil.copyFile(new File(src), new File(dest));
	}

	/** 删除文件或目录（含目录本身） */
	public static void deleteFileAndDir(String path) {
		// Children are removed first because File.delete cannot remove a directory that is not
		// empty.
		deleteDirFile(path);
		new File(path).delete();
	}

	/** 清空目录下的全部内容，目录本身保留 */
	public static void deleteDirFile(String path) {
		File[] files = new File(path).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				// Each subdirectory is emptied before its own delete call for the same reason;
				// delete results are not checked.
				deleteDirFile(f.getPath());
			}
			f.delete();
		}
	}

	public static long getFileSize(File f) throws Exception {
		// For a plain file this is its length, and a path that does not exist gives 0.
		if (!f.isDirectory()) {
			return f.length();
		}
		long size = 0;
		File[] files = f.listFiles();
		if (files != null) {
			for (File child : files) {
				// Sums the sizes of all files in the tree; directories themselves add nothing.
				size += getFileSize(child);
			}
		}
		return size;
	}

	public static String FormetFileSize(long size) {
		DecimalFormat df = new DecimalFormat("#0.00");
		// Units step by 1024, for example 512 gives "512B", 1536 gives "1.50KB" and 1048576 gives
		// "1.00MB".
		if (size < 1024) {
			return size + "B";
		} else if (size < 1048576) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1073741824) {
			return df.format(size / 1048576.0) + "MB";
		}
		return df.format(size / 1073741824.0) + "GB";
	}
}

package com.common.CommonUtils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class FileUtil
{
	private final static String LOG_TAG = "FileUtil";

	public static final int USER_PIC_DIR = 3;

	public static final int LOG_DIR = 6;

	private static FileUtil instance = null;
	private static Object instanceLock = new Object();

	private File userPicDir;
	private File logDir;

	private static String appName = LOG_TAG;

	private String databaseDir;

	/**
	 * set application name, the name is used in directory used by this
	 * application
	 */
	public static void setAppName(String name)
	{
		// The name is set before getInstance, so a first construction builds its paths with it. A
		// cached path is never rebuilt, so later calls only recreate missing folders.
		appName = name;
		FileUtil.getInstance().createDirctory(USER_PIC_DIR);
		FileUtil.getInstance().createDirctory(LOG_DIR);
	}

	/**
	 * copy src file to dest file
	 * 
	 * @param src
	 *            source file
	 * @param dest
	 *            destination file
	 * @return false If file operation fail, otherwise true
	 */
	public static boolean copyFile(File src, File dest)
	{
		FileInputStream fis = null;

		try
		{
			fis = new FileInputStream(src);
			// Returns false when the source cannot be opened or any copy step fails.
			boolean isSuccess = copyFile(fis, dest);

			fis.close();
			// Cleared so the finally block does not close the stream a second time.
			fis = null;

			return isSuccess;
		}
		catch (FileNotFoundException e)
		{
			MLog.e(LOG_TAG, e.getMessage(), e);
		}
		catch (IOException e)
		{
			MLog.e(LOG_TAG, e.getMessage(), e);
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (Exception e)
				{

				}
			}
		}

		return false;
	}

	/**
	 * copy src file to dest file
	 * 
	 * @param inputStream
	 *            source file stream
	 * @param dest
	 *            destination file
	 * @return false If file operation fail, otherwise true
	 */
	public static boolean copyFile(InputStream inputStream, File dest)
	{
		// The input stream is closed here on success but left open on failure. An existing dest is
		// truncated, and a failed copy can leave it partly written.
		boolean success = false;

		FileOutputStream fos = null;

		try
		{
			byte[] buffer = new byte[1024];

			fos = new FileOutputStream(dest);

			while (inputStream.available() >= buffer.length)
			{
				int read = inputStream.read(buffer);
				fos.write(buffer, 0, read);
			}

			int val;

			// Copies the bytes the bulk loop left behind, one at a time, until end of stream.
			while ((val = inputStream.read()) != -1)
			{
				fos.write(val);
			}

			inputStream.close();
			fos.close();

			success = true;
		}
		catch (FileNotFoundException e)
		{
			MLog.e(LOG_TAG, e.getMessage(), e);
		}
		catch (IOException e)
		{
			MLog.e(LOG_TAG, e.getMessage(), e);
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{

				}
			}
		}

		return success;
	}

	/**
	 * get instance of this object
	 * 
	 * @return the instance
	 */
	public static FileUtil getInstance()
	{
		if (instance == null)
		{
			synchronized (instanceLock)
			{
				if (instance == null)
				{
					instance = new FileUtil();
				}
			}
		}

		return instance;
	}

	public static String getRealPathFromURI(Activity context, Uri contentUri)
	{
		String filePath = null;
		String uriSchema = contentUri.getScheme();

		// Any scheme other than content or file returns null. Only the first row's DATA column is
		// read.
		if ("content".equalsIgnoreCase(uriSchema))
		{
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = context.managedQuery(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();

			filePath = cursor.getString(column_index);
		}
		else if ("file".equalsIgnoreCase(uriSchema))
		{
			try
			{
				File file = new File(new URI(contentUri.toString()));
				filePath = file.getAbsolutePath();
			}
			catch (URISyntaxException e)
			{
				MLog.e(LOG_TAG, e.getMessage(), e);
			}
		}

		return filePath;
	}

	/**
	 * Read data from inputStream
	 * 
	 * @param inputStream
	 *            source file stream
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws IllegalArgumentException
	 * @return content of the file
	 */
	public static String ReadStreamContent(InputStream inputStream) throws FileNotFoundException, IOException, IllegalArgumentException
	{
		// Reads to the end of the stream and decodes it with the platform default charset.
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		while ((read = inputStream.read(buffer)) != -1)
		{
			content.write(buffer, 0, read);
		}

		String fileContent = new String(content.toByteArray());

		return fileContent;
	}

	/**
	 * read file content from file
	 * 
	 * @return content of the file
	 * @param filePath
	 *            file to read
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public static String ReadFileContent(String filePath) throws FileNotFoundException, IOException, IllegalArgumentException
	{
		String fileContent = "";
		BufferedReader simpleReader = null;

		try
		{
			simpleReader = new BufferedReader(new FileReader(filePath));
			String line = null;

			// Line terminators are dropped, so "a\nb" comes back as "ab". An empty file gives "".
			while ((line = simpleReader.readLine()) != null)
			{
				fileContent += line;
			}
		}
		finally
		{
			if (simpleReader != null)
			{
				simpleReader.close();
			}
		}

		return fileContent;
	}

	/**
	 * write file content to file
	 * 
	 * @param content
	 *            content that will be written in the file specified by filePath
	 * @param filePath
	 *            file to write
	 * @throws IOException
	 */
	public static void WriteStringToFile(String content, String filePath) throws IOException
	{
		BufferedWriter simplerWriter = null;

		try
		{
			File file = new File(filePath);
			// filePath needs a parent directory, because a bare file name makes dir null. An
			// existing file is overwritten, not appended to.
			File dir = file.getParentFile();
			if (!dir.exists())
			{
				dir.mkdirs();
			}

			simplerWriter = new BufferedWriter(new FileWriter(filePath));
			simplerWriter.write(content);
		}
		finally
		{
			if (simplerWriter != null)
			{
				simplerWriter.close();
			}
		}

		return;
	}

	/**
	 * write file content to file
	 * 
	 * @param content
	 *            content that will be written in the file specified by filePath
	 * @param filePath
	 *            file to write
	 * @throws IOException
	 */
	public static void WriteStringToFile(byte[] content, String filePath) throws IOException
	{
		FileOutputStream os = null;

		try
		{
			File file = new File(filePath);
			// As above, filePath must include a parent directory, and any existing file is
			// replaced.
			File dir = file.getParentFile();
			if (!dir.exists())
			{
				dir.mkdirs();
			}

			os = new FileOutputStream(filePath);
			os.write(content);
		}
		finally
		{
			if (os != null)
			{
				os.close();
			}
		}

		return;
	}

	private FileUtil()
	{
		createDirctory(USER_PIC_DIR);
		createDirctory(LOG_DIR);
	}

	private void createDirctory(int dir)
	{
		// Does nothing when external storage is not mounted, which leaves the cached File fields
		// null.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			switch (dir)
			{
			case USER_PIC_DIR:

				if (userPicDir == null)
				{
					// Resolves to <external storage>/<appName>/file/pic. The log folder below
					// follows the same pattern with "log".
					userPicDir = new File(Environment.getExternalStorageDirectory(), File.separator + appName + File.separator + "file" + File.separator + "pic");
				}

				if (!userPicDir.exists())
				{
					userPicDir.mkdirs();
				}

				break;

			case LOG_DIR:

				if (logDir == null)
				{
					logDir = new File(Environment.getExternalStorageDirectory(), File.separator + appName + File.separator + "file" + File.separator + "log");
				}

				if (!logDir.exists())
				{
					logDir.mkdirs();
				}

				break;
			}

		}
	}

	/*
	 * 取得图片路径列表
	 */
	public ArrayList<String> getBrowsedFiles(Context context)
	{
		// Stays null, rather than empty, when neither query yields a row. External images come
		// before internal ones.
		ArrayList<String> paths = null;

		try
		{

			MLog.i(LOG_TAG, "start collect local files");
			String[] projection =
			{ MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN };
			// 取外部存储卡的地址
			Uri external_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			// 取内部存储卡的地址
			Uri internal_uri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
			// 获取content resolver
			ContentResolver resolver = context.getContentResolver();
			// 查询外部存储卡中
			Cursor c1 = resolver.query(external_uri, projection, "", null, "");
			// 查询内部存储卡中
			Cursor c2 = resolver.query(internal_uri, projection, "", null, "");
			if (c1 != null)
			{
				MLog.i(LOG_TAG, "start collect SD files");
				if (c1.moveToFirst())
				{
					// 取文件地址
					int columnIndex = c1.getColumnIndex(MediaStore.Images.Media.DATA);
					do
					{
						String path = c1.getString(columnIndex);
						if (paths == null)
							paths = new ArrayList<String>();
						ArrayList<String> filters = new ArrayList<String>();
						// Images in this external folder are skipped. Internal-storage images are
						// never filtered.
						filters.add(Environment.getExternalStorageDirectory() + File.separator + "fireweed" + File.separator + "thumpnail");
						String parent = path.substring(0, path.lastIndexOf(File.separator));
						// continue jumps to the moveToNext test, so only this row is skipped.
						if (filters.contains(parent))
							continue;
						paths.add(path);

					} while (c1.moveToNext());
				}
				c1.close();
			}
			if (c2 != null)
			{
				MLog.i(LOG_TAG, "start collect System files");
				if (c2.moveToFirst())
				{
					int columnIndex2 = c2.getColumnIndex(MediaStore.Images.Media.DATA);
					do
					{

						String path2 = c2.getString(columnIndex2);
						if (paths == null)
							paths = new ArrayList<String>();

						paths.add(path2);
						
					} while (c2.moveToNext());
				}
				c2.close();

			}
			MLog.i(LOG_TAG, "end collect files");
		}
		catch (Exception e)
		{
			MLog.e(LOG_TAG, e.getMessage(), e);
		}

		return paths;
	}

	/**
	 * get absolutePath of the dir
	 * 
	 * @param dir
	 * @return absolute path
	 */
	public String getDirPath(int dir)
	{
		String path = null;

		// Unknown dir values return null. With external storage unmounted, the field is still null
		// after createDirctory, and null is returned.
		switch (dir)
		{
		case USER_PIC_DIR:

			if (userPicDir == null)
			{
				createDirctory(USER_PIC_DIR);
			}

			path = userPicDir == null ? null : userPicDir.getAbsolutePath();
			break;

		case LOG_DIR:

			if (logDir == null)
			{
				createDirctory(LOG_DIR);
			}

			path = logDir == null ? null : logDir.getAbsolutePath();
			break;
		}

		return path;
	}

	public void setDatabaseDir(String databaseDir)
	{
		this.databaseDir = databaseDir;
	}

	public String getDatabaseDir()
	{
		return this.databaseDir;
	}

	private boolean hasExtension(String filePath)
	{
		// A leading dot does not count: ".log" gives false, "a.txt" gives true.
		return !StringUtils.isNullOrEmpty(filePath) && filePath.indexOf('.') > 0;
	}
}

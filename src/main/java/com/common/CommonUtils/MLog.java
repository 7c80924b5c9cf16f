/*
 * Sends each message both to Android's Log and to a per-day text file in FileUtil's log directory,
 * dropping messages whose level ranks below logLevel. Each public method checks the level, then
 * passes the message to println. println timestamps it and writes it to the stream returned by
 * getPrintStream. getPrintStream keeps one open stream and its day number in static fields under
 * the class lock, swaps files when the day changes, and prunes old files.
 */
package com.common.CommonUtils;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class MLog
{
	private static final String Log_Tag = "MLog";

	private static boolean enableLog = true;
	
	public static Level logLevel = Level.Verbose;

	public enum Level
	{
		/**
		 * Values rise with severity, so a message passes when logLevel.value <= its own level's
		 * value; e.g. Warning (4) lets Warning and Error through but not Information (3).
		 */
		Verbose(1), Debug(2), Information(3), Warning(4), Error(5);

		protected int value;

		private Level(int value)
		{
			this.value = value;
		}
	};

	private static PrintStream stream = null;
	private static long dateInProcessing = -1;
	private final static SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	public static void setLogLevel(Level level)
	{
		logLevel = level;
	}

	/**
	 * A null msg is dropped silently, before the level check, so neither Log nor the file sees it.
	 */
	public static void d(String tag, String msg)
	{
		if (msg != null)
		{
			if (enableLog && logLevel.value <= Level.Debug.value)
			{
				Log.d(tag, msg);
				println(Level.Debug, tag, msg, null);
			}
		}
	}

	public static void d(String tag, String msg, Throwable tr)
	{
		if (msg != null)
		{
			if (enableLog && logLevel.value <= Level.Debug.value)
			{
				Log.d(tag, msg, tr);
				println(Level.Debug, tag, msg, tr);
			}
		}
	}

	public static void e(String tag, String msg)
	{
		if (msg != null)
		{
			if (enableLog && logLevel.value <= Level.Error.value)
			{
				Log.e(tag, msg);
				println(Level.Error, tag, msg, null);
			}
		}
	}

	public static void e(String tag, String msg, Throwable tr)
	{
		if (msg != null)
		{
			if (enableLog && logLevel.value <= Level.Error.value)
			{
				Log.e(tag, msg, tr);
				println(Level.Error, tag, msg, tr);
			}
		}
	}

	public static void i(String tag, String msg)
	{
		if (msg != null)
		{
			if (enableLog && logLevel.value <= Level.Information.value)
			{
				Log.i(tag, msg);
				println(Level.Information, tag, msg, null);
			}
		}
	}

	public static void i(String tag, String msg, Throwable tr)
	{
		if (msg != null)
		{
			if (enableLog && logLevel.value <= Level.Information.value)
			{
				Log.i(tag, msg, tr);
				println(Level.Information, tag, msg, tr);
			}
		}
	}

	private static void println(Level priority, String tag, String msg, Throwable tr)
	{
		if (enableLog && logLevel.value <= priority.value)
		{
			Date now = new Date();

			// The local shadows the static field, so the write below uses the stream as returned,
			// not the field.
			PrintStream stream = getPrintStream(now.getTime());

			if (stream != null)
			{
				try
				{
					// SimpleDateFormat keeps mutable state, so formatting is serialized on the
					// formatter itself; getPrintStream uses the class lock instead.
					synchronized (dateFormater)
					{
						stream.println(dateFormater.format(now) + "\t" + priority + "\t" + tag + "\t" + msg);
					}
					if (tr != null)
					{
						stream.println(tr.getMessage());
						tr.printStackTrace(stream);
					}
					stream.flush();
				}
				catch (Exception e)
				{
					Log.e(Log_Tag, "Error in creating Log File: " + e.getMessage());
				}
			}
		}
	}

	private static synchronized PrintStream getPrintStream(long time)
	{
		final long DAY_TIME = 24 * 60 * 60 * 1000;

		// The day number counts whole days since the epoch in UTC, e.g. time 172800000 gives 2 and
		// the file "log_2.txt".
		long thisDate = time / DAY_TIME;

		// A negative dateInProcessing means no file has been opened yet; a null stream forces a
		// retry after an earlier open failure.
		if (dateInProcessing < 0 || dateInProcessing != thisDate || stream == null)
		{
			if (stream != null)
			{
				stream.close();
				stream = null;
			}

			String fileDir = FileUtil.getInstance().getDirPath(FileUtil.LOG_DIR);
			if (fileDir == null)
			{
				// No external storage: nothing is written to a file.
				return null;
			}

			try
			{
				String filePath = fileDir + File.separator + "log_" + thisDate + ".txt";
				// Append mode keeps earlier lines from the same day when the file is reopened.
				FileOutputStream fos = new FileOutputStream(filePath, true);
				stream = new PrintStream(fos);
				dateInProcessing = thisDate;
			}
			catch (FileNotFoundException e)
			{
				// The stream stays null and dateInProcessing is unchanged, so this call returns
				// null and the next call tries again.
				Log.e(Log_Tag, "Error in creating Log File: " + e.getMessage(), e);
			}

			// Pruning runs only when a file is (re)opened. It deletes every file in the directory
			// except those named for today and the two days before. For day 2 it keeps log_2,
			// log_1 and log_0.
			File dir = new File(fileDir);
			File[] files = dir.listFiles();

			if (files != null)
			{
				HashMap<String, Object> doNotDeleteFiles = new HashMap<String, Object>();

				doNotDeleteFiles.put("log_" + thisDate + ".txt", null);
				doNotDeleteFiles.put("log_" + (thisDate - 1) + ".txt", null);
				doNotDeleteFiles.put("log_" + (thisDate - 2) + ".txt", null);

				for (int i = 0; i < files.length; i++)
				{
					File logFile = files[i];
					String fileName = logFile.getName();

					if (!doNotDeleteFiles.containsKey(fileName))
					{
						logFile.delete();
					}
				}
			}
		}

		return stream;
	}

	public static void v(String tag, String msg)
	{
		if (msg != null)
		{
			if (enableLog && logLevel.value <= Level.Verbose.value)
			{
				Log.v(tag, msg);
				println(Level.Verbose, tag, msg, null);
			}
		}
	}

	public static void v(String tag, String msg, Throwable tr)
	{
		if (msg != null)
		{
			if (enableLog && logLevel.value <= Level.Verbose.value)
			{
				Log.v(tag, msg, tr);
				println(Level.Verbose, tag, msg, tr);
			}
		}
	}

	public static void w(String tag, String msg)
	{
		if (msg != null)
		{
			if (enableLog && logLevel.value <= Level.Warning.value)
			{
				Log.w(tag, msg);
				println(Level.Warning, tag, msg, null);
			}
		}
	}

	public static void w(String tag, String msg, Throwable tr)
	{
		if (msg != null)
		{
			if (enableLog && logLevel.value <= Level.Warning.value)
			{
				Log.w(tag, msg, tr);
				println(Level.Warning, tag, msg, tr);
			}
		}
	}
}

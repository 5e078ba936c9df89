/*
 * Acts as a static logging front end that wraps each call in a LogEntry. Until both init and open
 * have run, entries only go to logcat through LogEntry.format. After that, log posts each entry as
 * message 1 to this Handler. On its looper, the handler formats the entry, which also logs it to
 * logcat, and appends a timestamped line to log.txt. open needs AppFactory.init to have run first.
 * close sends output back to logcat only.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;

public class Logger extends Handler
{
	static boolean enabled = true; //kill all logs

	private static boolean printToStdout = false;

	static final String LOG_FILE = "log.txt";

	private static BufferedWriter writer;
	/**
	 * Set when an entry is posted and read later, when the handler writes an entry.
	 */
	private static Timestamp timestamp;
	private static Logger handler;

	/**
	 * Sets up the handler that writes the entries on the calling thread's looper.
	 */
	@SuppressLint("SimpleDateFormat")
	public static void init()
	{
		if (handler == null)
		{
			handler = new Logger();
		}
	}

	private static void log(int level, String tag, String message)
	{
		log(level, tag, message, null);
	}

	/**
	 * Until the log file is open the entry only goes to logcat; then the handler writes it to
	 * both.
	 */
	private static void log(int level, String tag, String message, Exception e)
	{
		LogEntry entry = new LogEntry();
		entry.level = level;
		entry.tag = tag;
		entry.message = message;
		entry.exception = e;
		if (handler != null && writer != null)
		{
			timestamp = new Timestamp(System.currentTimeMillis());
			// The what code 1 must match the case in handleMessage; any other code is ignored.
			handler.obtainMessage(1, entry).sendToTarget();
		}
		else
		{
			entry.format();
		}
	}


	private void write(LogEntry entry)
	{
		// Entries still queued when close runs are dropped here, because writer is already null.
		if (writer == null || entry == null)
		{
			return;
		}

		String str = entry.format();

		if (printToStdout)
		{
			System.out.println(str);
		}

		try
		{
			// Write and flush errors are swallowed, so a failing file never interrupts the caller.
			writer.write(timestamp + " : " + str + '\n');
			writer.flush();
		}
		catch (Exception e)
		{
		}

	}


	public static void close()
	{
		try
		{
			if (writer != null)
			{
				writer.close();
			}
		}
		catch (IOException e)
		{
		}
		// Cleared even if close threw, so later entries fall back to logcat only.
		writer = null;
	}


	/**
	 * Opens the log file in the app's private storage; it is written anew each time.
	 */
	public static void open()
	{
		try
		{
			// getInstance returns null before AppFactory.init, and this line would then throw
			// NullPointerException.
			File file = new File(AppFactory.getInstance().getContext().getFilesDir(), LOG_FILE);
			writer = new BufferedWriter(new FileWriter(file));
		}
		catch (IOException e)
		{
			writer = null;
		}
	}

	public static void info(String tag, String message)
	{
		log(Log.INFO, tag, message);
	}

	public static void debug(String tag, String message)
	{
		log(Log.DEBUG, tag, message);
	}

	public static void warn(String tag, String message)
	{
		log(Log.WARN, tag, message);
	}

	public static void error(String tag, String message)
	{
		log(Log.ERROR, tag, message);
	}

	public static void errorWithException(String tag, String message, Exception e)
	{
		log(Log.ERROR, tag, message, e);
	}

	public static void verbose(String tag, String message)
	{
		log(Log.VERBOSE, tag, message);
	}

	/**
	 * Logs at ERROR level with no exception, the same as error.
	 */
	public static void wtf(String tag, String message)
	{
		log(Log.ERROR, tag, message);
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case 1:
			write((LogEntry) msg.obj);
			break;
		default:
			break;
		}

	}
}  // Logger

package com.tellalin.retailsalesdemo.android.main;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedWriter;
import java.sql.Timestamp;

public class Logger extends Handler
{
	/**
	 * LogEntry.format checks this before each logcat call; false silences logcat output.
	 */
	static boolean enabled = true; //kill all logs

	private static boolean printToStdout = false;

	private static BufferedWriter writer;
	private static Timestamp timestamp;

	@SuppressLint("SimpleDateFormat")
	public static void init()
	{


	}

	private static void log(int level, String tag, String message)
	{
		log(level, tag, message, null);
	}

	private static void log(int level, String tag, String message, Exception e)
	{


	}


	/**
	 * Returns quietly until writer is set, or for a null entry. Each line is flushed at once, and
	 * write failures are dropped.
	 */
	private void write(LogEntry entry)
	{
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
			writer.write(timestamp + " : " + str + '\n');
			writer.flush();
		}
		catch (Exception e)
		{
		}

	}


	public static void close()
	{


	}


	public static void open()
	{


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

	public static void wtf(String tag, String message)
	{


	}

	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		// Only what == 1 carries a LogEntry to write; every other message is ignored.
		case 1:
			write((LogEntry) msg.obj);
			break;
		default:
			break;
		}

	}
}  // Logger

/*
 * Holds one log record. format writes it to logcat when Logger.enabled is set, and returns the
 * line that goes into the log file.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.util.Log;

class LogEntry
{
	int level;
	String tag;
	String message;
	Exception exception;

	final String format()
	{
		String str = "";

		if (message != null)
		{
			switch (level)
			{
			case Log.VERBOSE:

				str = "V";
				if (Logger.enabled)
				{
					Log.v(tag, message);
				}
				break;

			case Log.DEBUG:
				str = "D";
				if (Logger.enabled)
				{
					Log.d(tag, message);
				}
				break;

			case Log.INFO:
				str = "I";
				if (Logger.enabled)
				{
					Log.i(tag, message);
				}
				break;

			case Log.WARN:
				str = "W";
				if (Logger.enabled)
				{
					Log.w(tag, message);
				}
				break;

			case Log.ERROR:
				str = "E";
				if (Logger.enabled)
				{
					Log.e(tag, message);
					// A stack trace is printed only for ERROR entries that carry an exception, and
					// only when logging is enabled.
					if (exception != null)
					{
						exception.printStackTrace();
					}
				}
				break;

			default:
				break;
			}
		}
		// For example, INFO with tag "T" and message "m" gives "I/T : m". A null message or an
		// unknown level gives an empty prefix, such as "/T : null".
		return str + "/" + tag + " : " + message;
	}

} // LogEntry

package com.norvivel.mdm.android.client.base.tools;

import android.content.Context;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMWrapper;

/*
LogCat Severity Levels:

Usage: adb logcat [options] [filter-specs]*

Each filter-spec has the form <component>[:priority].
Priority Levels:
	Verbose, Debug, Info, Warn, Error, Fatal, Silent



(V) Verbose log level; view all messages.
(D) Debug log level; view debug messages.
(I) Info log level; view informational messages.
(W) Warning log level: view warnings.
(E) Error log level; view errors only
(F) Fatal log level; view only fatal errors
(S) Silent log level; view no output

*/

@SuppressWarnings("ALL")
public class MDMLogger
{
	/**
	 * The Constant LOG_TAG_MDM_CLIENT.
	 */
	public static final String LOG_TAG_MDM_CLIENT = "MDMClient";
	
	/**
	 * The Constant LOG_TAG_MDM_SERVICE.
	 */
	public static final String LOG_TAG_MDM_SERVICE = "MDMServiceClient";
	
	/**
	 * The Constant LOG_TAG_MDM_ACTIIVTY_DETAIL.
	 */
	public static final String LOG_TAG_MDM_ACTIIVTY_DETAIL = "MDMClient-Activity-Detail";
	
	/**
	 * The Constant LOG_TAG_MDM_DAEMON.
	 */
	public final static String LOG_TAG_MDM_DAEMON = Constants.TAG_PREFFIX + "LDMN";
	
	/**
	 * The Constant LOG_TAG_MDM_EVENT.
	 */
	public final static String LOG_TAG_MDM_EVENT = Constants.TAG_PREFFIX + "MDME";

	/**
	 * Logs at error level under the tag as given, without the prefix the other writers add. Any
	 * failure inside the logger is swallowed, so a log call never throws to its caller.
	 */
	public static void writeError(String LOG_TAG, String message)
	{
		try
		{
			AppLog.e(LOG_TAG, message);
		}
		catch(Throwable e)
		{
		    WarningHelper.doNotDisplay(e);
		}
	}

	/**
	 * Builds a multi-line dump: the optional message, the exception's class and message, one level
	 * of cause with at most two of its frames, then the full stack of ex. ctx must not be null,
	 * since both branches read a string resource from it.
	 */
	public static void writeException(Context ctx, String LOG_TAG, String message, Exception ex)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("\r\n[Exception dump:\r\n");

		if (message != null)
		{
			sb.append("Message=").append(message);
			sb.append("\n\n");
		}

		if (ex != null)
		{
			sb.append("Class=");
			sb.append(ex.getClass().getName());
			sb.append("\nMessage=");
			sb.append(ex.getMessage());
			sb.append("\nCause=");
			// Only the direct cause is shown. Deeper causes are not walked.
			if (ex.getCause() != null)
			{
				Throwable cause = ex.getCause();

				sb.append("\n\tClass=");
				sb.append(cause.getClass().getName()).append("\n\tMessage=");
				sb.append(cause.getMessage()).append("\n");
				StackTraceElement[] stackTrace = cause.getStackTrace();
				if (stackTrace.length > 0)
				{
					sb.append("\tStack=").append(stackTrace[0].getFileName()).append("(").append(stackTrace[0].getLineNumber());
					sb.append(")\n");
				}
				if (stackTrace.length > 1)
				{
					sb.append("\tStack=").append(stackTrace[1].getFileName()).append("(").append(stackTrace[1].getLineNumber());
					sb.append(")\n");
				}
			}
			else
			{
				sb.append("null");
			}
			sb.append("\nStack trace=\n");
			StackTraceElement[] stackTrace = ex.getStackTrace();
			for (StackTraceElement element : stackTrace)
			{
				sb.append(element.getFileName());
				sb.append('(');
				sb.append(element.getLineNumber());
				sb.append(") @");
				sb.append(element.getClassName());
				sb.append('.');
				sb.append(element.getMethodName());
				sb.append("\n");
			}
			sb.append("]");
			writeError(LOG_TAG, ctx.getString(R.string.log_error_message) + sb);
		}
		else
		{
			// With no exception the dump reads "[Exception dump:" followed by the optional message
			// and " null]".
			sb.append(" null]");
			writeError(LOG_TAG, ctx.getString(R.string.log_error_message) + sb);
		}
	}

	public static void writeWarning(String LOG_TAG, String message)
	{
		// Warning, info and debug lines are written only when MDMWrapper.VERBOSE is set.
		// writeError always writes.
		if (MDMWrapper.VERBOSE )
		{
			AppLog.w(ensurePrefix(LOG_TAG), message);
		}
	}

	public static void writeInfo(String LOG_TAG, String message)
	{
		if (MDMWrapper.VERBOSE )
		{
			AppLog.i(ensurePrefix(LOG_TAG), message);
		}
	}

	public static void writeDebug(String LOG_TAG, String message)
	{
		if (MDMWrapper.VERBOSE )
		{
			AppLog.d(ensurePrefix(LOG_TAG), message);
		}
	}

	/**
	 * Adds Constants.TAG_PREFFIX unless it is already there, so a tag such as LOG_TAG_MDM_DAEMON
	 * is not prefixed twice. A null tag throws NullPointerException.
	 */
	private static String ensurePrefix(final String s)
	{
		return (!s.startsWith(Constants.TAG_PREFFIX)) ? Constants.TAG_PREFFIX + s : s;
	}
}

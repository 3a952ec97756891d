/*
 * Static logging facade that forwards every message to the SpeechAnywhereManager given to
 * setBackend; until a backend is set, or after it is set to null, messages are dropped. Each level
 * maps to a fixed backend method: verbose and plain debug go to logInfo, debugAt to logTrace, info
 * and warn to logWarning, error and critical to logError.
 */
package com.ixnotec.speechanywhere.internal;

public class Logger
{
	/**
	 * Read afresh on every call, so replacing it redirects all later messages.
	 */
	public static SpeechAnywhereManager backend;
	
	public static void setBackend(SpeechAnywhereManager backend) {
		Logger.backend = backend;
	}
	
	//verbose
	public static void verbose(String tag, String msg)
	{
		verboseDirect(tag, msg);
	}
	/**
	 * The At variants pass the source and method through, but the line number is never forwarded.
	 */
	public static void verboseAt(String tag, String msg, String source, String method, int lineNumber)
	{
		verboseDirectAt(tag, msg, source, method, lineNumber);
	}
	public static void verboseDirect(String tag, String msg)
	{
		// Calls without a location pass "?" for both source and method.
		if (backend != null)
			backend.logInfo(tag, msg, "?", "?");
	}
	public static void verboseDirectAt(String tag, String msg, String source, String method, int lineNumber)
	{
		if (backend != null)
			backend.logInfo(tag, msg, source, method);
	}

	//debug
	public static void debug(String tag, String msg)
	{
		debugDirect(tag, msg);
	}
	public static void debugAt(String tag, String msg, String source, String method, int lineNumber)
	{
		debugDirectAt(tag, msg, source, method, lineNumber);
	}
	public static void debugDirect(String tag, String msg)
	{
		if (backend != null)
			backend.logInfo(tag, msg, "?", "?");
	}
	public static void debugDirectAt(String tag, String msg, String source, String method, int lineNumber)
	{
		// The located debug variant is the only path that reaches logTrace.
		if (backend != null)
			backend.logTrace(tag, msg, source, method);
	}

	//info
	public static void info(String tag, String msg)
	{
		infoDirect(tag, msg);
	}
	public static void infoAt(String tag, String msg, String source, String method, int lineNumber)
	{
		infoDirectAt(tag, msg, source, method, lineNumber);
	}
	public static void infoDirect(String tag, String msg)
	{
		// Info-level messages are recorded by the backend as warnings, just like warn.
		if (backend != null)
			backend.logWarning(tag, msg, "?", "?");
	}
	public static void infoDirectAt(String tag, String msg, String source, String method, int lineNumber)
	{
        if (backend != null)
        	backend.logWarning(tag, msg, source, method);
	}

	//warn
	public static void warn(String tag, String msg)
	{
		warnDirect(tag, msg);
	}
	public static void warnDirect(String tag, String msg)
	{
        if (backend != null)
        	backend.logWarning(tag, msg, "?", "?");
	}

	//error
	public static void error(String tag, String msg)
	{
		if (backend != null)
			backend.logError(tag, msg, "?", "?");
	}
	public static void critical(String tag, String msg)
	{
		// critical has no level of its own and is recorded exactly as error.
		error(tag, msg);
	}
	/**
	 * Plain log lines from the hosted page, at the level of debug.
	 */
	public static void log(String tag, String msg)
	{
		debugDirect(tag, msg);
	}
}

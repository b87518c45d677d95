package core.util;

import android.util.Log;

public class Logger {
	/**
	 * Off by default, so nothing is written until setEnabled(true).
	 */
	private static boolean enabled = false;
	
	/** Default max size of the message chunks. */
	private static int chunkSize = 4055;
	
	/** Logs a message with the default tag. */
	public static void info(String message) {
		logInfo("VMTLibrary", message);
	}
	/** Logs a message. */
	public static void logInfo(String tag, String message) {
		// Only logs if enable property is true.
		if(enabled) {
			// Logs chunks of the message of a limited max size.
			do {
				// Long messages are split into chunks of at most chunkSize characters; 9000
				// characters log as 4055, 4055 and 890.
				Log.i(tag, message.substring(0, 
						message.length() > chunkSize ? chunkSize : message.length()));
				// Because this is a do-while loop, an empty message still logs one empty line, and
				// a null message throws only while logging is enabled.
				message = message.substring(
						message.length() > chunkSize ? chunkSize : message.length(), 
								message.length());
			} while(message.length() > 0);			
		}
	}
	
	/** Enables or disables logging. */
	public static void setEnabled(boolean enabled) {
		Logger.enabled = enabled;
	}
	
	/** Logs an error message with the default tag. */
	public static void error(String message) {
		logError("VMTLibrary", message);
	}
	
	/** Logs a error message. */
	public static void logError(String tag, String message) {
		// Only logs if enable property is true.
		if(enabled) {
			// Logs chunks of the message of a limited max size.
			do {
				Log.e(tag, message.substring(0, 
						message.length() > chunkSize ? chunkSize : message.length()));
				message = message.substring(
						message.length() > chunkSize ? chunkSize : message.length(), 
								message.length());
			} while(message.length() > 0);			
		}
	}
}

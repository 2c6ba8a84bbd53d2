/*
 * Prints one line to standard error per call: local time as yyyy-MM-dd HH:mm:ss, the type in
 * brackets, ip, user, class.method, then the message. A new formatter is made on every call, so
 * threads share no formatter state.
 */
package common.log;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Writes one log line per call to standard error. */
public class Logger {

	public void writeLog(String type, String ip, String user, String className, String method, String message) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		System.err.println(time + " [" + type + "] " + ip + " " + user + " " + className + "." + method + ": " + message);
	}
}

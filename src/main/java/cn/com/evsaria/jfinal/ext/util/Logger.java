/*
 * Prints timestamped console lines tagged with the method of the owning class that logged them.
 * info and debug go to standard output and error goes to standard error. All three are silenced
 * together by the static setDebug switch.
 */
package cn.com.evsaria.jfinal.ext.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志记录工具，用于打印调试信息
 * <p>
 * 如需关闭调试信息在控制台上的输出，设置<code>setDebug(false)</code>即可
 * </p>
 */
public class Logger {
	private String className;

	public Logger(Class<?> clazz) {
		this.className = clazz.getName();
	}

	public Logger(String className) {
		this.className = className;
	}

	/**
	 * Static, so setDebug(false) silences every Logger at once, error lines included.
	 */
	private static boolean isDebug = true;

	public static void setDebug(boolean debug) {
		isDebug = debug;
	}

	public void info(String msg) {
		if (isDebug) {
			String logInfo = formatMsg("INFO", msg);
			System.out.println(logInfo);
		}
	}

	public void debug(String msg) {
		if (isDebug) {
			String logInfo = formatMsg("DEBUG", msg);
			System.out.println(logInfo);
		}
	}

	public void error(String msg) {
		if (isDebug) {
			String logInfo = formatMsg("ERROR", msg);
			System.err.println(logInfo);
		}
	}

	/**
	 * Builds "time:[LEVEL][caller] msg", with time as yyyy-MM-dd HH:mm:ss; a caller that is not
	 * found prints as [null].
	 */
	private String formatMsg(String logType, String msg) {
		StringBuffer sb = new StringBuffer();
		sb.append(getCurrentDate());
		sb.append(":");
		sb.append("[" + logType + "]");
		sb.append("[" + getCallerMethod() + "] ");
		sb.append(msg);

		return sb.toString();
	}

	private String getCurrentDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}

	// 在调用栈中查找第一个属于日志所属类的帧
	private String getCallerMethod() {
		String callerMsg = null;
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		for (StackTraceElement ste : stack) {
			// Matching is by substring, so Thread and Logger frames are skipped and the first hit
			// is the owning class's logging method; inner classes such as Owner$1 also match.
			if (ste.getClassName().indexOf(className) == -1) {
				continue;
			}
			int lineNumber = ste.getLineNumber();

			String name = ste.getClassName();
			String methodName = ste.getMethodName();
			String fileName = ste.getFileName();

			callerMsg = name + "." + methodName + "(" + fileName + ":" + lineNumber + ")";

			break;
		}
		return callerMsg;
	}
}

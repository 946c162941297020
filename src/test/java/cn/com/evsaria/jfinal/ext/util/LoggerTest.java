/*
 * Checks the Logger's line format (timestamp, level, and calling method with file and line
 * number), and that after setDebug(false) info, debug and error all print nothing.
 */
package cn.com.evsaria.jfinal.ext.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LoggerTest {

	@Test
	public void linesCarryTimeLevelAndCallerUntilSilenced() {
		// Both streams are captured into one buffer so the check does not depend on which stream a
		// level uses; they are restored in finally so later tests print normally.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		System.setErr(new PrintStream(buf, true));
		try {
			Logger logger = new Logger(LoggerTest.class);
			logger.error("出错");
			assertTrue(buf.toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\[ERROR\\]"
					+ "\\[cn\\.com\\.evsaria\\.jfinal\\.ext\\.util\\.LoggerTest\\.linesCarryTimeLevelAndCallerUntilSilenced\\(LoggerTest\\.java:\\d+\\)\\] 出错\\s*"));
			buf.reset();
			// Called on the class, so it changes shared state rather than this logger alone.
			Logger.setDebug(false);
			logger.info("a");
			logger.debug("b");
			logger.error("c");
			assertEquals("", buf.toString());
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
	}
}

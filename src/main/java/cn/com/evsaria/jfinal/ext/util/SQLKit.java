/*
 * Runs small JDBC jobs on a Connection the caller supplies: creating tables under one commit,
 * checking that tables exist, and running a parameterized insert or update. Each of these four
 * methods throws a RuntimeException for a null connection. Each turns an SQLException into a
 * printed stack trace and a false result. Each closes the connection before returning normally, so
 * the caller cannot reuse it afterwards.
 */
package cn.com.evsaria.jfinal.ext.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * SQL工具包.
 * <p>
 * 提供系统运行环境中用到的一些数据库操作.
 * </p>
 */
public class SQLKit {

	private static Logger logger = new Logger(SQLKit.class);

	/**
	 * 创建一张数据表
	 * 
	 * @param conn
	 *            一个数据库连接
	 * @param sqls
	 *            一条或多条sql语句
	 * @return 如果创建表成功返回true；失败返回false
	 */
	public static boolean createTable(Connection conn, String... sqls) {

		if (conn == null)
			throw new RuntimeException("connection can not be null");

		boolean success = false;
		try {
			// Auto-commit is off, so the statements are committed together only after all of them
			// ran. The first SQLException ends the loop and skips the commit.
			conn.setAutoCommit(false);

			logger.debug("\n======== 初始化数据库表结构  =====\n");
			for (String sql : sqls) {
				// Blank or whitespace-only strings are skipped instead of being sent to the
				// driver.
				if (sql.trim().length() == 0)
					continue;
				logger.debug(sql);
				Statement stmt = conn.createStatement();
				stmt.execute(sql);
				stmt.close();
			}

			success = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (success) {
				try {
					conn.commit();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			closeConn(conn);
		}

		if (success) {
			logger.info("========== 初始化表结构成功 =========");
		} else {
			logger.error("==========初始化表结构失败！请查看控制台，排查原因。=========");
		}
		return success;
	}

	public static boolean isTableExist(Connection conn, String... tableNames) {
		if (conn == null)
			throw new RuntimeException("connection can not be null");

		boolean success = true;
		// all_tables is Oracle's data dictionary view, which stores unquoted table names in upper
		// case; hence "mobileapp_version" is looked up as "MOBILEAPP_VERSION".
		String sql = "select * from all_tables t where t.table_name=?";
		// Every name is checked even after a miss, so the log lists all missing tables. The result
		// is true only if every table exists, and an empty name list returns true.
		for (String tableName : tableNames) {
			logger.info("正在检测表" + tableName + "...");
			try {
				PreparedStatement preStmt = conn.prepareStatement(sql);
				preStmt.setString(1, tableName.toUpperCase());
				ResultSet rs = preStmt.executeQuery();
				if (!rs.next()) {
					logger.error("表 ： " + tableName + "不存在!!");
					success = false;
				} else {
					logger.info("表 ： " + tableName + "存在。检测通过！");
				}

				rs.close();
				preStmt.close();

			} catch (SQLException e) {
				e.printStackTrace();
				logger.error("表 ： " + tableName + "不存在!");
				success = false;
			}

		}

		closeConn(conn);
		return success;
	}

	/**
	 * 往表中插入一条数据
	 * 
	 * @param sql
	 *            要执行的sql语句
	 * @param values
	 *            参数值
	 * @param conn
	 *            数据库连接引用, 如果为null,会抛出异常
	 * @return 如果执行成功返回true；失败返回false
	 */
	public static boolean insert(Connection conn, String sql, Object... values) {

		if (conn == null)
			throw new RuntimeException("connection can not be null");

		boolean success = false;
		try {
			PreparedStatement preStmt = conn.prepareStatement(sql);

			if (values != null) {
				// Values bind by position, so values[0] goes to the first placeholder; a null
				// varargs array binds nothing.
				for (int i = 1; i <= values.length; i++) {
					preStmt.setObject(i, values[i - 1]);
				}
			}

			// Success means at least one row was inserted.
			if (preStmt.executeUpdate() > 0) {
				logger.error("插入数据成功。");
				success = true;
			} else {
				logger.error("插入数据失败！！");
			}

			preStmt.close();

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeConn(conn);
		}
		return success;
	}

	/**
	 * 更新数据表
	 * @param conn 数据库连接引用, 如果为null,会抛出异常
	 * @param sql 更新sql语句
	 * @return 如果执行成功返回true；失败返回false
	 */
	public static boolean update(Connection conn, String sql, Object... values) {
		if (conn == null)
			throw new RuntimeException("connection can not be null");

		boolean success = false;
		try {
			PreparedStatement preStmt = conn.prepareStatement(sql);

			if (values != null) {
				for (int i = 1; i <= values.length; i++) {
					preStmt.setObject(i, values[i - 1]);
				}
			}

			// An update that matches no rows counts as a failure, the same as an SQLException.
			if (preStmt.executeUpdate() > 0) {
				logger.error("更新数据成功。");
				success = true;
			} else {
				logger.error("更新数据失败！！");
			}

			preStmt.close();

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeConn(conn);
		}
		return success;
	}

	/**
	 * 关闭数据库连接。
	 * @param conn
	 */
	public static void closeConn(Connection conn) {
		// Null is ignored, and close errors are printed and swallowed.
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			conn = null;
		}
	}
}

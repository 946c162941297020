/*
 * Supplies the test classes with fresh in-memory H2 databases in Oracle mode, each set up by the
 * all_tables.sql stub script. It also has helpers to write and read UTF-8 files, run one
 * statement, and fetch one value. initDatabasePlugin points an InitDatabasePlugin at a version
 * file and a sql folder inside one directory; the plugin tests fill that directory with write
 * before calling start.
 */
package cn.com.evsaria.jfinal.ext;

import cn.com.evsaria.jfinal.ext.plugin.InitDatabasePlugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * 测试辅助：H2（MODE=Oracle，加stubs/all_tables.sql）作为Oracle的替身，以及写文件、查询的小工具。
 */
public class TestSupport {
	/**
	 * Appended to each database name so that every dataSource call opens a separate database; the
	 * counter is static and not synchronized.
	 */
	private static int dbCount = 0;

	public static DataSource dataSource() {
		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// so data written through one helper call is still there in the next; INIT runs the stub
		// script when connecting.
		ds.setURL("jdbc:h2:mem:db" + (dbCount++) + ";MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/all_tables.sql'");
		return ds;
	}

	public static File write(File dir, String path, String text) throws IOException {
		File file = new File(dir, path);
		// Creates any missing parent folders, so a path such as sql/1.0/a.sql can be written in
		// one call.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * 返回第一行第一列的文本，无数据时返回null
	 */
	public static String query(DataSource ds, String sql) throws SQLException {
		// Only the first row's first column is read, and it is returned as text, so count(*) comes
		// back as "0" or "1".
		try (Connection conn = ds.getConnection(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	public static void execute(DataSource ds, String sql) throws SQLException {
		try (Connection conn = ds.getConnection()) {
			conn.createStatement().execute(sql);
		}
	}

	/**
	 * Builds a minimal version file for application demo; the version passed in is the one the
	 * plugin should record.
	 */
	public static String versionXml(String version) {
		return "<ApplicationVersion><ApplicationName>demo</ApplicationName><Version>" + version
				+ "</Version><ApplicationDesc>desc</ApplicationDesc><Author>me</Author></ApplicationVersion>";
	}

	/**
	 * 版本文件与SQL目录都在dir下：dir/ApplicationVersion.xml, dir/sql/&lt;版本&gt;/*.sql
	 */
	public static InitDatabasePlugin initDatabasePlugin(DataSource ds, File dir) {
		InitDatabasePlugin plugin = new InitDatabasePlugin(ds);
		plugin.setVersionFilePath(new File(dir, "ApplicationVersion.xml").getPath());
		plugin.setSqlDirPath(new File(dir, "sql").getPath());
		return plugin;
	}
}

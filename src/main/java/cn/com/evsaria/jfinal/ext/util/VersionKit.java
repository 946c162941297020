/*
 * Compares the application's version description in an XML file with the row stored for it in the
 * MOBILEAPP_VERSION table. getXMLAppVersion loads and caches the file, by default
 * WEB-INF/ApplicationVersion.xml under JFinal's web root. The database methods then use that
 * cached object to read, insert or update the row keyed by application name, and can check for or
 * create the table first. The file path and both cached versions are static, so all instances
 * share them, while each instance has its own DataSource. The row methods need getXMLAppVersion to
 * have succeeded first.
 */
package cn.com.evsaria.jfinal.ext.util;

import cn.com.evsaria.jfinal.ext.AppVersion;

import com.jfinal.kit.PathKit;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import javax.sql.DataSource;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 版本信息工具包
 */
public class VersionKit {

	private static Logger logger = new Logger(VersionKit.class);

	/**
	 * Cached only after a successful load; a failed load leaves it null, so the next
	 * getXMLAppVersion call tries the file again.
	 */
	private static AppVersion xmlAppVersion; // 保存xml文件读取到的应用版本信息

	/**
	 * Shared by all instances and set only once a matching row is found, so getDBAppVersion
	 * queries again on each call until then.
	 */
	private static AppVersion dbAppVersion; // 保存数据库中存储的应用版本信息

	private DataSource ds; // 数据源，用于与数据库进行操作

	private static String versionFilePath; // 记载版本信息的配置文件路径

	public VersionKit(DataSource ds) {
		this.ds = ds;
	}

	/**
	 * Leaves ds null, so only the static XML lookup works with such an instance.
	 */
	public VersionKit() {

	}

	public static AppVersion getXMLAppVersion() { // 获取xml文件中的系统版本信息
		if (xmlAppVersion == null) {
			xmlAppVersion = loadVersionXML();
		}
		return xmlAppVersion;
	}

	public AppVersion getDBAppVersion() { // 读取数据库中的系统版本信息
		if (dbAppVersion == null) {
			dbAppVersion = getDbVersion();
		}
		return dbAppVersion;
	}

	/**
	 * Writes the static path shared by all instances; once a load has succeeded and been cached, a
	 * newly set path is not read.
	 */
	public void setVersionFilePath(String filePath) { // 指定记载系统版本信息的文件路径，默认路径：
														// <Web根目录>/WEB-INF/ApplicationVersion.xml
		versionFilePath = filePath;
	}

	/**
	 * 加载记载版本信息的xml配置文件.
	 * 
	 * @return 返回读取到的版本信息对象，如果加载信息不成功返回null
	 */
	private static AppVersion loadVersionXML() {
		AppVersion app = null;

		// 检查ApplicationVersion.xml是否存在
		// 文件存储路径：WEB-INF/ApplicationVersion.xml
		if (versionFilePath == null) {
			versionFilePath = PathKit.getWebRootPath() + File.separator + "WEB-INF" + File.separator
					+ "ApplicationVersion.xml";
		}

		File file = new File(versionFilePath);
		if (!file.exists()) {
			logger.info("版本信息文件路径：" + versionFilePath);
			logger.error("版本信息文件不存在");

			return null;
		}

		try {
			HashMap<String, String> map = new HashMap<String, String>();

			SAXReader reader = new SAXReader();
			Document document = reader.read(new File(versionFilePath));
			Element root = document.getRootElement();
			List<Element> elementList = root.elements();
			// Only direct children of the root are read, each name mapped to its text. A repeated
			// name keeps the last element's text, and names not used below are ignored.
			for (Element e : elementList) {
				map.put(e.getName(), e.getText());
			}

			// The expected child names are ApplicationName, Version, ApplicationDesc and Author;
			// any that are missing become null fields.
			app = new AppVersion();
			String appName = map.get("ApplicationName");
			String appVersion = map.get("Version");
			String appDesc = map.get("ApplicationDesc");
			String author = map.get("Author");

			app.setAppName(appName);
			app.setAppVersion(appVersion);
			app.setAppDesc(appDesc);
			app.setAuthor(author);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// A parse error and a blank ApplicationName both end in null, because the application name
		// is the key the database methods match on.
		if (app != null && app.getAppName() != null && app.getAppName().trim().length() > 0) {
			logger.info("读取版本信息成功");
		} else {
			app = null;
			logger.error("无法读取版本信息，请检查安装包中是否有版本文件。文件路径：" + versionFilePath);
		}
		return app;
	}

	/**
	 * 检查版本数据表是否存在
	 * 
	 * @return 存在返回true;不存在返回false.
	 */
	public boolean isVersionTableExist() {
		boolean success = false;
		try {
			// SQLKit.isTableExist closes the connection. A failure in getConnection is reported as
			// the table not existing.
			success = SQLKit.isTableExist(ds.getConnection(), "MOBILEAPP_VERSION");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * 初始化版本数据表
	 */
	public boolean initVersionTable() {

		// Oracle column types; UPDATE_TIME holds the millisecond count that insertDbVersion and
		// updateDbVersion write.
		String createVersionSql = "create table MOBILEAPP_VERSION(APP_NAME VARCHAR2(255),APP_VERSION VARCHAR2(255),UPDATE_TIME NUMBER,APP_DESC VARCHAR2(255), AUTHOR VARCHAR2(255))";

		boolean success = false;

		Connection conn = null;
		try {
			conn = ds.getConnection();

			// createTable closes conn itself, so this method needs no finally block.
			success = SQLKit.createTable(conn, createVersionSql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return success;
	}

	public AppVersion getDbVersion() {
		Connection conn = null;
		AppVersion version = null;

		try {
			conn = ds.getConnection();
			// Matches on app_name; if several rows share the name, only the first returned is
			// read, and no row gives null.
			String sql = "select * from mobileapp_version where app_name = ?";
			PreparedStatement preStmt = conn.prepareStatement(sql);
			// This reads xmlAppVersion directly, so getXMLAppVersion() must have loaded it first.
			preStmt.setString(1, xmlAppVersion.getAppName());
			ResultSet rs = preStmt.executeQuery();
			if (rs.next()) {
				version = new AppVersion();
				version.setAppDesc(rs.getString("app_desc"));
				version.setAppName(rs.getString("app_name"));
				version.setAppVersion(rs.getString("app_version"));
				version.setUpdateTime(rs.getString("update_time"));
				version.setAuthor(rs.getString("author"));
			}
			rs.close();
			preStmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			SQLKit.closeConn(conn);
		}

		return version;
	}

	public boolean updateDbVersion() {
		boolean success = false;

		Connection conn = null;
		try {
			conn = ds.getConnection();

			// update_time is set to the current milliseconds since the epoch as a decimal string.
			// The call returns false when no row has this application name; insertDbVersion is the
			// method that creates that row.
			success = SQLKit.update(conn,
					"update mobileapp_version set app_version = ? , update_time = ?, app_desc = ?, author = ? where app_name = ?",
					// 更新的值
					xmlAppVersion.getAppVersion(), String.valueOf(System.currentTimeMillis()),
					xmlAppVersion.getAppDesc(), xmlAppVersion.getAuthor(),
					// where条件值
					xmlAppVersion.getAppName());

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// SQLKit.update has already closed conn; under JDBC, closing an already closed
			// Connection has no effect.
			SQLKit.closeConn(conn);
		}

		if (success) {
			logger.error("写入版本信息成功。");
		} else {
			logger.error("写入版本信息失败！！");
		}

		return success;
	}

	public boolean insertDbVersion() {

		boolean success = false;

		Connection conn = null;

		try {
			conn = ds.getConnection();
			// Like getDbVersion, this needs xmlAppVersion loaded first. The values follow the
			// column list order.
			success = SQLKit.insert(
					conn,					
					"insert into mobileapp_version(app_name, app_version, update_time, app_desc, author) values(?, ?, ?, ?, ?)",
					xmlAppVersion.getAppName(), xmlAppVersion.getAppVersion(),
					String.valueOf(System.currentTimeMillis()), xmlAppVersion.getAppDesc(),
					xmlAppVersion.getAuthor());
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Both outcomes are logged through error, so they appear on standard error whenever
		// logging is switched on.
		if (success) {
			logger.error("写入版本信息成功。");
		} else {
			logger.error("写入版本信息失败！！");
		}
		return success;
	}

}

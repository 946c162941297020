/*
 * Brings the database schema up to the application version read from XML when the plugin starts.
 * start first checks that the XML version loads and that the version table exists, then reads the
 * stored version; if it equals the XML version, nothing runs. Otherwise each subdirectory of the
 * SQL directory that is newer than the stored version runs in ascending version order, with each
 * .sql file split into statements for SQLKit. Only when all of them succeed is the version row
 * inserted or updated.
 */
package cn.com.evsaria.jfinal.ext.plugin;

import cn.com.evsaria.jfinal.ext.AppVersion;
import cn.com.evsaria.jfinal.ext.util.Logger;
import cn.com.evsaria.jfinal.ext.util.SQLKit;
import cn.com.evsaria.jfinal.ext.util.VersionKit;

import com.jfinal.kit.PathKit;
import com.jfinal.plugin.IPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Comparator;

import javax.sql.DataSource;

/**
 * 数据库自动初始化插件
 * 当每次平台进行升级时，根据当前应用的版本，更新初始化数据库结构到最新版本
 */
public class InitDatabasePlugin implements IPlugin {
	private static Logger logger = new Logger(InitDatabasePlugin.class);
	
	private DataSource ds;
	public String sqlDirPath;
	public String versionFilePath;

	public InitDatabasePlugin(DataSource ds) {
		this.ds = ds;
	}
	
	/**
	 * 设置SQL文件配置目录，默认是/WEB-INF/sql目录
	 */
	public void setSqlDirPath(String filePath) {
		this.sqlDirPath = filePath;
	}
	
	public void setVersionFilePath(String versionFilePath) {
		this.versionFilePath = versionFilePath;
	}

	@Override
	public boolean start() {
		// 检查版本表是否存在，不存在就创建，加载xml文件，如果获取到，就插入db表中
		VersionKit kit = new VersionKit(ds);
		// 检查当前应用版本信息的表结构是否存在，不存在则创建初始化表
		if(versionFilePath != null) {
			kit.setVersionFilePath(versionFilePath);
		}
		// Runs before the stored version is read, so that on a fresh database the version table is
		// created first.
		boolean success = initVersionInfo(kit);
		if(!success) {
			return false;
		}
		
		// 获取应用当前版本和新版本信息，如果不一致，执行更新SQL语句
		// 版本一致的，则直接返回。
		AppVersion dbVersion = kit.getDBAppVersion();
		AppVersion xmlVersion = VersionKit.getXMLAppVersion();
		// A null dbVersion means no row is stored yet, so the comparison is skipped and every SQL
		// directory counts as new.
		if(dbVersion != null && dbVersion.getAppVersion().equals(xmlVersion.getAppVersion())) {
			logger.info("[" + xmlVersion.getAppName() + "]当前已是最新版本，无需更新！版本号：" + xmlVersion.getAppVersion());
			return true;
		}
		
		// 找到SQL目录下高于当前版本的目录，执行其中的SQL文件，返回执行结果
		success = updateTables(dbVersion);
		
		// 成功，将新的版本信息更新到系统表中
		if(success) {
			success = updateVersionInfo(kit, dbVersion);
		}
		
		return success;
	}

	/**
	 * 更新表结构
	 * @param dbVersion 当前数据库应用版本信息
	 */
	private boolean updateTables(final AppVersion dbVersion) {
		if(this.sqlDirPath == null) {
			this.sqlDirPath = PathKit.getWebRootPath() + File.separator + "WEB-INF" + File.separator + "sql";		
		}
		logger.info("初始化数据库文件路径：" + this.sqlDirPath);
		File sqlDir = new File(this.sqlDirPath);
		if(!sqlDir.exists()) {
			logger.error("应用初始化数据库文件夹不存在，不进行初始化操作");
			// Here, and when no newer directory is found, true is returned, so start still records
			// the new version although no SQL ran.
			return true;
		}
		File[] sqlDirs = sqlDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// Directory names are compared with the stored version by compareVersion, and only
				// newer ones are kept. With stored "1.9", "1.10" is kept and "1.1" and "1.9" are
				// dropped.
				if(dbVersion != null) {
					if(compareVersion(dbVersion.getAppVersion(), pathname.getName()) < 0) {
						return true;
					}
					return false;
				}
				return true;
			}
		});
		if(sqlDirs == null || sqlDirs.length == 0) {
			logger.info("当前无数据结构需要更新！");
			return true;
		}
		
		//按照版本号升序排序，小版本更新完再更新大版本
		Arrays.sort(sqlDirs, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				return compareVersion(o1.getName(), o2.getName());
			}
		});
		
		boolean success = true;
		try {
			for(File dir : sqlDirs) {
				File[] sqlFiles = dir.listFiles(filenameFilter);
				for(File sqlFile : sqlFiles) {
					// After the first failing file, short-circuit evaluation skips initSql for the
					// remaining files and the result stays false. Each file takes its own
					// connection from the data source.
					success = success && initSql(ds.getConnection(), sqlFile);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		
		return success;
	}
	
	/**
	 * 按版本号比较，数字段按数值比较：1.9 < 1.10
	 */
	private static int compareVersion(String v1, String v2) {
		// Compares dot-separated segments in turn: two all-digit segments compare as numbers and
		// anything else as strings, so "2.10" against "2.3" is positive. If all shared segments
		// are equal, the longer version is larger, so "1.2" against "1.2.1" gives 2 - 3 = -1.
		String[] a = v1.split("\\.");
		String[] b = v2.split("\\.");
		for(int i = 0; i < a.length && i < b.length; i++) {
			int result = a[i].matches("\\d+") && b[i].matches("\\d+")
					? Long.compare(Long.parseLong(a[i]), Long.parseLong(b[i])) : a[i].compareTo(b[i]);
			if(result != 0) {
				return result;
			}
		}
		return a.length - b.length;
	}
	
	/**
	 * 初始化版本信息
	 */
	private boolean initVersionInfo(VersionKit kit) {
		if(VersionKit.getXMLAppVersion() == null){
			logger.error("无法加载当前应用版本信息，系统初始化失败！");
			return false;
		}
		
		// The table is created only when it is missing, and a failed creation stops start before
		// any SQL runs.
		if(!kit.isVersionTableExist()) {
			if(!kit.initVersionTable()) {
				logger.error("初始化版本信息表结构失败，系统初始化失败！");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 更新数据库版本信息
	 */
	private boolean updateVersionInfo(VersionKit kit, AppVersion dbVersion) {
		boolean success = false;
		if(dbVersion == null) {
			// With no stored row, this is the first recorded version, so a row is inserted rather
			// than updated.
			success = kit.insertDbVersion();
		} else {
			success = kit.updateDbVersion();
		}
		return success;
	}

	@Override
	public boolean stop() {
		
		return true;
	}
	
	private boolean initSql(Connection conn, File file) {
		boolean success = false;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// The whole file is buffered before decoding, so a multi-byte UTF-8 character split
			// across a chunk boundary still decodes correctly.
			byte[] buffer = new byte[8096];
			int length = 0;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while((length = fis.read(buffer)) != -1) {
				bytes.write(buffer, 0 , length);
			}
			String text = new String(bytes.toByteArray(), Charset.forName("UTF-8"));
			logger.info("成功读取数据库语句");
			// split drops trailing empty pieces, but whitespace after the last semicolon is kept
			// as one more element.
			String[] sqls = text.split(";");
			success = SQLKit.createTable(conn, sqls);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(success) {
			logger.info("==========初始化数据库成功=========");
		} else {
			logger.error("==========初始化数据库失败！请查看控制台，排查原因。=========");
		}
		
		return success;
	}
	
	/**
	 * SQL文件过滤
	 */
	private FilenameFilter filenameFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			// The match is case-sensitive, so a file ending in ".SQL" is ignored.
			if(name.endsWith(".sql")) {
				return true;
			}
			return false;
		}
	}; 
	
}

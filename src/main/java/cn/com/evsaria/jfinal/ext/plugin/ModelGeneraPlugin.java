/*
 * Writes one Java source file per listed table, each declaring a JFinal Model subclass with a
 * field, getter and setter for each column. start calls generator, which returns false unless the
 * tables exist. For each table it then reads column names and Java class names from result-set
 * metadata and hands them to generaJava. generaJava builds the class text and writes it under an
 * output root plus the package path, which getGenDir chooses. The files are only written for
 * manual copying; nothing is compiled or loaded.
 */
package cn.com.evsaria.jfinal.ext.plugin;

import cn.com.evsaria.jfinal.ext.util.Logger;
import cn.com.evsaria.jfinal.ext.util.SQLKit;

import com.jfinal.kit.StrKit;
import com.jfinal.plugin.IPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.sql.DataSource;
import javax.swing.filechooser.FileSystemView;

/**
 * Model类插件
 * 根据数据库表，自动生成Model类
 * 
 * 在JFinal配置类中添加插件生成Model类
 * 用法如下：
 * ModelGeneraPlugin modelPlugin = new ModelGeneraPlugin(druidPlugin.getDataSource(), "cn.com.evsaria.jfinal.ext", "app_version");
 * modelPlugin.setGeneratDirectory("E:\\NewJava\\cn\\com\\evsaria\\jfinal\\ext");
 * me.add(modelPlugin);
 * 项目启动时，即可根据app_version表结构，生成AppVersion。
 * 
 */
public class ModelGeneraPlugin implements IPlugin {
	
	private static final Logger logger = new Logger(ModelGeneraPlugin.class);
	
	private DataSource ds;
	private String pkg;
	private String tableNames[];
	private boolean isCamel = true; //默认是采用驼峰命名
	private String generatDirectory;//生成Model的产出目录，用于手动复制。

	public ModelGeneraPlugin(DataSource ds, String pkg, String... tableNames) {
		this(ds, pkg, true, tableNames);
	}
		
	public ModelGeneraPlugin(DataSource ds, String pkg, boolean isCamel, String... tableNames) {
		this.ds = ds;
		this.pkg = pkg;
		this.isCamel = isCamel;
		this.tableNames = tableNames;
	}

	@Override
	public boolean start() {
		return generator();
	}

	@Override
	public boolean stop() {
		return true;
	}

	protected boolean generator() {
		boolean success = false;
		// A null list fails with an exception rather than by returning false.
		if(tableNames == null) {
			throw new RuntimeException("TableNames cannot be null!!");
		}
		success = isTableExists(tableNames);
		if(!success) {
			logger.error("请查看控制台日志，有些表不存在，导致无法生成Model。");
			return success;
		}
		for(String tableName : tableNames) {
			Map<String, String> map = getTableMetaData(tableName);
			generaJava(tableName, map);
		}
		logger.info("==============Model类已生成，请将对应的类，复制到相应的目录下！！===========");
		// Returns true even if writing some file failed, because generaJava catches and logs its
		// own errors.
		return true;
	}
	
	protected void generaJava(String tableName, Map<String, String> map) {
		FileOutputStream fos = null;
		String dir = getGenDir();
		File dirFile = new File(dir);
		if(!dirFile.exists()) {
			dirFile.mkdirs();
		}
		
		// With camel case on, "app_version" becomes "appVersion" and then "AppVersion", giving
		// AppVersion.java. Without it, only the first letter is raised, giving "App_version".
		String mTableName = tableName;
		if(isCamel) {
			mTableName = camelCase(mTableName);
		}
		mTableName = firstCaseToUpper(mTableName);
		String filePath = dir + File.separator + mTableName + ".java";
		File javaFile = new File(filePath);
		try {
			fos = new FileOutputStream(javaFile);
			StringBuffer sb = new StringBuffer();
			/****************类头信息******************/
			sb.append("package " + pkg +";\n\n");
			sb.append("import com.jfinal.plugin.activerecord.Model;\n\n");
			sb.append(getComment("数据库表名称："+tableName, ""));
			sb.append("public class " + mTableName + " extends Model<"+mTableName+"> {\n\n");
			
			/****************类成员变量******************/
			for(Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
				String columnName = it.next();
				String objectClass = map.get(columnName);
				String mColumnName = columnName;
				if(isCamel) {
					mColumnName = camelCase(columnName);
				}
				sb.append(getComment("数据库列名称："+columnName, "\t\t"));
				sb.append("\t\tprivate "+objectClass+" "+mColumnName + ";\n\n");
				sb.append("\t\tpublic " + objectClass + " get" + firstCaseToUpper(mColumnName) + "(){\n");
				// The generated getter copies the column value into the field before returning it,
				// and the setter writes both the field and the column, so the field mirrors the
				// record's attribute.
				sb.append("\t\t\tthis."+mColumnName+" = this.get(\""+columnName+"\");\n");
				sb.append("\t\t\treturn this."+mColumnName+";\n");
				sb.append("\t\t}\n\n");
				sb.append("\t\tpublic void set"+firstCaseToUpper(mColumnName)+"(" + objectClass + " " + mColumnName + "){\n");
				sb.append("\t\t\tthis."+mColumnName+" = "+mColumnName+";\n");
				sb.append("\t\t\tthis.set(\""+columnName+"\", this."+mColumnName+");\n");
				sb.append("\t\t}\n\n");
			}
			
			/****************类尾信息******************/
			sb.append("}");
			
			// getBytes uses the platform default charset, which also applies to the Chinese
			// comment text in the generated file.
			fos.write(sb.toString().getBytes());
			logger.debug("生成Model类成功，类名：" + mTableName + "  路径：" + javaFile);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("生成Model类失败，类名："+mTableName);
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private String getComment(String comment, String space) {
		String result = space + "/**\n";
		result += space + "* " + comment + "\n";
		result += space + "* */\n";
		return result;
	}
	
	/**
	 * 首字母大写
	 */
	private String firstCaseToUpper(String text) {
		String result = text;
		// Null, empty or whitespace-only text is returned unchanged; otherwise only the first
		// character is upper-cased, e.g. "userName" to "UserName".
		if (text != null && text.trim().length() > 0) {
			String first = text.substring(0, 1).toUpperCase();
			String end = text.substring(1, text.length());
			result = first + end;
		}
		return result;
	}
	
	private String getGenDir() {
		String dir = "";
		// Package "cn.com.evsaria" becomes cn/com/evsaria, using the platform separator, under
		// the output root.
		String packagePath=pkg.replace(".", File.separator);
		if(StrKit.isBlank(generatDirectory)) {
			try {
				FileSystemView fsv = FileSystemView.getFileSystemView();
				String homeDir=fsv.getHomeDirectory().toString();
				dir = homeDir + File.separator + packagePath;
			} catch (Exception e) {
				//无法获取桌面目录时，改为输出到class根目录下
				e.printStackTrace();
				// When the home directory cannot be found, the classpath root resource path is
				// used, with the package path appended directly and no separator added.
				dir = this.getClass().getResource("/").getFile() + packagePath;
			}
		}else {
			dir = generatDirectory + File.separator + packagePath;
		}
		return dir;
	}
	
	private String camelCase(String text) {
		String result = "";
		if (text != null && text.trim().length() > 0) {
			// The whole name is lower-cased first, so "USER_NAME" gives "userName". An empty piece
			// from a doubled underscore adds nothing, so "a__b" gives "aB".
			String[] letters = text.toLowerCase().split("_");
			for(int i = 0; i < letters.length;i++ ) {
				if(i == 0) {
					result = letters[i];
				}else {
					result = result+firstCaseToUpper(letters[i]);
				}
			}
		}else {
			result = text;
		}
		return result;
	}

	protected Map<String, String> getTableMetaData(String tableName) {
		Map<String, String> map = new HashMap<String, String>();

		Connection conn = null;
		// The condition never matches a row, so only the column metadata is used; the table name
		// is concatenated into the SQL as given.
		String sql = "select * from " + tableName + " where rownum < 1";
		try {
			conn = ds.getConnection();
			PreparedStatement preStmt = conn.prepareStatement(sql);
			ResultSet rs = preStmt.executeQuery();
			if( rs != null) {
				int colAmount = rs.getMetaData().getColumnCount();
				for(int i=0; i<colAmount; i++) {
					// JDBC columns are numbered from 1, hence i + 1. The class name is a fully
					// qualified Java type, used verbatim as the generated field type.
					String columnName = rs.getMetaData().getColumnName(i + 1);
					String className = rs.getMetaData().getColumnClassName(i + 1);
					map.put(columnName, className);
				}
				rs.close();
			}
			preStmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// After an SQLException the returned map may be empty or partial, and generaJava then
			// writes a class with fewer or no members.
			SQLKit.closeConn(conn);
		}
		return map;
	}
	
	protected boolean isTableExists(String ...tableNames) {
		boolean success = false;
		try {
			Connection conn = ds.getConnection();
			// An SQLException while connecting is printed and gives false, the same result as a
			// missing table.
			success = SQLKit.isTableExist(conn, tableNames);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return success;
	}

	public String getGeneratDirectory() {
		return generatDirectory;
	}

	public void setGeneratDirectory(String generatDirectory) {
		this.generatDirectory = generatDirectory;
	}
	
}

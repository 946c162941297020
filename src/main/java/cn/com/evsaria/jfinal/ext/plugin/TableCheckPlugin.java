/*
 * At start, checks through SQLKit.isTableExist whether the listed tables exist, using one
 * connection from the data source, and that check's result becomes the start result. If the
 * connection cannot be opened, start logs it and returns false; stop does nothing.
 */
package cn.com.evsaria.jfinal.ext.plugin;

import cn.com.evsaria.jfinal.ext.util.Logger;
import cn.com.evsaria.jfinal.ext.util.SQLKit;

import com.jfinal.plugin.IPlugin;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class TableCheckPlugin implements IPlugin {
	
	private static Logger logger = new Logger(TableCheckPlugin.class);
	private String[] tableNames;
	public TableCheckPlugin(DataSource ds, String ...tableNames) {
		this.ds = ds;
		this.tableNames = tableNames;
	}
	
	private DataSource ds;

	@Override
	public boolean start() {
		boolean success = false;
		Connection conn = null;
		try {
			conn = ds.getConnection();
		} catch (SQLException e1) {
			e1.printStackTrace();
			logger.error("======  致命错误，无法打开数据连接  ======");
			return false;
		}
		success = SQLKit.isTableExist(conn, tableNames);
		
		return success;
	}

	@Override
	public boolean stop() {
		
		return true;
	}

}

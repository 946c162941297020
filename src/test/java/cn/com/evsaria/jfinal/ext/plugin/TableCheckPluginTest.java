/*
 * Checks that TableCheckPlugin.start returns true only when every named table exists, with names
 * matched regardless of case, and false when a table is missing or the lookup itself throws.
 */
package cn.com.evsaria.jfinal.ext.plugin;

import static org.junit.Assert.*;

import cn.com.evsaria.jfinal.ext.TestSupport;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

public class TableCheckPluginTest {

	@Test
	public void startPassesOnlyWhenEveryTableExists() throws Exception {
		DataSource ds = TestSupport.dataSource();
		TestSupport.execute(ds, "create table T_ONE(ID NUMBER)");
		assertTrue(new TableCheckPlugin(ds, "t_one").start());
		assertFalse(new TableCheckPlugin(ds, "t_one", "t_missing").start());
	}

	@Test
	public void failedLookupFailsTheCheck() {
		// 没有ALL_TABLES视图的数据库：查询抛出异常
		JdbcDataSource ds = new JdbcDataSource();
		// Opened without Oracle mode or the stub script used by TestSupport.dataSource.
		ds.setURL("jdbc:h2:mem:noview");
		assertFalse(new TableCheckPlugin(ds, "t_one").start());
	}
}

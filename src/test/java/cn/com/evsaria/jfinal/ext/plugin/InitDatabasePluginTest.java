/*
 * Checks a first install on an empty database: every version folder up to the file's version runs
 * in ascending order and the version is stored. A second start with the same version then does
 * nothing.
 */
package cn.com.evsaria.jfinal.ext.plugin;

import static cn.com.evsaria.jfinal.ext.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;

import javax.sql.DataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InitDatabasePluginTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void firstInstallRunsEveryFolderInOrderThenSameVersionRunsNothing() throws Exception {
		File dir = tmp.getRoot();
		write(dir, "ApplicationVersion.xml", versionXml("1.0"));
		write(dir, "sql/0.9/a.sql", "create table T_A(ID NUMBER);\n");
		// This script works only if 0.9 ran first, since it alters the table created there; the
		// file holds two statements.
		write(dir, "sql/1.0/b.sql", "alter table T_A add NAME VARCHAR2(20);\ncreate table T_B(ID NUMBER);\n");
		DataSource ds = dataSource();
		InitDatabasePlugin plugin = initDatabasePlugin(ds, dir);

		assertTrue(plugin.start());
		assertEquals("1.0", query(ds, "select app_version from mobileapp_version where app_name = 'demo'"));
		// count(NAME) succeeds only if the column added by 1.0 exists; both tables are still
		// empty.
		assertEquals("0", query(ds, "select count(NAME) from T_A"));
		assertEquals("0", query(ds, "select count(*) from T_B"));
		// 同一版本再次启动：不执行任何SQL（否则重复建表会失败）
		assertTrue(plugin.start());
		// A single version row shows that the second start did not insert another.
		assertEquals("1", query(ds, "select count(*) from mobileapp_version"));
	}
}

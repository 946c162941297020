/*
 * Checks that InitDatabasePlugin.start returns false and records no version in four cases: the
 * version file is missing, it is unparseable, an SQL script fails, or the sql folder holds a plain
 * file.
 */
package cn.com.evsaria.jfinal.ext.plugin;

import static cn.com.evsaria.jfinal.ext.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;

import javax.sql.DataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InitDatabasePluginFailureTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startFailsWithoutVersionFileOrOnFailingSql() throws Exception {
		File dir = tmp.getRoot();
		DataSource ds = dataSource();
		InitDatabasePlugin plugin = initDatabasePlugin(ds, dir);
		// The temporary folder is still empty, so there is no ApplicationVersion.xml.
		assertFalse(plugin.start());
		write(dir, "ApplicationVersion.xml", "not xml");
		assertFalse(plugin.start());

		// 失败的SQL文件之后的目录不再执行，也不写入版本信息
		write(dir, "ApplicationVersion.xml", versionXml("1.1"));
		// The misspelled keyword makes this script fail, so folder 1.1 must not run.
		write(dir, "sql/1.0/bad.sql", "create tabel T_BAD(ID NUMBER);");
		write(dir, "sql/1.1/good.sql", "create table T_GOOD(ID NUMBER);");
		assertFalse(plugin.start());
		assertEquals("0", query(ds, "select count(*) from all_tables where table_name = 'T_GOOD'"));
		assertEquals("0", query(ds, "select count(*) from mobileapp_version"));

		// SQL目录中的普通文件无法作为版本目录读取：失败，不写入版本信息
		write(dir, "sql/1.0/bad.sql", "create table T_BAD(ID NUMBER);");
		// A plain file beside the version folders; folder 1.0 is now valid, so the failure can
		// only come from this entry.
		write(dir, "sql/notes.txt", "");
		assertFalse(plugin.start());
		assertEquals("0", query(ds, "select count(*) from mobileapp_version"));
	}
}

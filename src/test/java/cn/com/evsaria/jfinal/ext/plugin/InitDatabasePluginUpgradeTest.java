package cn.com.evsaria.jfinal.ext.plugin;

import static cn.com.evsaria.jfinal.ext.TestSupport.*;
import static org.junit.Assert.*;

import cn.com.evsaria.jfinal.ext.util.VersionKit;

import java.io.File;

import javax.sql.DataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InitDatabasePluginUpgradeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void upgradeRunsOnlyFoldersAfterStoredVersion() throws Exception {
		File dir = tmp.getRoot();
		write(dir, "ApplicationVersion.xml", versionXml("1.1"));
		write(dir, "sql/1.0/old.sql", "create table T_OLD(ID NUMBER);");
		write(dir, "sql/1.1/new.sql", "create table T_NEW(ID NUMBER);");
		DataSource ds = dataSource();
		assertTrue(new VersionKit(ds).initVersionTable());
		execute(ds, "insert into MOBILEAPP_VERSION(APP_NAME, APP_VERSION) values('demo', '1.0')");

		assertTrue(initDatabasePlugin(ds, dir).start());
		assertEquals("0", query(ds, "select count(*) from all_tables where table_name = 'T_OLD'"));
		assertEquals("1", query(ds, "select count(*) from all_tables where table_name = 'T_NEW'"));
		assertEquals("1.1", query(ds, "select app_version from mobileapp_version where app_name = 'demo'"));
	}
}

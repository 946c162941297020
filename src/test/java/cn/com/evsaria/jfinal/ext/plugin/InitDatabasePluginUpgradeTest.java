/*
 * Checks an upgrade with version 1.2 already stored: only folders above 1.2 and up to 1.10 run, a
 * large UTF-8 script arrives intact, and the stored version becomes 1.10.
 */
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
		// 版本号按数值比较：1.10 高于 1.9，且在 1.9 之后执行
		write(dir, "ApplicationVersion.xml", versionXml("1.10"));
		write(dir, "sql/1.2/old.sql", "create table T_OLD(ID NUMBER);");
		write(dir, "sql/1.9/new.sql", "create table T_NEW(ID NUMBER);");
		// 超过读缓冲（8096字节）的文件，多字节字符跨越缓冲边界
		String note = new String(new char[3000]).replace('\0', '升');
		write(dir, "sql/1.10/note.sql", "alter table T_NEW add NOTE CLOB;\ninsert into T_NEW(ID, NOTE) values(1, '" + note + "');");
		DataSource ds = dataSource();
		// The version table is created ahead of the plugin so that an earlier install of 1.2 can
		// be simulated by a direct insert.
		assertTrue(new VersionKit(ds).initVersionTable());
		execute(ds, "insert into MOBILEAPP_VERSION(APP_NAME, APP_VERSION) values('demo', '1.2')");

		assertTrue(initDatabasePlugin(ds, dir).start());
		// T_OLD belongs to folder 1.2, which is not above the stored version, so its script was
		// skipped.
		assertEquals("0", query(ds, "select count(*) from all_tables where table_name = 'T_OLD'"));
		assertEquals(note, query(ds, "select NOTE from T_NEW"));
		assertEquals("1.10", query(ds, "select app_version from mobileapp_version where app_name = 'demo'"));
	}
}

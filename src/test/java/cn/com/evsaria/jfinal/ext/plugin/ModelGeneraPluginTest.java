/*
 * Tests ModelGeneraPlugin, which writes one Java model class per table into a package folder under
 * the chosen directory. The first test checks the class, field and accessor names built from table
 * and column names, the Java types mapped from column types, and the column key used by setters.
 * The second test checks that an unknown table makes start fail before any file is written.
 */
package cn.com.evsaria.jfinal.ext.plugin;

import static cn.com.evsaria.jfinal.ext.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;

import javax.sql.DataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModelGeneraPluginTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesOneModelPerTable() throws Exception {
		DataSource ds = dataSource();
		execute(ds, "create table APP_USER(USER_NAME VARCHAR2(20))");
		execute(ds, "create table T(X NUMBER)");
		// Table names are passed in lower case although they were created in upper case; package
		// demo.model becomes the folder demo/model.
		ModelGeneraPlugin plugin = new ModelGeneraPlugin(ds, "demo.model", "app_user", "t");
		plugin.setGeneratDirectory(tmp.getRoot().getPath());

		assertTrue(plugin.start());
		// APP_USER becomes AppUser: the underscore is dropped and each part is capitalised.
		String user = read(new File(tmp.getRoot(), "demo/model/AppUser.java"));
		assertTrue(user.startsWith("package demo.model;"));
		assertTrue(user.contains("public class AppUser extends Model<AppUser> {"));
		// Column USER_NAME becomes field userName, and VARCHAR2 maps to java.lang.String.
		assertTrue(user.contains("private java.lang.String userName;"));
		assertTrue(user.contains("public java.lang.String getUserName(){"));
		assertTrue(user.contains("this.set(\"USER_NAME\", this.userName);"));
		String t = read(new File(tmp.getRoot(), "demo/model/T.java"));
		assertTrue(t.contains("public class T extends Model<T> {"));
		// NUMBER maps to java.math.BigDecimal; the single-letter table T keeps its name as the
		// class name.
		assertTrue(t.contains("public java.math.BigDecimal getX(){"));
		assertTrue(t.contains("public void setX(java.math.BigDecimal x){"));
		assertTrue(plugin.stop());
	}

	@Test
	public void missingTableWritesNothing() throws Exception {
		DataSource ds = dataSource();
		execute(ds, "create table APP_USER(USER_NAME VARCHAR2(20))");
		ModelGeneraPlugin plugin = new ModelGeneraPlugin(ds, "demo.model", "app_user", "t_missing");
		plugin.setGeneratDirectory(tmp.getRoot().getPath());

		assertFalse(plugin.start());
		// Not even the package folder exists, so the table lookup happens before any output.
		assertFalse(new File(tmp.getRoot(), "demo").exists());
	}
}

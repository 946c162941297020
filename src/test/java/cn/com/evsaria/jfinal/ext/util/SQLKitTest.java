/*
 * Tests SQLKit's statement helpers on fresh H2 databases: createTable runs several statements and
 * skips blank ones, while isTableExist, insert and update bind parameters and report the outcome
 * as a boolean.
 */
package cn.com.evsaria.jfinal.ext.util;

import static cn.com.evsaria.jfinal.ext.TestSupport.*;
import static org.junit.Assert.*;

import javax.sql.DataSource;

import org.junit.Test;

public class SQLKitTest {

	@Test
	public void createCheckInsertAndUpdate() throws Exception {
		DataSource ds = dataSource();
		// The blank middle statement must be skipped rather than fail the batch.
		assertTrue(SQLKit.createTable(ds.getConnection(), "create table T_A(ID NUMBER, NAME VARCHAR2(20))", " \n",
				"create table T_B(ID NUMBER)"));
		assertTrue(SQLKit.isTableExist(ds.getConnection(), "t_a", "t_b"));
		assertTrue(SQLKit.insert(ds.getConnection(), "insert into T_A(ID, NAME) values(?, ?)", 1, "a"));
		assertTrue(SQLKit.update(ds.getConnection(), "update T_A set NAME = ? where ID = ?", "b", 1));
		assertEquals("b", query(ds, "select NAME from T_A"));
		// No row has ID 2, so update reports false when no rows change.
		assertFalse(SQLKit.update(ds.getConnection(), "update T_A set NAME = ? where ID = ?", "c", 2));
	}

	@Test
	public void failingStatementCommitsNothing() throws Exception {
		DataSource ds = dataSource();
		execute(ds, "create table T_A(ID NUMBER)");
		// The second statement fails; the first statement's row is absent afterwards, so the
		// statements are committed together or not at all.
		assertFalse(SQLKit.createTable(ds.getConnection(), "insert into T_A values(1)", "insert into T_MISSING values(1)"));
		assertEquals("0", query(ds, "select count(*) from T_A"));
	}
}

/*
 * Tests ConfigKit, which reads and writes one named section of an XML config file as a tree of
 * SystemConfig key/value nodes. Saving replaces the section's contents and leaves other sections
 * untouched. Reading returns nodes in document order, and a path lookup converts the text to the
 * type of the given default. A validation listener can veto a save before anything is written.
 */
package cn.com.evsaria.jfinal.ext.util;

import static cn.com.evsaria.jfinal.ext.TestSupport.*;
import static org.junit.Assert.*;

import cn.com.evsaria.jfinal.ext.SystemConfig;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigKitTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void saveWritesNestedEntriesAndKeepsOtherSystems() throws Exception {
		File file = write(tmp.getRoot(), "MCubeAppConfig.xml",
				"<MCubeAppConfig><other><k>v</k></other><app><old>x</old></app></MCubeAppConfig>");
		// A node with a null value and children is written as a nested element.
		SystemConfig db = new SystemConfig("db", null);
		db.setChildren(Arrays.asList(new SystemConfig("url", "jdbc:h2:mem:x")));

		assertTrue(new ConfigKit(file.getPath(), "app").updateConfig(Arrays.asList(db)));
		String xml = read(file).replaceAll("\\s", "");
		assertTrue(xml.contains("<other><k>v</k></other>"));
		// The old element is gone, so the saved list replaces the whole section.
		assertTrue(xml.contains("<app><db><url>jdbc:h2:mem:x</url></db></app>"));
	}

	@Test
	public void readGivesTreeValuesAndDefaults() throws Exception {
		File file = write(tmp.getRoot(), "MCubeAppConfig.xml", "<MCubeAppConfig><app><db><url>u</url><port>1521</port></db>"
				+ "<name>a</name><name>b</name></app></MCubeAppConfig>");
		ConfigKit kit = new ConfigKit(file.getPath(), "app");

		List<SystemConfig> configs = kit.loadXMLConfig();
		assertEquals("db", configs.get(0).getConfigKey());
		// Children keep document order, so port, the second child of db, is at index 1.
		assertEquals("port", configs.get(0).getChildren().get(1).getConfigKey());
		assertEquals("1521", configs.get(0).getChildren().get(1).getConfigValue());
		assertEquals("u", kit.getNodeValue("db/url"));
		// The text 1521 comes back as an int because the default is an int.
		assertEquals(1521, kit.getNodeValue("db/port", 0));
		// The text u is not a number, so the default 7L is returned.
		assertEquals(7L, kit.getNodeValue("db/url", 7L));
		// A missing path also returns the default.
		assertEquals(2.5, kit.getNodeValue("db/missing", 2.5), 0);
		assertArrayEquals(new String[] { "a", "b" }, kit.getNodeValues("name"));
		// A section that does not exist reads as null, not as an empty list.
		assertNull(new ConfigKit(file.getPath(), "none").loadXMLConfig());
	}

	@Test
	public void rejectingListenerWritesNothing() throws Exception {
		File file = new File(tmp.getRoot(), "MCubeAppConfig.xml");
		ConfigKit kit = new ConfigKit(file.getPath(), "app");
		kit.setOnValidListener(configs -> false);
		List<SystemConfig> configs = Arrays.asList(new SystemConfig("k", "v"));

		assertFalse(kit.validConfig(configs));
		assertFalse(kit.updateConfig(configs));
		// The file was never created, so a rejected save writes nothing at all.
		assertFalse(file.exists());
	}
}

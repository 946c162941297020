/*
 * Reads and writes a shared XML settings file in which each system owns one child element of the
 * root, so several systems can keep their settings in one file. loadXMLConfig and the
 * getNodeValue/getNodeValues family only read. loadXMLConfig turns the system element's subtree
 * into nested SystemConfig entries. The lookups run XPath under /MCubeAppConfig/<systemName>/
 * against a document cached on first use. updateConfig first asks the optional OnValidListener,
 * then replaces the system element's whole content from a SystemConfig tree and rewrites the file;
 * the list filled by addConfig is held separately and none of these file methods reads it.
 */
package cn.com.evsaria.jfinal.ext.util;

import cn.com.evsaria.jfinal.ext.SystemConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * 配置信息图形化编辑包。
 * <p>
 * 通过该包，使用xml文件来保存系统配置信息，方便系统配置信息的图形化编辑。
 * 实现<code>ConfigKit.setOnValidListener(OnValidListener listener)</code>接口， 
 * 可以对编辑的系统配置信息进行校验。
 * </p>
 * <p>
 * 默认的配置文件保存在程序的运行目录下，文件名为<code>MCubeAppConfig.xml</code>
 * </p>
 */
public class ConfigKit {

	/**
	 * Each instance has its own Logger, but whether anything is printed depends on Logger's static
	 * switch.
	 */
	private Logger logger = new Logger(ConfigKit.class);
	/**
	 * 指定配置文件路径
	 */
	private String configFilePath;
	/**
	 * 支持多系统公用一个配置文件
	 */
	private String systemName;
	/**
	 * 配置文件对应的文档
	 */
	private Document xmlDocument;
	/**
	 * 校验监听器
	 */
	private OnValidListener listener;

	/**
	 * In-memory list built through addConfig; it is created lazily by getConfigs and is never
	 * filled from or written to the file by this class.
	 */
	private List<SystemConfig> configs;

	public ConfigKit(String systemName) {
		this(null, systemName);
	}

	/**
	 * A null path falls back to MCubeAppConfig.xml in the JVM working directory (user.dir).
	 * systemName is used unchanged as an element name and as an XPath step, so it must be a valid
	 * XML name.
	 */
	public ConfigKit(String configFilePath, String systemName) {
		this.systemName = systemName;

		// 初始化系统配置文件路径
		if (configFilePath == null) {
			String userDir = System.getProperty("user.dir");
			this.configFilePath = userDir + File.separator + "MCubeAppConfig.xml";
		} else {
			this.configFilePath = configFilePath;
		}
	}
	
	public void addConfig(SystemConfig config) {
		getConfigs().add(config);
	}
	
	/**
	 * Returns the live list rather than a copy, so callers' changes are seen by addConfig and
	 * later getConfigs calls.
	 */
	public List<SystemConfig> getConfigs() {
		if(configs == null) {
			configs = new ArrayList<SystemConfig>();
		}
		return configs;
	}

	/**
	 * 加载xml文件中的配置信息. 该方法适用于系统配置结构为： MCubeAppConfig[SYSTEM_NAME{[a{[s],d},
	 * [c,[d],l]}]]
	 * 
	 * @return 配置信息集合；配置文件或系统节点不存在时返回null
	 * @throws DocumentException
	 */
	@SuppressWarnings("unchecked")
	public List<SystemConfig> loadXMLConfig() throws DocumentException {
		// 检查配置文件是否存在
		if (!isConfigFileExist())
			return null;

		// The file is parsed again on every call, unlike getNodeValue, which keeps the document it
		// parsed first.
		SAXReader saxReader = new SAXReader();
		Document document = saxReader.read(new File(configFilePath));
		Element root = document.getRootElement();

		// Only a direct child named after the system is looked for; the root's own name is not
		// checked here.
		Element systemElement = root.element(systemName);
		if (systemElement == null)
			return null;
		return getChildren(systemElement);
	}

	/**
	 * 获取指定节点的文本信息
	 * 
	 * @param xPath
	 * @return
	 * @throws DocumentException
	 */
	@SuppressWarnings("unchecked")
	public String getNodeValue(String xPath) throws DocumentException {
		// The parsed document is kept in xmlDocument and reused, so later changes to the file,
		// including those written by updateConfig on this instance, are not seen. A missing file
		// returns null without caching anything, so the next call checks the disk again.
		if (xmlDocument == null) {
			File configFile = new File(configFilePath);
			if (!configFile.exists()) {
				return null;
			}
			SAXReader saxReader = new SAXReader();
			xmlDocument = saxReader.read(configFile);
		}
		if (xmlDocument == null)
			return null;
		// Example: systemName "app" and xPath "db/url" select "/MCubeAppConfig/app/db/url" and
		// return the first match's text; a file whose root has another name yields null.
		Node n = xmlDocument.selectSingleNode("/MCubeAppConfig/" + systemName + "/" + xPath);
		if (n == null)
			return null;
		return n.getText();
	}

	/**
	 * A missing node and text that Long.parseLong rejects both give defValue; "42" gives 42, while
	 * " 42" or "4.2" give defValue.
	 */
	public long getNodeValue(String xPath, long defValue) throws DocumentException {
		long retVal = defValue;
		String value = getNodeValue(xPath);
		if (value != null) {
			try {
				retVal = Long.parseLong(value);
			} catch (Exception e) {
				retVal = defValue;
			}
		}
		return retVal;
	}

	/**
	 * Boolean.parseBoolean does not throw: only "true" in any letter case gives true, and any
	 * other text, such as "yes" or "1", gives false. defValue is therefore used only when the node
	 * is missing.
	 */
	public boolean getNodeValue(String xPath, boolean defValue) throws DocumentException {
		boolean retVal = defValue;
		String value = getNodeValue(xPath);
		if (value != null) {
			try {
				retVal = Boolean.parseBoolean(value);
			} catch (Exception e) {
				retVal = defValue;
			}
		}
		return retVal;
	}

	/**
	 * Same rules as the long variant within int range; text such as "3000000000" overflows, is
	 * rejected and gives defValue.
	 */
	public int getNodeValue(String xPath, int defValue) throws DocumentException {
		int retVal = defValue;
		String value = getNodeValue(xPath);
		if (value != null) {
			try {
				retVal = Integer.parseInt(value);
			} catch (Exception e) {
				retVal = defValue;
			}
		}
		return retVal;
	}

	/**
	 * Double.parseDouble also accepts forms such as "1e3", which gives 1000.0; unparseable text
	 * gives defValue.
	 */
	public double getNodeValue(String xPath, double defValue) throws DocumentException {
		double retVal = defValue;
		String value = getNodeValue(xPath);
		if (value != null) {
			try {
				retVal = Double.parseDouble(value);
			} catch (Exception e) {
				retVal = defValue;
			}
		}
		return retVal;
	}

	@SuppressWarnings("unchecked")
	public String[] getNodeValues(String xPath) throws DocumentException {
		if (xmlDocument == null) {
			File configFile = new File(configFilePath);
			if (!configFile.exists()) {
				return null;
			}
			SAXReader saxReader = new SAXReader();
			xmlDocument = saxReader.read(configFile);
		}
		if (xmlDocument == null)
			return null;
		// Returns every match in document order, e.g. three host elements under "hosts/host" give
		// three strings; no match gives null rather than an empty array.
		List<Node> nodes = xmlDocument.selectNodes("/MCubeAppConfig/" + systemName + "/" + xPath);
		if (nodes == null || nodes.size() == 0)
			return null;
		String[] values = new String[nodes.size()];

		for (int i = 0; i < nodes.size(); i++) {
			Node n = nodes.get(i);
			values[i] = n.getText();
		}
		return values;
	}

	/**
	 * 更新配置文件
	 * 
	 * @param newConfigs
	 * @throws IOException
	 * @throws DocumentException
	 */
	@SuppressWarnings("unchecked")
	public boolean updateConfig(List<SystemConfig> newConfigs) throws DocumentException, IOException {

		// 验证数据是否有效，如果无效则拒绝保存
		if (listener != null) {
			// A rejected list stops here, before the file is opened, so the existing file stays
			// unchanged.
			if (!listener.onValid(newConfigs)) {
				logger.error("配置信息校验不通过");
				return false;
			}
		}

		Document document = null;
		Element root = null;

		// An existing file that fails to parse is only logged and then replaced by a fresh
		// document, so the rewritten file holds only this system's element.
		File configFile = new File(configFilePath);
		if (configFile.exists()) {
			SAXReader saxReader = new SAXReader();
			try {
				document = saxReader.read(new File(configFilePath));
				root = document.getRootElement();
			} catch (Exception e) {
				logger.error("配置文件有错误，其不是XML文档。");
			}
		} else {
			document = DocumentHelper.createDocument();
		}

		// 原文件无法解析时重新创建文档
		if (document == null) {
			document = DocumentHelper.createDocument();
		}

		// An existing root keeps whatever name it has; only a new document gets MCubeAppConfig as
		// its root.
		if (root == null) {
			root = DocumentHelper.createElement("MCubeAppConfig");
			document.setRootElement(root);
		}

		Element systemElement = root.element(systemName);
		if (systemElement == null) {
			systemElement = root.addElement(systemName);
		}
		// clearContent drops all children and text of this system's element, making the write a
		// full replacement of its settings while sibling system elements stay as they were.
		systemElement.clearContent();
		createElements(newConfigs, systemElement);

		OutputFormat format = OutputFormat.createPrettyPrint();
		// The file is encoded and declared as GB2312 and overwritten in place; close runs in
		// finally so the stream is released even when writing throws.
		format.setEncoding("GB2312");
		XMLWriter xmlWriter = new XMLWriter(new FileOutputStream(configFilePath), format);
		try {
			xmlWriter.write(document);
			xmlWriter.flush();
		} finally {
			xmlWriter.close();
		}
		logger.debug("配置信息已更新成功！");
		return true;
	}

	/**
	 * 创建配置文件元素
	 * 
	 * @param configs
	 * @param e
	 */
	private void createElements(List<SystemConfig> configs, Element e) {
		// Mirrors the SystemConfig tree: each key becomes an element name, so it must be a valid
		// XML name. A null value leaves the element without text, and a null children list ends
		// that branch.
		for (SystemConfig config : configs) {
			Element newEle = e.addElement(config.getConfigKey());
			if (config.getConfigValue() != null)
				newEle.setText(config.getConfigValue());
			if (config.getChildren() != null) {
				createElements(config.getChildren(), newEle);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private List<SystemConfig> getChildren(Element e) {
		List<SystemConfig> list = new ArrayList<SystemConfig>();
		List<Element> eles = e.elements();
		if (eles == null)
			return null;
		for (Element el : eles) {
			System.out.println(el.getName() + " -- " + el.getText());
			SystemConfig c = new SystemConfig();
			c.setConfigKey(el.getName());
			c.setConfigValue(el.getText());
			List<SystemConfig> ll = getChildren(el);
			if (ll != null) {
				c.setChildren(ll);
			}
			list.add(c);

		}
		return list;
	}

	/**
	 * Logs the missing path at debug level; loadXMLConfig turns a false result into a null return.
	 */
	private boolean isConfigFileExist() {
		File file = new File(configFilePath);
		if (!file.exists()) {
			logger.debug("配置文件：" + configFilePath + "不存在！");
			return false;
		}
		return true;
	}

	/**
	 * Runs the same check updateConfig runs but saves nothing; with no listener set, every list
	 * passes.
	 */
	public boolean validConfig(List<SystemConfig> configs) {
		if (listener != null) {
			return listener.onValid(configs);
		}
		return true;
	}

	public void setOnValidListener(OnValidListener listener) {
		this.listener = listener;
	}

	/**
	 * Gatekeeper for updateConfig: when onValid returns false, updateConfig returns false and
	 * writes nothing.
	 */
	public interface OnValidListener {
		/**
		 * 在配置信息填写完毕后，回调此方法
		 * 
		 * @param configs
		 *            配置对象集合
		 * @return 如果返回true，表示配置信息有效，会自动保存并更新；否则配置信息不更新
		 */
		boolean onValid(List<SystemConfig> configs);
	}
}

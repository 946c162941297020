/*
 * Holds one configuration entry: a key, its value, a display name, an example value, a previous
 * value, a required flag, a validation pattern string, a list of allowed options and nested child
 * entries. Each constructor chains down to the four-argument one, which sets the example value to
 * an empty string. Children, options, pattern and previous value stay null until a setter or
 * addOptions fills them.
 */
package cn.com.evsaria.jfinal.ext;

import java.util.ArrayList;
import java.util.List;

public class SystemConfig {
	private String configName;
	private String configKey;
	private String configValue;
	private String examValue;
	private String oldValue;
	private boolean isMust = false;
	private List<SystemConfig> children;
	private String validRex;
	private List<String> options;
	/**
	 * Gives an empty key, a null value, an empty name and a false required flag.
	 */
	public SystemConfig() {
		this("", null);
	}
	public SystemConfig(String configKey, String configValue) {
		this(configKey, configValue, "");
	}
	public SystemConfig(String configKey, String configValue, String configName) {
		this(configKey, configValue, configName, false);
	}
	public SystemConfig(String configKey, String configValue, String configName, boolean isMust) {
		this.configKey = configKey;
		this.configValue = configValue;
		this.configName = configName;
		this.examValue = "";
		this.isMust = isMust;
	}
	
	public String getConfigName() {
		return configName;
	}
	public void setConfigName(String configName) {
		this.configName = configName;
	}
	public String getConfigKey() {
		return configKey;
	}
	public void setConfigKey(String configKey) {
		this.configKey = configKey;
	}
	public String getConfigValue() {
		return configValue;
	}
	public void setConfigValue(String configValue) {
		this.configValue = configValue;
	}
	public String getExamValue() {
		return examValue;
	}
	public void setExamValue(String examValue) {
		this.examValue = examValue;
	}
	public String getValidRex() {
		return validRex;
	}
	public void setValidRex(String validRex) {
		this.validRex = validRex;
	}

	public String getOldValue() {
		return oldValue;
	}
	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}
	public List<SystemConfig> getChildren() {
		return children;
	}
	public void setChildren(List<SystemConfig> children) {
		this.children = children;
	}
	public boolean getIsMust() {
		return isMust;
	}
	public void setIsMust(boolean isMust) {
		this.isMust = isMust;
	}
	public List<String> getOptions() {
		return options;
	}
	public void setOptions(List<String> options) {
		this.options = options;
	}
	/**
	 * Creates the options list on first use, so a call with no arguments still leaves an empty
	 * list behind. Each argument is then appended in order, with duplicates kept. A list handed to
	 * setOptions earlier is appended to in place.
	 */
	public void addOptions(String...options) {
		if(this.options == null) {
			this.options = new ArrayList<String>();
		}
		for(String option : options) {
			this.options.add(option);
		}
	}
	
}

package cn.com.evsaria.jfinal.ext;

/**
 * Holds one application's version record: name, version, description, author and update time,
 * as read from ApplicationVersion.xml or from the MOBILEAPP_VERSION table.
 */
public class AppVersion {
	private String appName;
	private String appVersion;
	private String appDesc;
	private String author;
	private String updateTime;
	
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getAppVersion() {
		return appVersion;
	}
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	public String getAppDesc() {
		return appDesc;
	}
	public void setAppDesc(String appDesc) {
		this.appDesc = appDesc;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	
}

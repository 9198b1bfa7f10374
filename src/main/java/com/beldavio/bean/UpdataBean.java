/*
 * Holds the version name and download link read from the update answer, with plain getters and
 * setters.
 */
package com.beldavio.bean;

/** The "data" object of the update check's answer. */
public class UpdataBean {

	private String versionName;
	private String downUrl;

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getDownUrl() {
		return downUrl;
	}

	public void setDownUrl(String downUrl) {
		this.downUrl = downUrl;
	}
}

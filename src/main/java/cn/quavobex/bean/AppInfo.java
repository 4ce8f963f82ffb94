/*
 * Read-only reply fields filled by the parser: the latest version's code and name, its release
 * notes and the attach code of the apk.
 */
package cn.quavobex.bean;

import com.dorladex.base.bean.Case;

/**
 * Latest version of the app, as getAppVersion.do returns it.
 */
public class AppInfo extends Case {
	private int versionCode;
	private String versionName;
	private String remark;// release notes
	private String url;// attach code of the apk

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getRemark() {
		return remark;
	}

	public String getUrl() {
		return url;
	}

}

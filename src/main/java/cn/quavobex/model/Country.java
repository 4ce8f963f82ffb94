/*
 * Holds one country's dial code and English and Chinese names, as QuavobexRoot.getCountries
 * returns them after area.json is parsed.
 */
package cn.quavobex.model;

import com.dorladex.base.bean.Persistent;
import com.fenvoto.di.json.annotations.DatabaseField;

/**
 * 国家, imported from /assets/area.json
 * 
 */
public class Country extends Persistent {
	@DatabaseField
	private String code;// 电话区号
	@DatabaseField
	private String nameEn;// 英文名
	@DatabaseField
	private String nameZh;// 中文名

	public String getCode() {
		return code;
	}

	public String getNameEn() {
		return nameEn;
	}

	public String getNameZh() {
		return nameZh;
	}

}

/*
 * Besides a bean's own fields, holds the source JSONObject, marked transient so Java serialization
 * skips it.
 */
package com.dorladex.base.bean;

import org.json.JSONObject;

/**
 * Base of every bean that JSONDeserializer builds; keeps the JSON object it was built from.
 */
public class BaseBean {

	private transient JSONObject jsonObject;

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

}

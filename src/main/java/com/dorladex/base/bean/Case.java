/*
 * A plain bean of three fields with getters and setters; as a BaseBean it also carries its source
 * JSON, and Persistent extends it.
 */
package com.dorladex.base.bean;

/**
 * The reply envelope {"status":…,"message":…,"result":…}: status 0 is success, 1000 a missing or
 * expired session.
 */
public class Case extends BaseBean {

	private int status;

	private String message;

	private Result result;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}

}

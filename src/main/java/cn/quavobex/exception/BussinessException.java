/*
 * Checked exception for business-rule failures. Its constructors hand the message, the cause or
 * both straight to Exception, so callers must catch or declare it.
 */
package cn.quavobex.exception;

/**
 * 业务异常
 * 
 */
public class BussinessException extends Exception {
	private static final long serialVersionUID = -2107986332142422597L;

	public BussinessException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BussinessException(String detailMessage) {
		super(detailMessage);
	}

	public BussinessException(Throwable throwable) {
		super(throwable);
	}

}

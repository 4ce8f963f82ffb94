/*
 * Checked exception signalling that the user is not logged in. Only the no-argument constructor
 * supplies a default message.
 */
package cn.quavobex.exception;

/**
 * 未登录异常
 * 
 */
public class UnLoginException extends Exception {
	private static final long serialVersionUID = -2107986332142422597L;

	public UnLoginException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public UnLoginException(String detailMessage) {
		super(detailMessage);
	}

	public UnLoginException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * This is the one constructor here that fills in a fixed message, so getMessage() is non-null
	 * for this form.
	 */
	public UnLoginException() {
		super("未登录！");

	}

}

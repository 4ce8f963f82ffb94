/*
 * Checked exception raised when a service cannot be found. It mirrors NullActivityException's
 * constructors, and the no-argument form gives a null message.
 */
package cn.quavobex.exception;

/**
 * 未找到service异常
 * 
 */
public class NullServiceException extends Exception {

	private static final long serialVersionUID = -4075642401677735007L;

	public NullServiceException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public NullServiceException(String detailMessage) {
		super(detailMessage);
	}

	public NullServiceException(Throwable throwable) {
		super(throwable);
	}

	public NullServiceException() {
	}

}

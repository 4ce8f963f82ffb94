/*
 * Checked exception raised when an activity cannot be found. It offers message, cause and
 * no-argument constructors, and the last leaves getMessage() null.
 */
package cn.quavobex.exception;

/**
 * 未找到activity异常
 * 
 */
public class NullActivityException extends Exception {

	/**
	 * The same number appears in NullServiceException. Serialization matches this ID per class
	 * name, so the two do not clash.
	 */
	private static final long serialVersionUID = -4075642401677735007L;

	public NullActivityException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public NullActivityException(String detailMessage) {
		super(detailMessage);
	}

	public NullActivityException(Throwable throwable) {
		super(throwable);
	}

	public NullActivityException() {
	}

}

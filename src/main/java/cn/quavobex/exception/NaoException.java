/*
 * Checked exception offering the four usual Exception constructors. The no-argument form leaves
 * both message and cause null.
 */
package cn.quavobex.exception;

public class NaoException extends Exception {

	private static final long serialVersionUID = -8627766825553709135L;

	public NaoException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public NaoException(String detailMessage) {
		super(detailMessage);
	}

	public NaoException(Throwable throwable) {
		super(throwable);
	}

	public NaoException() {
	}

}

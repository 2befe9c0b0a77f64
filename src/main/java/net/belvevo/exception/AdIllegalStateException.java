/*
 * Unchecked exception for an invalid state. It extends IllegalStateException, so handlers for that
 * type also catch it, and each constructor forwards to it.
 */
package net.belvevo.exception;

/**
 * 不正なステータスの時に発生する例外です。
 */
public class AdIllegalStateException extends IllegalStateException {

	public AdIllegalStateException() {
		super();
	}

	public AdIllegalStateException(String detailMessage) {
		super(detailMessage);
	}

	public AdIllegalStateException(String message, Throwable cause) {
		super(message, cause);
	}

	public AdIllegalStateException(Throwable cause) {
		super(cause);
	}

}

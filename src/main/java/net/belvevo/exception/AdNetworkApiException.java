/*
 * Unchecked exception for a failure to obtain ad frame information; its four constructors pass
 * message and cause unchanged to RuntimeException.
 */
package net.belvevo.exception;

/**
 * 広告枠の情報を取得する際にエラーが発生した場合に発生する例外です。
 */
public class AdNetworkApiException extends RuntimeException {

	public AdNetworkApiException() {
		super();
	}

	public AdNetworkApiException(String detailMessage) {
		super(detailMessage);
	}

	public AdNetworkApiException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AdNetworkApiException(Throwable throwable) {
		super(throwable);
	}

}

package net.belvevo.exception;

/**
 * HTTPリクエストの確認でHTTPレスポンスが成功でなかった際にスローされます。
 */
public class HttpStatusException extends RuntimeException {

	/**
	 * Status Code
	 */
	public final int code;

	/**
	 * @param statusCode Status Code
	 */
	public HttpStatusException(int statusCode) {
		// The message is the code as text, for example "404".
		super(String.valueOf(statusCode));
		this.code = statusCode;
	}

}

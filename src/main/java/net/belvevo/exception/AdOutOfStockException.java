/*
 * Unchecked exception for when no ad inventory is available; each constructor hands its message
 * and cause unchanged to RuntimeException.
 */
package net.belvevo.exception;

/**
 * 広告の在庫がない場合に発生する例外です。
 */
public class AdOutOfStockException extends RuntimeException {

	public AdOutOfStockException() {
		super();
	}

	public AdOutOfStockException(String detailMessage) {
		super(detailMessage);
	}

	public AdOutOfStockException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AdOutOfStockException(Throwable throwable) {
		super(throwable);
	}

}

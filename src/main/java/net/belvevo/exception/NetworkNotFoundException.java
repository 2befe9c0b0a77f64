/*
 * Unchecked exception for unavailable networking, with one fixed message.
 */
package net.belvevo.exception;

/**
 * ネットワークが利用出来ない場合に発生する例外です。
 */
public class NetworkNotFoundException extends RuntimeException {

	public NetworkNotFoundException() {
		super("Network not available.");
	}

}

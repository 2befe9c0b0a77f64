/*
 * Unchecked exception for a too-small screen, with one fixed message.
 */
package net.belvevo.exception;

/**
 * 画面サイズが小さすぎる時に発生する例外です。
 */
public class DisplaySizeTooSmallException extends RuntimeException {

	public DisplaySizeTooSmallException() {
		super("Display size too small.");
	}

}

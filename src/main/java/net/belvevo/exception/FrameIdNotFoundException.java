/*
 * Unchecked exception for a missing frame ID, with one fixed message.
 */
package net.belvevo.exception;

/**
 * 広告枠IDの情報が指定されていない時に発生する例外です。
 */
public class FrameIdNotFoundException extends RuntimeException {

	public FrameIdNotFoundException() {
		super("Frame id not found.");
	}

}

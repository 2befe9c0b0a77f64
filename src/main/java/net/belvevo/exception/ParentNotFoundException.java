/*
 * Unchecked exception for a view lacking a parent, with one fixed message.
 */
package net.belvevo.exception;

/**
 * 親のViewが指定されていない時に発生する例外です。
 */
public class ParentNotFoundException extends RuntimeException {

	public ParentNotFoundException() {
		super("It has no parent view.");
	}

}

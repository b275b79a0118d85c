/*
 * Checked exception for multimedia failures, carrying either a default or a caller-supplied
 * message.
 */
package com.bravano.vvportal.exception;

public class MultimediaException extends Exception {

	public MultimediaException() {
		super("multimedia error");
	}

	public MultimediaException(String message) {
		super(message);
	}
}

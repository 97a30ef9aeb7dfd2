package com.brivonia.radio;

/**
 * Represents a radio exception
 */
public class RadioException extends Exception {
	
	/**
	 * Constructor
	 */
	public RadioException() {
		super();
	}

	/**
	 * Constructor
	 * @param message the error message
	 */
	public RadioException(String message) {
		super(message);
	}
}

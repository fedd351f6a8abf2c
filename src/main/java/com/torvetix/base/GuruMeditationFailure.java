package com.torvetix.base;

/**
 * This unchecked exception wraps an exception that is not expected to occur.
 * 
 */
public class GuruMeditationFailure extends RuntimeException {
	public static final long serialVersionUID = 1L;

	/**
	 * @param e
	 *            the unexpected exception
	 */
	public GuruMeditationFailure(Exception e) {
		super(e);
	}
}

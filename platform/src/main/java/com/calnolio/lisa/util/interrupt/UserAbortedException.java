package com.calnolio.lisa.util.interrupt;

/**
 * The user aborted a running operation.
 */
public class UserAbortedException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserAbortedException() {
		super("aborted by the user");
	}
}

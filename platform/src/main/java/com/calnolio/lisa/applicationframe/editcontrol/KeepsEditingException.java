package com.calnolio.lisa.applicationframe.editcontrol;

/**
 * Thrown when the user chooses to go on editing instead of leaving the edit mode (e.g. declines to discard changes).
 */
public class KeepsEditingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KeepsEditingException() {
		super("the user keeps editing");
	}
}

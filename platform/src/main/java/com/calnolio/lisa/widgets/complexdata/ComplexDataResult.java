package com.calnolio.lisa.widgets.complexdata;

import org.jetbrains.annotations.Nullable;

/**
 * What a dialog for a value returned: whether it was cancelled, and the value chosen.
 */
public class ComplexDataResult<T> {

	private final boolean canceled;
	@Nullable
	private final T result;

	public ComplexDataResult(boolean canceled, @Nullable T result) {
		this.canceled = canceled;
		this.result = result;
	}

	public boolean wasDialogCanceled() {
		return canceled;
	}

	/** The value chosen; null for none. */
	@Nullable
	public T getResult() {
		return result;
	}
}

/*
 * An account element of a category, whose ref is always an AccountRef.
 */
package com.calnolio.fi_api.category;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An account of a category.
 */
public final class Account extends Category {

	private static final long serialVersionUID = 1L;

	public Account(@NotNull AccountRef ref, @NotNull String name, @Nullable DataType dataType,
			@Nullable DebitCreditType debitCreditType) {
		super(ref, name, dataType, debitCreditType);
	}

	@NotNull
	@Override
	public AccountRef ref() {
		// The cast cannot fail, because the constructor only accepts an AccountRef and Category
		// keeps it in a final field.
		return (AccountRef) super.ref();
	}
}

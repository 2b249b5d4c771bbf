package com.calnolio.fi_api.category;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An item (position) of a category: groups accounts and other items.
 */
public final class Item extends Category {

	private static final long serialVersionUID = 1L;

	public Item(@NotNull ItemRef ref, @NotNull String name, @Nullable DataType dataType,
			@Nullable DebitCreditType debitCreditType) {
		super(ref, name, dataType, debitCreditType);
	}

	@NotNull
	@Override
	public ItemRef ref() {
		return (ItemRef) super.ref();
	}
}

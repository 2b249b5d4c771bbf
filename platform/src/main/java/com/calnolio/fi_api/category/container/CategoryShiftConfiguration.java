package com.calnolio.fi_api.category.container;

import com.calnolio.fi_api.category.ItemRef;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A shift of values between two items of a ledger by the sign of their balance: a debit balance stays on the
 * debit item, a credit balance is shown on the credit item.
 */
public final class CategoryShiftConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final ItemRef debitItem;
	@NotNull
	private final ItemRef creditItem;

	public CategoryShiftConfiguration(@NotNull ItemRef debitItem, @NotNull ItemRef creditItem) {
		this.debitItem = Objects.requireNonNull(debitItem, "debitItem");
		this.creditItem = Objects.requireNonNull(creditItem, "creditItem");
	}

	@NotNull
	public ItemRef debitItem() {
		return debitItem;
	}

	@NotNull
	public ItemRef creditItem() {
		return creditItem;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CategoryShiftConfiguration other && debitItem.equals(other.debitItem) && creditItem.equals(other.creditItem);
	}

	@Override
	public int hashCode() {
		return Objects.hash(debitItem, creditItem);
	}

	@Override
	public String toString() {
		return "CategoryShiftConfiguration[" + debitItem + " -> " + creditItem + "]";
	}
}

package com.calnolio.sarah.shared.datamodel.app;

import com.calnolio.lisa.time.MonthRange;

import org.jetbrains.annotations.NotNull;

/**
 * Adjusts values of a copied element to where the copy is put.
 */
public final class AdjustForCopyHelper {

	private AdjustForCopyHelper() {
	}

	/**
	 * The month range of the original, fitted into the range the copy may use: unchanged where it
	 * lies within it, else the months both share. Where they share none, the copy gets as many
	 * months as the original from the start of the usable range (all of it where it is shorter).
	 * Example: 01-06/2024 into usable 04/2024-12/2025 gives 04-06/2024; 01-03/2023 into the same
	 * gives 04-06/2024.
	 */
	@NotNull
	public static MonthRange adjustMonthRange(@NotNull MonthRange original, @NotNull MonthRange usable) {
		MonthRange shared = original.getInterSection(usable);
		if (shared != null) {
			return shared;
		}
		int count = Math.min(original.getMonthCount(), usable.getMonthCount());
		return new MonthRange(usable.getFirstMonth(), usable.getMonthAt(count - 1));
	}
}

/*
 * Maps each copy option to a fixed integer key for storage. of(int) turns a stored key back into
 * its constant: it rejects negative keys through Checks and throws IllegalArgumentException for
 * any key no constant carries, such as 4.
 */
package com.calnolio.summa.shared;

import com.calnolio.base.sugar.Checks;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public enum TimeLevelCopyOption {

	NONE(0), ALL(1), PLANNING_WIZARDS_AND_ACCOUNTING_RULES(2), ONLY_ACCOUNTING_RULES(3);

	@NotNull
	public static TimeLevelCopyOption of(final int persistentKey) {
		Checks.checkArgument(persistentKey >= 0, "Negative persistent key not allowed!");
		return Arrays.stream(values())
				.filter(option -> option.persistentKey == persistentKey)
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Persistent key '" + persistentKey + "' for enum TimeLevelTemplateOption unknown!"));
	}

	private final int persistentKey;

	TimeLevelCopyOption(int persistentKey) {
		this.persistentKey = persistentKey;
	}

	public int getPersistentKey() {
		return persistentKey;
	}
}

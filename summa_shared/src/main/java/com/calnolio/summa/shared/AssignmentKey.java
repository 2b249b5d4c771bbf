package com.calnolio.summa.shared;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The key of an entry of an assignment table: the name found in the imported data and, for
 * accounts, the account type (the same name with two account types gives two keys).
 */
public final class AssignmentKey implements Serializable {

	private final String name;
	@Nullable
	private final String accountType;

	public AssignmentKey(@NotNull String name) {
		this(name, null);
	}

	public AssignmentKey(@NotNull String name, @Nullable String accountType) {
		this.name = Objects.requireNonNull(name);
		this.accountType = accountType;
	}

	@NotNull
	public String getName() {
		return name;
	}

	@Nullable
	public String getAccountType() {
		return accountType;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AssignmentKey && ((AssignmentKey) o).name.equals(name)
				&& Objects.equals(((AssignmentKey) o).accountType, accountType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, accountType);
	}

	@Override
	public String toString() {
		return accountType == null ? name : name + " (" + accountType + ")";
	}
}

/*
 * Immutable value naming an account and the name it should get, passed with a UniqueLock to
 * CategoryApi.updateAccount.
 */
package com.calnolio.fi_api.category.implementation;

import com.calnolio.fi_api.category.AccountRef;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The properties of an account to be updated through the category API: the account and its new name.
 */
public final class AccountProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final AccountRef ref;
	@NotNull
	private final String name;

	/**
	 * Both arguments are checked at once, so a null ref or name throws NullPointerException here,
	 * with the field name as its message.
	 */
	public AccountProperties(@NotNull AccountRef ref, @NotNull String name) {
		this.ref = Objects.requireNonNull(ref, "ref");
		this.name = Objects.requireNonNull(name, "name");
	}

	@NotNull
	public AccountRef ref() {
		return ref;
	}

	@NotNull
	public String name() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		// Equal only when both ref and name match; Ref equality already takes the ref's class into
		// account.
		return o instanceof AccountProperties other && ref.equals(other.ref) && name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(ref, name);
	}

	@Override
	public String toString() {
		return "AccountProperties[" + ref + ", " + name + "]";
	}
}

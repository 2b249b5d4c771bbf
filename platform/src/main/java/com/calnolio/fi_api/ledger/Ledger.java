/*
 * Serializable value for a ledger: its ref, name and kind and, for a subledger, the general ledger
 * it belongs to. The constructor null-checks ref, name and type before testing the subledger rule.
 */
package com.calnolio.fi_api.ledger;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A ledger as seen through the ledger API.
 */
public final class Ledger implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The kind of a ledger.
	 */
	public enum LedgerType {
		GENERAL_LEDGER, SUBLEDGER, STATISTICAL_LEDGER
	}

	@NotNull
	private final LedgerRef ref;
	@NotNull
	private final String name;
	@NotNull
	private final LedgerType type;
	@Nullable
	private final LedgerRef generalLedger;

	/**
	 * @param generalLedger the general ledger a subledger belongs to; null for other ledgers
	 */
	public Ledger(@NotNull LedgerRef ref, @NotNull String name, @NotNull LedgerType type, @Nullable LedgerRef generalLedger) {
		this.ref = Objects.requireNonNull(ref, "ref");
		this.name = Objects.requireNonNull(name, "name");
		this.type = Objects.requireNonNull(type, "type");
		// A SUBLEDGER without a general ledger is rejected with IllegalArgumentException; for the
		// other two kinds the value is stored as given, null or not.
		if (type == LedgerType.SUBLEDGER && generalLedger == null) {
			throw new IllegalArgumentException("a subledger needs its general ledger: " + ref);
		}
		this.generalLedger = generalLedger;
	}

	@NotNull
	public LedgerRef ref() {
		return ref;
	}

	@NotNull
	public String name() {
		return name;
	}

	@NotNull
	public LedgerType type() {
		return type;
	}

	@Nullable
	public LedgerRef generalLedger() {
		return generalLedger;
	}

	/**
	 * Compares all four fields, generalLedger with the null-tolerant Objects.equals. hashCode uses
	 * the ref alone, which stays consistent because equal ledgers share a ref.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Ledger other && ref.equals(other.ref) && name.equals(other.name) && type == other.type
				&& Objects.equals(generalLedger, other.generalLedger);
	}

	@Override
	public int hashCode() {
		return ref.hashCode();
	}

	/**
	 * The general ledger is left out of this text.
	 */
	@Override
	public String toString() {
		return "Ledger[" + ref + ", " + name + ", " + type + "]";
	}
}

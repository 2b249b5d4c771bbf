/*
 * Holds one account type as an immutable value: the kind of ledger, two byte codes and an optional
 * debit/credit side. Two instances are equal when all four parts match, so they can be compared or
 * kept in hash sets.
 */
package com.calnolio.common.ide.nodes.ui.fieldrows.details.ledger.accounttypeconfiguration;

import java.util.Objects;

import com.calnolio.common.ide.nodes.ui.fieldrows.details.ledger.LedgerBaseConstraintElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An account type a ledger field accepts, for the ledger it applies to; a null debit/credit accepts both sides. */
public final class IDEAccountType {

	private final LedgerBaseConstraintElement ledger;
	private final byte unitType;
	private final byte valueType;
	@Nullable
	private final Boolean debitCredit;

	public IDEAccountType(@NotNull LedgerBaseConstraintElement ledger, byte unitType, byte valueType, @Nullable Boolean debitCredit) {
		this.ledger = Objects.requireNonNull(ledger);
		this.unitType = unitType;
		this.valueType = valueType;
		this.debitCredit = debitCredit;
	}

	@NotNull
	public LedgerBaseConstraintElement getLedger() {
		return ledger;
	}

	public byte getUnitType() {
		return unitType;
	}

	public byte getValueType() {
		return valueType;
	}

	@Nullable
	public Boolean getDebitCredit() {
		return debitCredit;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof IDEAccountType)) {
			return false;
		}
		IDEAccountType other = (IDEAccountType) o;
		// The kind of ledger and the bytes compare with ==. The side goes through Objects.equals
		// because it may be null, and null equals only null, so a type that accepts both sides
		// never equals a debit-only one.
		return ledger == other.ledger && unitType == other.unitType && valueType == other.valueType
				&& Objects.equals(debitCredit, other.debitCredit);
	}

	@Override
	public int hashCode() {
		// Hashes the same four parts that equals compares, which keeps the two consistent.
		return Objects.hash(ledger, unitType, valueType, debitCredit);
	}

	@Override
	public String toString() {
		return "IDEAccountType[" + ledger + ", unit " + unitType + ", value " + valueType + ", debit " + debitCredit + "]";
	}
}

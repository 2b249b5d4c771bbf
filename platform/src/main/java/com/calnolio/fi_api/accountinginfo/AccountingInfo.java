package com.calnolio.fi_api.accountinginfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.numeric.Percentage5;
import com.calnolio.fi_api.group.ConsolidationUnitRef;

import org.jetbrains.annotations.NotNull;

/**
 * How a consolidation unit is consolidated at some point in time: the accounting method and the
 * effective quotas the units of the scope (the shareholders) hold in it.
 */
public final class AccountingInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Not consolidated. */
	public static final AccountingInfo NONE = new AccountingInfo(AccountingMethod.NONE, IMap.of());

	@NotNull
	public final AccountingMethod accountingMethod;
	@NotNull
	private final IMap<ConsolidationUnitRef, Percentage5> effectiveQuotas;

	private AccountingInfo(@NotNull AccountingMethod accountingMethod, @NotNull IMap<ConsolidationUnitRef, Percentage5> effectiveQuotas) {
		this.accountingMethod = Objects.requireNonNull(accountingMethod, "accountingMethod");
		this.effectiveQuotas = Objects.requireNonNull(effectiveQuotas, "effectiveQuotas");
	}

	/**
	 * @param effectiveQuotas the effective quota of each shareholder unit
	 */
	@NotNull
	public static AccountingInfo of(@NotNull AccountingMethod accountingMethod,
			@NotNull IMap<ConsolidationUnitRef, Percentage5> effectiveQuotas) {
		return new AccountingInfo(accountingMethod, effectiveQuotas);
	}

	/**
	 * The shareholder units.
	 */
	@NotNull
	public ObjectIterable<ConsolidationUnitRef> shareholders() {
		List<ConsolidationUnitRef> shareholders = new ArrayList<>();
		for (RMap.Entry<ConsolidationUnitRef, Percentage5> entry : effectiveQuotas) {
			shareholders.add(entry.key());
		}
		return Collections.unmodifiableList(shareholders)::iterator;
	}

	/**
	 * The effective quota of the shareholder (zero if it holds none).
	 */
	@NotNull
	public Percentage5 effectiveQuotaOfShareholder(@NotNull ConsolidationUnitRef shareholder) {
		Percentage5 quota = effectiveQuotas.getOrNull(shareholder);
		return quota == null ? Percentage5.ZERO : quota;
	}

	/**
	 * The sum of the effective quotas of all shareholders.
	 */
	@NotNull
	public Percentage5 totalEffectiveQuota() {
		long total = 0L;
		for (RMap.Entry<ConsolidationUnitRef, Percentage5> entry : effectiveQuotas) {
			total = Math.addExact(total, entry.value().value);
		}
		return Percentage5.of(total);
	}

	@NotNull
	public IMap<ConsolidationUnitRef, Percentage5> effectiveQuotas() {
		return effectiveQuotas;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AccountingInfo other && accountingMethod == other.accountingMethod
				&& effectiveQuotas.equals(other.effectiveQuotas);
	}

	@Override
	public int hashCode() {
		return Objects.hash(accountingMethod, effectiveQuotas);
	}

	@Override
	public String toString() {
		return "AccountingInfo[" + accountingMethod + " " + effectiveQuotas + "]";
	}
}

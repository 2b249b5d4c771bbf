/*
 * Immutable bundle of a module's investments, consolidation accounting methods and historical
 * rates. The constructor copies each given Iterable through copy into its own unmodifiable list,
 * and the accessors return those lists.
 */
package com.calnolio.lisa.actor.master_data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The consolidation master data of a module: investments, consolidation accounting methods and
 * historical rates.
 */
public final class MasterData implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final List<InvestmentContainer> investments;
	@NotNull
	private final List<ConsolidationAccountingMethodContainer> consolidationAccountingMethods;
	@NotNull
	private final List<HistoricalRateContainer> historicalRates;

	public MasterData(@NotNull Iterable<? extends InvestmentContainer> investments,
			@NotNull Iterable<? extends ConsolidationAccountingMethodContainer> consolidationAccountingMethods,
			@NotNull Iterable<? extends HistoricalRateContainer> historicalRates) {
		// A null argument fails with a NullPointerException inside copy, since there is no
		// explicit check.
		this.investments = copy(investments);
		this.consolidationAccountingMethods = copy(consolidationAccountingMethods);
		this.historicalRates = copy(historicalRates);
	}

	/**
	 * Reads the Iterable once into a new list and wraps it unmodifiable. Later changes to the
	 * source are not seen, and callers can't modify the result.
	 */
	private static <T> List<T> copy(Iterable<? extends T> values) {
		List<T> list = new ArrayList<>();
		values.forEach(list::add);
		return Collections.unmodifiableList(list);
	}

	@NotNull
	public List<InvestmentContainer> investments() {
		return investments;
	}

	@NotNull
	public List<ConsolidationAccountingMethodContainer> consolidationAccountingMethods() {
		return consolidationAccountingMethods;
	}

	@NotNull
	public List<HistoricalRateContainer> historicalRates() {
		return historicalRates;
	}
}

/*
 * Adds and removes the stored values of chosen display currencies in an owner and its parents.
 * execute gathers the related value-caching holders, each with a filter function. A lazy iterator
 * walks their consolidatable values, keeping only values in negated or included currencies. Each
 * value's amount comes from its holder's function and is sign-flipped for negated currencies. The
 * resulting updates are pushed to the owner's parents without aggregate types or
 * value-source-to-total aggregation.
 */
package com.calnolio.summa.database.accountvalue.changeactions;

import com.calnolio.summa.database.accountvalue.database.InnerAccountValueUpdate;
import com.calnolio.summa.database.accountvalue.database.PersistentValue;
import com.calnolio.summa.database.accountvalue.database.StoringValueHandler;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ValueCachingActivatable;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Handles adding and removing of DisplayCurrencies to elements.
 * Changing the DisplayCurrencies of a Value Holder will always add or remove all of the stored values of that
 * particular DisplayCurrency in the affected element and it's parents.
 *
 */
public class ModifyStoredDisplayCurrenciesChangeAction extends AbstractAVABChangeAction {

	private final ValueCachingActivatable		owner;
	/**
	 * Values in these currencies are counted with flipped sign; the two sets together decide which
	 * values are touched at all.
	 */
	private final Set<DisplayCurrency>			negatedCurrencies;
	private final Set<DisplayCurrency>			includedCurrencies;

	public ModifyStoredDisplayCurrenciesChangeAction(@NotNull ValueCachingActivatable owner, @NotNull Set<DisplayCurrency> negatedCurrencies,
			@NotNull Set<DisplayCurrency> includedCurrencies) {
		super(false);
		this.owner = owner;
		this.negatedCurrencies = negatedCurrencies;
		this.includedCurrencies = includedCurrencies;
		// Reported at construction, so the owner counts as changed even if execute finds no
		// matching values.
		reportConsolidatableChange(owner);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void execute() {
		// fetch related documents
		Map<FinancialValueHolder, ToIntFunction<PersistentValue>> relatedValueCachingElements = owner.fetchAllRelatedValueCachingElementsWithFilterFunction();
		// Created once and shared with the supplier below, so only the first call to the supplier
		// sees values; a later call would find it exhausted.
		Iterator<PersistentValue> valueIterator = filteredValueIterator(relatedValueCachingElements.keySet().iterator());
		ToIntFunction<PersistentValue> filterFunction = (value) -> {
			DisplayCurrency displayCurrency = value.getDisplayCurrency();
			int amount = relatedValueCachingElements.get(value.getFinancialValueHolder()).applyAsInt(value);
			// Example: a holder function giving 5 for a value in a negated currency yields -5; in
			// an included currency it yields 5. The map lookup succeeds because every value comes
			// from a key holder.
			return (negatedCurrencies.contains(displayCurrency)) ? -amount : amount;
		};
		Supplier<Collection<InnerAccountValueUpdate>> supplier = () -> InnerAccountValueUpdate.generateUpdates(ValueSource.fetchAllAggregatableValueSources(), valueIterator, filterFunction);
		updateParentValues(owner, supplier);
	}

	@NotNull
	@Override
	protected EnumSet<StoringValueHandler.AggregateType> getAggregateTypes(FinancialValueHolder holder) {
		return EnumSet.noneOf(StoringValueHandler.AggregateType.class);
	}

	@Override
	protected boolean aggregateValueSourceValuesToTotalValues() {
		return false;
	}

	@NotNull
	private Iterator<PersistentValue> filteredValueIterator(Iterator<FinancialValueHolder> financialValueHolderIterator) {
		return new Iterator<PersistentValue>() {
			@Override
			public boolean hasNext() {
				// Skips holders whose filtered values are empty, moving to the next holder until
				// one has a match or all holders are used.
				while (!current.hasNext() && financialValueHolderIterator.hasNext()) {
					FinancialValueHolder holder = financialValueHolderIterator.next();
					current = new IteratorUtil.FilterIterator<PersistentValue>(ValueDatabaseFacade.getAllConsolidatableValues(holder)) {
						@Override
						public boolean accept(PersistentValue value) {
							DisplayCurrency displayCurrency = value.getDisplayCurrency();
							return negatedCurrencies.contains(displayCurrency) || includedCurrencies.contains(displayCurrency);
						}
					};
				}
				return current.hasNext();
			}

			@Override
			public PersistentValue next() {
				return current.next();
			}

			// Starts empty so the first hasNext call loads the first holder's values.
			private Iterator<PersistentValue> current = Collections.emptyIterator();
		};
	}
}

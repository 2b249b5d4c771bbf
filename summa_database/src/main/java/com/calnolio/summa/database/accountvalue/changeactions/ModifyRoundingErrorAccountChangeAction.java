/*
 * Moves the values of one value source, such as currency rounding errors, between an account and
 * its counter account, then repairs the figures derived from them. execute first stores updates
 * against the counter account, then against the account with REMOVE_VALUES_FROM_PARENT. Each store
 * reports the touched consolidatable, and the collected set drives the recalculation.
 * Recalculation reruns quote consolidation for quoted holders, but only for
 * CURRENCY_ROUNDING_ERROR. It also reruns the account saldo switches and the position saldo
 * switches of both accounts.
 */
package com.calnolio.summa.database.accountvalue.changeactions;

import com.calnolio.summa.database.accountvalue.database.DefaultValueStoreContext;
import com.calnolio.summa.database.accountvalue.database.InnerAccountValueUpdate;
import com.calnolio.summa.database.accountvalue.database.StoringValueHandler;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.accountvalue.database.ValueStoreContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.QuoteConsolidationUpdateEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger.RecalculateAccountSaldoSwitchEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger.RecalculateSinglePositionSaldoSwitchEnhancer;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Change action for an account and its counter account that hold values of the given value source,
 * e.g. the currency rounding errors.
 */
public class ModifyRoundingErrorAccountChangeAction extends AbstractAVABChangeAction {

	/**
	 * Fetched from SummaRoot.current() when the action is constructed, not when it executes.
	 */
	private final LedgerSaldoSwitchHandler	saldoSwitchHandler	= SummaRoot.current().getLedgerSaldoSwitchHandler();
	private final @NotNull Account account;
	private final @NotNull Account counterAccount;
	private final @NotNull ValueSource valueSource;

	public ModifyRoundingErrorAccountChangeAction(@NotNull Account account, @NotNull Account counterAccount, @NotNull ValueSource valueSource) {
		super(false);
		this.account = account;
		this.counterAccount = counterAccount;
		this.valueSource = valueSource;
	}

	@Override
	public void execute() {
		storeHolderValues(counterAccount, false);
		storeHolderValues(account, true);
		// Filled by the reportConsolidatableChange calls in storeHolderValues, so it must be read
		// after both stores; if nothing was reported, no recalculation runs.
		Set<FinancialValueHolder> affectedHolders = getChangedConsolidatables();

		if (!affectedHolders.isEmpty()) {
			recalculateChangedHolders(affectedHolders);
		}
	}

	/**
	 * Recalculates the quotes of the changed holders and the saldo switches of both accounts and their positions.
	 */
	private void recalculateChangedHolders(Set<FinancialValueHolder> holders) {
		if (valueSource.equals(ValueSource.CURRENCY_ROUNDING_ERROR)) {
			for (FinancialValueHolder holder : holders) {
				if (QuoteSupport.isQuoted(holder)) {
					AccountValueStoringEngine.executeEnhancer(QuoteConsolidationUpdateEnhancer.createQuoteChangeEnhancer((OrganisationElementReference) holder));
				}
			}
		}

		// Each account that is itself a saldo switch account triggers a recalculation for the
		// account that activates its switch.
		if (saldoSwitchHandler.isAccountSaldoSwitchAccount(account)) {
			AccountValueStoringEngine.executeEnhancer(new RecalculateAccountSaldoSwitchEnhancer(saldoSwitchHandler.getSaldoSwitchActivationAccount(account)));
		}
		if (saldoSwitchHandler.isAccountSaldoSwitchAccount(counterAccount)) {
			AccountValueStoringEngine.executeEnhancer(new RecalculateAccountSaldoSwitchEnhancer(saldoSwitchHandler.getSaldoSwitchActivationAccount(counterAccount)));
		}


		// Both chains are computed before either position recalculation, so each call can compare
		// against the other account's chain.
		LinkedHashSet<FinancialPosition> changedPositions = saldoSwitchHandler.getAllSaldoSwitchParentPositionsIncludingItself(account);
		LinkedHashSet<FinancialPosition> counterChangedPositions = saldoSwitchHandler.getAllSaldoSwitchParentPositionsIncludingItself(counterAccount);
		recalculatePositionSaldoSwitch(counterChangedPositions, changedPositions);
		recalculatePositionSaldoSwitch(changedPositions, counterChangedPositions);
	}

	/**
	 * Updates are always built from the stored values of the account field, for this action's
	 * single value source, and stored against the given holder within VALUE_HOLDER aggregation.
	 * With remove true, REMOVE_VALUES_FROM_PARENT is passed; otherwise no strategy.
	 */
	private void storeHolderValues(ValueHolder holder, boolean remove) {
		Set<ValueHandleStrategy> handleStrategies = remove ? Collections.singleton(ValueHandleStrategy.REMOVE_VALUES_FROM_PARENT) : Collections.<ValueHandleStrategy> emptySet();
		Collection<InnerAccountValueUpdate> innerUpdates = InnerAccountValueUpdate.generateUpdates(Collections.singletonMap(valueSource, null),
				ValueDatabaseFacade.getAllValueHolderValues(account), handleStrategies);
		EnumSet<StoringValueHandler.AggregateType> aggregateTypes = EnumSet.of(StoringValueHandler.AggregateType.VALUE_HOLDER);

		for (InnerAccountValueUpdate update : innerUpdates) {
			ValueStoreContext context = DefaultValueStoreContext.createForValueHolder(update, holder, aggregateTypes, true);
			update.store(context);
			// Records the consolidatable resolved by the store context so execute can later decide
			// which holders to recalculate.
			reportConsolidatableChange(context.getConsolidatable());
		}
	}

	/**
	 * Uses only the first position in changedPositions' insertion order. Nothing happens when
	 * changedPositions is empty or that position already lies in the other account's chain.
	 * Example: if both accounts start with the same position P, both calls skip P.
	 */
	private void recalculatePositionSaldoSwitch(Set<FinancialPosition> parents, LinkedHashSet<FinancialPosition> changedPositions) {
		if (!changedPositions.isEmpty() && !parents.contains(changedPositions.iterator().next())) {
			// feed saldo switches of (parent) positions with updated value sources
			FinancialPosition changedPosition = changedPositions.iterator().next();
			RecalculateSinglePositionSaldoSwitchEnhancer.recalculateLedgerPositionSaldoSwitchEnhancer(
					saldoSwitchHandler.getDebitPositionSaldoSwitchAccount(changedPosition),
					saldoSwitchHandler.getCreditPositionSaldoSwitchAccount(changedPosition),
					false);
		}
	}
}

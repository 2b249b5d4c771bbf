/*
 * Builds and holds the saldo switch processors for a set of general ledger account value updates,
 * one processor per debit switch account, value holder and time level. Construction walks each
 * starting update through the position depth cache. It creates a processor for every related
 * position and caches the update only into those that are switch positions of the update's account
 * position. Values later produced by a processor come back through updateValue, which forwards
 * them to the other processors of the affected positions. getProcessors hands the processors out
 * ordered so that debit positions with more related positions come first.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateMap;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AccountValueUpdate;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.ProcessorKey;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationAccountingAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The SaldoSwitchProcessorManager manages all {@link SaldoSwitchProcessor}s which are constructed from the
 * registered {@link AccountValueUpdate}s.
 *
 */
final class SaldoSwitchProcessorManager extends ProcessorManager {

	/**
	 * Supplies the position depth cache used for registering, forwarding and sorting, and is
	 * passed on to every processor created here.
	 */
	private final AVUpdateEnhancer.Context context;

	/**
	 * Maps a position to its debit and credit saldo switch accounts. It must be declared before
	 * the next field, because field initializers run in order and the next one calls it.
	 */
	private LedgerSaldoSwitchHandler saldoSwitchHandler = LedgerSaldoSwitchHandler.getInstance();

	/**
	 * Positions whose switch is booked on the debit side, read once here; applyUpdate uses it to
	 * choose between DEBIT and CREDIT.
	 */
	private final Set<FinancialPosition> debitSaldoSwitchPositions = saldoSwitchHandler
		.getAllDebitSaldoSwitchPositions();

	/**
	 * The key holds only the debit account, value holder and time level, so two requests that
	 * differ only in the credit account share one processor.
	 */
	private Map<ProcessorKey, SaldoSwitchProcessor> processorsByKey = new HashMap<>();

	/**
	 * Built from processorsByKey on the first getProcessors call after a processor was added.
	 */
	private List<SaldoSwitchProcessor> cachedProcessors;

	/**
	 * Creates a new SaldoSwitchProcessorManager to store all {@link SaldoSwitchProcessor}s for the provided
	 * AVUpdateMap.
	 *
	 * @param startingValueUpdates
	 * 	the source data from which the {@link SaldoSwitchProcessor}s are registered
	 * @param context
	 * 	the context corresponding to the provided AVUpdates
	 * @return the constructed SaldoSwitchProcessorManager
	 */
	public static SaldoSwitchProcessorManager createProcessorManagerFromAVUpdateMap(
		AVUpdateMap startingValueUpdates, AVUpdateEnhancer.Context context
	) {
		return new SaldoSwitchProcessorManager(startingValueUpdates, context);
	}

	/**
	 * Creates a new SaldoSwitchProcessorManager to store all {@link SaldoSwitchProcessor}s for the provided
	 * AVUpdateMap.
	 *
	 * @param startingValueUpdates
	 * 	the source data from which the {@link SaldoSwitchProcessor}s are registered
	 * @param context
	 * 	the context corresponding to the provided AVUpdates
	 * @param affectedPositions
	 * 	the {@link FinancialPosition}s for which additional {@link SaldoSwitchProcessor}s are created
	 * @param oldTimeLevel
	 * 	the {@link TimeLevel} of the {@link SaldoSwitchProcessor}s created for the affected positions
	 * @param oldFinancialValueHolder
	 *  the {@link FinancialValueHolder} of the {@link SaldoSwitchProcessor}s created for the affected positions
	 * @return the constructed SaldoSwitchProcessorManager
	 */
	public static SaldoSwitchProcessorManager createProcessorManagerForValuationGroupChange(
		AVUpdateMap startingValueUpdates, AVUpdateEnhancer.Context context, Set<FinancialPosition> affectedPositions, TimeLevel oldTimeLevel,
		FinancialValueHolder oldFinancialValueHolder
	) {
		return new SaldoSwitchProcessorManager(startingValueUpdates, context, affectedPositions, oldTimeLevel,
			oldFinancialValueHolder);
	}

	/**
	 * Field initializers have already run at this point, so the handler and the debit position set
	 * are ready when registerUpdates uses them.
	 */
	private SaldoSwitchProcessorManager(AVUpdateMap startingValueUpdates, AVUpdateEnhancer.Context context) {
		this.context = context;
		registerUpdates(startingValueUpdates);
	}

	private SaldoSwitchProcessorManager(AVUpdateMap startingValueUpdates, AVUpdateEnhancer.Context context,
								Set<FinancialPosition> affectedPositions, TimeLevel oldTimeLevel, FinancialValueHolder oldFinancialValueHolder) {
		// The starting updates are registered first, so a processor created there under the same
		// key is reused by the loop below rather than duplicated.
		this(startingValueUpdates, context);

		// instantiate SaldoSwitchProcessors for affected positions
		for (FinancialPosition affectedPosition : affectedPositions) {
			// Each affected position only gets an empty processor under the old time level and
			// value holder; no update is cached into these processors here.
			BookableAccount debitSaldoSwitchAccount = saldoSwitchHandler.getDebitPositionSaldoSwitchAccount(affectedPosition);
			BookableAccount creditSaldoSwitchAccount = saldoSwitchHandler.getCreditPositionSaldoSwitchAccount(affectedPosition);
			getOrCreateProcessor(oldTimeLevel, debitSaldoSwitchAccount, creditSaldoSwitchAccount, oldFinancialValueHolder);
		}
	}

	/**
	 * Takes a value produced by sourceProcessor and forwards it, as a single-entry update, to the
	 * processors of every switch position of the account's parent position, using the source's
	 * time level and value holder as the key.
	 */
	@Override
	void updateValue(int cellIndex, ValuationLevel newTransactionLevel, TransactionType tt, DisplayCurrency displayCurrency, LegalEntityPartnerItem p, long unsignedAmount, SaldoSwitchProcessor sourceProcessor, BookableAccount account, FinancialValueHolder financialValueHolder) {
		TimeLevel timeLevel = sourceProcessor.getTimeLevel();
		// The update is booked on the passed financialValueHolder, but the receiving processors
		// are looked up with the source processor's own holder, so the two may differ.
		AccountValueUpdate accountValueUpdate = new AccountValueUpdate(account, financialValueHolder, timeLevel, newTransactionLevel, displayCurrency.getTransactionCurrency());
		accountValueUpdate.addEntry(cellIndex, displayCurrency, tt, p, unsignedAmount);

		Set<FinancialPosition> positionsPostingDebit = context.getPositionDepthCache().getSwitchPositions(account.getParentPosition());
		FinancialValueHolder fvh = sourceProcessor.getFinancialValueHolder();

		for (FinancialPosition positionPostingDebit : positionsPostingDebit) {
			// For each affected suspense account, cache the new update into all of its
			// associated SaldoSwitchProcessors
			BookableAccount debitSaldoSwitchAccount = saldoSwitchHandler.getDebitPositionSaldoSwitchAccount(positionPostingDebit);
			BookableAccount creditSaldoSwitchAccount = saldoSwitchHandler.getCreditPositionSaldoSwitchAccount(positionPostingDebit);

			SaldoSwitchProcessor processor = getOrCreateProcessor(
				timeLevel,
				debitSaldoSwitchAccount,
				creditSaldoSwitchAccount,
				fvh);
			// This identity check keeps the value from being cached back into the processor that
			// produced it.
			if (processor != sourceProcessor) {
				applyUpdate(processor, positionPostingDebit, accountValueUpdate);
			}
		}
	}

	/**
	 * Returns the {@link SaldoSwitchProcessor}s, sorted by the position hierarchy.
	 *
	 * @return the {@link SaldoSwitchProcessor}s, sorted by the position hierarchy
	 */
	Collection<SaldoSwitchProcessor> getProcessors() {
		// The list is rebuilt lazily after getOrCreateProcessor resets it to null, so sorting runs
		// once per batch of additions rather than once per processor.
		if (cachedProcessors == null) {
			cachedProcessors = new ArrayList<>(processorsByKey.values());
			sortProcessors(cachedProcessors);
		}
		// The view wraps the current list; a processor added later replaces that list, so a view
		// returned earlier does not show the new processor.
		return Collections.unmodifiableCollection(cachedProcessors);
	}

	private void registerUpdates(AVUpdateMap startingValueUpdates) {
		for (AccountValueUpdate accountValueUpdate : startingValueUpdates.getGeneralLedgerAccountUpdates()) {
			FinancialValueHolder fvh = accountValueUpdate.getFinancialValueHolder();
			// Organisation element reference updates take part only when their value holder is a
			// FinancialAreaReference; all others are skipped.
			if (accountValueUpdate.isOrganisationElementReferenceUpdate()
				&& !(fvh instanceof FinancialAreaReference)) {
				continue;
			}

			ValuationLevel valuationLevel = accountValueUpdate.getValuationLevel();
			// Only the consolidation delta type is left out; other delta valuation levels
			// continue.
			if (valuationLevel instanceof ValuationLevelDelta
				&& ((ValuationLevelDelta) valuationLevel).getValuationLevelDeltaType()
				== ValuationLevelDeltaType.CONSOLIDATION_DELTA
			) {
				continue;
			}

			Account account = accountValueUpdate.getValueHolder();
			TimeLevel timeLevel = accountValueUpdate.getTimeLevel();
			FinancialPosition debitPosition = account.getParentPosition();
			boolean profitCenterUpdate = accountValueUpdate.isProfitCenterUpdate();

			// For profit center updates, processors are keyed on the profit center's financial
			// area unless the holder is already a ConsolidationAreaElement.
			if (profitCenterUpdate && !(fvh instanceof ConsolidationAreaElement)) {
				fvh = accountValueUpdate.getProfitCenter().getFinancialArea();
			}

			// Switch positions decide where the update is cached, while related positions decide
			// where processors exist, so a related position that is not a switch position gets a
			// processor without this update.
			Set<FinancialPosition> positionsPostingDebit = context.getPositionDepthCache().getSwitchPositions(debitPosition);

			// Get or create a SaldoSwitchProcessor for each associated credit SaldoSwitchAccount
			Set<FinancialPosition> affectedCreditPositions = context.getPositionDepthCache().getAllRelatedPositions(debitPosition);
			for (FinancialPosition positionPostingCredit : affectedCreditPositions) {
				// For consolidation accounting area updates, a position for which the handler
				// lists the same accounting area is skipped, and no processor is created for it
				// from this update. The area is taken from the profit center's financial area or
				// from the reference's target.
				if (accountValueUpdate.isConsolidationAccountingArea()) {
					ConsolidationAccountingArea accountingArea =
						profitCenterUpdate ? (ConsolidationAccountingArea) accountValueUpdate.getProfitCenter().getFinancialArea()
							: ((ConsolidationAccountingAreaReference) accountValueUpdate.getFinancialValueHolder()).getTarget();

					if (saldoSwitchHandler.getConsolidationAccountingAreas(positionPostingCredit).contains(accountingArea)) {
						continue;
					}
				}

				BookableAccount debitSaldoSwitchAccount = saldoSwitchHandler.getDebitPositionSaldoSwitchAccount(positionPostingCredit);
				BookableAccount creditSaldoSwitchAccount = saldoSwitchHandler.getCreditPositionSaldoSwitchAccount(positionPostingCredit);

				SaldoSwitchProcessor processor = getOrCreateProcessor(timeLevel, debitSaldoSwitchAccount, creditSaldoSwitchAccount, fvh);

				if (positionsPostingDebit.contains(positionPostingCredit)) {
					applyUpdate(processor, positionPostingCredit, accountValueUpdate);
				}
			}
		}
	}

	/**
	 * Sorts in descending order of how many related positions each processor's debit account
	 * position has. For example, with 5 and 2 related positions, 2 - 5 = -3, so the one with 5
	 * comes first. The sets are looked up again on every comparison, and ties keep the HashMap
	 * iteration order because List.sort is stable.
	 */
	private void sortProcessors(List<SaldoSwitchProcessor> processors) {
		processors.sort((sp1, sp2) -> {
			BookableAccount debitAccount1 = sp1
				.getAccountByType(SaldoSwitchInformationProviderCapable.DebitCreditType.DEBIT);
			FinancialPosition debitPosition1 = debitAccount1.getParentPosition();
			Set<FinancialPosition> relatedCreditPositions1 =
				context.getPositionDepthCache().getAllRelatedPositions(debitPosition1);

			BookableAccount debitAccount2 = sp2
				.getAccountByType(SaldoSwitchInformationProviderCapable.DebitCreditType.DEBIT);
			FinancialPosition debitPosition2 = debitAccount2.getParentPosition();
			Set<FinancialPosition> relatedCreditPositions2 =
				context.getPositionDepthCache().getAllRelatedPositions(debitPosition2);

			return relatedCreditPositions2.size() - relatedCreditPositions1.size();
		});
	}

	/**
	 * The side depends only on the receiving position: a position in the debit switch set gets the
	 * update as DEBIT, and any other position gets it as CREDIT.
	 */
	private void applyUpdate(SaldoSwitchProcessor processor, FinancialPosition creditPosition,
							 AccountValueUpdate accountValueUpdate) {
		SaldoSwitchInformationProviderCapable.DebitCreditType creditType =
			(debitSaldoSwitchPositions.contains(creditPosition)) ?
				SaldoSwitchInformationProviderCapable.DebitCreditType.DEBIT
				: SaldoSwitchInformationProviderCapable.DebitCreditType.CREDIT;
		processor.cacheValueUpdate(accountValueUpdate, creditType);
	}

	/**
	 * Returns the existing processor for the key and ignores creditAccount in that case. A new
	 * processor receives this manager and the context, and clears cachedProcessors so the next
	 * getProcessors call sorts again.
	 */
	private SaldoSwitchProcessor getOrCreateProcessor(TimeLevel timeLevel, BookableAccount debitAccount,
													  BookableAccount creditAccount, FinancialValueHolder financialValueHolder) {
		ProcessorKey key = new ProcessorKey(debitAccount, financialValueHolder, timeLevel);

		SaldoSwitchProcessor processor = processorsByKey.get(key);
		if (processor == null) {
			processor = SaldoSwitchProcessor.createPositionProcessor(
				debitAccount, creditAccount, financialValueHolder, timeLevel, context, this);
			processorsByKey.put(key, processor);
			cachedProcessors = null;
		}
		return processor;
	}
}

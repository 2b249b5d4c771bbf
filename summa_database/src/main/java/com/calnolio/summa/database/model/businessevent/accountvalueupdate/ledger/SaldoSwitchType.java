package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AccountValueUpdate;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.TransientTuple;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.Tuple;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;

import java.util.Iterator;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * Used to easily differentiate between the code components needed for all
 * three SaldoSwitch calculation types, namely:
 * Account-, Position- and Consolidation-based SaldoSwitches.
 */
enum SaldoSwitchType {
	/**
	 * Always applicable. The booked combinations come from both accounts and are concatenated
	 * without removing duplicates.
	 */
	ACCOUNT_SALDO_SWITCH {
		@Override
		boolean isApplicable(FinancialPosition creditPosition, FinancialPosition debitPosition,
			ValuationLevel valuationLevel, DisplayCurrency displayCurrency, @Nullable LegalEntityPartnerItem partnerItem,
			TimeLevel timeLevel, FinancialValueHolder financialValueHolder
		) {
			return true;
		}

		@Override
		Stream<Tuple<LegalEntityPartnerItem, FinancialValueHolder>> getBookedCombinations(
			TimeLevel timeLevel, FinancialValueHolder financialAreaReference, Account debitAccount, Account creditAccount
		) {
			return Stream.concat(
				debitAccount.getBookedPartnerAndFinancialValueHolderCombinations(timeLevel, financialAreaReference),
				creditAccount.getBookedPartnerAndFinancialValueHolderCombinations(timeLevel, financialAreaReference)
			);
		}

		@Override
		public FinancialValueHolder getFinancialValueHolderForBooking(LedgerSaldoSwitchHandler saldoSwitchHandler, FinancialPosition targetPosition, FinancialValueHolder accountFinancialValueHolder, FinancialValueHolder financialAreaReference) {
			return financialAreaReference;
		}

		@Override
		public FinancialValueHolder getCachingFinancialValueHolder(FinancialValueHolder processorFinancialValueHolder, AccountValueUpdate accountValueUpdate) {
			return accountValueUpdate.getFinancialValueHolder();
		}

		@Override
		public SaldoSwitchValueType getSaldoSwitchValueType(TransactionType transactionType) {
			// Only this type separates currency difference transactions.
			return transactionType.isCurrencyDifference() ? SaldoSwitchValueType.CURRENCY_DIFFERENCE : SaldoSwitchValueType.DEFAULT;
		}
	},
	/**
	 * Applicable only when persistent saldo switch values already exist for the credit or the
	 * debit position.
	 */
	POSITION_SALDO_SWITCH {
		@Override
		boolean isApplicable(FinancialPosition creditPosition, FinancialPosition debitPosition,
			ValuationLevel valuationLevel, DisplayCurrency displayCurrency, @Nullable LegalEntityPartnerItem partnerItem,
			TimeLevel timeLevel, FinancialValueHolder financialValueHolder
		) {
			// Without a partner, the lookup runs without the partner filter.
			if (partnerItem == null) {
				return ValueDatabaseFacade.hasPersistentSaldoSwitchValuesFor(
					creditPosition, financialValueHolder, timeLevel, valuationLevel, displayCurrency)
					|| ValueDatabaseFacade.hasPersistentSaldoSwitchValuesFor(
					debitPosition, financialValueHolder, timeLevel, valuationLevel, displayCurrency);
			}
			return ValueDatabaseFacade.hasPersistentSaldoSwitchValuesFor(
				creditPosition, financialValueHolder, timeLevel, valuationLevel, displayCurrency, partnerItem)
				|| ValueDatabaseFacade.hasPersistentSaldoSwitchValuesFor(
					debitPosition, financialValueHolder, timeLevel, valuationLevel, displayCurrency, partnerItem);
		}

		@Override
		public FinancialValueHolder getFinancialValueHolderForBooking(LedgerSaldoSwitchHandler saldoSwitchHandler, FinancialPosition targetPosition, FinancialValueHolder accountFinancialValueHolder, FinancialValueHolder financialAreaReference) {
			return financialAreaReference;
		}

		@Override
		public FinancialValueHolder getCachingFinancialValueHolder(FinancialValueHolder processorFinancialValueHolder, AccountValueUpdate accountValueUpdate) {
			return accountValueUpdate.getFinancialValueHolder();
		}

		@Override
		public SaldoSwitchValueType getSaldoSwitchValueType(TransactionType transactionType) {
			// Currency differences are never split out for position saldo switches.
			return SaldoSwitchValueType.DEFAULT;
		}

		@Override
		Stream<Tuple<LegalEntityPartnerItem, FinancialValueHolder>> getBookedCombinations(
			TimeLevel timeLevel, FinancialValueHolder financialAreaReference, Account debitAccount, Account creditAccount
		) {
			// Covers every account under both parent positions, not only the two saldo switch
			// accounts.
			return Stream.concat(
				getPositionCombinations(debitAccount.getParentPosition(), financialAreaReference, timeLevel),
				getPositionCombinations(creditAccount.getParentPosition(), financialAreaReference, timeLevel)
			);
		}
	},
	/**
	 * Always applicable. Combinations are collected from the profit centers reached below the
	 * given FVH.
	 */
	CONSOLIDATION_SALDO_SWITCH {
		@Override
		boolean isApplicable(FinancialPosition creditPosition, FinancialPosition debitPosition,
			ValuationLevel valuationLevel, DisplayCurrency displayCurrency, @Nullable LegalEntityPartnerItem partnerItem,
			TimeLevel timeLevel, FinancialValueHolder financialAreaReference
		) {
			return true;
		}

		@Override
		public FinancialValueHolder getFinancialValueHolderForBooking(LedgerSaldoSwitchHandler saldoSwitchHandler, FinancialPosition targetPosition, FinancialValueHolder accountFinancialValueHolder, FinancialValueHolder financialAreaReference) {
			return saldoSwitchHandler.getConsolidationAccountingAreaOrNullFor(targetPosition, accountFinancialValueHolder).getDefaultProfitCenter();
		}

		@Override
		public FinancialValueHolder getCachingFinancialValueHolder(FinancialValueHolder processorFinancialValueHolder, AccountValueUpdate accountValueUpdate) {
			// Caches under the processor's FVH, so every update lands on the processor regardless
			// of the update's own FVH.
			return processorFinancialValueHolder;
		}

		@Override
		public SaldoSwitchValueType getSaldoSwitchValueType(TransactionType transactionType) {
			return SaldoSwitchValueType.DEFAULT;
		}

		@Override
		Stream<Tuple<LegalEntityPartnerItem, FinancialValueHolder>> getBookedCombinations(
			TimeLevel timeLevel, FinancialValueHolder financialAreaReference, Account debitAccount, Account creditAccount
		) {
			// Keeps the partner and replaces each FVH with the requested reference, so every
			// result is reported at the level that was asked for.
			return getConsolidationCombinations(timeLevel, financialAreaReference, debitAccount, creditAccount)
				.map(t -> new TransientTuple<>(t.getA(), financialAreaReference));
		}

		// Groups recurse into their value children and organisation element references into their
		// target. Only profit centers yield position combinations; any other FVH type gives an
		// empty stream.
		private Stream<Tuple<LegalEntityPartnerItem, FinancialValueHolder>> getConsolidationCombinations(
			TimeLevel timeLevel, FinancialValueHolder financialAreaReference, Account debitAccount, Account creditAccount
		) {
			Stream<Tuple<LegalEntityPartnerItem, FinancialValueHolder>> stream = Stream.empty();
			if ((financialAreaReference instanceof OrganisationGroup
				|| financialAreaReference instanceof FinancialUnitGroupReference)) {
				Iterator<? extends FinancialValueHolder> iterator = financialAreaReference.getValueChildren();
				while (iterator.hasNext()) {
					stream = Stream.concat(stream, getConsolidationCombinations(
						timeLevel, iterator.next(), debitAccount, creditAccount));
				}
			} else if (financialAreaReference instanceof OrganisationElementReference) {
				stream = Stream.concat(stream, getConsolidationCombinations(
					timeLevel,
					((OrganisationElementReference) financialAreaReference).getTarget(),
					debitAccount,
					creditAccount));
			} else if (financialAreaReference instanceof ProfitCenter) {
				// The stream is still empty here, so the result replaces it directly.
				stream = Stream.concat(
					getPositionCombinations(debitAccount.getParentPosition(), financialAreaReference, timeLevel),
					getPositionCombinations(creditAccount.getParentPosition(), financialAreaReference, timeLevel));
			}
			return stream;
		}
	};

	/**
	 * partnerItem may be null, meaning no partner restriction.
	 */
	abstract boolean isApplicable(FinancialPosition creditPosition, FinancialPosition debitPosition,
		ValuationLevel valuationLevel, DisplayCurrency displayCurrency, @Nullable LegalEntityPartnerItem partnerItem,
		TimeLevel timeLevel, FinancialValueHolder financialAreaReference);

	abstract Stream<Tuple<LegalEntityPartnerItem, FinancialValueHolder>> getBookedCombinations(
		TimeLevel timeLevel, FinancialValueHolder financialAreaReference, Account debitAccount, Account creditAccount
	);

	/**
	 * Combinations booked on any account of the position for the given time level and FVH.
	 */
	Stream<Tuple<LegalEntityPartnerItem, FinancialValueHolder>> getPositionCombinations(
		FinancialPosition position, FinancialValueHolder financialAreaReference, TimeLevel timeLevel) {
		return AccountUtil.getAllAccounts(position)
			.flatMap(account -> account.getBookedPartnerAndFinancialValueHolderCombinations(timeLevel, financialAreaReference));
	}

	/**
	 * Returns the FVH to book on depending on the type of Saldo Switch.
	 * - ACCOUNT Saldo Switch: the provided <code>financialAreaReference</code>.
	 * - POSITION Saldo Switch: the provided <code>financialAreaReference</code>.
	 * - CONSOLIDATION Saldo Switch: the default profit center of the consolidation accounting area associated with
	 * the target position and <code>accountFinancialValueHolder</code>.
	 *
	 * @param saldoSwitchHandler
	 * 	the Saldo Switch Handler
	 * @param targetPosition
	 * 	the target position
	 * @param accountFinancialValueHolder
	 * 	the FVH of the account
	 * @param financialAreaReference
	 * 	the FVH for which the update takes place
	 * @return the correct FVH
	 */
	public abstract FinancialValueHolder getFinancialValueHolderForBooking(
		LedgerSaldoSwitchHandler saldoSwitchHandler, FinancialPosition targetPosition,
		FinancialValueHolder accountFinancialValueHolder, FinancialValueHolder financialAreaReference);

	/**
	 * Returns the corresponding {@link FinancialValueHolder} for the {@link SaldoSwitchProcessor} which must cache the update
	 * depending on the type of Saldo Switch.
	 * <ul>
	 * <li><strong>Account Saldo Switch</strong>: uses the FVH of the update</li>
	 * <li><strong>Position Saldo Switch</strong>: uses the FVH of the update</li>
	 * <li><strong>Consolidation Saldo Switch</strong>: uses the FVH of the processor</li>
	 * </ul>
	 *
	 * @param processorFinancialValueHolder
	 * 	the FVH of the processor to which the {@link AccountValueUpdate} will be cached
	 * @param accountValueUpdate
	 * 	the {@link AccountValueUpdate} to be cached
	 * @return the correct FVH
	 */
	public abstract FinancialValueHolder getCachingFinancialValueHolder(
		FinancialValueHolder processorFinancialValueHolder, AccountValueUpdate accountValueUpdate);

	/**
	 * Returns the {@link SaldoSwitchValueType} for the provided transaction type depending on the type of
	 * Saldo Switch.
	 *
	 * @param tt
	 * 	the {@link TransactionType}
	 * @return the {@link SaldoSwitchValueType} for the provided transaction type depending on the type of
	 *         Saldo Switch
	 */
	public abstract SaldoSwitchValueType getSaldoSwitchValueType(TransactionType tt);
}

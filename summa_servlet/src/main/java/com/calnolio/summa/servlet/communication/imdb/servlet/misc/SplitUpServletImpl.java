/*
 * Builds the split-up of one account value for a client request. The object IDs in a SplitUpKey
 * are resolved through the current IdentifiableManager and a few of them are normalized. A
 * reference position is replaced by its value holder, and a profit center by its first reference.
 * A transaction type becomes null when none is selected or when it is the non-categorized query
 * type. All of these go to a SplitUpBuilder, whose facade is returned. A lookup that finds no
 * object is reported as ServerAccessException, and a profit center without references as
 * IllegalUserActionException.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.time.Period;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.NonCategorizedQueryTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenterReference;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.splitup.SplitUpBuilder;
import com.calnolio.summa.shared.SplitUpKey;
import com.calnolio.summa.shared.communication.servlet.imdb.SplitUpServlet;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * The class has no fields, so each call works only on the key and on the model reached through
 * IdentifiableManager.current().
 */
public class SplitUpServletImpl extends AbstractIMDBServlet implements SplitUpServlet {
	/**
	 * Each OID in the key must name an object of the type it is cast to, or the cast throws
	 * ClassCastException, which is not wrapped into ServerAccessException.
	 */
	@Override
	@NotNull
	public SplitUpFacade readAccountValueSplitUp(SplitUpKey key) throws ServerAccessException {
		// These locals are final but are assigned inside the try, which compiles only because the
		// catch always throws, so each one is definitely assigned afterwards.
		final Account account;
		final FinancialValueHolder financialValueHolder;
		final TimeLevel timeLevel;
		final ValuationLevel valuationLevel;
		final TransactionCurrency transactionCurrency;
		final DisplayCurrency displayCurrency;
		final LegalEntityPartner legalEntityPartner;
		final TransactionType selectedTransactionType;
		final Period period;
		try {
			IdentifiableManager irm = IdentifiableManager.current();

			// get the account (reference accounts are resolved)
			if (irm.getIdentifiable(key.getAccountOID()) instanceof ReferencePosition) {
				// The account OID is looked up twice, once for the instanceof test and once here,
				// and the reference position's value holder must itself be an Account.
				account = (Account) ((ReferencePosition) irm.getIdentifiable(key.getAccountOID())).getValueHolder();
			} else {
				account = (Account) irm.getIdentifiable(key.getAccountOID());
			}

			// This holder may be a ProfitCenter, which is swapped for its first reference after
			// the try.
			financialValueHolder = (FinancialValueHolder) irm.getIdentifiable(key.getConsolidatableOID());
			timeLevel = (TimeLevel) irm.getIdentifiable(key.getTimeLevelOID());
			valuationLevel = (ValuationLevel) irm.getIdentifiable(key.getValuationLevelOID());
			transactionCurrency = (TransactionCurrency) irm.getIdentifiable(key.getTransactionCurrencyOID());
			displayCurrency = (DisplayCurrency) irm.getIdentifiable(key.getDisplayCurrencyOID());
			legalEntityPartner = (LegalEntityPartner) irm.getIdentifiable(key.getLegalEntityPartnerValueProviderOID());
			// A mutable temporary is needed because the final field can be assigned only once,
			// while both nested conditions may leave it unset, in which case it stays null.
			TransactionType tempTransactionType = null;
			// -9999 marks that no transaction type is selected
			if (key.getTransactionTypeOID() != -9999L) {
				// If the OID names a NonCategorizedQueryTransactionType, the result is the same
				// null as when no type is selected.
				if (!(irm.getIdentifiable(key.getTransactionTypeOID()) instanceof NonCategorizedQueryTransactionType)) {
					// the non-categorized query transaction type is not used as selection
					tempTransactionType = (TransactionType) irm.getIdentifiable(key.getTransactionTypeOID());
				}
			}
			selectedTransactionType = tempTransactionType;
			// The period comes straight from the key and needs no lookup.
			period = key.getPeriod();
		} catch (IdentifiableNotFoundException e) {
			// Only the not-found case is wrapped here, and it becomes the checked exception the
			// method declares.
			throw new ServerAccessException(e);
		}

		// replace a profit center by the first profit center referencing it
		final FinancialValueHolder final_financialValueHolder;
		if (financialValueHolder instanceof ProfitCenter) {
			List<? extends ProfitCenterReference> referencedProfitCenters = ((ProfitCenter) financialValueHolder).getReferences();

			// A null list and an empty list are treated the same, since neither gives a reference
			// to use.
			if (referencedProfitCenters == null || referencedProfitCenters.isEmpty()) {
				// The %1 placeholder in the German message is filled with the profit center's
				// name; this throw sits outside the try, so it is not wrapped.
				throw new IllegalUserActionException((Data) UIText.textDE("Es existiert keine Referenz auf die Kostenstelle '%1'!").param("%1",
					(Data) financialValueHolder.getName()).build());
			}
			// Only index 0 is used, so the list's order decides which reference wins; for example,
			// with references [A, B] the split-up is built for A.
			final_financialValueHolder = (FinancialValueHolder) referencedProfitCenters.get(0);
		} else {
			final_financialValueHolder = financialValueHolder;
		}

		// The hide-cancellation flag is passed through from the key unchanged; the builder
		// computes the whole facade from these ten arguments.
		SplitUpBuilder builder =
			new SplitUpBuilder(account, final_financialValueHolder, timeLevel, valuationLevel, transactionCurrency,
				displayCurrency, legalEntityPartner, selectedTransactionType, period, key.getHideCancellationPostings());
		return builder.getSplitUpFacade();
	}

}

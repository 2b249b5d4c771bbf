/*
 * A persistent account value that registers with PositionSaldoSwitchTotalValuesDatabase instead of
 * the general value store. The full constructor passes all key parts to AbstractPersistentValue.
 * The derived constructors copy those parts from an existing value but replace its value holder,
 * or replace both its valuation level and its value holder. Deletion and the deleted check both go
 * to the current database instance.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

public class PersistentPositionSaldoSwitchTotalValue
		extends AbstractPersistentValue implements DefaultObjectGraphMember {

	private static int VERSION = 0;

	
	/**
	 * Passes every key part to the superclass unchanged.
	 */
	protected PersistentPositionSaldoSwitchTotalValue(
			ValueHolder valueHolder, FinancialValueHolder consolidationValueHolder, TimeLevel timeLevel,
			ValuationLevel valuationLevel, DisplayCurrency displayCurrency,
			LegalEntityPartnerItem legalEntityPartnerValueProvider, TransactionType transactionType) {

		super(valueHolder, consolidationValueHolder, timeLevel, valuationLevel, displayCurrency,
				legalEntityPartnerValueProvider, transactionType);
	}

	/**
	 * Copies every key part of accountValue except the value holder. The partner is cast to
	 * LegalEntityPartnerItem, so a value whose partner is some other type throws
	 * ClassCastException.
	 */
	protected PersistentPositionSaldoSwitchTotalValue(AbstractPersistentValue accountValue,
	                                 ValueHolder valueHolder) {
		this(valueHolder,
				accountValue.getFinancialValueHolder(), accountValue.getTimeLevel(),
				accountValue.getValuationLevel(), accountValue.getDisplayCurrency(),
				(LegalEntityPartnerItem) accountValue.getLegalEntityPartner(),
				accountValue.getTransactionType());
	}

	/**
	 * The position fills the value holder slot and the group fills the valuation level slot, which
	 * compiles only because ValuationLevelGroup is a ValuationLevel. The same partner cast applies
	 * as in the previous constructor.
	 */
	protected PersistentPositionSaldoSwitchTotalValue(AbstractPersistentValue accountValue,
	                                 ValuationLevelGroup valuationLevelGroup, FinancialPosition position) {
		this(position, accountValue.getFinancialValueHolder(), accountValue.getTimeLevel(),
				valuationLevelGroup, accountValue.getDisplayCurrency(),
				(LegalEntityPartnerItem) accountValue.getLegalEntityPartner(),
				accountValue.getTransactionType());
	}

	/**
	 * Passes this instance to addValue on the current PositionSaldoSwitchTotalValuesDatabase.
	 */
	@Override
	protected void deleteFromValueDatabase() {
		PositionSaldoSwitchTotalValuesDatabase.getCurrentDatabase().addValue(this);
	}

	/**
	 * The root argument is not used; the result comes only from whether the current database
	 * reports this value as unregistered.
	 */
	@Override
	public boolean isDeleted(AbstractModelRoot root) {
		return PositionSaldoSwitchTotalValuesDatabase.getCurrentDatabase().isUnregistered(this);
	}

	/**
	 * Persistence-layer constructors that leave all state to the superclass.
	 */
	public PersistentPositionSaldoSwitchTotalValue(LogConstructorElement element) {
		super(element);
	}

	public PersistentPositionSaldoSwitchTotalValue(InstanceConstructorElement element) {
		super(element);
	}
}

/*
 * Declares the persistent contract for form business-event data: replacing referenced accounts,
 * valuation level deltas, profit centers and categories, reporting changes, checking state and
 * revalidating against form values, creating bookings through a FormBookingHandler, and exporting
 * to XML or a FormData container. Block data is exposed as a list that implementations walk for
 * the per-block operations.
 */
package com.calnolio.summa.database.model.businessevent.form;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.container.businessevent.BusinessEventState;
import com.calnolio.summa.shared.container.businessevent.formbe.FormData;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

import java.util.List;
import java.util.Set;

import ln.imdb.Persistent;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;

/**
 * Persistent data for forms.
 * 
 */
@Persistent
public interface PersistentFormData {

	/**
	 * The period implementation adds its own entries to the given set after those of its
	 * superclass.
	 */
	void fillKillingVetoerSubjects(KillingVetoableSet killingVetoerSubjects);

	void registerOnlyDeltaOrBalanceAccounts(ListenerRegistrationHelper listenerRegistrationHelper);

	void checkDeltaOrBalanceAccountMoving(AccountUtil.UserMoveAccountHelper userMoveAccountHelper);

	boolean replaceAccounts(Set accountSet, Account newAccount);

	boolean replaceValuationLevelDeltas(Set valuationLevelDeltaSet, ValuationLevelDelta newValuationLevel);

	/**
	 * The period implementation returns true when either its parameter or its block data replaced
	 * a profit center.
	 */
	boolean replaceProfitCenters(Set<ProfitCenter> fromPCs, ProfitCenter newPC);

	boolean transactionCategoryChange(Set[] identityMapForBlock, TransactionCategory[] formCategory, TransactionCategory newCategory);

	/**
	 * The period implementation visits this list for checkState, revalidate and createBookings,
	 * casting each entry to PersistentPeriodFormBlockData.
	 */
	List<PersistentFormBlockData> getBlockDataList();

	FormData generateFormData();

	void getAllMasterAccounts(Set accounts);

	ValuationLevel getBaseValuationLevel();

	ValuationLevelDelta getValuationLevel();

	TransactionCurrency getTransactionCurrency();

	/**
	 * The period implementation appends a PeriodFormParameter child to the element its superclass
	 * builds.
	 */
	LNElement getXMLElement(String name);

	boolean isCopyToActualTimeLevelAllowed();

	boolean needsAtLeastOneCostCenter();

	/**
	 * The period implementation returns the greatest block state by compareTo and stops at the
	 * first configuration error.
	 */
	BusinessEventState checkState(FormValueContext formValues);
	
	/**
	 * The period implementation returns true if any block reported an adjustment, and it still
	 * visits every block.
	 */
	boolean revalidate(FormValueContext formValues);

	void createBookings(FormBookingHandler bookingHandler, FormValueContext formValues);

	Set<Journal> getSourceJournals(Journal targetJournal);

	/**
	 * Checks if the number of decimal places are changed.
	 * 
	 * @param mapsForBlocks
	 *            identity maps per block.
	 * @param decimalsPlaces
	 *            decimal places for 'old' transaction account.
	 * @param newDecimalsPlaces
	 *            decimal places for 'new' transaction account.
	 * @return true if the number of decimal places are changed, false
	 *         otherwise.
	 */
	boolean decimalDigitsChanged(Set[] mapsForBlocks, int[] decimalsPlaces, int[] newDecimalsPlaces);

	boolean invertViewValuesChanged(Set<Account> invertViewValuesAccounts);
}

/*
 * Adapts a detail panel section model to the CreditLineInterestBEDataProvider interface, so the
 * credit line interest calculation reads its settings, target accounts, periodicities and values
 * from the form. Each provider method casts the value stored under a fixed model key, so setModel
 * must be called before them. Missing accounts or legal entity partners come back as -1. A missing
 * saldo type, interest configuration or periodicity raises IllegalStateException instead. Value
 * arrays come from the ValueManager singleton, affection states from a server call through
 * CreditLineInterestCalcServlet, and time level month ranges from DimensionAccess.
 */
package com.calnolio.summa.client.sections.journal.creditlineinterest;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.serveraccess.ValueManager;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.EmptyValueArray;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.communication.servlet.imdb.CreditLineInterestCalcServlet;
import com.calnolio.summa.shared.container.businessevent.BookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.CreditLineInterestOptions;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.calculation.CreditLineInterestBEDataProvider;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.subcontainer.InterestRateConfigurationContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelGroupTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides the data of the detail panel model to the credit line interest calculation.
 */
class CreditLineInterestDataSource implements CreditLineInterestBEDataProvider {
	
	/**
	 * Used only to show server access errors raised in getAffectionState.
	 */
	private final DetailPanelContext context;
	/**
	 * Null until setModel is called, so a provider method that reads the model fails with
	 * NullPointerException if it is called earlier.
	 */
	private DPSectionModel model;
	
	/**
	 * Returned by getConfigurationKeys as an unmodifiable set. The getters also read keys outside
	 * this set, such as valuationLevel, BusinessEventOID, bookedValues, financialArea, timeLevel,
	 * transactionCurrency and deltaInterestBookingPeriod.
	 */
	private static final Set<String> configurationKeys = Collections.unmodifiableSet(
			new HashSet<String>() {{
				add("interestRatePositiveBank");
				add("interestRateNegativeBank");
				add("interestRatePositiveGuV");
				add("interestRateNegativeGuV");
				add("accrualBank");
				add("saldoType");
				add("bankInterestBookingPeriod");
				add("baseValueHolders");
				add("monthRangeConfiguration");
				add("rateConfiguration");
				add("baseValuationLevel");
				add("profitCenter");
				add("forceCalculation");
				add("calculateGraduatedInterests");
			}});
	//====================================================================================================
	// == interface implementation
	//====================================================================================================
	
	CreditLineInterestDataSource(DetailPanelContext context) {
		this.context = context;
	}

	@Override
	public CreditLineInterestOptions.SaldoType getSaldoType() {
		CreditLineInterestOptions.SaldoType saldoType = 
			(CreditLineInterestOptions.SaldoType)model.get("saldoType");
		// Unlike the account getters, which fall back to -1, a missing saldo type is treated as a
		// broken precondition.
		if (saldoType == null) {
			throw new IllegalStateException("The saldoType you are retrieving is null. This shouldn't be the case when invoking this method.");
		}
		
		return saldoType;
	}

	@Override
	public boolean isSourceValuationLevelAffectedByBookingValuationLevel() {
		// Both nodes are cast and used without null checks, so both baseValuationLevel and
		// valuationLevel must hold a value.
		ValuationLevelTreeDataNode baseValuationLevelTreeDataNode = 
				(ValuationLevelTreeDataNode)model.get("baseValuationLevel");
		ValuationLevelTreeDataNode bookingValuationLevelTreeDataNode = 
				(ValuationLevelTreeDataNode)model.get("valuationLevel");
		
		
		// if the base valuation level is a group, the booking valuation level is affected
		// if it is contained in the group
		if (baseValuationLevelTreeDataNode.isValuationLevelGroup()) {
			return ((ValuationLevelGroupTreeDataNode)baseValuationLevelTreeDataNode).containsValuationLevel(bookingValuationLevelTreeDataNode);
		}
		
		// otherwise, the base valuation level must be equal to the booking valuation level to be affected
		else if (baseValuationLevelTreeDataNode.getObjectID() == bookingValuationLevelTreeDataNode.getObjectID()) {
			return true;
		}
		return false;
	}
	
	
	@Override
	public InterestRateConfigurationContainer getInterestConfigurationContainer() {
		InterestRateConfigurationContainer interestConfigurationContainer = 
			(InterestRateConfigurationContainer)model.get("monthRangeConfiguration");
		
		if (interestConfigurationContainer == null) {
			throw new IllegalStateException("The interestConfigurationContainer you are retrieving is null.  This shouldn't happen when invoking this method.");
		}
		return interestConfigurationContainer;
	}
	
	@Override
	public Iterator<Long> getBaseValueHoldersOIDs() {
		// The stored list is wrapped lazily: each next call maps one view to its object ID, and
		// remove deletes the view from the underlying list if that list allows it.
		final Iterator<IdentifiableView> baseValueHoldersTableDataNodeListIterator = 
			((List<IdentifiableView>)model.get("baseValueHolders")).iterator();
		
		return new Iterator<Long>() {

			@Override
			public boolean hasNext() {
				return baseValueHoldersTableDataNodeListIterator.hasNext();
			}

			@Override
			public Long next() {
				return baseValueHoldersTableDataNodeListIterator.next().getObjectID();
			}
			
			@Override
			public void remove() {
				baseValueHoldersTableDataNodeListIterator.remove();
			}};
			
	}

	@Override
	public boolean calculateGraduatedInterests() {
		// Unboxing throws NullPointerException when the key holds no value, so the form must
		// always set this flag.
		return (boolean)(Boolean)model.get("calculateGraduatedInterests");
	}

	@Override
	//=================================================================================================
	// == targets
	//=================================================================================================
	// bank interest targets
	public long getPositiveCalculationBaseBankAccountOID() {
		// -1 means no bank account is chosen for positive balances. The helper pair first checks
		// and then reads the account of interestRatePositiveBank.
		return hasBankAccount(true) ? getBankAccountOID(true) : -1L;
	}

	@Override
	public long getPositiveCalculationBaseBankLegalEntityPartnerOID() {
		BookingDataDetailContainer positiveInterestRateBankDataContainer = 
				(BookingDataDetailContainer)model.get("interestRatePositiveBank");
		
		// The container itself must be present; only the legal entity partner inside it may be
		// missing, which yields -1.
		return positiveInterestRateBankDataContainer.getLegalEntityPartnerItem() != null 
				? positiveInterestRateBankDataContainer.getLegalEntityPartnerItem().getObjectID()
				: -1L;
	}

	@Override
	public long getNegativeCalculationBaseBankAccountOID() {
		// Same as the positive case, but reads interestRateNegativeBank.
		return hasBankAccount(false) ? getBankAccountOID(false) : -1L;
	}

	@Override
	public long getNegativeCalculationBaseBankLegalEntityPartnerOID() {
		BookingDataDetailContainer negativeInterestRateBankDataContainer = 
			(BookingDataDetailContainer)model.get("interestRateNegativeBank");
		
		return negativeInterestRateBankDataContainer.getLegalEntityPartnerItem() != null 
				? negativeInterestRateBankDataContainer.getLegalEntityPartnerItem().getObjectID()
				: -1L;
	}
	
	//----------------------------------------------------------------------------------------------------
	// delta interest targets
	@Override
	public long getPositiveCalculationBaseDeltaAccountOID() {
		// The GuV containers hold the delta interest targets; -1 is returned when no account is
		// set.
		return hasDeltaAccount(true) ? getDeltaAccountOID(true) : -1L;
	}

	@Override
	public long getPositiveCalculationBaseDeltaLegalEntityPartnerOID() {
		BookingDataDetailContainer positiveInterestRateGuVDataContainer = 
			(BookingDataDetailContainer)model.get("interestRatePositiveGuV");
		
		return positiveInterestRateGuVDataContainer.getLegalEntityPartnerItem() != null 
			? positiveInterestRateGuVDataContainer.getLegalEntityPartnerItem().getObjectID()
			: -1L;
	}

	@Override
	public long getNegativeCalculationBaseDeltaAccountOID() {
		return hasDeltaAccount(false) ? getDeltaAccountOID(false) : -1L;
	}

	@Override
	public long getNegativeCalculationBaseDeltaLegalEntityPartnerOID() {
		BookingDataDetailContainer negativeInterestRateGuVDataContainer = 
			(BookingDataDetailContainer)model.get("interestRateNegativeGuV");
		
		return negativeInterestRateGuVDataContainer.getLegalEntityPartnerItem() != null 
			? negativeInterestRateGuVDataContainer.getLegalEntityPartnerItem().getObjectID()
			: -1L;
	}

	

	/*-----------------------------------------------------------------------------------------------------
		accrual bank data
	-------------------------------------------------------------------------------------------------------*/
	@Override	
	public long getAccrualBankAccountOID() {
		BookingDataDetailContainer accrualDataContainer = 
			(BookingDataDetailContainer)model.get("accrualBank");
		
		// The int literal -1 widens to long, giving the same sentinel as the other getters.
		return accrualDataContainer.getAccount() != null ? accrualDataContainer.getAccount().getObjectID() : -1;
	}

	@Override
	public long getAccrualBankLegalEntityPartnerOID() {
		BookingDataDetailContainer accrualDataContainer = 
			(BookingDataDetailContainer)model.get("accrualBank");
		
		return accrualDataContainer.getLegalEntityPartnerItem() != null ?
				accrualDataContainer.getLegalEntityPartnerItem().getObjectID() : -1L;
	}
	
	//====================================================================================================
	// booked values and balance
	//====================================================================================================
	
	@Override
	public Map<Month, Long> getBookedValues(long valueHolderOID) {
		Long bookingNoteOID = (Long)model.get("BusinessEventOID");
		// With no BusinessEventOID in the model, or with a negative value holder OID, nothing is
		// looked up and an empty immutable map is returned.
		if (bookingNoteOID == null || valueHolderOID < 0) {
			return Collections.emptyMap();
		}

		@SuppressWarnings("unchecked")
		Map<Long, Map<Month, Long>> allBookedValues = (Map<Long, Map<Month, Long>>)model.get("bookedValues");
		// Once a business event OID exists, bookedValues must be present. A value holder missing
		// from it yields an empty map rather than null.
		if (!allBookedValues.containsKey(valueHolderOID)) {
			return Collections.emptyMap();
		}
		
		// Returns the stored map itself, so a caller's changes reach the model's data.
		return allBookedValues.get(valueHolderOID);
	}
	
	
	/**
	 * Retrieves the value array of the given value holder from the value manager.
	 */
	@Override
	public ValueArray getValueArray(long valueHolderOID) {
		// consolidatable
		ConsolidatableElementTreeDataNode profitCenter = (ConsolidatableElementTreeDataNode)model.get("profitCenter");
		// A selected profit center takes precedence. Otherwise the financial area must be set,
		// because it is dereferenced without a check. Example: with no profit center and a
		// financial area whose ID is 7, the consolidatable OID is 7.
		long consolidatableOID = (profitCenter != null) ? 
				profitCenter.getObjectID() : ((ConsolidatableElementTreeDataNode)model.get("financialArea")).getObjectID();
		// time level OID
		TimeLevelTreeDataNode timeLevelTreeDataNode = 
				(TimeLevelTreeDataNode)model.get("timeLevel");
		long timeLevelOID = timeLevelTreeDataNode.getObjectID();
		
		// tx & display currency OID
		DisplayCurrencyTreeDataNode displayCurrency = CurrencyClientUtil.findCorrespondingDisplayCurrency((TransactionCurrencyTreeDataNode)model.get("transactionCurrency"));
		long transactionCurrencyOID = 1355L;
		// The display currency is derived from the model's transaction currency via
		// CurrencyClientUtil and is dereferenced without a null check.
		long displayCurrencyOID = displayCurrency.getObjectID();
		
		// valuation level
		long valuationLevelOID = ((ValuationLevelTreeDataNode)model.get("baseValuationLevel")).getObjectID(); 
		
		// The holder collects every dimension of the key before AccountValueKey.create builds it.
		AccountValueKey.ParameterHolder ph = new AccountValueKey.ParameterHolder();
		ph.setConsolidatableOID(consolidatableOID);
		ph.setTimeLevelOID(timeLevelOID);
		ph.setValuationLevelOID(valuationLevelOID);
		ph.setTransactionCurrencyOID(transactionCurrencyOID);
		ph.setDisplayCurrencyOID(displayCurrencyOID);
		ph.setLegalEntityPartnerValueProviderOID(4203L);
		ph.setTransactionTypeOIDs(new long[] {-9999L});
		ph.setValueHolderOID(valueHolderOID);
		
		
		AccountValueKey key = AccountValueKey.create(ph);
		
		ValueManager valueManager = ValueManager.getInstance();
		
		ValueArray valueArray = valueManager.getValue(key);
		// Callers never receive null: a missing value array is replaced by the shared empty
		// instance.
		return (valueArray != null) ? valueArray : EmptyValueArray.instance;
	}
	
	
	
	@Override
	public CreditLineInterestBEDataProvider.AffectionState getAffectionState(long valueHolderOID) {
		// Only positive OIDs trigger a server call. Zero or negative ones are reported as not
		// affected without reading the model.
		if (valueHolderOID > 0) {
			List<IdentifiableView> baseValueHolders = 
				(List<IdentifiableView>) model.get("baseValueHolders");
			try {
				return ((CreditLineInterestCalcServlet)(ServletAccess.get(CreditLineInterestCalcServlet.class))).
					readAffectionState(baseValueHolders, valueHolderOID);
			} catch (ServerAccessException e) {
				// The error is shown in the panel context and then rethrown wrapped in
				// RuntimeException, so the calculation stops instead of continuing without a
				// state.
				ServerAccessUIUtil.showErrorMessage(context, e);
				throw new RuntimeException(e);
			}
		}
		return CreditLineInterestBEDataProvider.AffectionState.NON_AFFECTS;
	}
	//====================================================================================================
	// periodicities
	//====================================================================================================
	
	@Override
	public CreditLineInterestOptions.BankBookingPeriodicity getBankBookingPeriodicity() {
		CreditLineInterestOptions.BankBookingPeriodicity interestNoteTime = 
				(CreditLineInterestOptions.BankBookingPeriodicity)model.get("bankInterestBookingPeriod");
		// A missing bank periodicity is treated as a broken precondition rather than given a
		// default.
		if (interestNoteTime == null) {
			throw new IllegalStateException("snh: The InterestNoteTime you are retrieving is null.");
		}
		
		return interestNoteTime;
	}
	
	@Override
	public CreditLineInterestOptions.DeltaBookingPeriodicity getDeltaBookingPeriodicity() {
		CreditLineInterestOptions.DeltaBookingPeriodicity interestNoteTime = 
				(CreditLineInterestOptions.DeltaBookingPeriodicity)model.get("deltaInterestBookingPeriod");
		if (interestNoteTime == null) {
			throw new IllegalStateException("snh: The InterestNoteTime you are retrieving is null.");
		}
		
		return interestNoteTime;
	}
	
	
	//====================================================================================================
	// time level
	//====================================================================================================
	

	@Override
	public MonthRange getTimeLevelMonthRange() {
		TimeLevelTreeDataNode timeLevel = (TimeLevelTreeDataNode)model.get("timeLevel");
		// The month range comes from the time level looked up by ID in DimensionAccess, not from
		// the model's node itself.
		return DimensionAccess.getInstance().getTimeLevel(timeLevel.getObjectID()).getTimeLevelMonthRange();
	}
	
	
	
	
	//====================================================================================================
	// helper methods
	//====================================================================================================
	
	Set<String> getConfigurationKeys() {
		return configurationKeys;
	}
	
	void setModel(DPSectionModel model) {
		// A null model is rejected at once, so the failure shows up here rather than in a later
		// getter.
		if (model == null) {
			throw new IllegalStateException("The model is null. This should not happen when calling this method");
		}
		this.model = model;
	}
	
	/**
	 * Callers check hasBankAccount first, because getAccount is dereferenced here without a null
	 * check.
	 */
	private long getBankAccountOID(boolean isPositiveCalculation) {
		return isPositiveCalculation 
			? ((BookingDataDetailContainer)model.get("interestRatePositiveBank")).getAccount().getObjectID()
			: ((BookingDataDetailContainer)model.get("interestRateNegativeBank")).getAccount().getObjectID();
	}

	/**
	 * Callers check hasDeltaAccount first, because the account is dereferenced without a null
	 * check.
	 */
	private long getDeltaAccountOID(boolean isPositiveCalculation) {
		return isPositiveCalculation
			? ((BookingDataDetailContainer)model.get("interestRatePositiveGuV")).getAccount().getObjectID()
			: ((BookingDataDetailContainer)model.get("interestRateNegativeGuV")).getAccount().getObjectID();
	}
	
	/**
	 * Both this helper and hasDeltaAccount need the container under the key to exist; only the
	 * account inside it may be null.
	 */
	private boolean hasBankAccount(boolean isPositiveCalculation) {
		return isPositiveCalculation
			? ((BookingDataDetailContainer)model.get("interestRatePositiveBank")).getAccount() != null
			: ((BookingDataDetailContainer)model.get("interestRateNegativeBank")).getAccount() != null;
		
	}
	
	private boolean hasDeltaAccount(boolean isPositiveCalculation) {
		AccountTreeDataNode deltaAccount = isPositiveCalculation
		? ((BookingDataDetailContainer)model.get("interestRatePositiveGuV")).getAccount()
		: ((BookingDataDetailContainer)model.get("interestRateNegativeGuV")).getAccount();

		return (deltaAccount != null);
	}
	
}

/*
 * Carries the settings of one IC profit elimination in stocks business event. These are the
 * valuation levels, profit center, transaction currency, periods, a list of relation containers,
 * booking-detail containers for material costs, deferred taxes and two regroup pairs, and a config
 * node. Three flags switch the deferred-tax and regroup bookings on, and the matching is...Valid
 * methods check that each group that is switched on has every container and account set. State
 * moves in three ways: fillPanelDataMap writes it to a map under string keys, doUpdateBy reads it
 * back under the same keys, and updateByContainer copies it from another instance. Operations on
 * the relations as a whole are forwarded to every relation container.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.LegalConsolidationConfigTreeDataNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_util.IteratorUtil;

public final class ICProfitEliminationInStocksBEDataContainer extends BusinessEventDataContainer {

	private IdentifiableView baseValuationLevel;
	private IdentifiableView targetValuationLevel;
	private IdentifiableView profitCenter;
	private TransactionCurrencyTreeDataNode transactionCurrency;
	private Period[] periods;
	/**
	 * Holds relation objects by reference: updateByContainer and doUpdateBy put the source's own
	 * objects in here, not copies.
	 */
	private final List<ConsolidationBERelationContainer> relationContainers = new ArrayList<ConsolidationBERelationContainer>();

	private ExtendedBookingDataDetailContainer profitAdditionsMaterialCosts;

	private boolean useDeferredTaxes;
	private ExtendedBookingDataDetailContainer deferredTaxesBalanceOrDebit;
	private ExtendedBookingDataDetailContainer deferredTaxesBalanceCredit;
	private ExtendedBookingDataDetailContainer deferredTaxesDelta;

	private boolean useRegroupGuV;
	private ExtendedBookingDataDetailContainer regroupGuVDebit;
	private ExtendedBookingDataDetailContainer regroupGuVCredit;

	private boolean useRegroupBalance;
	private ExtendedBookingDataDetailContainer regroupBalanceDebit;
	private ExtendedBookingDataDetailContainer regroupBalanceCredit;

	private LegalConsolidationConfigTreeDataNode config;

	/**
	 * Starts as false, but doUpdateBy overwrites it from the map and updateByContainer copies it
	 * from the source.
	 */
	private boolean useBookingLogicUntil80 = false;

	@Override
	public BusinessEventType getBusinessEventType() {
		return BusinessEventType.IC_PROFIT_ELIMINATION_IN_STOCK_BE;
	}

	@Override
	public boolean validate(final UIContext context) {
		// Always accepts; the is...Valid checks further down are not called from here.
		return true;
	}

	/**
	 * TimeLevel passed is the month
	 */
	public void setTimeLevel(IdentifiableView month) {
		// Passes the current financial area and name back in, so only the time level given as
		// month changes.
		super.setBasicData(month, getFinancialAreaIdentifiable(), getName());
	}

	/**
	 * A fixed main type, which fillPanelDataMap also writes under the consolidationMainType key.
	 */
	public ConsolidationMainType getConsolidationMainType() {
		return ConsolidationMainType.IC_PROFIT_ELIMINATION;
	}

	public IdentifiableView getBaseValuationLevel() {
		return baseValuationLevel;
	}

	public void setBaseValuationLevel(IdentifiableView baseValuationLevel) {
		this.baseValuationLevel = baseValuationLevel;
	}

	public IdentifiableView getTargetValuationLevel() {
		return targetValuationLevel;
	}

	public void setTargetValuationLevel(IdentifiableView targetValuationLevel) {
		this.targetValuationLevel = targetValuationLevel;
	}

	public IdentifiableView getProfitCenter() {
		return profitCenter;
	}

	public void setProfitCenter(IdentifiableView profitCenter) {
		this.profitCenter = profitCenter;
	}

	public boolean useBookingLogicUntil80() {
		return useBookingLogicUntil80;
	}

	public void setUseBookingLogicUntil80(boolean use) {
		this.useBookingLogicUntil80 = use;
	}

	public LegalConsolidationConfigTreeDataNode getConfig() {
		return config;
	}

	public void setConfig(LegalConsolidationConfigTreeDataNode config) {
		this.config = config;
	}

	/**
	 * Returns the iterator of the live list, so calling remove() on it removes relations from this
	 * container.
	 */
	public Iterator<ConsolidationBERelationContainer> getRelationsIterator() {
		return relationContainers.iterator();
	}

	public void addRelation(ConsolidationBERelationContainer relationsContainer) {
		relationContainers.add(relationsContainer);
	}

	public TransactionCurrencyTreeDataNode getTransactionCurrency() {
		return transactionCurrency;
	}

	public void setTransactionCurrency(TransactionCurrencyTreeDataNode transactionCurrency) {
		this.transactionCurrency = transactionCurrency;
	}

	public void clearRelations() {
		relationContainers.clear();
	}

	public void clearAllValues() {
		for (ConsolidationBERelationContainer r : relationContainers) {
			r.clearAllValues();
		}
	}

	/**
	 * Copies every field except the periods, which stay as they are. Relations are added one by
	 * one into this container's own list, so the two containers share relation objects but not the
	 * list itself.
	 */
	public void updateByContainer(ICProfitEliminationInStocksBEDataContainer container) {
		setBaseValuationLevel(container.getBaseValuationLevel());
		setTargetValuationLevel(container.getTargetValuationLevel());
		setProfitCenter(container.getProfitCenter());
		setTransactionCurrency(container.getTransactionCurrency());
		setUseBookingLogicUntil80(container.useBookingLogicUntil80());
		this.relationContainers.clear();
		Iterator<ConsolidationBERelationContainer> iterator = container.getRelationsIterator();
		while (iterator.hasNext()) {
			ConsolidationBERelationContainer relation = iterator.next();
			this.relationContainers.add(relation);
		}

		setProfitAdditionsMaterialCosts(container.getProfitAdditionsMaterialCosts());

		setUseDeferredTaxes(container.isUseDeferredTaxes());
		setDeferredTaxesBalanceOrDebit(container.getDeferredTaxesBalanceOrDebit());
		setDeferredTaxesBalanceCredit(container.getDeferredTaxesBalanceCredit());
		setDeferredTaxesDelta(container.getDeferredTaxesDelta());

		setUseRegroupGuV(container.isUseRegroupGuV());
		setRegroupGuVDebit(container.getRegroupGuVDebit());
		setRegroupGuVCredit(container.getRegroupGuVCredit());

		setUseRegroupBalance(container.isUseRegroupBalance());
		setRegroupBalanceDebit(container.getRegroupBalanceDebit());
		setRegroupBalanceCredit(container.getRegroupBalanceCredit());

		setConfig(container.getConfig());
	}

	public void setPeriods(Period[] periods) {
		// Keeps a copy, so later changes to the caller's array do not show here; a null argument
		// makes Arrays.copyOf throw NullPointerException.
		this.periods = Arrays.copyOf(periods, periods.length);
	}

	public Period[] getPeriods() {
		// Returns the stored array itself, so changes the caller makes to it change this
		// container's periods.
		return periods;
	}

	/**
	 * Copies timeLevels into the periods first, then has each relation fit its entries to the same
	 * range.
	 */
	public void fitToMonthRange(Period[] timeLevels) {
		this.periods = Arrays.copyOf(timeLevels, timeLevels.length);
		for (ConsolidationBERelationContainer r : relationContainers) {
			r.fitToTimeLevelMonthRange(timeLevels);
		}
	}

	public ExtendedBookingDataDetailContainer getProfitAdditionsMaterialCosts() {
		return profitAdditionsMaterialCosts;
	}

	public void setProfitAdditionsMaterialCosts(ExtendedBookingDataDetailContainer profitAdditionsMaterialCosts) {
		this.profitAdditionsMaterialCosts = profitAdditionsMaterialCosts;
	}

	public boolean isUseDeferredTaxes() {
		return useDeferredTaxes;
	}

	public void setUseDeferredTaxes(boolean use) {
		this.useDeferredTaxes = use;
	}

	/**
	 * True when deferred taxes are switched off. Otherwise the balance-or-debit, balance-credit
	 * and delta containers, and each one's account, must all be non-null.
	 */
	public boolean isDeferredTaxesValid() {
		return !isUseDeferredTaxes()
				|| (getDeferredTaxesBalanceOrDebit() != null
						&& getDeferredTaxesBalanceOrDebit().getAccount() != null
						&& getDeferredTaxesBalanceCredit() != null
						&& getDeferredTaxesBalanceCredit().getAccount() != null
						&& getDeferredTaxesDelta() != null && getDeferredTaxesDelta().getAccount() != null);
	}

	public void setDeferredTaxesDelta(ExtendedBookingDataDetailContainer deferredTaxesDelta) {
		this.deferredTaxesDelta = deferredTaxesDelta;
	}

	public ExtendedBookingDataDetailContainer getDeferredTaxesDelta() {
		return deferredTaxesDelta;
	}

	public ExtendedBookingDataDetailContainer getDeferredTaxesBalanceOrDebit() {
		return deferredTaxesBalanceOrDebit;
	}

	public void setDeferredTaxesBalanceOrDebit(ExtendedBookingDataDetailContainer deferredTaxesBalanceOrDebit) {
		this.deferredTaxesBalanceOrDebit = deferredTaxesBalanceOrDebit;
	}

	public ExtendedBookingDataDetailContainer getDeferredTaxesBalanceCredit() {
		return deferredTaxesBalanceCredit;
	}

	public void setDeferredTaxesBalanceCredit(ExtendedBookingDataDetailContainer deferredTaxesBalanceCredit) {
		this.deferredTaxesBalanceCredit = deferredTaxesBalanceCredit;
	}

	public boolean isUseRegroupGuV() {
		return useRegroupGuV;
	}

	public void setUseRegroupGuV(boolean use) {
		this.useRegroupGuV = use;
	}

	/**
	 * True when the GuV regrouping is off; otherwise both the debit and credit containers, and
	 * their accounts, must be set.
	 */
	public boolean isRegroupGuVValid() {
		return !isUseRegroupGuV() || (getRegroupGuVDebit() != null && getRegroupGuVDebit().getAccount() != null
				&& getRegroupGuVCredit() != null && getRegroupGuVCredit().getAccount() != null);
	}

	public ExtendedBookingDataDetailContainer getRegroupGuVDebit() {
		return regroupGuVDebit;
	}

	public void setRegroupGuVDebit(ExtendedBookingDataDetailContainer regroupGuVDebit) {
		this.regroupGuVDebit = regroupGuVDebit;
	}

	public ExtendedBookingDataDetailContainer getRegroupGuVCredit() {
		return regroupGuVCredit;
	}

	public void setRegroupGuVCredit(ExtendedBookingDataDetailContainer regroupGuVCredit) {
		this.regroupGuVCredit = regroupGuVCredit;
	}

	public boolean isUseRegroupBalance() {
		return useRegroupBalance;
	}

	public void setUseRegroupBalance(boolean use) {
		this.useRegroupBalance = use;
	}

	/**
	 * The same rule as the GuV check, applied to the balance regrouping pair.
	 */
	public boolean isRegroupBalanceValid() {
		return !isUseRegroupBalance()
				|| (getRegroupBalanceDebit() != null && getRegroupBalanceDebit().getAccount() != null
						&& getRegroupBalanceCredit() != null && getRegroupBalanceCredit().getAccount() != null);
	}

	public ExtendedBookingDataDetailContainer getRegroupBalanceDebit() {
		return regroupBalanceDebit;
	}

	public void setRegroupBalanceDebit(ExtendedBookingDataDetailContainer regroupBalanceDebit) {
		this.regroupBalanceDebit = regroupBalanceDebit;
	}

	public ExtendedBookingDataDetailContainer getRegroupBalanceCredit() {
		return regroupBalanceCredit;
	}

	public void setRegroupBalanceCredit(ExtendedBookingDataDetailContainer regroupBalanceCredit) {
		this.regroupBalanceCredit = regroupBalanceCredit;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void doUpdateBy(Map dataMap) {
		baseValuationLevel = (IdentifiableView) dataMap.get("baseValuationLevel");
		targetValuationLevel = (IdentifiableView) dataMap.get("valuationLevel");
		profitCenter = (IdentifiableView) dataMap.get("profitCenter");
		transactionCurrency = (TransactionCurrencyTreeDataNode) dataMap.get("transactionCurrency");
		periods = (Period[]) dataMap.get("periods");

		useBookingLogicUntil80 = (Boolean) dataMap.get("useBookingLogicUntil80");

		relationContainers.clear();
		// The list is cleared before addAll, so a null relationsList throws NullPointerException
		// with the relations already emptied.
		relationContainers.addAll((List<ConsolidationBERelationContainer>) dataMap.get("relationsList"));

		profitAdditionsMaterialCosts = (ExtendedBookingDataDetailContainer) dataMap.get("profitAdditionsMaterialCosts");

		useDeferredTaxes = (Boolean) dataMap.get("useDeferredTaxes");
		deferredTaxesBalanceOrDebit = (ExtendedBookingDataDetailContainer) dataMap.get("deferredTaxesBalanceOrDebit");
		deferredTaxesBalanceCredit = (ExtendedBookingDataDetailContainer) dataMap.get("deferredTaxesBalanceCredit");
		deferredTaxesDelta = (ExtendedBookingDataDetailContainer) dataMap.get("deferredTaxesDelta");

		useRegroupGuV = (Boolean) dataMap.get("useRegroupGuV");
		regroupGuVDebit = (ExtendedBookingDataDetailContainer) dataMap.get("regroupGuVDebit");
		regroupGuVCredit = (ExtendedBookingDataDetailContainer) dataMap.get("regroupGuVCredit");

		useRegroupBalance = (Boolean) dataMap.get("useRegroupBalance");
		regroupBalanceDebit = (ExtendedBookingDataDetailContainer) dataMap.get("regroupBalanceDebit");
		regroupBalanceCredit = (ExtendedBookingDataDetailContainer) dataMap.get("regroupBalanceCredit");

		config = (LegalConsolidationConfigTreeDataNode) dataMap.get("config");

	}

	@Override
	protected void fillPanelDataMap(Map<String, Object> dataMap) {
		dataMap.put("useBookingLogicUntil80", useBookingLogicUntil80);
		dataMap.put("consolidationMainType", getConsolidationMainType());
		dataMap.put("consolidateEveryMonth", true);
		dataMap.put("baseValuationLevel", baseValuationLevel);
		dataMap.put("valuationLevel", targetValuationLevel);
		dataMap.put("profitCenter", profitCenter);
		dataMap.put("transactionCurrency", transactionCurrency);
		dataMap.put("periods", periods);
		// The relations go in as a new ArrayList filled from the relations iterator, so the map
		// holds the same relation objects but not this container's list.
		dataMap.put("relationsList", IteratorUtil.buildList(getRelationsIterator(), new ArrayList<ConsolidationBERelationContainer>()));

		dataMap.put("useDeferredTaxes", useDeferredTaxes);
		dataMap.put("deferredTaxesBalanceOrDebit", deferredTaxesBalanceOrDebit);
		dataMap.put("deferredTaxesBalanceCredit", deferredTaxesBalanceCredit);
		dataMap.put("deferredTaxesDelta", deferredTaxesDelta);

		dataMap.put("profitAdditionsMaterialCosts", profitAdditionsMaterialCosts);

		dataMap.put("useRegroupGuV", useRegroupGuV);
		dataMap.put("regroupGuVDebit", regroupGuVDebit);
		dataMap.put("regroupGuVCredit", regroupGuVCredit);

		dataMap.put("useRegroupBalance", useRegroupBalance);
		dataMap.put("regroupBalanceDebit", regroupBalanceDebit);
		dataMap.put("regroupBalanceCredit", regroupBalanceCredit);

		// The config node is put in by reference, so whoever reads the map works on the same node
		// as this container.
		dataMap.put("config", config);
	}

}

/*
 * Holds the user's settings for a balance list report: the consolidatables, the period, the time
 * and valuation levels, a booked-accounts-only flag, a separate-list flag and a display currency
 * per consolidatable. It names its server-side creator and client-side settings dialog generator
 * by class name. Through StandardReportContainer it is Serializable.
 */
package com.calnolio.summa.shared.container.excel.standardreporting;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Period;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class BalanceListReportContainer implements StandardReportContainer {
	/**
	 * There is no setter for this set. Callers fill it through the set that the getter returns.
	 */
	private Set<IdentifiableView> consolidatableSet = new HashSet<>();
	private Period reportPeriod;
	private IdentifiableView timeLevel;
	private IdentifiableView valuationLevel;
	private boolean bookedAccountsOnly = false;
	/**
	 * Keyed by the consolidatable OID, with the chosen display currency OID as the value.
	 */
	private Map<Long, Long> displayCurrencyOIDsByConsolidatable = new HashMap<>();
	private boolean separateAccountList;


	public BalanceListReportContainer() {
	}

	/**
	 * These are returned as fully qualified name strings, so this shared type has no compile-time
	 * reference to the server or client classes.
	 */
	@Override
	public String getCreatorServerClassName() {
		return "com.calnolio.summa.database.model.excel.standardreporting.BalanceListReportCreator";
	}

	@Override
	public String getStandardReportSettingsDialogGeneratorClassName() {
		return "com.calnolio.summa.client.sections.excel.standardreporting.BalanceListReportSettingsDialogGenerator";
	}

	@NotNull
	@Override
	public UIText getName() {
		return UIText.DE("Summen- und Saldenliste");
	}

	public Set<IdentifiableView> getConsolidatableSet() {
		return consolidatableSet;
	}

	public Period getReportPeriod() {
		return reportPeriod;
	}

	public void setReportPeriod(Period reportPeriod) {
		this.reportPeriod = reportPeriod;
	}

	public IdentifiableView getTimeLevel() {
		return timeLevel;
	}

	public void setTimeLevel(IdentifiableView timeLevel) {
		this.timeLevel = timeLevel;
	}

	public IdentifiableView getValuationLevel() {
		return valuationLevel;
	}

	public void setValuationLevel(IdentifiableView valuationLevel) {
		this.valuationLevel = valuationLevel;
	}

	public boolean isBookedAccountsOnly() {
		return bookedAccountsOnly;
	}

	public void setBookedAccountsOnly(boolean bookedAccountsOnly) {
		this.bookedAccountsOnly = bookedAccountsOnly;
	}

	/**
	 * Returns null for a consolidatable whose currency was never set.
	 */
	public Long getDisplayCurrencyOIDForConsolidatable(long consolidatableOID) {
		return displayCurrencyOIDsByConsolidatable.get(consolidatableOID);
	}

	/**
	 * The currency comes first and the consolidatable second. Setting the same consolidatable
	 * again replaces its earlier currency.
	 */
	public void setDisplayCurrencyOIDForConsolidatable(long currencyOID, long consolidatableOID) {
		displayCurrencyOIDsByConsolidatable.put(consolidatableOID, currencyOID);
	}

	public boolean isSeparateAccountList() {
		return separateAccountList;
	}

	public void setSeparateAccountList(boolean separateAccountList) {
		this.separateAccountList = separateAccountList;
	}

}

/*
 * Holds one historical rate business event with resolved model objects instead of the views the
 * client sends. There are two ways to build one. The first constructor takes the ID, name, time
 * level and financial area, and the setters and addDetail fill in the rest, as IssuesUpdateHelper
 * does. The second resolves every view of a HistoricalRateBEDataContainer through
 * IdentifiableManager. Rates are kept per display currency in insertion order, and rows are kept
 * in a list in insertion order. Only the object ID and the period are non-transient here, and they
 * are also the only values the panel data map carries (the period only).
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.fi.fi_currency2.gui.HistoricalRateBEDataContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import com.calnolio.lisa.ui.UIContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The content of a historical rate translation with model objects instead of identifiable views:
 * period, valuation level, transaction currency, one rate per display currency and the rows.
 */
public class HistoricalRateBEDataHolder extends com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer {

	private static final long serialVersionUID = 1L;

	/** A row of the translation. */
	public static class Detail extends HistoricalRateDetailDataHolder {

		public Detail(@Nullable BookableAccount account, @Nullable LegalEntityPartnerItem legalEntityPartnerItem,
				@Nullable TransactionType transactionType, @Nullable ProfitCenter profitCenter, @Nullable FormattedNumber value) {
			super(account, legalEntityPartnerItem, transactionType, profitCenter, value);
		}
	}

	/**
	 * Final, so a holder keeps the ID it was built with. IssuesUpdateHelper passes temporary
	 * negative ones.
	 */
	private final long historicalRateBEOID;
	/**
	 * This and the other model references are transient, so Java serialization of the holder does
	 * not carry them.
	 */
	private transient TimeLevel timeLevel;
	private transient FinancialArea financialArea;
	private Month period;
	private transient ValuationLevelDelta valuationLevelDelta;
	private transient TransactionCurrency transactionCurrency;
	/**
	 * A LinkedHashMap keeps display currencies in the order they were first put. Putting the same
	 * currency again replaces its rate but keeps its position.
	 */
	private final transient Map<DisplayCurrency, Double> rates = new LinkedHashMap<>();
	private final transient List<Detail> details = new ArrayList<>();
	/**
	 * Starts as the immutable empty set, so adding to it before setEmptyDetails replaces it throws
	 * UnsupportedOperationException.
	 */
	private transient Set<Detail> emptyDetails = Collections.emptySet();

	/**
	 * The name goes through the superclass setter. Period, valuation level and transaction
	 * currency stay null until set.
	 */
	public HistoricalRateBEDataHolder(long historicalRateBEOID, @NotNull Name name, @Nullable TimeLevel timeLevel,
			@Nullable FinancialArea financialArea) {
		this.historicalRateBEOID = historicalRateBEOID;
		this.timeLevel = timeLevel;
		this.financialArea = financialArea;
		setName(name);
	}

	/** Resolves the views of a container sent by the client. */
	public HistoricalRateBEDataHolder(@NotNull HistoricalRateBEDataContainer container) {
		// A view whose object no longer exists resolves to null here instead of failing.
		this(container.getHistoricalRateBEOID(), container.getName(), resolve(container.getTimeLevel()),
				resolve(container.getFinancialAreaIdentifiable()));
		period = container.getPeriod();
		valuationLevelDelta = resolve(container.getValuationLevelDelta());
		transactionCurrency = resolve(container.getTransactionCurrency());
		// Unlike the other views, display currencies are looked up strictly: an unknown object ID
		// throws a runtime exception rather than being skipped. Rates keep the iteration order of
		// the container's map.
		for (Map.Entry<Long, Double> rate : container.getDisplayCurrencyOIDToRateMap().entrySet()) {
			rates.put(IdentifiableManager.current().getIdentifiableThrowRuntimeException(rate.getKey()), rate.getValue());
		}
		// Rows are added in the container's order, each with its views resolved the same lenient
		// way.
		for (HistoricalRateBEDataContainer.Detail detail : container.getDetailList()) {
			details.add(new Detail(resolve(detail.getAccount()), resolve(detail.getLegalEntityPartnerItem()), resolve(detail.getTransactionType()),
					resolve(detail.getProfitCenter()), detail.getValue()));
		}
	}

	/**
	 * A null view gives null, and so does a view whose object ID is unknown (the Optional falls
	 * back to null). The unchecked cast to T takes effect at the caller, so an object of the wrong
	 * type fails there with a ClassCastException.
	 */
	@Nullable
	@SuppressWarnings("unchecked")
	private static <T> T resolve(@Nullable IdentifiableView view) {
		if (view == null) {
			return null;
		}
		return (T) IdentifiableManager.current().<Identifiable>getIdentifiableOptional(view.getObjectID()).orElse(null);
	}

	/** The object ID of the business event; negative for one not stored yet. */
	public long getHistoricalRateBEOID() {
		return historicalRateBEOID;
	}

	@Nullable
	public TimeLevel getTimeLevelObject() {
		return timeLevel;
	}

	@Nullable
	public FinancialArea getFinancialArea() {
		return financialArea;
	}

	@Nullable
	public Month getPeriod() {
		return period;
	}

	public void setPeriod(@Nullable Month period) {
		this.period = period;
	}

	@Nullable
	public ValuationLevelDelta getValuationLevelDelta() {
		return valuationLevelDelta;
	}

	public void setValuationLevelDelta(@Nullable ValuationLevelDelta valuationLevelDelta) {
		this.valuationLevelDelta = valuationLevelDelta;
	}

	@Nullable
	public TransactionCurrency getTransactionCurrency() {
		return transactionCurrency;
	}

	public void setTransactionCurrency(@Nullable TransactionCurrency transactionCurrency) {
		this.transactionCurrency = transactionCurrency;
	}

	public void setRate(@NotNull DisplayCurrency displayCurrency, double rate) {
		// Replaces any rate already set for this display currency.
		rates.put(displayCurrency, rate);
	}

	/** The rate of every display currency. */
	public Map<DisplayCurrency, Double> getRates() {
		// The live map: changes made through it change the holder's rates.
		return rates;
	}

	public Set<DisplayCurrency> getDisplayCurrencies() {
		// A copy, so changing it leaves the rates untouched. As a HashSet it does not keep the
		// map's order.
		return new HashSet<>(rates.keySet());
	}

	public void addDetail(@Nullable BookableAccount account, @Nullable LegalEntityPartnerItem legalEntityPartnerItem,
			@Nullable TransactionType transactionType, @Nullable ProfitCenter profitCenter, @Nullable FormattedNumber value) {
		// Appended after the existing rows. No field is checked, so an all-null row is accepted.
		details.add(new Detail(account, legalEntityPartnerItem, transactionType, profitCenter, value));
	}

	/** The rows, in order; the list may be changed. */
	public List<Detail> getDetails() {
		return details;
	}

	/** The rows found without account and value. */
	public Set<Detail> getEmptyDetails() {
		return emptyDetails;
	}

	public void setEmptyDetails(@NotNull Set<Detail> emptyDetails) {
		// Stored as given, not copied.
		this.emptyDetails = emptyDetails;
	}

	@NotNull
	@Override
	public BusinessEventType getBusinessEventType() {
		return BusinessEventType.HISTORICAL_RATE_BE;
	}

	@Override
	public boolean validate(UIContext rootContext) {
		return true;
	}

	@Override
	protected void fillPanelDataMap(Map<String, Object> map) {
		// Only the period is exchanged through the panel data map; the other values are not.
		map.put("period", period);
	}

	@Override
	protected void doUpdateBy(Map<String, Object> mapWithData) {
		// A missing key leaves the period as it is. A present key with null clears it, and a value
		// that is not a Month throws ClassCastException.
		if (mapWithData.containsKey("period")) {
			period = (Month) mapWithData.get("period");
		}
	}
}

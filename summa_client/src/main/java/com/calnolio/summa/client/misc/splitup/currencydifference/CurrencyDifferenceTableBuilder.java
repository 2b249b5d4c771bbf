/*
 * Turns a list of currency difference entries into rows of a SimpleTableReport. build2 copies and
 * sorts the entries, decides which optional dimension columns are needed, adds the columns, then
 * writes one row per entry and a closing sum row. addColumns and addEntryRow are driven by the
 * same four flags, so column headers and row values stay aligned. The column index getters read
 * indexes recorded by addColumns, so they only work after build2 has run on a non-empty list.
 */
package com.calnolio.summa.client.misc.splitup.currencydifference;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.util.DoubleNumber;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.client.misc.splitup.ClientSplitUpKeyDimensionHolder;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.splitup.entry.CurrencyDifferenceEntry;
import com.calnolio.summa.shared.container.splitup.entry.SplitUpEntryComparator.Criterion;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.Util;

/**
 * Builds the report for SplitUpCurrencyDifference rendering
 */
final class CurrencyDifferenceTableBuilder {
	/**
	 * Sort keys in priority order: month first, partner last. Financial area is a sort key even
	 * though it never gets its own column.
	 */
	private static final List<Criterion> SORT_CRITERIA;
	static {
		SORT_CRITERIA = new ArrayList<Criterion>(Criterion.values().length);

		SORT_CRITERIA.add(Criterion.MONTH);
		SORT_CRITERIA.add(Criterion.FINANCIAL_AREA);
		SORT_CRITERIA.add(Criterion.PROFITCENTER);
		SORT_CRITERIA.add(Criterion.VALUATION_LEVEL);
		SORT_CRITERIA.add(Criterion.TRANSACTION_TYPE);
		SORT_CRITERIA.add(Criterion.PARTNER);
	}

	private final List<CurrencyDifferenceEntry> entries = new ArrayList<CurrencyDifferenceEntry>();

	/** Index of all columns */
	private enum ColumnKey {
		DISPLAY_CURRENCY_OF_TRANSACTION_CURRENCY, CALCULATED_RATE, DISPLAY_CURRENCY, END_RATE, CALCULATED_END_RATE, DIFFERENCE 
	}
	/**
	 * Filled by addColumns. A missing key makes the getters below unbox null and throw a
	 * NullPointerException.
	 */
	private final Map<ColumnKey, Integer> columnIndexes = new HashMap<ColumnKey, Integer>();

	private boolean hasMultipleProfitCenters;

	private boolean hasMultipleValuationLevels;
	
	private boolean hasMultiplePartners;
	
	private boolean hasMultipleTransactionTypes;

	private ClientSplitUpKeyDimensionHolder keyDimensionHolder;
	private ClarkAppFrameViewConfig viewConfig;

	/**
	 * Compares criterion by criterion and returns the first non-zero result. Identical instances
	 * short-cut to 0, and a criterion without a case counts as equal.
	 */
	private static final Comparator<CurrencyDifferenceEntry> ENTRY_COMPARATOR = new Comparator<CurrencyDifferenceEntry>() {
		@Override
		public int compare(final CurrencyDifferenceEntry o1, final CurrencyDifferenceEntry o2) {
			if (o1 == o2) {
				return 0;
			}
			for (Criterion criterion : SORT_CRITERIA) {
				final int result = compareByCriterion(o1, o2, criterion);
				if (result != 0) {
					return result;
				}
			}
			return 0;
		}

		private int compareByCriterion(final CurrencyDifferenceEntry o1, final CurrencyDifferenceEntry o2, Criterion criterion) {
			switch (criterion) {
				case MONTH:
					return o1.getMonth().compareTo(o2.getMonth());
				case FINANCIAL_AREA:
					return compareViews(o1.getFinancialArea(), o2.getFinancialArea());
				case PROFITCENTER:
					return compareViews(o1.getProfitCenter(), o2.getProfitCenter());
				case VALUATION_LEVEL:
					return compareViews(o1.getValuationLevel(), o2.getValuationLevel());
				case TRANSACTION_TYPE:
					return compareViews(o1.getTransactionType(), o2.getTransactionType());
				case PARTNER:
					return compareViews(o1.getPartner(), o2.getPartner());
				default:
					return 0;
			}
		}
		
		// Equal views give 0. Otherwise views are ordered by name through
		// BaseLocaleManager.compareStrings, passing null as the name of a null view.
		private int compareViews(IdentifiableView v1, IdentifiableView v2) {
			if (Util.equals(v1, v2)) {
				return 0;
			}
			return BaseLocaleManager.compareStrings(v1 == null ? null : v1.getName(), v2 == null ? null : v2.getName());
		}
	};

	/**
	 * The flags are computed before sorting, but each one depends only on which values occur, not
	 * on their order. An empty list adds no columns, no rows and no sum row, and leaves
	 * columnIndexes as it was.
	 */
	void build2(List<CurrencyDifferenceEntry> list, SimpleTableReport report, ClientSplitUpKeyDimensionHolder keyDimensionHolder,
			ClarkAppFrameViewConfig viewConfig, boolean displayHighPrecision) {

		this.entries.clear();
		this.entries.addAll(list);

		this.keyDimensionHolder = keyDimensionHolder;
		this.viewConfig = viewConfig;

		this.hasMultipleProfitCenters = isMultipleProfitCenters();
		this.hasMultipleValuationLevels = isMultipleValuationLevels();
		this.hasMultiplePartners = isMultiplePartners();
		this.hasMultipleTransactionTypes = isMultipleTransactionTypes();

		Collections.sort(this.entries, ENTRY_COMPARATOR);

		if (!entries.isEmpty()) {
			addColumns(report);

			for (final CurrencyDifferenceEntry entry : entries) {
				addEntryRow(report.addRow(), entry, displayHighPrecision);
			}
			report.addSumRow();
		}
	}
	/**
	 * Valid only after build2 has added columns. Otherwise the lookup returns null and unboxing
	 * throws.
	 */
	int getDisplayCurrencyOfTransactionColumn() {
		return columnIndexes.get(ColumnKey.DISPLAY_CURRENCY_OF_TRANSACTION_CURRENCY);
	}

	int getCalculatedRateColumn() {
		return columnIndexes.get(ColumnKey.CALCULATED_RATE);
	}
	
	int getEndRateColumn() {
		return columnIndexes.get(ColumnKey.END_RATE);
	}

	private void addColumns(SimpleTableReport report) {
		// index starts at -1 and is incremented after every addColumn, so it always holds the
		// zero-based position of the column just added.
		int index = -1; 
		report.addColumn((byte) 1, new Data[]{(Data) UIText.DE("Periode")}, false);    
		index++;

		if (hasMultipleProfitCenters) {
			report.addColumn((byte) 1, new Data[]{(Data) UIText.DE("Organisationselement")}, false);   
			index++;
		}
		if (hasMultipleValuationLevels) {
			report.addColumn((byte) 1, new Data[]{(Data) UIText.DE("Bewertungsebene")}, false);   
			index++;
		}
		if (hasMultipleTransactionTypes) {
			report.addColumn((byte) 1, new Data[]{(Data) UIText.DE("Bewegungsart")}, false);   
			index++;
		}
		if (hasMultiplePartners) {
			report.addColumn((byte) 1, new Data[]{(Data) UIText.DE("Partner")}, false);   
			index++;
		}

		// The next addColumn call creates an unlabelled column. addEntryRow puts the
		// transaction-side display currency in this labelled column and its amount in the
		// unlabelled one, which is the column recorded below.
		report.addColumn((byte) 1, new Data[]{(Data) UIText.DE("Saldo in FW")}, new int[]{2}, false);
		index++;
		report.addColumn((byte) 3, (Data) null, false);
		index++;
		// With no optional columns the recorded indexes run from 2 for this key through 7 for
		// DIFFERENCE. With all four optional columns they run from 6 to 11.
		columnIndexes.put(ColumnKey.DISPLAY_CURRENCY_OF_TRANSACTION_CURRENCY, index);

		report.addColumn((byte) 3, new Data[]{(Data) UIText.DE("Kurs(Quotient)")}, false);
		index++;
		columnIndexes.put(ColumnKey.CALCULATED_RATE, index);

		NameData displayCurrencyName = keyDimensionHolder.getDisplayCurrency().getNameData();

		report.addColumn((byte) 3, new Data[]{(Data) UIText.textDE("Saldo in %1").param("%1", displayCurrencyName).build()}, false);
		index++;
		columnIndexes.put(ColumnKey.DISPLAY_CURRENCY, index);

		report.addColumn((byte) 3, new Data[]{(Data) UIText.DE("Stichtagskurs")}, false);
		index++;
		columnIndexes.put(ColumnKey.END_RATE, index);

		// Same header text as the column two places before it. Only columnIndexes tells them
		// apart.
		report.addColumn((byte) 3, new Data[]{(Data) UIText.textDE("Saldo in %1").param("%1", displayCurrencyName).build()}, false);
		index++;
		columnIndexes.put(ColumnKey.CALCULATED_END_RATE, index);

		report.addColumn((byte) 3, new Data[]{(Data) UIText.DE("Unterschied")}, false);
		index++;
		columnIndexes.put(ColumnKey.DIFFERENCE, index);
	}

	/**
	 * Values are positional, so their order and the four flag checks must match addColumns
	 * exactly.
	 */
	private void addEntryRow(SimpleTableReport.Row row, CurrencyDifferenceEntry entry, boolean displayHighPrecision) {
		// month
		row.addValue(entry.getMonth());

		if (hasMultipleProfitCenters) {
			row.addValue(entry.getProfitCenter());
		}
		if (hasMultipleValuationLevels) {
			row.addValue(entry.getValuationLevel());
		}
		if (hasMultipleTransactionTypes) {
			row.addValue(entry.getTransactionType());
		}
		if (hasMultiplePartners) {
			row.addValue(entry.getPartner());
		}

		// The cast throws ClassCastException if the display currency is not a
		// DisplayCurrencyTreeDataNode. These decimals apply to every display-currency amount in
		// the row.
		int decimals = ((DisplayCurrencyTreeDataNode) entry.getDisplayCurrency()).getDecimalDigits();

		row.addValue(entry.getDisplayCurrencyOfTransactionCurrency());

		long currencyValue = entry.getMasterAccountDisplayCurrencyOfTransactionCurrencyValue();

		int displayCurrencyOfTransactionDecimals = ((DisplayCurrencyTreeDataNode) entry.getDisplayCurrencyOfTransactionCurrency())
				.getDecimalDigits();

		row.addValue(new FormattedNumber(currencyValue, displayCurrencyOfTransactionDecimals, true));
		
		// Both rate columns honour the view's invert-rates setting.
		row.addValue(new DoubleNumber(entry.getCalculatedRate(viewConfig.isInvertRates()), 5, displayHighPrecision ? 5 : 15, false));

		row.addValue(new FormattedNumber(entry.getMasterAccountDisplayCurrencyValue(), decimals, true));

		row.addValue(new DoubleNumber(entry.getEndRate(viewConfig.isInvertRates()), 5, displayHighPrecision ? 5 : 15, false));

		row.addValue(new FormattedNumber(entry.getEndRateValue(), decimals, true));

		row.addValue(new FormattedNumber(entry.getDifference(), decimals, true));
	}

	private boolean isMultipleProfitCenters() {
		// references are compared by the object they point to
		OrganisationElementTreeDataNode element = keyDimensionHolder.getConsolidatable();
		long oid = element instanceof OrganisationElementReferenceTreeDataNode ? ((OrganisationElementReferenceTreeDataNode) element).getTargetOID() : element.getObjectID();
		
		// True at the first entry whose profit center id differs from the holder's. A single
		// profit center that differs from the holder also counts as multiple.
		for (CurrencyDifferenceEntry entry : entries) {
			if (oid != entry.getProfitCenter().getObjectID()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Same check as for profit centers, against the holder's valuation level without reference
	 * resolution.
	 */
	private boolean isMultipleValuationLevels() {
		ValuationLevelTreeDataNode valuationLevel = keyDimensionHolder.getValuationLevel();

		for (CurrencyDifferenceEntry entry : entries) {
			if (valuationLevel.getObjectID() != entry.getValuationLevel().getObjectID()) {
				return true;
			}
		}
		return false;
	}

	private boolean isMultiplePartners() {
		IdentifiableView partner = null;
		// The first non-null partner becomes the reference, and any later partner with another id
		// returns true at once.
		for (CurrencyDifferenceEntry entry : entries) {
			if (partner == null) {
				partner = entry.getPartner();
			} else if (partner.getObjectID() != entry.getPartner().getObjectID()) {
				return true;
			}
		}
		// a single partner counts unless it is the one with id 4201
		return partner != null && partner.getObjectID() != 4201L;
	}

	/**
	 * Same first-value scheme as for partners.
	 */
	private boolean isMultipleTransactionTypes() {
		IdentifiableView transactionType = null;
		for (CurrencyDifferenceEntry entry : entries) {
			if (transactionType == null) {
				transactionType = entry.getTransactionType();
			} else if (transactionType.getObjectID() != entry.getTransactionType().getObjectID()) {
				return true;
			}
		}
		// a single transaction type counts unless it is the one with id 1501
		return transactionType != null && transactionType.getObjectID() != 1501L;
	}
}

package com.calnolio.summa.client.misc.splitup.currencydifference;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.util.DoubleNumber;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.table.LNTable;
import com.calnolio.summa.client.misc.splitup.ClientSplitUpKeyDimensionHolder;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;
import com.calnolio.summa.shared.container.splitup.entry.CurrencyDifferenceEntry;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JComponent;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * The currency differences below the postings of the split-up dialog: per entry the balance in the
 * transaction currency, the rate it was converted at, the balance at the end rate and the
 * difference, with a total row. Shown only while there are differences.
 */
public final class CurrencyDifferencePanelDelegate {

	private final ClarkAppFrameViewConfig viewConfig;
	private final LNPanel panel = new LNPanel(new BorderLayout());
	private final LNTable table = new LNTable();
	private SplitUpFacade facade;
	private ClientSplitUpKeyDimensionHolder keyDimensionHolder;

	public CurrencyDifferencePanelDelegate(@NotNull ClarkAppFrameViewConfig viewConfig) {
		this.viewConfig = viewConfig;
		panel.add(LNLabel.createInnerHeadline(UIText.DE("Währungsdifferenzen")), BorderLayout.NORTH);
		panel.add(table, BorderLayout.CENTER);
		panel.setVisible(false);
	}

	@NotNull
	public JComponent getUIComponent() {
		return panel;
	}

	/** Takes over the split-up read for the key; shown by the next {@link #updateTableReport()}. */
	public void setSplitUpInformation(@NotNull SplitUpFacade facade, @NotNull ClientSplitUpKeyDimensionHolder keyDimensionHolder) {
		this.facade = facade;
		this.keyDimensionHolder = keyDimensionHolder;
	}

	/** Builds the table anew from the differences. */
	public void updateTableReport() {
		if (facade == null || !facade.hasAnyCurrencyDifferenceEntry()) {
			table.setModel(null);
			checkVisibilityAndUsability();
			return;
		}
		List<CurrencyDifferenceEntry> entries = facade.getCurrencyDifferenceEntries();
		SimpleTableReport report = new SimpleTableReport();
		CurrencyDifferenceTableBuilder builder = new CurrencyDifferenceTableBuilder();
		builder.build2(entries, report, keyDimensionHolder, viewConfig, viewConfig.isShowFiveDigitsForCurrencyRates());

		CurrencyDifferenceReportTableModel reportModel = new CurrencyDifferenceReportTableModel(report);
		CurrencyDifferenceTableModel model = new CurrencyDifferenceTableModel(reportModel, reportModel, builder);
		boolean mixed = facade.containsAtLeastTwoCurrencyDifferenceEntriesWithDifferentTransactionCurrencies();
		DisplayCurrencyTreeDataNode displayCurrency = keyDimensionHolder.getDisplayCurrency();
		DisplayCurrencyTreeDataNode transactionDisplayCurrency = facade.getDisplayCurrencyOfUniqueTransactionCurrencyForDifferenceEntries();
		model.setContainsAtLeastTwoCurrencyDifferenceEntriesWithDifferentTransactionCurrencies(mixed);
		model.setDisplayCurrency(displayCurrency);
		model.setDisplayCurrencyOfTransactionCurrency(transactionDisplayCurrency);
		model.setLastMonth(keyDimensionHolder.getPeriod().getLastMonth());
		if (!mixed && transactionDisplayCurrency != null) {
			model.setCalculatedRate(calculateTotalRate(entries, transactionDisplayCurrency, displayCurrency));
		}
		table.setModel(model);
		table.setFormatModel(model);
		checkVisibilityAndUsability();
	}

	/** Shown only while there are currency differences. */
	public void checkVisibilityAndUsability() {
		panel.setVisible(facade != null && facade.hasAnyCurrencyDifferenceEntry());
	}

	/**
	 * The rate of the totals: the transaction amounts over the display amounts (the other way
	 * round when rates are shown inverted).
	 */
	private DoubleNumber calculateTotalRate(List<CurrencyDifferenceEntry> entries, DisplayCurrencyTreeDataNode transactionCurrency,
			DisplayCurrencyTreeDataNode displayCurrency) {
		long transactionSum = 0;
		long displaySum = 0;
		for (CurrencyDifferenceEntry entry : entries) {
			transactionSum += entry.getMasterAccountDisplayCurrencyOfTransactionCurrencyValue();
			displaySum += entry.getMasterAccountDisplayCurrencyValue();
		}
		double transaction = transactionSum / Math.pow(10, transactionCurrency.getDecimalDigits());
		double display = displaySum / Math.pow(10, displayCurrency.getDecimalDigits());
		double rate = viewConfig.isInvertRates() ? display / transaction : transaction / display;
		return new DoubleNumber(rate, 5, viewConfig.isShowFiveDigitsForCurrencyRates() ? 5 : 15, false);
	}
}

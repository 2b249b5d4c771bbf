/*
 * Shows an OK-only dialog explaining how interest for one month was calculated. A caption naming
 * the month sits above a table with one row per calculation detail that has a nonzero base, plus a
 * sum row. The static show method creates the instance, whose constructor fills the table and lays
 * out the form panel. The dialog builder then displays that panel.
 */
package com.calnolio.summa.client.sections.journal.creditlineinterest;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.calculation.InterestCalculationDetailWrapper;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;

final class InterestCalculationDialog {
	
	private final InterestCalculationDetailWrapper wrapper;
	private final FormPanel formPanel = new FormPanel(true);
	private final SimpleTableReportViewer reportViewer = new SimpleTableReportViewer();
	/**
	 * Shown in the caption through its long numeric name.
	 */
	private final Month month;
	/**
	 * Digit count for the base and interest columns; the rate column always uses 7.
	 */
	private final int decimalPlaces; 
	
	//====================================================================================================
	// interface methods
	//====================================================================================================
	
	static void show(DetailPanelContext context, Month month,
			InterestCalculationDetailWrapper interestCalculationDetailWrapper, int decimalPlaces) {
		InterestCalculationDialog dialog = new InterestCalculationDialog(month, interestCalculationDetailWrapper, decimalPlaces);

		OKCancelDialogBuilder builder = DialogBuilder.forOKCancel(context);
		builder.owner(context.getXWindow());
		builder.title(UIText.DE("Zinsen"));
		builder.content(dialog.formPanel);
		// Hiding cancel leaves only OK, since the dialog only presents results.
		builder.cancelButtonVisible(false);
		builder.create().show();
	}
	
	//====================================================================================================
	// ctor
	//====================================================================================================
	private InterestCalculationDialog(Month month, InterestCalculationDetailWrapper interestCalculationDetailWrapper, int decimalPlaces) {
		this.month = month;
		this.wrapper = interestCalculationDetailWrapper;
		this.decimalPlaces = decimalPlaces;
		// Both steps run in the constructor, so the panel is complete before show passes it to the
		// dialog builder.
		populateTable();
		layoutPanel();
	}
	
	//====================================================================================================
	// private helper methods
	//====================================================================================================
	
	
	private void populateTable() {
		SimpleTableReport rep = new SimpleTableReport();
		
		rep.addColumn((byte) 1, new Data[] {UIText.DE("Berechnungsgrundlage")}, false, true);
		rep.addColumn((byte) 1, new Data[] {UIText.DE("Zinsen")}, false, true);
		rep.addColumn((byte) 1, new Data[] {UIText.DE("Zinsatz")}, false, false);
		
		for (InterestCalculationDetailWrapper.InterestCalcutationDetail detail : wrapper.getInterestCalculationDetails()) {
			long interestBase = detail.getCalculationBase();
			// Details with a zero base are skipped, so they add no row to the table.
			if (interestBase != 0) {
				// The yearly rate is divided by 12 and the product is rounded through MathUtil.
				// Example: a base of 100000 with rate 0.06 gives 100000 × 0.005 = 500.
				double rate = detail.getRate();
				// monthly interest from the yearly rate
				long interestValue = MathUtil.round((double)interestBase * (rate / 12.0));
				SimpleTableReport.Row newRow = rep.addRow();
				
				newRow.addValue(new FormattedNumber(interestBase, decimalPlaces, false));
				newRow.addValue(new FormattedNumber(interestValue, decimalPlaces, false));
				newRow.addValue(new PercentageNumber(rate, 7, false));
			}
		}
		
		// Added after every detail row. If no detail has a nonzero base, this is the only row.
		rep.addSumRow();
		
		reportViewer.setSimpleTable(rep);
	}
	
	private void layoutPanel() {
		// caption
		LNLabel caption = LNLabel.createCaption(
				UIText.textDE("Die Zinsen per %1 werden wie folgt berechnet:")
				.param("%1", Text.valueOf(month.getLongNumericName())).build()
				);
		formPanel.add(0, 0, caption, FormAlignment.HORIZONTAL_FILL);
		
		// table
		formPanel.add(0, 1, reportViewer, FormAlignment.HORIZONTAL_FILL);
		formPanel.addColToFillIfSpaceAvailable(reportViewer);
		formPanel.setRowToCrunchIfNecessary(reportViewer, 20);
	}
}

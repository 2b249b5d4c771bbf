/*
 * Shows a non-modal dialog that breaks the credit's interest into one table row per interest day
 * range, built from the model's calculation result, interest calculation method and transaction
 * currency. createDialog is the only entry point: the private constructor builds the layout,
 * registers a change listener for the calculation result and fills the report once. Later changes
 * reach updateReport through that listener, which asks InterestReportBuilder for a fresh table and
 * puts it into the viewer. While the panel is hidden the listener is detached.
 */
package com.calnolio.summa.client.sections.journal.credit;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.NaturalFormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBECalculationData;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBECalculationResult;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBECalculator;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.awt.Color;
import java.awt.event.HierarchyEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.time.interval.DateInterval;
import ln.base_data.time.period.Days;
import ln.ui_data.ColorStore;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XDialog;

import org.jetbrains.annotations.NotNull;

final class InterestCalculationDialog
{
	private final SimpleTableReportViewer reportViewer = new SimpleTableReportViewer();
	private final DPSectionModel model;
	private final LNPanel panel = new LNPanel();
	private InterestReportBuilder reportBuilder;
	
	/**
	 * Kept in a field so the identical listener instance can be removed and re-added, since a new
	 * lambda each time would never match the registered one. The update is posted through
	 * invokeLater rather than run inside the change event.
	 */
	private final PropertyChangeListener listener = event -> LNSwingUtilities.invokeLater(InterestCalculationDialog.this::updateReport);

	
	
	static XDialog createDialog(UIContext uiContext, DPSectionModel model)
	{
		InterestCalculationDialog interestCalculationDialog
			= new InterestCalculationDialog(model);
		
		return DialogBuilder.forOKCancel(uiContext)
			.owner(uiContext)
			.content(interestCalculationDialog.panel)
			.notModal()
			.cancelButtonHidden()
			.title(UIText.DE("Zinsberechnung"))
			.create();
	}

	
	
	private InterestCalculationDialog(DPSectionModel model)
	{
		this.model = model;
		buildLayout();
	}
	
	private void buildLayout()
	{
		panel.setBackground(new Color(ColorStore.ALICE_BLUE.getRGB()));
		
		reportBuilder = new InterestReportBuilder();
		model.getPropertyChangeFacade().addPropertyChangeListener("calculationResult", listener);
		// Listens only while the dialog is showing and catches up when it is shown again.
		panel.addHierarchyListener(event -> {
			// Other hierarchy events, such as a change of parent, leave the registration
			// untouched.
			if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
			{
				// Removing first on every flip means that showing the panel again re-adds the
				// listener without stacking a second registration, and hiding it leaves none.
				model.getPropertyChangeFacade().removePropertyChangeListener("calculationResult", listener);
				if (panel.isShowing())
				{
					model.getPropertyChangeFacade().addPropertyChangeListener("calculationResult", listener);
					updateReport();
				}
			}
		});
		
		InnerFormPanel reportContainer = new InnerFormPanel();
		FormLayout reportLayout = FormLayout.createEmbeddedDefault(reportContainer);
		
		// The viewer fills and may shrink in both directions inside its embedded container, and
		// the container does the same in the outer form, so the table follows the dialog's size.
		reportLayout.add(0, 0, reportViewer, FormLayout.BOTH_FILL);
		reportLayout.addColumnToFillIfSpaceAvailable(reportViewer);
		reportLayout.addRowToFillIfSpaceAvailable(reportViewer);
		reportLayout.setColumnToCrunchIfNecessary(reportViewer, 0);
		reportLayout.setRowToCrunchIfNecessary(reportViewer, 0);
		
		FormPanel formPanel = new FormPanel(true);
		VerticalFormFlowLayout.createDefault(this.panel).addCrunchableAndFillableRow(formPanel, 0);
		FormLayout formLayout = formPanel.getFormLayout();
		
		formLayout.add(0, 0, LNLabel
			.createCaption(UIText.DE("Die Zinsen werden wie folgt berechnet:")));
		formLayout.add(0, 1, reportContainer, FormLayout.BOTH_FILL);
		formLayout.addColumnToFillIfSpaceAvailable(reportContainer);
		formLayout.addRowToFillIfSpaceAvailable(reportContainer);
		formLayout.setColumnToCrunchIfNecessary(reportContainer, 0);
		formLayout.setRowToCrunchIfNecessary(reportContainer, 0);
		
		// The initial fill, so the dialog opens with a table even before any change event arrives.
		updateReport();
	}
	
	/**
	 * The model value must be a TransactionCurrencyTreeDataNode; its decimal digits set the
	 * precision of every amount in the table.
	 */
	private TransactionCurrencyTreeDataNode getTransactionCurrency()
	{
		return ((TransactionCurrencyTreeDataNode)model.get("transactionCurrency"));
	}
	
	private void updateReport()
	{
		// With no calculation result, the viewer keeps whatever table it showed before.
		if (model.get("calculationResult") != null)
		{
			SimpleTableReport report = reportBuilder.createReport(
				CreditBECalculator
					.getInterestCalculator(
						(Byte)model.get("interestCalculationMethod"))
					.getName(),
				(CreditBECalculationResult)model.get("calculationResult"));

			reportViewer.setSimpleTable(report);
		}
	}
	
	
	private class InterestReportBuilder
	{
		
		/**
		 * Columns are added in the order in which fillRows writes its values. Start and end day
		 * share the first caption, so the second column has none. The headline replaces %1 with
		 * the calculator name.
		 */
		private SimpleTableReport createReport(@NotNull Data recalculationType,
											   CreditBECalculationResult calculationResult)
		{
			SimpleTableReport report = new SimpleTableReport();
			report.setHeadLine(UIText.textDE("Zinsberechnungsmethode: %1")
				.param("%1", recalculationType)
				.build());
			report.addColumn((byte) 3, new Data[]{UIText.DE("Zeitraum")}, new int[]{2, 1}, false, false);
			report.addColumn((byte) 3, new Data[0], false, false);
			report.addColumn((byte) 2, new Data[]{UIText.DE("Kalendertage")}, false, false);
			report.addColumn((byte) 2, new Data[]{UIText.DE("Zinstage")}, false, false);
			report.addColumn((byte) 3, new Data[]{UIText.DE("Kreditsumme")}, false, false);
			report.addColumn((byte) 2, new Data[]{UIText.DE("Zinssatz")}, false, false);
			report.addColumn((byte) 3, new Data[]{UIText.DE("Zinsen")}, false, true);
			report.addColumn((byte) 1, new Data[]{UIText.DE("Formel")}, false, false);

			fillRows(calculationResult, report);
			
			return report;
		}
		
		void fillRows(CreditBECalculationResult computationResult,
					  SimpleTableReport report)
		{
			int decimalDigits = getTransactionCurrency().getDecimalDigits();
			
			Month start = computationResult.getStartMonth();
			Month end = computationResult.getEndMonth();
			
			// Walks from the start month to the end month inclusive, one month per step. Months
			// without interest data add no rows, and the sum row is appended even when no row was
			// added.
			for (Month m = start.createMonth(0); !m.after(end); m = m.createMonth(1))
			{
				CreditBECalculationResult.MonthData monthData = computationResult.getMonthData(m);
				CreditBECalculationData.InterestCalculationValues values = monthData.getInterestCalculationData();
				if (values != null)
				{
					for (DateInterval interestRange : values.getDayRanges())
					{
						CreditBECalculationData.InterestCalculationValues.DataEntry
							interest = values.getValue(interestRange);
						
						SimpleTableReport.Row row = report.addRow();
						
						row.addValue(interestRange.getStart());
						row.addValue(interestRange.getEnd());
						// Calendar days come from the range's own length and interest days from
						// the calculator's entry, so the two columns can differ for the same
						// range.
						row.addValue(new NaturalFormattedNumber(((Days)interestRange.toPeriod()).getPeriodLength(), true));
						row.addValue(new NaturalFormattedNumber(interest.getInterestRelevantDays(), true));
						
						// Held in a variable because its text is reused in the formula, so the
						// formula shows exactly the debt printed in its column.
						FormattedNumber value = new FormattedNumber(interest.getRemainingDebt(), decimalDigits, true);
						row.addValue(value);
						
						row.addValue(new PercentageNumber(values.getInterestRate(), 4, true));
						
						row.addValue(new FormattedNumber(interest.getInterest(), decimalDigits, true));
						
						// Debt times rate times interest days, divided by the calculator's days of
						// year for month m. The rate is concatenated as the raw double, not as the
						// percentage shown beside it: rate 0.05, 30 days and 360 days per year
						// give '<debt> * 0.05 * 30 / 360'.
						row.addValue(((value.toString() + " * " + values.getInterestRate() +
							" * " + interest.getInterestRelevantDays()) + " / " +
							CreditBECalculator.getInterestCalculator((Byte)model.get("interestCalculationMethod"))
							.getDaysOfYear(m)));
					}
				}
			}
			
			report.addSumRow();
		}
	}
}

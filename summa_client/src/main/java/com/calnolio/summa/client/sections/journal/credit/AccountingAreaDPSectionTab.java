/*
 * Edits a credit's running rates through one section model: a repayment day field, radio buttons
 * for the interest calculation base, two check boxes and two list editors, all bound to keys of
 * that model. initDPSection binds the widgets, listens to the credit's start day and month count
 * and sets up both lists; initUI lays them out. Both lists use EndMonthListModel, where each row
 * ends in a month, and every change goes through rateElementsChanged or interestElementsChanged,
 * which mark the model changed and fire its key. A period change fits both lists to the credit at
 * once while the tab is active, otherwise on the next activate.
 */
package com.calnolio.summa.client.sections.journal.credit;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelFormattedNumberField;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.DefaultLNCellContentFormatter;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.shared.container.businessevent.credit.AnnuityCreditRateElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.InstallmentCreditRateElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.InterestElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.RateElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.RunningRateDataContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import javax.swing.ButtonGroup;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.ui_x.dialog.XDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

/**
 * Tab for the running rates of a credit: the rates (each paid by its paying method up to its end
 * month), repayment day, interest calculation base and how the interest is shown. The rate and
 * interest elements are kept inside the credit period.
 */
final class AccountingAreaDPSectionTab extends CreditSectionTab
{
	/**
	 * Model keys of the credit's start day and month count, whose changes refit the elements; the
	 * amortization type is passed to the rate fitting.
	 */
	private static final String startDayKey = "startDay";
	private static final String monthCountKey = "monthCount";
	private static final String amortizationTypeKey = "amortizationType";

	/** Day of the month the rate is paid, 1 to 31. */
	private final PanelFormattedNumberField repaymentDayField = new PanelFormattedNumberField(40, 1d, 31d);
	private final LNRadioButton dailyButton = new LNRadioButton(UIText.DE("Taggenau"));
	private final LNRadioButton monthEndButton = new LNRadioButton(UIText.DE("Zum Monatsende"));
	private final LNRadioButton monthBeginButton = new LNRadioButton(UIText.DE("Zum Monatsanfang"));
	private final PanelCheckBox showInEveryMonthCheckBox =
			new PanelCheckBox(UIText.DE("Zinsaufwand in jedem Monat ausweisen"));
	private final PanelCheckBox addInterestCheckBox =
			new PanelCheckBox(UIText.DE("Zinsen zur Restschuld hinzuaddieren"));
	private final LNHyperlink interestCalculationLink = new LNHyperlink(UIText.DE("Zinsberechnung anzeigen"));
	private final ListEditor rateElementsEditor = new ListEditor();
	private final ListEditor interestElementsEditor = new ListEditor();

	/**
	 * Kept to reach the detail panel context that the dialogs need.
	 */
	private DPSection section;
	/**
	 * Created on the first click and reused after that.
	 */
	private XDialog interestCalculationDialog;
	/**
	 * Set by activate and deactivate; periodListener does nothing while it is false.
	 */
	private boolean active;

	/** Fits the rate and interest elements to a changed credit period while the tab is active. */
	private final PropertyChangeListener periodListener = e -> {
		if (active) {
			fitElementsToPeriod();
		}
	};

	public AccountingAreaDPSectionTab()
	{
		super(UIText.DE("Raten und Zinsen"));
	}

	@Override
	protected void initDPSection(DPSection dpSection)
	{
		super.initDPSection(dpSection);
		this.section = dpSection;
		repaymentDayField.setModelAndKey(getDpSectionModel(), RunningRateDataContainer.RR_AMORTIZATION_VALIDATION);
		showInEveryMonthCheckBox.setModelAndKey(getDpSectionModel(), RunningRateDataContainer.RR_SHOW_INTEREST_COSTS_IN_EVERY_MONTH);
		addInterestCheckBox.setModelAndKey(getDpSectionModel(), RunningRateDataContainer.RR_ADD_INTEREST_TO_REMAINING_DEBT);

		// The three buttons write the value calculation base as a Byte.
		ButtonGroup group = new ButtonGroup();
		bindRadioButton(group, dailyButton, RunningRateDataContainer.VALUE_CALCULATION_DAILY);
		bindRadioButton(group, monthEndButton, RunningRateDataContainer.VALUE_CALCULATION_MONTH_END);
		bindRadioButton(group, monthBeginButton, RunningRateDataContainer.VALUE_CALCULATION_MONTH_BEGIN);

		// The same listener is added for both keys, so either change runs one fit.
		getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener(startDayKey, periodListener);
		getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener(monthCountKey, periodListener);

		RateElementsListModel rateElementsModel = new RateElementsListModel();
		// Moving is turned off because a row's place follows from its end month, not from the
		// user's order.
		rateElementsEditor.setMoveAvailable(false);
		rateElementsEditor.setModel(rateElementsModel);
		// The index the editor passes is ignored: where the new row goes follows from the month
		// the user picks.
		rateElementsEditor.setAddEmptyRowHandler(index -> rateElementsModel.addRowFromMonthAsked());

		InterestElementsListModel interestElementsModel = new InterestElementsListModel();
		interestElementsEditor.setMoveAvailable(false);
		interestElementsEditor.setModel(interestElementsModel);
		interestElementsEditor.setAddEmptyRowHandler(index -> interestElementsModel.addRowFromMonthAsked());
	}

	private void bindRadioButton(ButtonGroup group, LNRadioButton button, byte value)
	{
		// Each button gets its own model on the same key, holding its own value, so selecting a
		// button writes that value to the key.
		PanelRadioButtonModel buttonModel = new PanelRadioButtonModel(getDpSectionModel(),
				RunningRateDataContainer.RR_VALUE_CALC_BASE, Byte.valueOf(value));
		group.add(button);
		// The group on the model lets only one of the three buttons be selected.
		buttonModel.setGroup(group);
		button.setModel(buttonModel);
	}

	@Override
	protected void initUI()
	{
		interestCalculationLink.addActionListener(e -> showInterestCalculation());

		FormLayout layout = getContentPanelLayout();
		layout.add(0, 0, LNLabel.createCaption(UIText.DE("Zahltag der Rate")), LABEL_WEST);
		layout.add(1, 0, repaymentDayField, WEST);
		layout.add(0, 1, LNLabel.createCaption(UIText.DE("Zinsberechnung")), LABEL_WEST);
		layout.add(1, 1, dailyButton, WEST);
		layout.add(1, 2, monthEndButton, WEST);
		layout.add(1, 3, monthBeginButton, WEST);
		layout.add(1, 4, showInEveryMonthCheckBox, WEST);
		layout.add(1, 5, addInterestCheckBox, WEST);
		layout.add(1, 6, interestCalculationLink, WEST);
		layout.add(0, 7, LNLabel.createCaption(UIText.DE("Raten")), LABEL_WEST);
		layout.add(1, 7, rateElementsEditor, WEST);
		layout.add(0, 8, LNLabel.createCaption(UIText.DE("Zinsen")), LABEL_WEST);
		layout.add(1, 8, interestElementsEditor, WEST);
		// The editor column and both list rows take any space left over, so the lists grow with
		// the panel.
		layout.addColumnToFillIfSpaceAvailable(1);
		layout.addRowToFillIfSpaceAvailable(7);
		layout.addRowToFillIfSpaceAvailable(8);
	}

	@Override
	protected void activate()
	{
		active = true;
		// Period changes made while the tab was hidden are fitted now.
		fitElementsToPeriod();
	}

	@Override
	protected void deactivate()
	{
		active = false;
	}

	@Override
	protected void transactionCurrencyDecimalDigitsChanged(double factor, TransactionCurrencyTreeDataNode newTransactionCurrency)
	{
		List<RateElementContainer> elements = getDpSectionModel().get(RunningRateDataContainer.RR_RATE_ELEMENTS);
		for (RateElementContainer element : elements) {
			// Each rate element gets the factor of the new decimal digits, and the list key is
			// then fired once for the whole change.
			element.transactionCurrencyDecimalDigitsChanged(factor, newTransactionCurrency);
		}
		getDpSectionModel().firePropertyChange(RunningRateDataContainer.RR_RATE_ELEMENTS);
	}

	/** One non-modal dialog per tab; repeated clicks show it again. */
	private void showInterestCalculation()
	{
		if (interestCalculationDialog == null) {
			interestCalculationDialog = InterestCalculationDialog.createDialog(section.getDetailPanelContext(), getDpSectionModel());
		}
		// An open dialog is left as it is; only a hidden one is shown again.
		if (!interestCalculationDialog.isVisible()) {
			interestCalculationDialog.show();
		}
	}

	private void fitElementsToPeriod()
	{
		List<InterestElementContainer> elements = getDpSectionModel().get(RunningRateDataContainer.RR_INTEREST_ELEMENTS);
		// Without interest elements or a start day nothing is fitted, and that includes the rate
		// elements.
		if (elements == null || getCreditStartDay() == null) {
			return;
		}
		// The start month is built from the start day's year and month; the day itself is dropped.
		Month startMonth = Month.create(getCreditStartDay().getYear(), getCreditStartDay().getMonth());
		// The fit reports whether it changed anything, and only then is the model marked changed
		// and the key fired.
		if (RunningRateDataContainer.fitInterestElementsToRange(startMonth, getCreditEndMonth(), elements)) {
			getDpSectionModel().propHasChanged().set(true);
			getDpSectionModel().firePropertyChange(RunningRateDataContainer.RR_INTEREST_ELEMENTS);
		}
		List<RateElementContainer> rateElements = getDpSectionModel().get(RunningRateDataContainer.RR_RATE_ELEMENTS);
		// The rates are fitted with the amortization type and the currency's decimal digits, and
		// only a change is reported.
		if (rateElements != null && RunningRateDataContainer.fitRateElementsToRange(startMonth, getCreditEndMonth(), rateElements,
				getDpSectionModel().get(amortizationTypeKey), getTransactionCurrency().getDecimalDigits())) {
			rateElementsChanged();
		}
	}

	private void rateElementsChanged()
	{
		getDpSectionModel().propHasChanged().set(true);
		getDpSectionModel().firePropertyChange(RunningRateDataContainer.RR_RATE_ELEMENTS);
	}

	private void interestElementsChanged()
	{
		getDpSectionModel().propHasChanged().set(true);
		getDpSectionModel().firePropertyChange(RunningRateDataContainer.RR_INTEREST_ELEMENTS);
	}

	/** Asks the month a new row starts in; the month before it, where the row paying then is to end, or null if canceled. */
	private Month askNewEndMonth(List<Month> endMonths)
	{
		// Without a start day no month can be offered, and the caller treats the null like a
		// cancel.
		if (getCreditStartDay() == null) {
			return null;
		}
		// The dialog gets the existing end months and the credit's first and last months to choose
		// within.
		ResultMap<String> result = NewEndMonthDialogCreator.showDialog(section.getDetailPanelContext(), endMonths,
				Month.create(getCreditStartDay().getYear(), getCreditStartDay().getMonth()), getCreditEndMonth(), null,
				UIText.DE("Neue Zeile anlegen"));
		return result.wasDialogCanceled() ? null : result.get("newEndMonth");
	}

	/**
	 * Rows that each hold from the month after the row above ends (the first from the credit's start) up to their end
	 * month; the last one ends with the credit. A row is added by the month it starts in: the row holding that month
	 * ends before it, and the new one, a copy of it, holds from there up to that row's end month. A removed row's
	 * months go to the row below it.
	 */
	private abstract class EndMonthListModel<T> extends AbstractPanelModelListEditorModel<T>
	{
		/**
		 * Reads a row's end month, so this list logic works for both element types.
		 */
		private final Function<T, Month> endMonth;
		/**
		 * Sets a row's end month; used when a row is split and when the last row is stretched.
		 */
		private final BiConsumer<T, Month> endMonthSetter;
		/**
		 * Makes the new row out of the row it splits.
		 */
		private final UnaryOperator<T> copier;
		/**
		 * Runs after each change of the list, marking the model changed and firing the list's key.
		 */
		private final Runnable changed;

		private EndMonthListModel(int columnCount, String property, Function<T, Month> endMonth, BiConsumer<T, Month> endMonthSetter,
				UnaryOperator<T> copier, Runnable changed)
		{
			super(getDpSectionModel(), 0, columnCount, LNTableCellType.NO_COPY_PASTE_SUPPORTED, property);
			this.endMonth = endMonth;
			this.endMonthSetter = endMonthSetter;
			this.copier = copier;
			this.changed = changed;
		}

		void addRowFromMonthAsked()
		{
			// New rows go into the list from getList, and changed then fires the list's key.
			List<T> elements = getList();
			List<Month> endMonths = new ArrayList<>();
			elements.forEach(element -> endMonths.add(endMonth.apply(element)));
			Month newEndMonth = askNewEndMonth(endMonths);
			// Does nothing when the dialog was canceled, since newEndMonth is then null.
			for (int i = 0; newEndMonth != null && i < elements.size(); i++) {
				T element = elements.get(i);
				// Finds the first row whose end is not before the new row's first month, the month
				// after newEndMonth. For example, with rows ending in month 3 and month 12 and a
				// start in month 6, the dialog gives month 5; month 3 is before 6, month 12 is
				// not, so the second row is split.
				if (!endMonth.apply(element).before(newEndMonth.createMonth(1))) {
					// The copy goes right after the original and keeps its end month; the original
					// then ends in newEndMonth.
					elements.add(i + 1, copier.apply(element));
					endMonthSetter.accept(element, newEndMonth);
					changed.run();
					// Only one row is split per request.
					return;
				}
			}
		}

		@Override
		public boolean isRowRemovable(int row)
		{
			// The last row cannot be removed, so the list always covers the credit.
			return getList().size() > 1;
		}

		@Override
		public void removeRows(List<Integer> rows)
		{
			super.removeRows(rows);
			// After removal the last row is set to end with the credit, so that months of a
			// removed last row are not lost.
			endMonthSetter.accept(getList().get(getList().size() - 1), getCreditEndMonth());
			changed.run();
		}

		@Override
		public void insertRow(int row, Object value)
		{
			// Rows come only from addRowFromMonthAsked, which splits an existing row.
			throw new UnsupportedOperationException("snh: a row is added by the month it starts in");
		}

		@Override
		public LNCellFormat getCellFormatForMasterColumnInEmptyRow()
		{
			throw new UnsupportedOperationException("snh: no empty-row-editing supported!");
		}

		@Override
		public LNTableCellType getCellType(int row, int column)
		{
			// No cell of either list supports copy and paste.
			return LNTableCellType.NO_COPY_PASTE_SUPPORTED;
		}
	}

	/**
	 * The interest rates: a row's rate holds from the month after the row above ends (the first from the credit's
	 * start) up to its end month; the last one ends with the credit. Rows are added and removed as the rates' are.
	 */
	private final class InterestElementsListModel extends EndMonthListModel<InterestElementContainer>
	{
		/**
		 * Cloned because it gets its own editor, which must not reach the shared factory format.
		 */
		private final LNCellFormat rateFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();

		private InterestElementsListModel()
		{
			super(2, RunningRateDataContainer.RR_INTEREST_ELEMENTS, InterestElementContainer::getEndMonth, InterestElementContainer::setEndMonth, InterestElementContainer::createCopy,
					AccountingAreaDPSectionTab.this::interestElementsChanged);
			// The percentage editor accepts 0 or more with no upper limit.
			rateFormat.setCellEditor(new PercentageNumberField(new PercentageNumber(0., 5, true), 0., Double.POSITIVE_INFINITY));
		}

		@Override
		public Object getValue(int row, int column)
		{
			InterestElementContainer element = getList().get(row);
			// Column 0 shows the end month, which the format keeps read-only; column 1 shows the
			// interest in percent.
			return column == 0 ? element.getEndMonth() : element.getInterestInPercent();
		}

		@Override
		public void setValue(int row, int column, Object value)
		{
			// An empty input is ignored, and a change is fired only when the element reports that
			// its value changed.
			if (value != null && getList().get(row).setInterestInPercent((PercentageNumber) value)) {
				interestElementsChanged();
			}
		}

		@Override
		public LNCellFormat getCellFormat(int row, int column)
		{
			return column == 0 ? LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT : rateFormat;
		}

		@Override
		@NotNull
		public Data getColumnLabel(int column, int row)
		{
			return column == 0 ? UIText.DE("Bis") : UIText.DE("Zinssatz");
		}
	}

	/**
	 * The rates: a row pays its rate by its paying method from the month after the row above ends
	 * (the first from the credit's start) up to its end month; the last one ends with the credit.
	 */
	private final class RateElementsListModel extends EndMonthListModel<RateElementContainer>
	{
		/**
		 * Paying method column; it gets its own editor and formatter, so the format is cloned.
		 */
		private final LNCellFormat methodFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		/**
		 * Amount column; cloned for its own number editor.
		 */
		private final LNCellFormat amountFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();

		private RateElementsListModel()
		{
			super(3, RunningRateDataContainer.RR_RATE_ELEMENTS, RateElementContainer::getEndMonth, RateElementContainer::setEndMonth, RateElementContainer::createCopy,
					AccountingAreaDPSectionTab.this::rateElementsChanged);
			methodFormat.setCellEditor(new RateTypeSelectionField());
			methodFormat.setCellContentFormatter(new DefaultLNCellContentFormatter()
			{
				@Override
				public String toString(Object value)
				{
					// The cell holds the paying method as a Byte, shown as the text that
					// RateElementContainer gives for that rate type.
					return DisplayDataFormatContextManager.toDisplayString(RateElementContainer.getTextForRateType((Byte) value));
				}
			});
			FormattedNumberField amountField = new FormattedNumberField();
			// Negative amounts are not accepted.
			amountField.setMinValue(0.0);
			amountFormat.setCellEditor(amountField);
		}

		@Override
		public Object getValue(int row, int column)
		{
			RateElementContainer element = getList().get(row);
			switch (column) {
				case 0:
					return element.getEndMonth();
				case 1:
					return element.getRatePayingMethod();
				case 2:
					// An annuity element shows its annuity, any other element is taken as an
					// installment element and shows its amortization part.
					return element instanceof AnnuityCreditRateElementContainer ? ((AnnuityCreditRateElementContainer) element).getAnnuity()
							: ((InstallmentCreditRateElementContainer) element).getAmortizationPart();
				default:
					throw new IllegalStateException("snh: invalid column-index!");
			}
		}

		@Override
		public void setValue(int row, int column, Object value)
		{
			RateElementContainer element = getList().get(row);
			boolean changed;
			if (column == 1) {
				// An empty paying method is ignored and changes nothing.
				changed = value != null && element.setRatePayingMethod((Byte) value);
			} else {
				// An empty amount is stored as zero with the currency's decimal digits.
				FormattedNumber amount = value == null ? new FormattedNumber(0L, getTransactionCurrency().getDecimalDigits(), true) : (FormattedNumber) value;
				changed = element instanceof AnnuityCreditRateElementContainer ? ((AnnuityCreditRateElementContainer) element).setAnnuity(amount)
						: ((InstallmentCreditRateElementContainer) element).setAmortizationPart(amount);
			}
			// A change is fired only when the setter reports that the value changed.
			if (changed) {
				rateElementsChanged();
			}
		}

		@Override
		public LNCellFormat getCellFormat(int row, int column)
		{
			// The end month column is read-only, column 1 edits the paying method and column 2 the
			// amount.
			return column == 0 ? LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT : column == 1 ? methodFormat : amountFormat;
		}

		@Override
		@NotNull
		public Data getColumnLabel(int column, int row)
		{
			switch (column) {
				case 0:
					return UIText.DE("Bis");
				case 1:
					return UIText.DE("Ratenzahlung");
				case 2:
					return UIText.DE("Betrag");
				default:
					throw new IllegalStateException("snh");
			}
		}
	}
}

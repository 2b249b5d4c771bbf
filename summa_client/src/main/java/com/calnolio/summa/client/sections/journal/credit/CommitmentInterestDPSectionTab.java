/*
 * Edits a credit's commitment interest in a detail panel tab. Six widgets are bound by key to the
 * section model, and a list editor shows the interest/payment elements stored under
 * CI_INTEREST_PAYMENT_ELEMENTS. A change to the start or end day reaches periodListener, which
 * refits the elements to the period's months only while the tab is active. activate does the same
 * refit once when the tab is shown. Rows are added through a month dialog in the inner list model.
 * Every change to the elements marks the section model as changed and fires the elements key, so
 * listeners on that key learn of it.
 */
package com.calnolio.summa.client.sections.journal.credit;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelDayField;
import com.calnolio.lisa.panelwidgets.PanelFormattedNumberField;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.DefaultLNCellContentFormatter;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.shared.container.businessevent.credit.CommitmentInterestDataContainer;
import com.calnolio.summa.shared.container.businessevent.credit.InterestRateAndPaymentElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.RateElementContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.time.point.Date;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

/**
 * Tab for the commitment interest of a credit: the interest period, the base amount, how the
 * costs are shown and the rates with their paying method per period (the interest/payment
 * elements), which are kept inside the interest period.
 */
final class CommitmentInterestDPSectionTab extends CreditSectionTab
{
	/**
	 * The two period days; periodListener also watches their keys, so editing either day can refit
	 * the elements.
	 */
	private final PanelDayField startDayField = new PanelDayField();
	private final PanelDayField endDayField = new PanelDayField();
	private final PanelCheckBox untilDayBeforeBorrowingCheckBox =
			new PanelCheckBox(UIText.DE("Bis zum Tag vor der Auszahlung"));
	private final PanelFormattedNumberField baseAmountField = new PanelFormattedNumberField();
	private final PanelCheckBox startingCreditAmountCheckBox =
			new PanelCheckBox(UIText.DE("Berechnung auf Basis des Kreditbetrags"));
	private final PanelCheckBox showInEveryMonthCheckBox =
			new PanelCheckBox(UIText.DE("Zinsaufwand in jedem Monat ausweisen"));

	private final ListEditor interestPaymentElementsEditor = new ListEditor();

	/**
	 * Kept for its detail panel context, in which the new-row month dialog is shown.
	 */
	private DPSection section;
	/**
	 * True between activate and deactivate. While it is false, period changes leave the elements
	 * untouched until the next activate.
	 */
	private boolean active;

	/** Fits the interest/payment elements to a changed interest period while the tab is active. */
	private final PropertyChangeListener periodListener = e -> {
		if (active) {
			fitElementsToPeriod();
		}
	};

	public CommitmentInterestDPSectionTab()
	{
		super(UIText.DE("Bereitstellungszinsen"));
	}

	@Override
	protected void initDPSection(DPSection dpSection)
	{
		super.initDPSection(dpSection);
		this.section = dpSection;
		// Binds each widget to one key of the section model, the keys the data container defines
		// for the commitment interest.
		startDayField.setModelAndKey(getDpSectionModel(), CommitmentInterestDataContainer.CI_START_DAY);
		endDayField.setModelAndKey(getDpSectionModel(), CommitmentInterestDataContainer.CI_END_DAY);
		untilDayBeforeBorrowingCheckBox.setModelAndKey(getDpSectionModel(), CommitmentInterestDataContainer.CI_UNTIL_DAY_BEFORE_BORROWING);
		baseAmountField.setModelAndKey(getDpSectionModel(), CommitmentInterestDataContainer.CI_VALUE_CALC_BASE_AMOUNT);
		startingCreditAmountCheckBox.setModelAndKey(getDpSectionModel(), CommitmentInterestDataContainer.CI_IS_STARTING_CREDIT_AMOUNT);
		showInEveryMonthCheckBox.setModelAndKey(getDpSectionModel(), CommitmentInterestDataContainer.CI_SHOW_INTEREST_COSTS_IN_EVERY_MONTH);

		// Both period ends share one listener, so a change to either day runs the same refit.
		getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener(CommitmentInterestDataContainer.CI_START_DAY, periodListener);
		getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener(CommitmentInterestDataContainer.CI_END_DAY, periodListener);

		InterestPaymentElementsListModel elementsModel = new InterestPaymentElementsListModel();
		// Moving is off because a row's months follow from its position: its span starts after the
		// row above ends, so reordering rows would change their spans.
		interestPaymentElementsEditor.setMoveAvailable(false);
		interestPaymentElementsEditor.setModel(elementsModel);
		// The add action ignores the index it is given and asks for a month instead, since
		// insertRow refuses direct inserts.
		interestPaymentElementsEditor.setAddEmptyRowHandler(index -> elementsModel.addRowFromMonthAsked());
	}

	@Override
	protected void initUI()
	{
		FormLayout layout = getContentPanelLayout();
		layout.add(0, 0, LNLabel.createCaption(UIText.DE("Beginn")), LABEL_WEST);
		layout.add(1, 0, startDayField, WEST);
		layout.add(0, 1, LNLabel.createCaption(UIText.DE("Ende")), LABEL_WEST);
		layout.add(1, 1, endDayField, WEST);
		layout.add(1, 2, untilDayBeforeBorrowingCheckBox, WEST);
		layout.add(0, 3, LNLabel.createCaption(UIText.DE("Berechnungsbasis")), LABEL_WEST);
		layout.add(1, 3, baseAmountField, WEST);
		layout.add(1, 4, startingCreditAmountCheckBox, WEST);
		layout.add(1, 5, showInEveryMonthCheckBox, WEST);
		layout.add(0, 6, LNLabel.createCaption(UIText.DE("Zinsen")), LABEL_WEST);
		layout.add(1, 6, interestPaymentElementsEditor, FormLayout.NORTHWEST);
		layout.addColumnToFillIfSpaceAvailable(1);
		layout.addRowToFillIfSpaceAvailable(6);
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
		// Same rule as the credit amount: the stored long value stays, only the digits change.
		FormattedNumber baseAmount = getDpSectionModel().get(CommitmentInterestDataContainer.CI_VALUE_CALC_BASE_AMOUNT);
		if (baseAmount != null) {
			getDpSectionModel().set(CommitmentInterestDataContainer.CI_VALUE_CALC_BASE_AMOUNT,
					new FormattedNumber(baseAmount.longValue(), newTransactionCurrency.getDecimalDigits(), baseAmount.isShowZero()));
		}
	}

	/**
	 * Marks the section changed and fires the elements key. The rows are edited inside the list
	 * held under that key, so no event would be raised for these changes without this call.
	 */
	private void elementsChanged()
	{
		getDpSectionModel().propHasChanged().set(true);
		getDpSectionModel().firePropertyChange(CommitmentInterestDataContainer.CI_INTEREST_PAYMENT_ELEMENTS);
	}

	/**
	 * Reduces a day to its year and month, the unit the elements' end months use.
	 */
	private static Month month(Date day)
	{
		return Month.create(day.getYear(), day.getMonth());
	}

	/**
	 * Refits the stored elements to the months of the current start and end day. Nothing happens
	 * when either day is missing or there are no elements. The container's fit reports whether it
	 * changed anything, and only then is the section marked changed and the key fired, so an
	 * unchanged list raises no event.
	 */
	private void fitElementsToPeriod()
	{
		Date startDay = getDpSectionModel().get(CommitmentInterestDataContainer.CI_START_DAY);
		Date endDay = getDpSectionModel().get(CommitmentInterestDataContainer.CI_END_DAY);
		List<InterestRateAndPaymentElementContainer> elements =
				getDpSectionModel().get(CommitmentInterestDataContainer.CI_INTEREST_PAYMENT_ELEMENTS);
		if (startDay == null || endDay == null || elements == null || elements.isEmpty()) {
			return;
		}
		if (CommitmentInterestDataContainer.fitInterestPaymentElementsToRange(
				Month.create(startDay.getYear(), startDay.getMonth()),
				Month.create(endDay.getYear(), endDay.getMonth()), elements)) {
			getDpSectionModel().propHasChanged().set(true);
			getDpSectionModel().firePropertyChange(CommitmentInterestDataContainer.CI_INTEREST_PAYMENT_ELEMENTS);
		}
	}

	/**
	 * The commitment interest rates: a row's rate holds, and its interest is paid by its paying method, from the month
	 * after the row above ends (the first from the interest period's start) up to its end month; the last one ends with
	 * the period. A row is added by the month it starts in, as a copy of the row holding that month, which then ends
	 * before it; a removed row's months go to the row below it.
	 */
	private final class InterestPaymentElementsListModel extends AbstractPanelModelListEditorModel<InterestRateAndPaymentElementContainer>
	{
		/**
		 * Cloned so that the editors and formatter set below stay local to this list and do not
		 * alter the factory's shared formats.
		 */
		private final LNCellFormat rateFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
		private final LNCellFormat methodFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

		private InterestPaymentElementsListModel()
		{
			super(getDpSectionModel(), 0, 3, LNTableCellType.NO_COPY_PASTE_SUPPORTED, CommitmentInterestDataContainer.CI_INTEREST_PAYMENT_ELEMENTS);
			// Rates are edited as percentage numbers, and the editor is given 0 and positive
			// infinity as its bounds.
			rateFormat.setCellEditor(new PercentageNumberField(new PercentageNumber(0., 4, true), 0., Double.POSITIVE_INFINITY));
			methodFormat.setCellEditor(new RateTypeSelectionField());
			// Paying methods are held as Byte codes; the formatter shows the rate type text for a
			// code instead of the raw number.
			methodFormat.setCellContentFormatter(new DefaultLNCellContentFormatter()
			{
				@Override
				public String toString(Object value)
				{
					return DisplayDataFormatContextManager.toDisplayString(RateElementContainer.getTextForRateType((Byte) value));
				}
			});
		}

		/**
		 * Does nothing without both period days. Otherwise it shows the dialog with every row's
		 * end month and the period's first and last month. A cancelled dialog, or no matching row,
		 * leaves the list unchanged.
		 */
		void addRowFromMonthAsked()
		{
			Date startDay = getDpSectionModel().get(CommitmentInterestDataContainer.CI_START_DAY);
			Date endDay = getDpSectionModel().get(CommitmentInterestDataContainer.CI_END_DAY);
			if (startDay == null || endDay == null) {
				return;
			}
			List<InterestRateAndPaymentElementContainer> elements = getList();
			List<Month> endMonths = new ArrayList<>();
			elements.forEach(element -> endMonths.add(element.getEndMonth()));
			ResultMap<String> result = NewEndMonthDialogCreator.showDialog(section.getDetailPanelContext(), endMonths, month(startDay),
					month(endDay), null, UIText.DE("Neue Zeile anlegen"));
			Month newEndMonth = result.wasDialogCanceled() ? null : result.get("newEndMonth");
			// The loop stops at the first row whose end month is not before
			// newEndMonth.createMonth(1). A copy of that row goes below it, and the row itself now
			// ends at newEndMonth, so the copy covers the months after that.
			for (int i = 0; newEndMonth != null && i < elements.size(); i++) {
				InterestRateAndPaymentElementContainer element = elements.get(i);
				if (!element.getEndMonth().before(newEndMonth.createMonth(1))) {
					elements.add(i + 1, element.createCopy());
					element.setEndMonth(newEndMonth);
					elementsChanged();
					return;
				}
			}
		}

		@Override
		public boolean isRowRemovable(int row)
		{
			// At least one row must stay, since the last row carries the period's end.
			return getList().size() > 1;
		}

		@Override
		public void removeRows(List<Integer> rows)
		{
			super.removeRows(rows);
			Date endDay = getDpSectionModel().get(CommitmentInterestDataContainer.CI_END_DAY);
			// After a removal, the last remaining row is set to end in the end day's month, so the
			// list still reaches the period's end even if the old last row was the one removed.
			getList().get(getList().size() - 1).setEndMonth(month(endDay));
			elementsChanged();
		}

		@Override
		public void insertRow(int row, Object value)
		{
			// Rows are added only through addRowFromMonthAsked, which the editor's add handler
			// calls.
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
			return LNTableCellType.NO_COPY_PASTE_SUPPORTED;
		}

		@Override
		public Object getValue(int row, int column)
		{
			InterestRateAndPaymentElementContainer element = getList().get(row);
			// Column 0 is the end month, 1 the rate and 2 the paying method, the same order
			// getColumnLabel and getCellFormat use.
			return column == 0 ? element.getEndMonth() : column == 1 ? element.getInterestRate() : (Object) element.getInterestPayingMethod();
		}

		@Override
		public void setValue(int row, int column, Object value)
		{
			InterestRateAndPaymentElementContainer element = getList().get(row);
			// Null values are ignored. The setter's boolean result decides whether a change is
			// reported, so a setter that reports no change fires nothing.
			if (value != null && (column == 1 ? element.setInterestRate((PercentageNumber) value) : element.setInterestPayingMethod((Byte) value))) {
				elementsChanged();
			}
		}

		@Override
		public LNCellFormat getCellFormat(int row, int column)
		{
			// The end month column gets a non-traversable format, because month spans change only
			// by adding and removing rows.
			return column == 0 ? LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT : column == 1 ? rateFormat : methodFormat;
		}

		@Override
		@NotNull
		public Data getColumnLabel(int column, int row)
		{
			return column == 0 ? UIText.DE("Bis") : column == 1 ? UIText.DE("Zinssatz") : UIText.DE("Zinszahlung");
		}
	}
}

/*
 * Shows and edits the list of subsequent borrowings of a credit in a three-column table: date,
 * amount, and that amount as a share of the credit amount. A listener on five model properties
 * keeps the list inside the credit's date range and updates the caption. It does nothing while the
 * tab is inactive, and activate() replays one event to catch up. Every edit goes through
 * ElementListModel, which marks the section model as changed before it notifies the table. New
 * rows come only from addRowAfter, and one row always remains.
 */
package com.calnolio.summa.client.sections.journal.credit;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.field.DayField;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.shared.container.businessevent.credit.DateAmountPercentElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.SubsequentBorrowingDataContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.interval.DateInterval;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

public class CreditBESubsequentBorrowingDPSectionTab extends
		CreditSectionTab {

	private static final String INTER_COMPANY_CREDIT_BE = "interCompanyCreditBE";

	private static final String CREDIT_TYPE = "creditType";

	private static final String START_DAY = "startDay";
	private static final String MONTH_COUNT = "monthCount";
	private static final String CREDIT_AMOUNT = "creditAmount";

	private static final String SUBSEQUENT_BORROWING_ENABLED = "subsequentBorrowingEnabled";

	/**
	 * Property changes are ignored while the tab is inactive. activate() refits the elements and
	 * refreshes the caption to pick up what was skipped.
	 */
	private boolean active;

	private static final LNTableCellType DAY_CELL_TYPE = new LNTableCellType("dayCellType");
	private static final LNTableCellType PERCENT_CELL_TYPE = new LNTableCellType("percdentCellType");

	private final InnerFormPanel formPanel = new InnerFormPanel();
	private final LNLabel captionLabel = LNLabel.createCaption(UIText.DE("Bitte tragen Sie hier alle nachträglichen Kreditaufnahmen ein:"));

	private final ListEditor listEditor = new ListEditor();

	public CreditBESubsequentBorrowingDPSectionTab() {
		super(Text.NIL);
	}

	/**
	 * The fake START_DAY event has no old or new value. Only its property name matters: it sends
	 * the listener down the refit branch.
	 */
	@Override
	protected void activate() {
		active = true;
		propertyListener.propertyChange(new PropertyChangeEvent(this, START_DAY, null, null));
		refreshCaption();
	}

	@Override
	protected void deactivate() {
		active = false;
	}

	/**
	 * super.initDPSection must run first, because the listener registrations and the list model
	 * both call getDpSectionModel(). Only these five properties reach propertyListener.
	 */
	@Override
	protected void initDPSection(DPSection dpSection) {
		super.initDPSection(dpSection);

		getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener(
				"ssSubsequentBorrowingElements", propertyListener);
		getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener(
				START_DAY, propertyListener);
		getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener(
				MONTH_COUNT, propertyListener);
		getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener(
				CREDIT_AMOUNT, propertyListener);
		getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener(
				SUBSEQUENT_BORROWING_ENABLED, propertyListener);

		initListEditor();

		refreshCaption();
	}

	/**
	 * The list editor fills the form panel's column, and the form panel fills the content area
	 * below the caption. Both may shrink when space runs short.
	 */
	@Override
	protected void initUI() {
		captionLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		HorizontalFormFlowLayout formLayout = HorizontalFormFlowLayout.createEmbeddedDefault(formPanel);
		formLayout.addFillableColumn(listEditor);
		formLayout.setCrunchableColumn(listEditor, 100);

		FormLayout contentLayout = getContentPanelLayout();
		contentLayout.add(0, 0, captionLabel);
		contentLayout.add(0, 1, formPanel, FormLayout.NORTHWEST);
		contentLayout.setRowToCrunchIfNecessary(formPanel, 25);
		contentLayout.addRowToFillIfSpaceAvailable(formPanel);
		contentLayout.setColumnToCrunchIfNecessary(formPanel, 0);
		contentLayout.addColumnToFillIfSpaceAvailable(formPanel);
	}

	/**
	 * Every element takes the new decimal digits, and then a change to the list is fired. If the
	 * tab is active, that event also refits the elements to the date range.
	 */
	@Override
	protected void transactionCurrencyDecimalDigitsChanged(double decimalDigits,
														   TransactionCurrencyTreeDataNode decimalDigitsOwner) {
		List<DateAmountPercentElementContainer> ssSubsequentBorrowingElements = getDpSectionModel().get("ssSubsequentBorrowingElements");
		for (DateAmountPercentElementContainer amountPercentElementContainer : ssSubsequentBorrowingElements) {
			amountPercentElementContainer.transactionCurrencyDecimalDigitsChanged(decimalDigits, decimalDigitsOwner);
		}
		getDpSectionModel().firePropertyChange("ssSubsequentBorrowingElements");
	}

	/**
	 * The list, start day and month count affect the valid date range or the elements in it, so
	 * they trigger a refit. The credit amount and the enabled flag only trigger a caption refresh.
	 */
	private final PropertyChangeListener propertyListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			if (!active) {
				return;
			}

			if ( e.getPropertyName().equals("ssSubsequentBorrowingElements")
					|| e.getPropertyName().equals(START_DAY)
					|| e.getPropertyName().equals(MONTH_COUNT) ) {
				// The range runs from the credit start day to the last day of the credit's end
				// month, and amounts are rounded to the transaction currency's decimal digits.
				boolean changed = SubsequentBorrowingDataContainer.fitSubsequentBorrowingElementsToRange(
						getCreditStartDay(), LisaTimeUtil.toDate(getCreditEndMonth().getLastDay()),
						(List<DateAmountPercentElementContainer>) getDpSectionModel().get("ssSubsequentBorrowingElements"),
						getTransactionCurrency().getDecimalDigits());
				// Firing the list property re-enters this listener, which fits the list again. The
				// cycle ends only once the fit reports no change.
				if (changed) {
					getDpSectionModel().propHasChanged().set(true);
					getDpSectionModel().firePropertyChange("ssSubsequentBorrowingElements");
				}
				refreshCaption();
			} else if (e.getPropertyName().equals(CREDIT_AMOUNT)
					|| e.getPropertyName().equals(SUBSEQUENT_BORROWING_ENABLED)) {
				refreshCaption();
			}
		}
	};

	private void initListEditor() {

		ElementListModel elementListModel = new ElementListModel();
		listEditor.setModel(elementListModel);
		listEditor.setMoveAvailable(false);
		listEditor.setAddEmptyRowHandler(elementListModel::addRowAfter);
	}

	/**
	 * The caption is hidden whenever "interCompanyCreditBE" holds a value. Its text depends only
	 * on whether creditType is 0 or any other value.
	 */
	private void refreshCaption() {
		captionLabel.setVisible(getDpSectionModel().get("interCompanyCreditBE") == null);
		byte creditType = getDpSectionModel().get("creditType");
		if (creditType == 0) {
			captionLabel.setText(UIText.DE("Bitte tragen Sie hier alle nachträglichen Kreditaufnahmen ein:"));
		} else {
			captionLabel.setText(UIText.DE("Bitte tragen Sie hier alle nachträglichen Kreditgewährungen ein:"));
		}
	}

	/**
	 * Binds the table to the "ssSubsequentBorrowingElements" list of the section model. The amount
	 * and percent formats are built once and shared by all rows, while the day format is rebuilt
	 * on every request.
	 */
	private final class ElementListModel extends AbstractPanelModelListEditorModel<DateAmountPercentElementContainer> {

		private final LNCellFormat amountFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
		private final LNCellFormat percentFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();

		private ElementListModel() {
			super(CreditBESubsequentBorrowingDPSectionTab.this.getDpSectionModel(),
					0,
					3,
					LNTableCellType.NO_COPY_PASTE_SUPPORTED,
					"ssSubsequentBorrowingElements",
					new String[] { "creditAmount" });

			configureCellEditors();
		}

		/**
		 * The last remaining row can never be removed, so the list stays non-empty. removeRows
		 * relies on this.
		 */
		@Override
		public boolean isRowRemovable(int rowIndex) {
			return getList().size() > 1;
		}

		/**
		 * Rows are added only through addRowAfter, which is set as the editor's add-empty-row
		 * handler. Inserting a given element is rejected.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void insertRow(int beforeRowIndex, Object listElement) {
			throw new UnsupportedOperationException("snh: invalid method call, replaced by 'addSubsequentBorrowingElement(int rowIndex)'");
		}

		@Override
		public void removeRows(List<Integer> selectedRows) {

			List<DateAmountPercentElementContainer> list = getList();
			// For example, with 3 rows and all 3 selected, the last selected index is dropped from
			// the caller's list, the other two rows are removed, and the surviving row is reset to
			// the credit start day. With a single row, that row is only reset.
			if (list.size() == selectedRows.size()) {
				// all rows selected: keep one row and reset it instead of removing it
				if (list.size() > 1) {
					selectedRows.remove(selectedRows.size() - 1);
					super.removeRows(selectedRows);
				}
				list.get(0).clear(getCreditStartDay(), getTransactionCurrency().getDecimalDigits());
				fireModelChanged();
			} else {
				super.removeRows(selectedRows);
			}
		}

		@Override
		public Object getValue(int rowIndex, int columnIndex) {
			DateAmountPercentElementContainer e = getList().get(rowIndex);

			switch (columnIndex) {
				case 0:
					return e.getDay();
				case 1:
					return e.getAmount();
				case 2:
					FormattedNumber creditAmount = (FormattedNumber) getDpSectionModel().get(CREDIT_AMOUNT);
					// The share of the credit amount uses 4 digits. Example: 25,000 of 100,000
					// gives 0.25. A missing credit amount or one of 0 shows a share of 0.
					if (creditAmount == null || creditAmount.doubleValue() == 0.0) {
						return new PercentageNumber(0.0, 4, true);
					}
					return new PercentageNumber(e.getAmount().doubleValue() / creditAmount.doubleValue(), 4, true);
				default:
					throw new IllegalStateException("snh: invalid column-index!");
			}
		}

		/**
		 * Each setter reports whether the element actually changed, and the model is marked dirty
		 * and notified only in that case.
		 */
		@Override
		public void setValue(int rowIndex, int columnIndex, Object value) {
			boolean changed = false;
			DateAmountPercentElementContainer e = getList().get(rowIndex);

			switch (columnIndex) {
				case 0: {
					Date d = (Date) value;
					// A date outside the start day up to the last day of the end month is silently
					// ignored, and the row keeps its old day.
					if (DateInterval.valueOf(getCreditStartDay(),
							LisaTimeUtil.toDate(getCreditEndMonth().getLastDay())).contains(d)) {
						changed = e.setDay(d);
					}
					break;
				}

				case 1:
					FormattedNumber fNumber = (FormattedNumber) value;
					// Clearing the amount stores zero with the currency's decimal digits instead
					// of null.
					if (value == null) {
						fNumber = new FormattedNumber(0L, getTransactionCurrency().getDecimalDigits(), true);
					}
					changed = e.setAmount(fNumber);
					break;

				// A percentage is stored as an amount, using the credit amount's decimals.
				// Example: 0.25 of a credit amount of 100,000 stores 25,000. This reuses fNumber,
				// whose scope is the whole switch.
				case 2: {
					PercentageNumber pNumber = (PercentageNumber) value;
					FormattedNumber creditAmount = (FormattedNumber) getDpSectionModel().get(CREDIT_AMOUNT);

					if (value == null) {
						fNumber = new FormattedNumber(0L, getTransactionCurrency().getDecimalDigits(), true);
					} else {
						fNumber = new FormattedNumber(creditAmount.doubleValue() * pNumber.doubleValue(),
								creditAmount.getDecimals(), true);
					}
					changed = e.setAmount(fNumber);
					break;
				}

				default:
					throw new IllegalStateException("snh: invalid column-index!");
			}

			if (changed) {
				fireModelChanged();
			}
		}

		@Override
		public LNCellFormat getCellFormat(int rowIndex, int columnIndex) {

			switch(columnIndex) {
				case 0: {
					// A new DayField is built on every call, so its bounds follow the current
					// start day and end month. The start day also serves as its initial value.
					LNCellFormat dayFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
					Date minimumDate = getCreditStartDay();
					Date maximumDate = LisaTimeUtil.toDate(getCreditEndMonth().getLastDay());
					dayFormat.setCellEditor(new DayField(minimumDate, minimumDate, maximumDate));
					return dayFormat;
				}

				case 1:
					return amountFormat;

				case 2:
					return percentFormat;

				default:
					throw new IllegalArgumentException("snh: invalid column-index!");
			}
		}

		@Override
		public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
			throw new UnsupportedOperationException("snh: no empty-row-editing supported!");
		}

		@Override
		public LNTableCellType getCellType(int rowIndex, int columnIndex) {

			switch (columnIndex) {
				case 0:
					return DAY_CELL_TYPE;
				case 1:
					// The amount column shares its cell type with CreditBEDPSection, and the other
					// two types are local to this tab.
					return CreditBEDPSection.amountCellType;
				case 2:
					return PERCENT_CELL_TYPE;
				default:
					throw new IllegalArgumentException("snh: invalid column-index!");
			}
		}

		@Override
		@NotNull
		public Data getColumnLabel(int columnIndex, int numberOfVisibleColumns) {
			switch(columnIndex) {
				case 0:
					return UIText.DE("Datum");
				case 1:
					return UIText.DE("Betrag");
				case 2:
					return UIText.DE("in % des Kreditbetrags");
				default:
					throw new IllegalStateException("snh: invalid column-index!");
			}
		}

		/**
		 * Every change in the list marks the section model as changed before listeners are told.
		 */
		@Override
		protected void fireModelChanged() {
			getDpSectionModel().propHasChanged().set(true);
			super.fireModelChanged();
		}

		/**
		 * The new row copies the day of the row it follows, or the credit start day when rowIndex
		 * is negative. Example: rowIndex 2 inserts at index 3 with row 2's day.
		 */
		private void addRowAfter(int rowIndex) {
			Date startDay;
			if (rowIndex >= 0) {
				startDay = getList().get(rowIndex).getDay();
			} else {
				startDay = getCreditStartDay();
			}
			DateAmountPercentElementContainer element = DateAmountPercentElementContainer.getDefaultContainer(
					startDay, getTransactionCurrency().getDecimalDigits());
			getList().add(rowIndex + 1, element);
			fireModelChanged();
		}

		/**
		 * The percent editor accepts 0.0 to 1.0 with 4 digits, matching the share shown by
		 * getValue. The amount editor has only a minimum of 0.0.
		 */
		private void configureCellEditors() {
			PercentageNumberField cellEditor = new PercentageNumberField(
					new PercentageNumber(0.0, 4, true),
					0.0,
					1.0
			);
			percentFormat.setCellEditor(cellEditor);

			FormattedNumberField cellEditor1 = new FormattedNumberField();
			cellEditor1.setMinValue(0.0);
			amountFormat.setCellEditor(cellEditor1);
		}
	}
}

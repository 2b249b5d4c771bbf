/*
 * Shows the partial payments of a payment rule as a two-column table of percentage and relative
 * date, with a footer row that sums the percentages. The rows live as a list in the part panel
 * model under the container value type's partial-payment-list key. The list model reads that list
 * on every access, edits it in place, and then notifies both the panel model and the table. A
 * listener on the same panel model refreshes the table when the list property changes and rebuilds
 * the date editor when the base period mode changes, since the mode supplies the date formatter
 * and chooses the date column's label.
 */
package com.calnolio.summa.client.sections.journal.automaticbooking;

import com.calnolio.lisa.time.RelativeDate;
import com.calnolio.lisa.util.Colors;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.lisa.widgets.field.RelativeDateField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellBackground;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.shared.container.automaticbooking.BasePeriodMode;
import com.calnolio.summa.shared.container.automaticbooking.PartialPaymentItemContainer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

final class PaymentPartsEditor {

	/**
	 * Shared by all instances; the switches below map column 0 to the percentage type and column 1
	 * to the relative-date type.
	 */
	private static final LNTableCellType percentageCellType = new LNTableCellType("percentage");
	private static final LNTableCellType relativeDateCellType = new LNTableCellType("relativeDate");

	private final InnerFormPanel innerFormPanel = new InnerFormPanel();
	private final ListEditor listEditor = new ListEditor();

	PaymentPartsEditor() {
		FormLayout formLayout = FormLayout.createEmbeddedDefault(innerFormPanel);
		// The list editor fills the only cell of the embedded layout.
		formLayout.add(0, 0, listEditor, FormLayout.BOTH_FILL);
	}

	public void setModel(final CounterBookingRulesTimeDependentDetailPanel.PartPanelModel<?> partPanelModel) {
		// Each call builds a fresh list model bound to the given panel model, and that model
		// registers its listeners there in its constructor.
		PartialPaymentListModel listEditorModel = new PartialPaymentListModel(partPanelModel);
		listEditor.setModel(listEditorModel);

		listEditor.setPrintAvailable(false);
	}

	public InnerFormPanel getInnerFormPanel() {
		return innerFormPanel;
	}

	public void setUsable(boolean isUsable) {
		listEditor.setUsable(isUsable);
	}

	private static final class PartialPaymentListModel extends AbstractListEditorModel<PartialPaymentItemContainer> {

		private final LNCellFormat percentageFormat;
		private final LNCellFormat relativeDateFormat;
		private final LNCellFormat footerFormat;

		private final CounterBookingRulesTimeDependentDetailPanel.PartPanelModel<?> partPanelModel;

		/**
		 * Registered only for the list key and the base-period-mode key, so any other property
		 * name is treated as impossible and throws.
		 */
		private final PropertyChangeListener changeListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (Util.equals(evt.getPropertyName(), partPanelModel.getContainerValueType().getPartialPaymentListKey())) {
					fireModelChanged();
				} else if (Util.equals(evt.getPropertyName(), partPanelModel.getContainerValueType().getBasePeriodModeKey())) {
					updateDateEditor();
				} else {
					throw new IllegalStateException("snh: " + evt.getPropertyName());
				}
			}
		};

		private PartialPaymentListModel(final CounterBookingRulesTimeDependentDetailPanel.PartPanelModel<?> partPanelModel) {
			super(0, 2, percentageCellType);
			// Each format is a clone; the cell editors, background and foreground set later are
			// applied to these copies.
			this.percentageFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
			this.relativeDateFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
			this.footerFormat = LNCellFormatFactory.FORMAT_ROW_SUM_CENTER.cloneFormat();
			setHasFooterRow(true);
			// Assigned only after super(...) and setHasFooterRow have run, which is why
			// fireModelChanged checks it for null.
			this.partPanelModel = partPanelModel;
			this.partPanelModel.getPropertyChangeFacade().addPropertyChangeListener(
					partPanelModel.getContainerValueType().getPartialPaymentListKey(), changeListener);
			this.partPanelModel.getPropertyChangeFacade().addPropertyChangeListener(
					partPanelModel.getContainerValueType().getBasePeriodModeKey(), changeListener);
			// Runs last, after the listeners and the panel model are in place, because it reads
			// the current base period mode.
			initColumns();
		}

		@SuppressWarnings({ "unchecked" })
		protected List<PartialPaymentItemContainer> getList() {
			// Returns the panel model's list itself, so insertRow and setValue change the stored
			// data directly; the unchecked cast assumes the key holds PartialPaymentItemContainer
			// entries.
			return (List<PartialPaymentItemContainer>) partPanelModel.get(partPanelModel.getContainerValueType().getPartialPaymentListKey());
		}

		public boolean isRowRemovable(int rowIdx) {
			// Keeps at least one row: with a single row left, nothing can be removed.
			return getList().size() > 1;
		}

		public void insertRow(int rowIndex, Object initialValue) {
			// New rows take the current base period mode, and the initial value must be a
			// PercentageNumber whose long value becomes the stored percentage.
			PartialPaymentItemContainer row = new PartialPaymentItemContainer(currentBasePeriodMode());
			row.setPercentage(((PercentageNumber) initialValue).longValue());
			getList().add(rowIndex, row);
			fireModelChanged();
		}

		@Override
		public Object getValue(int rowIndex, int columnIndex) {
			final PartialPaymentItemContainer partialPayment = getList().get(rowIndex);
			switch (columnIndex) {
				case 0 :
					return new PercentageNumber(partialPayment.getPercentage(), 2, true);
				case 1 :
					return partialPayment.getRelativeDate();
				default :
					throw new IllegalArgumentException("snh: invalid column-index!");
			}
		}

		@Override
		public void setValue(int rowIndex, int columnIndex, Object value) {
			final PartialPaymentItemContainer partialPayment = getList().get(rowIndex);
			switch (columnIndex) {
				case 0 :
					// Column 0 stores the PercentageNumber's long value, the same conversion
					// insertRow uses; column 1 stores the RelativeDate as given, and any edit then
					// notifies the panel model through the override below.
					partialPayment.setPercentage(((PercentageNumber) value).longValue());
					break;
				case 1 :
					partialPayment.setRelativeDate((RelativeDate) value);
					break;
				default :
					throw new IllegalArgumentException("snh: invalid column-index!");
			}

			fireModelChanged();
		}

		public LNCellFormat getCellFormat(int rowIndex, int columnIndex) {
			switch (columnIndex) {
				case 0 :
					return percentageFormat;
				case 1 :
					return relativeDateFormat;
				default :
					throw new IllegalArgumentException("snh: invalid column-index!");
			}
		}

		public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
			return percentageFormat;
		}

		public LNTableCellType getCellType(int rowIndex, int columnIndex) {
			switch (columnIndex) {
				case 0 :
					return percentageCellType;
				case 1 :
					return relativeDateCellType;
				default :
					throw new IllegalArgumentException("snh: invalid column-index!");
			}
		}

		@NotNull
		public Data getColumnLabel(int colIndex, int rowIndex) {
			switch (colIndex) {
				case 0 :
					return UIText.DE("Anteil");
				case 1 :
					// The date column's label depends on the mode: CURRENTMONTH gets one caption,
					// and every other mode, or a missing mode, gets the other.
					if (currentBasePeriodMode() == BasePeriodMode.CURRENTMONTH) {
						return UIText.DE("Zahlungsziel");
					} else {
						return UIText.DE("Zahlungszeitpunkt");
					}
				default :
					throw new IllegalArgumentException("snh: invalid column-index!");
			}
		}

		public Object getFooterValue(int columnIndex) {
			switch (columnIndex) {
				case 0 :
					return sumPercentages();
				case 1 :
					// The date column has no footer value.
					return null;
				default :
					throw new IllegalArgumentException("snh: invalid column-index!");
			}
		}

		public LNCellFormat getFooterCellFormat(int columnIndex) {
			// The sum's long value is compared with exactly 100: a sum whose long value is 90 gets
			// Colors.get(20), and one of 100 gets Colors.get(30).
			this.footerFormat.setForeground(sumPercentages().longValue() != 100 ? Colors.get(20) : Colors
					.get(30));
			return this.footerFormat;
		}

		@Override
		protected void fireModelChanged() {
			// Forwards the change to the panel model before notifying the table; the forwarding is
			// skipped while the field is still unset during construction.
			if (partPanelModel != null) {
				partPanelModel.changed();
			}
			super.fireModelChanged();
		}

		private PercentageNumber sumPercentages() {
			// Adds the stored percentages as longs and wraps the total the same way getValue wraps
			// a single row, so the footer and the cells display alike.
			long percentage = 0L;
			for (PartialPaymentItemContainer itemContainer : getList()) {
				percentage += itemContainer.getPercentage();
			}
			return new PercentageNumber(percentage, 2, true);
		}

		private void initColumns() {
			// Without a base period mode, no editors are installed and the footer background stays
			// unchanged, since the date editor needs the mode's formatter.
			if (currentBasePeriodMode() == null) {
				return;
			}

			PercentageNumberField percentageField = new PercentageNumberField();
			// The percentage editor accepts values from 0 to 1.
			percentageField.setMinValue(0D);
			percentageField.setMaxValue(1D);
			this.percentageFormat.setCellEditor(percentageField);
			this.footerFormat.setBackground(LNCellBackground.UNIQUE_WHITE);
			updateDateEditor();
		}

		private BasePeriodMode currentBasePeriodMode() {
			return (BasePeriodMode) partPanelModel.get(partPanelModel.getContainerValueType().getBasePeriodModeKey());
		}

		private void updateDateEditor() {
			// A new RelativeDateField replaces the date column's editor each time, using the
			// formatter of the mode read now; the mode must be set when this runs.
			RelativeDateField relativeDateEditor = new RelativeDateField(currentBasePeriodMode().getRelativeFormatter());
			this.relativeDateFormat.setCellEditor(relativeDateEditor);
		}
	}

}

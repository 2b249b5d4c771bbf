/*
 * Backs the editable table of interest rates by balance range for one month. It reads and writes
 * everything through the InterestRateConfigurationContainer stored under "monthRangeConfiguration"
 * in the panel model. Rows are rebuilt from the container on each getList call and ordered by
 * boundary balance. Row i covers the range from the previous row's balance (inclusive) to its own
 * balance (exclusive); the first row starts at the smallest long value and the last ends at the
 * largest. Edits of a boundary or rate are checked against neighbouring boundaries, written to the
 * container and followed by fireModelChanged.
 */
package com.calnolio.summa.client.sections.journal.creditlineinterest;

import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.subcontainer.InterestRateConfigurationContainer;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.subcontainer.InterestRateContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

final class InterestRateEditorModel extends AbstractPanelModelListEditorModel<InterestRateEditorModel.RateLine>
		implements ValueRangeSplitter.ValueRangeSplitterListEditorModel {

	private static final LNTableCellType rateCellType = new LNTableCellType("interestRates");
	private static final LNTableCellType saldoCellType = new LNTableCellType("saldos");
	private final Data[] columnLabels = {(Data) UIText.DE("von (inklusiv)"), (Data) UIText.DE("bis (exklusiv)"), (Data) UIText.DE("Zinssatz")};

	private final LNCellFormat saldoCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
	private final LNCellFormat rateCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
	private final LNCellFormat rateEditorFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();

	private final Month month;
	private final PanelModel panelModel;
	/**
	 * Shown as the lower bound of the first row and the upper bound of the last row, so the table
	 * covers every long balance.
	 */
	private final FormattedNumber minSaldo;
	private final FormattedNumber maxSaldo;
	private final int decimalDigits;

	InterestRateEditorModel(PanelModel panelModel, Month month) {
		super(panelModel, 0, 3, saldoCellType, "rateConfiguration", new String[0]);
		this.month = month;
		this.panelModel = panelModel;

		this.rateEditorFormat.setCellEditor(new PercentageNumberField());
		final FormattedNumberField saldoField = new FormattedNumberField();
		// Precondition: the panel model holds an Integer under "decimalDigit". It sets the digits
		// of every balance shown and of the balance editor.
		this.decimalDigits = (Integer) panelModel.get("decimalDigit");
		saldoField.setFormattedNumber(new FormattedNumber(0L, this.decimalDigits, true));
		this.rateCellFormat.setCellEditor(saldoField);

		this.minSaldo = new FormattedNumber(Long.MIN_VALUE, this.decimalDigits, true);
		this.maxSaldo = new FormattedNumber(Long.MAX_VALUE, this.decimalDigits, true);
	}

	public boolean isRowRemovable(int rowIndex) {
		// At least one row must remain, so removal is refused when only one row is left.
		return this.getList().size() > 1;
	}

	public boolean isEmptyRowAddableAfter(int rowIndex) {
		final List<RateLine> list = this.getList();
		// Row 0 always allows it. Otherwise a row's range must span more than one unit: e.g.
		// previous boundary 100 and own boundary 101 leave no room, since 100 + 1 equals 101.
		return rowIndex == 0 || ((list.get(rowIndex - 1).getSaldo()) + 1) != list.get(rowIndex).getSaldo();
	}

	@Override
	public void removeRows(List<Integer> rowIndexes) {
		final List<RateLine> list = this.getList();
		// Boundaries are collected into a set, so a row selected twice removes one key. All of
		// them are removed from the container in one call.
		final Set<Long> saldoSet = new HashSet<>();
		for (Integer rowIndex : rowIndexes) {
			saldoSet.add(list.get(rowIndex).getSaldo());
		}
		((InterestRateConfigurationContainer) this.panelModel.get("monthRangeConfiguration"))
				.removeInterestRateConfigurations(this.month, saldoSet);
		this.fireModelChanged();
	}

	public void insertRow(int rowIndex, Object value) {
		this.getList().add(rowIndex, (RateLine) value);
		this.fireModelChanged();
	}

	@Override
	public Object getValue(int rowIndex, int columnIndex) {
		final List<RateLine> list = this.getList();
		switch (columnIndex) {
			case 0:
				// Column 0 shows the previous row's boundary. E.g. with boundaries 0, 1000 and
				// 5000 the rows read [MIN, 0), [0, 1000) and [1000, MAX), so the last row's own
				// boundary is not displayed.
				return rowIndex == 0 ? this.minSaldo : new FormattedNumber(list.get(rowIndex - 1).getSaldo(), this.decimalDigits, true);
			case 1:
				return rowIndex == this.getRowCount() - 1 ? this.maxSaldo : new FormattedNumber(list.get(rowIndex).getSaldo(), this.decimalDigits, true);
			case 2:
				return new PercentageNumber(list.get(rowIndex).getRate(), 7, true);
			default:
				throw new IllegalStateException("snh - unhandled columnIndex " + columnIndex);
		}
	}

	@Override
	public void setValue(int rowIndex, int columnIndex, Object value) {
		// Edits failing isValidEdit are dropped without notice. Columns 0 and 1 pass an existing
		// boundary's old and new value to the container; column 0 acts on the previous row's
		// boundary, as in getValue.
		if (this.isValidEdit(rowIndex, columnIndex, value)) {
			final List<RateLine> list = this.getList();
			final InterestRateConfigurationContainer configurationContainer =
					(InterestRateConfigurationContainer) this.panelModel.get("monthRangeConfiguration");
			switch (columnIndex) {
				case 0:
					configurationContainer.updateInterestRateContainer(this.month, list.get(rowIndex - 1).getSaldo(), ((FormattedNumber) value).longValue());
					this.fireModelChanged();
					return;
				case 1:
					configurationContainer.updateInterestRateContainer(this.month, list.get(rowIndex).getSaldo(), ((FormattedNumber) value).longValue());
					this.fireModelChanged();
					return;
				case 2:
					configurationContainer.putInterestRateConfiguration(this.month, list.get(rowIndex).getSaldo(), ((PercentageNumber) value).doubleValue());
					this.fireModelChanged();
					return;
				default:
					throw new IllegalStateException("snh - unhandled columnIndex " + columnIndex);
			}
		}
	}

	/**
	 * The unbounded cells (column 0 of the first row, column 1 of the last) get saldoCellFormat,
	 * which has no editor set. Other boundary cells get rateCellFormat with its balance field, and
	 * column 2 gets the percentage editor.
	 */
	public LNCellFormat getCellFormat(int rowIndex, int columnIndex) {
		switch (columnIndex) {
			case 1:
				if (rowIndex == this.getList().size() - 1) {
					return this.saldoCellFormat.cloneFormat();
				}
				return this.rateCellFormat.cloneFormat();
			case 0:
				if (rowIndex == 0) {
					return this.saldoCellFormat.cloneFormat();
				}
				return this.rateCellFormat.cloneFormat();
			default:
				return this.rateEditorFormat.cloneFormat();
		}
	}

	public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
		return this.rateCellFormat.cloneFormat();
	}

	/**
	 * Column 2 always gets the rate type. Editable boundary cells get the balance type, and the
	 * two unbounded cells get null.
	 */
	public LNTableCellType getCellType(int rowIndex, int columnIndex) {
		if (columnIndex == 2) {
			return rateCellType;
		}
		if ((columnIndex == 1 && rowIndex != this.getList().size() - 1) || (columnIndex == 0 && rowIndex != 0)) {
			return saldoCellType;
		}
		return null;
	}

	@NotNull
	@Override
	public Data getColumnLabel(int columnIndex, int labelRow) {
		return columnLabels[columnIndex];
	}

	public void prepareDestroy() {
		// Unregisters this model from the "rateConfiguration" property of the panel model.
		// InterestRatePanel calls this when it is deactivated.
		this.panelModel.getPropertyChangeFacade().removePropertyChangeListener("rateConfiguration", this);
	}

	@Override
	public List<RateLine> getList() {
		final InterestRateContainer interestRateContainer =
				((InterestRateConfigurationContainer) this.panelModel.get("monthRangeConfiguration"))
						.getInterestRateContainer(this.month);
		// Nothing is cached: each call reads the container again, so row indices refer to the
		// container's state at that moment.
		return this.loadRates(interestRateContainer);
	}

	@Override
	public void putConfiguration(final long saldo, int index) {
		// Adds a new boundary that starts with the rate of row index.
		final double rate = getList().get(index).getRate();
		final InterestRateConfigurationContainer configuration = ((InterestRateConfigurationContainer) panelModel.get(
				"monthRangeConfiguration"));
		configuration.putInterestRateConfiguration(this.month, saldo, rate);
		this.fireModelChanged();
	}

	@Override
	public int getDecimalDigits() {
		return this.decimalDigits;
	}

	private List<RateLine> loadRates(InterestRateContainer interestRateContainer) {
		final int size = interestRateContainer.getAllInterestRates().size();
		if (size == 0) {
			return Collections.emptyList();
		}
		final InterestRateConfigurationContainer configuration = ((InterestRateConfigurationContainer) this.panelModel.get("monthRangeConfiguration"));
		final Set<Long> sortedSaldos = configuration.getSortedSaldos(this.month);
		final Map<Long, Double> interestRates = configuration.getInterestRates(this.month);
		final List<RateLine> rates = new ArrayList<>(size);
		// Row order is the iteration order of getSortedSaldos. The neighbour checks in isValidEdit
		// and isEmptyRowAddableAfter rely on it being ascending. Every balance in that set needs a
		// rate in the map, since a missing one fails when unboxed to double.
		for (Long saldo : sortedSaldos) {
			rates.add(new RateLine(saldo, interestRates.get(saldo)));
		}
		return rates;
	}

	private boolean isValidEdit(int rowIndex, int columnIndex, Object value) {
		final List<RateLine> list = this.getList();
		if (value == null) {
			return false;
		}
		final long newValue = ((FormattedNumber) value).longValue();
		switch (columnIndex) {
			case 1:
				// Column 1 moves the row's own boundary, which must stay strictly between the
				// previous and next boundaries; row 0 has no lower neighbour. E.g. with boundaries
				// 0, 1000 and 5000, row 1 accepts 1 to 4999.
				if (rowIndex == 0) {
					return newValue < (list.get(rowIndex + 1).getSaldo());
				}
				if (newValue <= (list.get(rowIndex - 1).getSaldo()) || newValue >= (list.get(rowIndex + 1).getSaldo())) {
					return false;
				}
				return true;
			case 0:
				// Column 0 moves the previous row's boundary, so the bounds shift by one: rowIndex
				// - 2 below and rowIndex above. Row 1 is only bounded above.
				if (rowIndex == 1) {
					return newValue < (list.get(rowIndex).getSaldo());
				}
				return newValue > (list.get(rowIndex - 2).getSaldo()) && newValue < (list.get(rowIndex).getSaldo());
			case 2:
				return true;
			default:
				throw new ShouldNeverHappenException("Unsupported column index '" + columnIndex + "' on interest rate editor model!");
		}
	}


	/**
	 * One table row: the upper boundary balance of its range and the rate that applies within it.
	 */
	static final class RateLine implements ValueRangeSplitter.ValueRangeLine {
		long saldo;
		double rate;

		RateLine(long saldo, double rate) {
			this.saldo = saldo;
			this.rate = rate;
		}

		@Override
		public long getSaldo() {
			return this.saldo;
		}

		double getRate() {
			return this.rate;
		}
	}
}

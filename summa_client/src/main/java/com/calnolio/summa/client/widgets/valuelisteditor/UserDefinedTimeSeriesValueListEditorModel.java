/*
 * Presents the monthly values of a user-defined time-series calculation as an editable table, with
 * one column per month of the visible range. Reads and writes go straight into the monthly values
 * array of the container's current calculation type, shifted by that type's visible offset. When
 * the calculation type is not user-defined, getValue returns null, setValue does nothing and
 * getList is empty. Cell formats are prebuilt for each decimal count, so each cell's editor
 * matches the decimals of the value it shows. Changing the month range also moves the
 * calculation's visible window.
 */
package com.calnolio.summa.client.widgets.valuelisteditor;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.field.VariableDecimalsFormattedNumberField;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.shared.container.calculatedposition.TimeSeriesCalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.TimeSeriesCalculationType;
import com.calnolio.summa.shared.container.calculatedposition.UserDefinedCalculationType;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserDefinedTimeSeriesValueListEditorModel extends AbstractPanelModelListEditorModel {

  /**
   * Index 0 labels the label column's header. The data row labels follow from the column-label row
   * count onward.
   */
  private UIName[] labels;
  private TimeSeriesCalculationDelegateContainer container;
  private MonthRange monthRange;
  /**
   * Indexed by decimal count from 0 to the decimals passed to the constructor.
   */
  private LNCellFormat[] cellFormats;

  private static final byte VERSION = 1;

  public UserDefinedTimeSeriesValueListEditorModel(PanelModel panelModel, MonthRange monthRange, int decimals,
          String containerValueKey, UIName[] labels) {

    super(panelModel, -1, monthRange.getMonthCount(), LNTableCellType.FORMATTED_NUMBER_CELL_TYPE_FIVE_DIGITS, containerValueKey);

    this.labels = labels;
    // The container is captured once. Every read and write asks it again for its current
    // calculation type, so a changed type is picked up.
    this.container = (TimeSeriesCalculationDelegateContainer) panelModel.getValue(containerValueKey);
    this.monthRange = monthRange;
    buildCellFormats(decimals);

    setRowLabelColumnCount(1);
  }

  /**
   * Creates decimals + 1 formats. For example, decimals 2 gives formats for 0, 1 and 2 places, and
   * every editor allows up to 2 decimals.
   */
  private void buildCellFormats(int decimals) {
    cellFormats = new LNCellFormat[decimals + 1];
    for (int decimalNum = 0; decimalNum < decimals + 1; decimalNum++) {
      FormattedNumber startNumber = new FormattedNumber(0, decimalNum, true);
      VariableDecimalsFormattedNumberField cellEditor = new VariableDecimalsFormattedNumberField(startNumber, decimals);

      LNCellFormat cellFormat = new LNCellFormat();
      cellFormat.setCellEditor(cellEditor);
      cellFormats[decimalNum] = cellFormat;
    }
  }

  public void insertRow(int rowIndex, Object row) {
    // do nothing
  }

  /**
   * Column col maps to array element col plus the visible offset; with offset 3, col 0 reads
   * element 3. Trailing zeros are stripped, so a value held at 2 decimals that reads as 1.50 is
   * returned as 1.5, and getCellFormat then picks the 1-decimal format.
   */
  @Override
  public FormattedNumber getValue(int row, int col) {

    TimeSeriesCalculationType calculationType = container.getTimeSeriesCalculationType();

    // one column per selected month
    if (calculationType instanceof UserDefinedCalculationType) {
      UserDefinedCalculationType udc = (UserDefinedCalculationType) calculationType;

      FormattedNumber formattedNumber =
              new FormattedNumber(udc.getMonthlyValues()[col + udc.getVisibleOffset()], udc.getDecimals(), true);
      formattedNumber = formattedNumber.withoutTrailingDecimalZeros();
      return formattedNumber;
    }
    return null;
  }

  @Override
  public void setValue(int row, int col, @Nullable Object value) {

    TimeSeriesCalculationType calculationType = container.getTimeSeriesCalculationType();

    // one column per selected month
    if (calculationType instanceof UserDefinedCalculationType) {
      UserDefinedCalculationType udc = (UserDefinedCalculationType) calculationType;

      // A null value stores 0 in that month. A value that is neither null nor a FormattedNumber
      // leaves the array unchanged, but a model change is still fired.
      if (value == null) {
        udc.getMonthlyValues()[col + udc.getVisibleOffset()] = 0;

      } else if (value instanceof FormattedNumber) {

        FormattedNumber fmNumber = (FormattedNumber) value;
        // Brings the entered number to the calculation's decimal count before taking its long
        // value, matching how getValue reads the long back with the same count.
        udc.getMonthlyValues()[col + udc.getVisibleOffset()] = fmNumber.withAddedDecimals(udc.getDecimals()).longValue();
      }

      fireModelChanged();

      return;
    }
  }

  /**
   * Uses the decimals of the displayed value after trailing zeros are stripped as the index. This
   * requires that count to be no larger than the decimals given to the constructor.
   */
  public LNCellFormat getCellFormat(int row, int col) {
    FormattedNumber number = getValue(row, col);
    if (number != null) {
      return cellFormats[number.getDecimals()];
    }
    return null;
  }

  public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
    return null;
  }

  @NotNull
  public Data getRowLabel(int row, int col) {
    // The row index is shifted by the column-label row count, so that labels[0] stays reserved for
    // the header.
    return Text.valueOf(labels[row + getColumnLabelRowCount()].toString());
  }

  @Override
  @NotNull
  public Data getColumnLabel(int row, int col) {
    // Row 0 shows the first label. Any other row shows the month at row minus the row-label column
    // count, which the constructor sets to 1, so row 1 shows the first month of the range.
    if (row == 0) {
      return Text.valueOf(labels[0].toString());
    } else {
      return Text.valueOf(monthRange.getMonthAt(row - getRowLabelColumnCount()).toString());
    }
  }

  public int getColumnCount() {
    return monthRange.getMonthCount();
  }

  /**
   * Returns the monthly values array as the list's only element, so the list editor sees a single
   * row.
   */
  @Override
  protected List getList() {
    List list = new ArrayList();
    TimeSeriesCalculationType calculationType = container.getTimeSeriesCalculationType();

    if (calculationType instanceof UserDefinedCalculationType) {
      UserDefinedCalculationType udc = (UserDefinedCalculationType) calculationType;
      list.add(udc.getMonthlyValues());
    }
    return list;
  }

  public void triggerPeriodViewTypeChange() {
    fireModelChanged();
  }

  /**
   * Sets the calculation's visible window to start at offset and to span the new range's month
   * count. For example, offset 12 with a 6-month range exposes array elements 12 to 17 as columns
   * 0 to 5.
   */
  public void setSelectedMonthRange(MonthRange monthRange, int offset) {
    this.monthRange = monthRange;

    TimeSeriesCalculationType calculationType = container.getTimeSeriesCalculationType();

    if (calculationType instanceof UserDefinedCalculationType) {
      UserDefinedCalculationType udc = (UserDefinedCalculationType) calculationType;

      udc.setVisibleOffset(offset);
      udc.setVisibleLength(this.monthRange.getMonthCount());
    }

    fireModelChanged();
  }


}

package com.calnolio.summa.client.sections.journal.formbe.gui.assistent;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.table.LNCellBackground;

import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * Model behind the forecast assistant dialog and its chart.
 */
public interface ForecastAssistentModel {
    /**
     * Method codes used by getForcastMethod, setForecastMethod and getSupportedForecastMethods;
     * the list holds them as Byte.
     */
    static final byte PERCENTAGE_INCREASE = 1;

    static final byte LINEAR_REGRESSION = 2;

    static final byte MULTIPLE_LINEAR_REGRESSION = 3;

    static final byte YEARLY_PERCENTAGE_INCREASE = 4;

    /**
     * The constant's value differs from its name. Listeners compare against the constant, and the
     * chart model compares by reference, so fire this very constant.
     */
    static final String DATA_CHANGED = "selectionChanged";

    /**
     * Firing this property makes the dialog close itself.
     */
    static final String LEFT_EDIT_MODE = "leftEditMode";

    byte getForcastMethod();

    /**
     * @return a list with values of the forecasting methods defined via this
     *         interface, indicating which methods are supported by the model.
     */
    List getSupportedForecastMethods();

    PercentageNumber getPercentageIncreaseRate();

    PercentageNumber getYearlyPercentageIncreaseRate();

    FormattedNumber getPolynomialRank();

    /**
     * A negative value means no row is selected; the chart is then invalid and the sheet sets no
     * current cell.
     */
    int getSelectedRow();

    void setForecastMethod(byte method);

    void setPercentageIncreaseRate(PercentageNumber rate);

    void setYearlyPercentageIncreaseRate(PercentageNumber rate);

    void setPolynomialRank(FormattedNumber rank);

    void setSelectedRow(int row);

    // Werte
    int getRowCount();

    /**
     * Columns are the months shown, and the chart draws each one as a row; the last
     * getTargetCount() of them are forecast months.
     */
    int getColumnCount();

    /**
     * @param modelRowIndex
     *            the index of the row whose label to be returned
     * @return the label of the row which to forecast
     */
    @NotNull
    Data getRowLabel(int modelRowIndex);

    /**
     * @param modelColIndex
     *            column index
     * @return the label of the column at the specified index
     */
    String getColumnLabel(int modelColIndex);

    /**
     * @param modelRowIndex
     *            the index of the row whose value should be displayed
     * @return the value at the specified row
     */
    Object getValue(int modelRowIndex);

    /**
     * The index is a column index, passed on by the chart for its row.
     */
    LNCellBackground getBackground(int rowIndex);

    /**
     * @param modelRowIndex
     *            the index of the row to return forecast data of
     * @return forecast data of the specified row
     */
    Object getForecast(int modelRowIndex);

    /**
     * @return the last month of the source column used for forecast data
     */
    Month getLastMonth();

    /**
     * @return the end month of the forecast period, or <code>null</code>
     */
    Month getLastForecastMonth();

    /**
     * @return the end month of source column and forecast data
     */
    Month getLastViewMonth();

    /**
     * Sets the start and end month of the period which to forecast.
     * 
     * @param startMonth
     *            the start month
     * @param endMonth
     *            the end month
     */
    void setTargetMonthRange(Month startMonth, Month endMonth);

    /**
     * @return the selected number of forecast values
     */
    int getTargetCount();

    /**
     * Commits the forecast data.
     * 
     * @return <code>true</code> if the commit operation was successful,
     *         <code>false</code> otherwise
     */
    boolean commitForecast();

    /**
     * Called by the dialog on close, after its listener has been removed.
     */
    void kill();

    // Listeners
    void addPropertyChangeListener(final PropertyChangeListener p0);

    void removePropertyChangeListener(final PropertyChangeListener p0);
}

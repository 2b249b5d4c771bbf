/*
 * Adapts a ForecastAssistentModel to the chart interface: each model column becomes one chart row,
 * plotted as two series, the actual value and the forecast. The selected model row is cached and
 * refreshed whenever the model reports DATA_CHANGED, and a chart change event is then fired so the
 * chart redraws. A negative selection marks the chart invalid and leaves the title empty.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui.assistent;

import com.calnolio.lisa.chart.AbstractLNChartModel;
import com.calnolio.lisa.chart.LNChartModelEvent;
import com.calnolio.lisa.widgets.table.LNCellBackground;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public class ForecastAssistentChartModel extends AbstractLNChartModel {

    private ForecastAssistentModel model;
    private int selectedRow;

    private PropertyChangeListener selectionListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // Compares by reference, so it matches events whose name is the interface constant
            // itself.
            if (evt.getPropertyName() == ForecastAssistentModel.DATA_CHANGED) {
                selectedRow = model.getSelectedRow();
                fireChartModelChange(new LNChartModelEvent((byte) 1));
            }
        }
    };

    public ForecastAssistentChartModel(ForecastAssistentModel theModel) {
        this.model = theModel;
        this.selectedRow = model.getSelectedRow();

        model.addPropertyChangeListener(selectionListener);
    }

    public int getRowCount() {
        // Chart rows are the model's columns, so a chart row index is used as a model column index
        // throughout.
        return model.getColumnCount();
    }

    public int getColumnCount(byte value_type) {
        if (value_type == 0) return 2;
        return 0;
    }

    /**
     * Column 0 is the model's value for the given model column, and any other column index is its
     * forecast. value_type is not consulted.
     */
    public Object getValueAt(int rowIndex, int colIndex, byte value_type) {
        Object result;
        if (colIndex == 0) {
            result = model.getValue(rowIndex);
        } else {
            result = model.getForecast(rowIndex);
        }
        return result;
    }

    public String getTextAt(int rowIndex, int colIndex, byte value_type) {
        return null;
    }

    public String getTextForRow(int rowIndex) {
        return model.getColumnLabel(rowIndex);
    }

    public String getTextForColumn(int colIndex, byte value_type) {
        return null;
    }

    @NotNull
    public Data getTextForKey(String key) {
        Data result;
        if (key.equals("KEY_error")) {
            result = UITextBlock.DE("Es sind keine Daten selektiert die angezeigt werden können.\n" +
                            "Bitte selektieren Sie eine Datenzeile."
            );
        } else if (key.equals("KEY_title") && selectedRow >= 0) {
            result = model.getRowLabel(selectedRow);
        } else {
            result = Text.NIL;
        }
        return result;
    }

    public byte getChartType() {
        return 3;
    }

    public boolean isValid() {
        return selectedRow >= 0;
    }

    public boolean isShowLegend() {
        return false;
    }

    public boolean isShowTooltip() {
        return false;
    }

    public boolean isUsePerspective() {
        return false;
    }

    public void activate() {
    }

    public void deactivate() {
    }

    public LNCellBackground getBackground(int rowIndex) {
        return model.getBackground(rowIndex);
    }

    public boolean drawVerticalLineAfter(int rowIndex) {
        // Marks the last source column before the forecast columns at the end. With 24 columns and
        // 6 targets the line follows index 17, splitting 18 source values from 6 forecasts.
        return rowIndex == model.getColumnCount() - model.getTargetCount() - 1;
    }
}

/*
 * Adapts the voting section model to the chart framework as a table with a single row, in which
 * each voting option is one column. A column's value is that option's vote count and its label is
 * the option's name. A listener on the model's "VotingOption" property fires a chart change
 * whenever the options change, and changing the chart type fires a separate event. The title and
 * axis captions are looked up by key in a map built from the model.
 */
package com.calnolio.adam.client.sections.voting;

import com.calnolio.adam.shared.VotingOptionContainer;
import com.calnolio.lisa.chart.AbstractLNChartModel;
import com.calnolio.lisa.chart.LNChartModelEvent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;

import org.jetbrains.annotations.NotNull;

public class VotingChartModel extends AbstractLNChartModel {

    private final VotingDPSectionModel sectionModel;
    /**
     * Initial chart type; setChartType replaces it and fires its event only when the new value
     * differs from the stored one.
     */
    private byte chartType = 7;

    public VotingChartModel(VotingDPSectionModel sectionModel)
    {
        this.sectionModel = sectionModel;
        // Registered once for the life of this chart model; the event carries no option data, so
        // the chart has to read columns and values again through getColumnCount and getValueAt.
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("VotingOption", new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent event)
            {
                fireChartModelChange(new LNChartModelEvent((byte) 1));
            }
        });
    }

    @Override
    public boolean isValid()
    {
        return true;
    }

    @Override
    public boolean isShowLegend()
    {
        return true;
    }

    @Override
    public boolean isShowTooltip()
    {
        return true;
    }

    @Override
    public byte getChartType()
    {
        return chartType;
    }

    @Override
    public void setChartType(byte chartType)
    {
        if (chartType != this.chartType)
        {
            this.chartType = chartType;
            fireChartModelChange(new LNChartModelEvent((byte) 3));
        }
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public int getColumnCount(byte series)
    {
        // The series argument is ignored: there is one column per voting option, so three options
        // give three columns.
        return sectionModel.getVotingOptions().size();
    }

    @Override
    public void activate()
    {
    }

    @Override
    public void deactivate()
    {
    }

    @Override
    public Object getValueAt(int row, int column, byte series) {
        // Column indexes map directly to list positions, so column must lie between 0 and
        // getColumnCount minus one; row and series are ignored.
        VotingOptionContainer votingOptionContainer = sectionModel.getVotingOptions().get(column);
        return votingOptionContainer.getVotingOptionCount();
    }

    @NotNull
    @Override
    public Data getTextForKey(String key)
    {
        // The map is rebuilt on every lookup, so the title always reflects the model's current
        // "VotingInitialText"; unknown keys yield Text.NIL instead of null.
        Data text = createTexts().get(key);
        return text == null ? Text.NIL : text;
    }

    private Map<String, Data> createTexts()
    {
        Map<String, Data> texts = new HashMap<>();
        texts.put("KEY_title", TextBlock.safeValueOf((String)sectionModel.get("VotingInitialText")));
        texts.put("KEY_yLeft", UIText.DE("Anzahl der Stimmen"));
        texts.put("KEY_yRight", UIText.DE("Anzahl der Stimmen"));
        return texts;
    }

    @Override
    public String getTextAt(int row, int column, byte series) {
        // The vote count is rendered as its decimal string, so a count of 5 becomes "5".
        Object value = getValueAt(row, column, series);

        return value != null
                ? String.valueOf(value)
                : null;
    }


    @Override
    public String getTextForRow(int row) {
        return "";
    }

    @Override
    public String getTextForColumn(int column, byte series)
    {
        VotingOptionContainer votingOptionContainer = sectionModel.getVotingOptions().get(column);
        return votingOptionContainer.getVotingOptionName();
    }
}

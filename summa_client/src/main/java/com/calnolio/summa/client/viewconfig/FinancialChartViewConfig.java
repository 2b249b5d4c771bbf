package com.calnolio.summa.client.viewconfig;

import com.calnolio.lisa.util.CollectionUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates the chart settings for a financial quick view.
 * 
 */
public final class FinancialChartViewConfig {
    /** The type for the chart displayed in this view. */
    private static final String chartTypeKey = "chartType";
    /** Whether the chart in this view is visible. */
    private static final String chartVisibleKey = "chartVisible";
    /** The position of the divider between the chart and upper part of the split pane in financial chart view. */
    private static final String chartDividerPositionKey = "chartDividerPosition";
    /** Whether the legend is shown in the diagram. */
    private static final String chartLegendVisibleKey = "chartLegendVisible";
    /** Whether the diagram should be calculated using a certain perspective. */
    private static final String chartUsePerspectiveKey = "chartUsePerspective";
    /** The settings contained in this config. */
    private final Map<String, Object> settings;

    /**
     * Creates a new instance and sets default values for the properties of this instance.
     */
    public FinancialChartViewConfig() {
        this.settings = new HashMap<String, Object>();
        // Cast to byte so the value is stored as a Byte; getChartType casts to Byte and would
        // throw ClassCastException on an Integer.
        this.settings.put(chartTypeKey, (byte) 1);
        this.settings.put(chartVisibleKey, Boolean.TRUE);
        // Stored as an Integer, matching the cast in getChartDividerPosition.
        this.settings.put(chartDividerPositionKey, 250);
        this.settings.put(chartLegendVisibleKey, Boolean.TRUE);
        this.settings.put(chartUsePerspectiveKey, Boolean.FALSE);
    }

    public FinancialChartViewConfig(Map<String, Object> config) {
        // Copies the map, so later changes to the caller's map do not reach this config.
        this.settings = new HashMap<String, Object>(config);
    }

    /**
     * @return the chart type
     */
    public byte getChartType() {
        // Unboxing throws NullPointerException if the key is missing, and the cast throws
        // ClassCastException if the value is not a Byte. The same holds for the other getters
        // except isUsePerspective.
        return (Byte) this.settings.get(chartTypeKey);
    }

    /**
     * @param chartType the chart type to set
     */
    public FinancialChartViewConfig setChartType(byte chartType) {
        // Setters never modify this instance. They return this when the value is unchanged and
        // otherwise a new config built from a copy, so callers must use the returned value.
        if (chartType == getChartType()) {
            return this;
        }
        Map<String, Object> newView = new HashMap<String, Object>(this.settings);
        newView.put(chartTypeKey, chartType);
        return new FinancialChartViewConfig(newView);
    }

    /**
     * @return <code>true</code> if a chart is visible in the view, <code>false</code> otherwise.
     */
    public boolean isChartVisible() {
        return (Boolean) this.settings.get(chartVisibleKey);
    }

    /**
     * Shows or hides the chart in the view.<br>
     * 
     * @param chartVisible <code>true</code> to show the chart, <code>false</code> to hide it.
     */
    public FinancialChartViewConfig setChartVisible(boolean chartVisible) {
        if (chartVisible == isChartVisible()) {
            return this;
        }
        Map<String, Object> newView = new HashMap<String, Object>(this.settings);
        newView.put(chartVisibleKey, chartVisible);
        return new FinancialChartViewConfig(newView);
    }

    /** @return <code>true</code> if the legend is shown in the diagram. */
    public boolean isShowLegend() {
        return (Boolean) this.settings.get(chartLegendVisibleKey);
    }

    /**
     * Sets if the legend is shown in the diagram.
     * 
     * @param showLegend whether the legend is shown.
     */
    public FinancialChartViewConfig setShowLegend(boolean showLegend) {
        if (showLegend == isShowLegend()) {
            return this;
        }
        Map<String, Object> newView = new HashMap<String, Object>(this.settings);
        newView.put(chartLegendVisibleKey, showLegend);
        return new FinancialChartViewConfig(newView);
    }

    /** @return <code>true</code> if the diagram is calculated using the perspective. */
    public boolean isUsePerspective() {
        // Tolerates a map without this key by defaulting to false. It also writes the default into
        // settings, so from then on equals and hashCode include the key.
        Boolean usePerspective = (Boolean) this.settings.get(chartUsePerspectiveKey);
        if (usePerspective == null) {
            usePerspective = Boolean.FALSE;
            this.settings.put(chartUsePerspectiveKey, usePerspective);
        }
        return usePerspective;
    }

    /**
     * Sets if a perspective is used during diagram calculation.
     * 
     * @param usePerspective whether a perspective is used.
     */
    public FinancialChartViewConfig setUsePerspective(boolean usePerspective) {
        if (usePerspective == isUsePerspective()) {
            return this;
        }
        Map<String, Object> newView = new HashMap<String, Object>(this.settings);
        newView.put(chartUsePerspectiveKey, usePerspective);
        return new FinancialChartViewConfig(newView);
    }

    /**
     * @return the chart divider position of this financial chart view.
     * @see #setChartDividerPosition(int)
     */
    public int getChartDividerPosition() {
        return (Integer) this.settings.get(chartDividerPositionKey);
    }

    /**
     * Sets the chart divider position to the given value.
     * 
     * @param dividerPosition the new divider position.
     */
    public FinancialChartViewConfig setChartDividerPosition(int dividerPosition) {
        if (dividerPosition == getChartDividerPosition()) {
            return this;
        }
        Map<String, Object> newView = new HashMap<String, Object>(this.settings);
        newView.put(chartDividerPositionKey, dividerPosition);
        return new FinancialChartViewConfig(newView);
    }

    /**
     * The result can be passed back to the map constructor, which copies it.
     */
    public Map toPersistent() {
        return CollectionUtil.unmodifiableMap(settings);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass matches instanceof here because the class is final.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FinancialChartViewConfig that = (FinancialChartViewConfig) o;

        return settings != null ? settings.equals(that.settings) : that.settings == null;
    }

    @Override
    public int hashCode() {
        return settings != null ? settings.hashCode() : 0;
    }
}

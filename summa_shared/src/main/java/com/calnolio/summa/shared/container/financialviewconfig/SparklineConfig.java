/*
 * Holds the three sparkline settings of a column: whether a sparkline is shown, where the value
 * sits relative to the chart, and the chart type. The class has no setters, so an instance keeps
 * its values once built. equals and hashCode both use all three fields, and copy gives a column
 * configuration its own instance when that column duplicates itself.
 */
package com.calnolio.summa.shared.container.financialviewconfig;

import java.io.Serializable;

/**
 * Configuration for sparklines
 */
public class SparklineConfig implements Serializable {
	
    public enum SparklineValueOrder {
    	SPARKLINE_VALUE,
        VALUE_SPARKLINE,
        SPARKLINE_BLANK
    }
	
    public enum SparklineType {
    	BAR,
        LINE,
    	VALUE_PERCENTAGE
    }
    
    /**
     * The default is disabled, with SPARKLINE_VALUE order and BAR type.
     */
    public static SparklineConfig getDefault() {
    	return new SparklineConfig(false, SparklineValueOrder.SPARKLINE_VALUE, SparklineType.BAR);
    }
    
	private boolean sparklineEnabled;
	private SparklineValueOrder sparklineValueOrder;
	private SparklineType sparklineType;

	/**
	 * Initialize sparkline config
	 * 
	 * @param sparklineEnabled enabled
	 * @param sparklineValueOrder position of values relative to the chart
	 * @param sparklineType type
	 */
	public SparklineConfig(boolean sparklineEnabled, SparklineValueOrder sparklineValueOrder, SparklineType sparklineType) {
		this.sparklineEnabled = sparklineEnabled;
		this.sparklineValueOrder = sparklineValueOrder;
		this.sparklineType = sparklineType;
	}

	public boolean isSparkineEnabled() {
		return sparklineEnabled;
	}

	public SparklineValueOrder getSparklineValueOrder() {
		return sparklineValueOrder;
	}

	public SparklineType getSparklineType() {
		return sparklineType;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (!(obj instanceof SparklineConfig)) { return false; }
		SparklineConfig other = (SparklineConfig) obj;
		if (this.sparklineEnabled != other.sparklineEnabled) { return false; }
		if (this.sparklineType != other.sparklineType) { return false; }
		if (this.sparklineValueOrder != other.sparklineValueOrder) { return false; }
		return true;
	}

	@Override
	public int hashCode() {
		// Starts from 1 or 0 for the flag, then folds in each enum hash with the multiplier 31.
		// Enum hash codes are identity based, so the result can differ between JVM runs.
		int hashCode = sparklineEnabled ? 1 : 0;
		hashCode = 31 * hashCode + sparklineValueOrder.hashCode();
		hashCode = 31 * hashCode + sparklineType.hashCode();
		return hashCode;
	}
	
	/**
	 * @return a copy 
	 */
	SparklineConfig copy() {
		return new SparklineConfig(sparklineEnabled, sparklineValueOrder, sparklineType);
	}

}

/*
 * Base type for one column of a financial view. It holds an optional manual headline with a
 * separate enabled flag, a sparkline config and a visibility flag. Subclasses supply the type
 * name, the byte type code, copying and the web report check. Rebuilding from an old config and
 * the string-keyed value map round trip start here, and subclasses extend them by calling super
 * first and then adding their own fields.
 */
package com.calnolio.summa.shared.container.financialviewconfig;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractFinancialViewColumnConfig implements Serializable {

	private String manualHeadline;
	/**
	 * After construction this flag is independent of the headline. A headline can exist while
	 * disabled.
	 */
	private boolean manualHeadlineEnabled;
	private SparklineConfig sparklineConfig;
	/**
	 * Visibility is not carried by fillByColumnConfig, getValueMap or fillByValueMap.
	 */
	private boolean columnVisible = true;

	protected AbstractFinancialViewColumnConfig(String manualHeadline, SparklineConfig sparklineConfig) {
		this.manualHeadline = manualHeadline;
		this.manualHeadlineEnabled = manualHeadline != null;
		this.sparklineConfig = sparklineConfig;
	}

	public String getManualHeadline() {
		return manualHeadline;
	}

	/**
	 * Returns true only when Util.equals reports a change, which lets callers tell whether
	 * anything was modified.
	 */
	public boolean setManualHeadline(String manualHeadline) {
		if (Util.equals(this.manualHeadline, manualHeadline)) {
			return false;
		} else {
			this.manualHeadline = manualHeadline;
			return true;
		}
	}

	public boolean isManualHeadlineEnabled() {
		return manualHeadlineEnabled;
	}

	public boolean setManualHeadlineEnabled(boolean manualHeadlineEnabled) {
		if (this.manualHeadlineEnabled == manualHeadlineEnabled) {
			return false;
		} else {
			this.manualHeadlineEnabled = manualHeadlineEnabled;
			return true;
		}
	}

	public SparklineConfig getSparklineConfig() {
		return sparklineConfig;
	}

	public boolean setSparklineConfig(SparklineConfig sparklineConfig) {
		if (Util.equals(this.sparklineConfig, sparklineConfig)) {
			return false;
		} else {
			this.sparklineConfig = sparklineConfig;
			return true;
		}
	}

	/**
	 * False by default. Subclasses whose columns may serve as operands of other columns override
	 * this.
	 */
	public boolean isReferableByOtherColumn() {
		return false;
	}

	/**
	 * A column with no references to other columns never reports one.
	 */
	public boolean containsReferenceOfOldConfig(AbstractFinancialViewColumnConfig config,
			List<AbstractFinancialViewColumnConfig> processed) {
		return false;
	}

	@NotNull
	public abstract UIText getTypeName();

	public abstract byte getType();

	public abstract AbstractFinancialViewColumnConfig getCopy();

	public abstract boolean isAllowedWebReportColumn();

	public boolean isColumnVisible() {
		return columnVisible;
	}

	public void setColumnVisible(boolean columnVisible) {
		this.columnVisible = columnVisible;
	}

	@Override
	public String toString() {
		// Joins the type name with the headline in parentheses. For example, a comment column
		// headed "Q1" renders "Kommentar (Q1)". The headline is shown whenever it is non-null,
		// even if it is disabled.
		return DisplayDataFormatContextManager
				.toDisplayString((Data) UIText.textGlobal("%1%2").param("%1", (Data) getTypeName())
						.param("%2", (Data) Text.safeValueOf(
								(getManualHeadline() != null) ? " (" + getManualHeadline() + ")" : "")).build());
	}

	public void fillByColumnConfig(AbstractFinancialViewColumnConfig oldColumnConfig,
			Map<AbstractFinancialViewColumnConfig, AbstractFinancialViewColumnConfig> oldByNewColumnConfigs) {
		// The map is not used at this level. Subclasses use it to remap their column references.
		manualHeadline = oldColumnConfig.getManualHeadline();
		manualHeadlineEnabled = oldColumnConfig.isManualHeadlineEnabled();
		SparklineConfig oldSparklineConfig = oldColumnConfig.getSparklineConfig();
		// The sparkline config is copied rather than shared, so editing the new column's sparkline
		// leaves the old one intact.
		sparklineConfig = (oldSparklineConfig == null) ? null : oldSparklineConfig.copy();
	}

	public Map<String, Object> getValueMap() {
		// A fresh map on each call lets subclasses add their own entries to the result of super.
		Map<String, Object> valueMap = new HashMap<String, Object>();
		valueMap.put("manualHeadline", getManualHeadline());
		valueMap.put("manualHeadlineEnabled", isManualHeadlineEnabled());
		// Without a sparkline config, none of the three sparkline keys are written.
		if (sparklineConfig != null) {
			valueMap.put("isSparklineEnabled", sparklineConfig.isSparkineEnabled());
			valueMap.put("sparklineValueOrder", sparklineConfig.getSparklineValueOrder());
			valueMap.put("sparklineType", sparklineConfig.getSparklineType());
		}
		return valueMap;
	}

	public void fillByValueMap(Map valueMap) {
		if (valueMap.containsKey("manualHeadline")) {
			setManualHeadline((String) valueMap.get("manualHeadline"));
		}
		if (valueMap.containsKey("manualHeadlineEnabled")) {
			setManualHeadlineEnabled((Boolean) valueMap.get("manualHeadlineEnabled"));
		}
		// Only the presence of the enabled key builds a new SparklineConfig. Order and type are
		// read as given, and are null if their keys are missing.
		if (valueMap.containsKey("isSparklineEnabled")) {
			setSparklineConfig(new SparklineConfig((Boolean) valueMap.get("isSparklineEnabled"),
					(SparklineConfig.SparklineValueOrder) valueMap.get("sparklineValueOrder"),
					(SparklineConfig.SparklineType) valueMap.get("sparklineType")));
		}
	}

}

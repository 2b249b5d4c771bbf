/*
 * Configures a comment column of a financial view, which points at another column config of any
 * type. It reports type code 7 and is not allowed as a web report column. It takes part in
 * reference detection and in remapping the pointed-to column when rebuilt from an old config.
 */
package com.calnolio.summa.shared.container.financialviewconfig;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public final class CommentFinancialViewConfig extends AbstractFinancialViewColumnConfig implements Serializable {

	private AbstractFinancialViewColumnConfig referenceFinancialViewColumnConfig;

	public static AbstractFinancialViewColumnConfig getDefaultContainer() {
		// Gives no headline, no referenced column and the default sparkline settings.
		return new CommentFinancialViewConfig(null, null, SparklineConfig.getDefault());
	}

	public CommentFinancialViewConfig(String manualHeadline,
			AbstractFinancialViewColumnConfig referenceFinancialViewColumnConfig, SparklineConfig sparklineConfig) {
		super(manualHeadline, sparklineConfig);
		this.referenceFinancialViewColumnConfig = referenceFinancialViewColumnConfig;
	}

	@Override
	public boolean containsReferenceOfOldConfig(AbstractFinancialViewColumnConfig config,
			List<AbstractFinancialViewColumnConfig> processed) {
		// Compares by identity and skips this column once it is in the processed list, where null
		// counts as empty.
		if (getReferenceFinancialViewColumnConfig() == config && (processed == null || !processed.contains(this)))
			return true;
		else
			return super.containsReferenceOfOldConfig(config, processed);
	}

	@NotNull
	@Override
	public UIText getTypeName() {
		return UIText.DE("Kommentar");
	}

	@Override
	public byte getType() {
		return 7;
	}

	@Override
	public AbstractFinancialViewColumnConfig getCopy() {
		// Unlike the difference columns, this copies the sparkline config. It therefore must be
		// non-null here, since copy() is called on it.
		AbstractFinancialViewColumnConfig copy = new CommentFinancialViewConfig(this.getManualHeadline(), this.referenceFinancialViewColumnConfig,
				this.getSparklineConfig().copy());
		copy.setManualHeadlineEnabled(isManualHeadlineEnabled());
		return copy;
	}

	public AbstractFinancialViewColumnConfig getReferenceFinancialViewColumnConfig() {
		return referenceFinancialViewColumnConfig;
	}

	/**
	 * Returns true only when Util.equals reports the value as changed.
	 */
	public boolean setReferenceColumnConfig(AbstractFinancialViewColumnConfig referenceFinancialViewColumnConfig) {
		if (Util.equals(this.referenceFinancialViewColumnConfig, referenceFinancialViewColumnConfig)) {
			return false;
		} else {
			this.referenceFinancialViewColumnConfig = referenceFinancialViewColumnConfig;
			return true;
		}
	}

	@Override
	public void fillByColumnConfig(AbstractFinancialViewColumnConfig oldColumnConfig,
			Map<AbstractFinancialViewColumnConfig, AbstractFinancialViewColumnConfig> oldByNewColumnConfigs) {
		super.fillByColumnConfig(oldColumnConfig, oldByNewColumnConfigs);
		// The old config must be a CommentFinancialViewConfig. Its referenced column is looked up
		// as a map key, and a missing entry gives null.
		referenceFinancialViewColumnConfig = oldByNewColumnConfigs
				.get(((CommentFinancialViewConfig) oldColumnConfig).getReferenceFinancialViewColumnConfig());
	}

	@Override
	public boolean isAllowedWebReportColumn() {
		return false;
	}

}

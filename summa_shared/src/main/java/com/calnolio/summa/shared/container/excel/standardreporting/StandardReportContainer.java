package com.calnolio.summa.shared.container.excel.standardreporting;

import java.io.Serializable;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Implementations are serializable, so every field they hold must be serializable too.
 */
public interface StandardReportContainer extends Serializable {

	/**
	 * @return server class name of the creator for this report type
	 */
	String getCreatorServerClassName();

	/**
	 * @return client class name of the settings dialog generator for this report type
	 */
	String getStandardReportSettingsDialogGeneratorClassName();

	@NotNull
	UIText getName();
}

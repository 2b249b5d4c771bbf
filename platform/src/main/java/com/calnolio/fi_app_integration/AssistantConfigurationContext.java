package com.calnolio.fi_app_integration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.fi_api.datalevel.DataLevelRef;
import com.calnolio.fi_api.group.GroupRef;
import com.calnolio.fi_app_ui.format.NumberFormatSetting;

/**
 * What an app assistant is configured for: the data level, the group and the period it works
 * on, the stage it runs on and how it formats numbers.
 */
public interface AssistantConfigurationContext {

	@NotNull
	DataLevelRef getDataLevelRef();

	@NotNull
	GroupRef getGroupRef();

	@NotNull
	MonthOfYearInterval getPeriodInterval();

	/** The alias of the remote stage the assistant runs on; null for the local one. */
	@Nullable
	String getRemoteStageAlias();

	@NotNull
	NumberFormatSetting getNumberFormatSetting();
}

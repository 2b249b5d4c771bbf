package com.calnolio.common.ide.dashboard;

import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.systemvariable.ConfigurableSystemVariables;

import org.jetbrains.annotations.NotNull;

/**
 * A data provider whose system variables can be supplemented by values the caller sets before
 * the run (period, fiscal year, financial area ...).
 */
public interface ConfigurableDataProvider extends DataProvider {

	/** The values set there take precedence over the provider's own system variable values. */
	void useConfigurableSystemVariables(@NotNull ConfigurableSystemVariables systemVariables);
}

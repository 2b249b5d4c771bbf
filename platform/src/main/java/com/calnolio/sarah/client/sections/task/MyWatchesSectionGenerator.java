package com.calnolio.sarah.client.sections.task;

import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.task.UserWatchesDataModelGenerator;

import org.jetbrains.annotations.NotNull;

/**
 * The section of the "my watches" workspace: the tasks the current user watches.
 */
public class MyWatchesSectionGenerator extends MyTasksSectionGenerator {

	@NotNull
	@Override
	protected Class<? extends DataModelGenerator> getDataModelGenerator() {
		return UserWatchesDataModelGenerator.class;
	}
}

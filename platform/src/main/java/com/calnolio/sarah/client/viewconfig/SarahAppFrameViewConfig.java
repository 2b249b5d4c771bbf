package com.calnolio.sarah.client.viewconfig;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.application.viewconfig.TaskViewConfig;
import com.calnolio.lisa.application.viewconfig.TaxonomyConfigurationViewConfig;

import java.util.List;

/**
 * The view settings of the client's application frame: those of every frame plus the settings of the task view and
 * of the taxonomy configuration.
 */
public interface SarahAppFrameViewConfig extends AppFrameViewConfig {

	TaskViewConfig getTaskViewConfig();

	void setTaskViewConfigTaskStates(List<Byte> selectedTaskStates);

	void setTaskViewConfigSortType(byte type);

	void setTaskViewConfigDisplayCurrentWeek(boolean display);

	void setTaskViewConfigColumnTypes(List<Byte> selectedColumnTypes);

	void setTaskViewColumnWidth(byte columnType, int width);

	/** The width set for the column type of the task view; null when none is set. */
	Integer getTaskViewColumnWidth(byte columnType);

	/** Remembers whose tasks the user looked at last. */
	void setSelectedTasksOfUsersUser(long currentUserId, long selectedUserId);

	long getSelectedTasksOfUsersUser(long currentUserId);

	TaxonomyConfigurationViewConfig getTaxonomyConfigurationViewConfig();
}

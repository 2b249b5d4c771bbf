/*
 * Bundles what an assistant's worker runs with: the model's beamed settings, the group, data
 * level, month interval and master-capable ref it runs for, and the name of the assistant node.
 * All six fields are final and null-checked in the constructor, so a built config never holds a
 * null.
 */
package com.calnolio.fi_app_integration.dto;

import java.util.Objects;

import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.string.Name;
import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.fi_api.common.MasterCapableRef;
import com.calnolio.fi_api.datalevel.DataLevelRef;
import com.calnolio.fi_api.group.GroupRef;

import org.jetbrains.annotations.NotNull;

/**
 * What the worker of an app assistant runs with: the model's settings and where and for what it runs.
 */
public final class AssistantScriptConfig extends BeamableObject {

	private static final long serialVersionUID = 1L;

	@NotNull
	public final Beamable settings;
	@NotNull
	public final GroupRef groupRef;
	@NotNull
	public final DataLevelRef dataLevelRef;
	@NotNull
	public final MonthOfYearInterval periodInterval;
	@NotNull
	public final MasterCapableRef masterCapableRef;
	@NotNull
	public final Name assistantNodeName;

	public AssistantScriptConfig(@NotNull Beamable settings, @NotNull GroupRef groupRef, @NotNull DataLevelRef dataLevelRef,
			@NotNull MonthOfYearInterval periodInterval, @NotNull MasterCapableRef masterCapableRef, @NotNull Name assistantNodeName) {
		// requireNonNull throws NullPointerException in the constructor on any null argument, so a
		// missing value fails here rather than later, when the worker reads it.
		this.settings = Objects.requireNonNull(settings);
		this.groupRef = Objects.requireNonNull(groupRef);
		this.dataLevelRef = Objects.requireNonNull(dataLevelRef);
		this.periodInterval = Objects.requireNonNull(periodInterval);
		this.masterCapableRef = Objects.requireNonNull(masterCapableRef);
		this.assistantNodeName = Objects.requireNonNull(assistantNodeName);
	}

	@Override
	public String toString() {
		// Leaves out the settings and the master-capable ref; only the node name, group, data
		// level and interval are shown.
		return "AssistantScriptConfig[" + assistantNodeName + ", " + groupRef + ", " + dataLevelRef + ", " + periodInterval + "]";
	}
}

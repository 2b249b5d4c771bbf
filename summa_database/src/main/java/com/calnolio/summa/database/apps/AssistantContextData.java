/*
 * Holds assistant configuration context values in final fields: a data level, a group, a month
 * interval and a number format setting. It exposes them through AssistantConfigurationContext.
 * Being a BeamableObject with a static BeamInfo, it can be passed through the beaming mechanism.
 * It never carries a remote stage alias.
 */
package com.calnolio.summa.database.apps;

import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.fi_api.datalevel.DataLevelRef;
import com.calnolio.fi_api.group.GroupRef;
import com.calnolio.fi_app_integration.AssistantConfigurationContext;
import com.calnolio.fi_app_ui.format.NumberFormatSetting;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Beamable assistant configuration context without a remote stage alias.
 */
final class AssistantContextData extends BeamableObject implements AssistantConfigurationContext
{
	/**
	 * Beam descriptor for this class, built by BeamInfo.of from the class and two fixed numbers.
	 */
	static final BeamInfo<AssistantContextData> beamInfo = BeamInfo.of(AssistantContextData.class, 779, 6243);

	private final DataLevelRef dataLevelRef;
	private final GroupRef groupRef;
	private final MonthOfYearInterval periodInterval;
	private final NumberFormatSetting numberFormatSetting;

	AssistantContextData(@NotNull DataLevelRef dataLevelRef, @NotNull GroupRef groupRef, @NotNull MonthOfYearInterval periodInterval, NumberFormatSetting numberFormatSetting)
	{
		this.dataLevelRef = dataLevelRef;
		this.groupRef = groupRef;
		this.periodInterval = periodInterval;
		this.numberFormatSetting = numberFormatSetting;
	}

	@NotNull
	@Override
	public DataLevelRef getDataLevelRef()
	{
		return dataLevelRef;
	}

	@NotNull
	@Override
	public GroupRef getGroupRef()
	{
		return groupRef;
	}

	@NotNull
	@Override
	public MonthOfYearInterval getPeriodInterval()
	{
		return periodInterval;
	}

	@Nullable
	@Override
	public String getRemoteStageAlias()
	{
		// There is no alias field, so this always returns null; callers must handle the @Nullable
		// result.
		return null;
	}

	@NotNull
	@Override
	public NumberFormatSetting getNumberFormatSetting()
	{
		return numberFormatSetting;
	}
}

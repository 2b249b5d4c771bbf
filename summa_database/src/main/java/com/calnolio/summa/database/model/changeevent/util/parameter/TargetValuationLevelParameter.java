/*
 * Records the object ID of a target ValuationLevel for a change event, under the constant 5014,
 * and shows it as a raw ID rather than a label. The ID is written with Long.toString and read back
 * by the String constructor with Long.parseLong.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public final class TargetValuationLevelParameter extends ChangeEventParameter
{
	private final long targetValuationLevelObjectID;
	
	public TargetValuationLevelParameter(ValuationLevel targetValuationLevel) 
	{
		super(5014);
		this.targetValuationLevelObjectID = targetValuationLevel.getObjectID();
	}
	public TargetValuationLevelParameter(String persistentValue) 
	{
		super(5014);
		this.targetValuationLevelObjectID = Long.parseLong(persistentValue);
	}

	@NotNull
	public Data getColumnHeader() 
	{
		return (Data) UIText.DE("Zielbewertungsebene");
	}
	
	public boolean isObjectIDValue()
	{
		return true;
	}

	public Object getColumnKey()
	{
		return "targetValuationLevelParameterColumnKey";
	}

	@Override
	public Object getValue() 
	{
		// The stored long is autoboxed to a Long on each call.
		return targetValuationLevelObjectID;
	}

	protected String getPersistentValue()
	{
		return Long.toString(this.targetValuationLevelObjectID);
	}
}

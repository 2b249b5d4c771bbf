/*
 * Keeps the object ID of a target BusinessUnit for a change event, with the constant 5013, and
 * labels its column in German as target cost centre. Persistence uses a plain decimal string:
 * Long.toString on write and Long.parseLong in the String constructor on read.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnit;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public final class TargetBusinessUnitParameter extends ChangeEventParameter
{
	private final long targetBusinessUnitObjectID;

	public TargetBusinessUnitParameter(BusinessUnit targetBusinessUnit) 
	{
		super(5013);
		this.targetBusinessUnitObjectID = targetBusinessUnit.getObjectID();
	}
	public TargetBusinessUnitParameter(String persistentValue) 
	{
		super(5013);
		// For example, "42" restores 42; a blank or non-numeric string throws
		// NumberFormatException.
		this.targetBusinessUnitObjectID = Long.parseLong(persistentValue);
	}

	@NotNull
	public Data getColumnHeader() 
	{
		return (Data) UIText.DE("Zielkostenstelle");
	}
	
	public boolean isObjectIDValue()
	{
		return true;
	}
	
	public Object getColumnKey()
	{
		return "targetBusinessUnitParameterColumnKey";
	}

	@Override
	public Object getValue() 
	{
		return targetBusinessUnitObjectID;
	}

	protected String getPersistentValue() 
	{
		return Long.toString(this.targetBusinessUnitObjectID);
	}

}

/*
 * Records, under the constant 5015, the object ID of a PlanningTimeLevel that serves as the
 * template in a change event. Only the long is held, and the String constructor restores it from
 * the decimal text that getPersistentValue produces.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public final class TemplateParameter extends ChangeEventParameter
{
	private final long templateObjectID;
	
	public TemplateParameter(PlanningTimeLevel dataLevel) 
	{
		super(5015);
		// The level's ID is copied once; a null argument throws NullPointerException.
		this.templateObjectID = dataLevel.getObjectID();
	}
	public TemplateParameter(String persistentValue) 
	{
		super(5015);
		this.templateObjectID = Long.parseLong(persistentValue);
	}

	@NotNull
	public Data getColumnHeader() 
	{
		return (Data) UIText.DE("Vorlage");
	}
	
	public boolean isObjectIDValue()
	{
		return true;
	}

	public Object getColumnKey()
	{
		return "templateParameterColumnKey";
	}

	@Override
	public Object getValue() 
	{
		return templateObjectID;
	}

	protected String getPersistentValue() 
	{
		return Long.toString(this.templateObjectID);
	}

}

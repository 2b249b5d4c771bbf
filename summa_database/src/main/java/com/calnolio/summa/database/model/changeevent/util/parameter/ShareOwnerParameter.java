/*
 * Records the object ID of a share owner as a change-event parameter under the constant 5031,
 * keeping only the long and not the object. getPersistentValue writes it with Long.toString and
 * the String constructor parses it back, so the value survives a round trip unchanged.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.Identifiable;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public final class ShareOwnerParameter extends ChangeEventParameter
{
	private final long ownerObjectID;

	public ShareOwnerParameter(Identifiable owner) 
	{
		super(5031);
		this.ownerObjectID = owner.getObjectID();
	}
	public ShareOwnerParameter(String persistentValue) 
	{
		super(5031);
		this.ownerObjectID = Long.parseLong(persistentValue);
	}

	@NotNull
	public Data getColumnHeader()  
	{
		return (Data) UIText.DE("Anteilseigner");
	}
	
	public boolean isObjectIDValue()
	{
		return true;
	}

	public Object getColumnKey()
	{
		return "shareOwnerParameterColumnKey";
	}

	@Override
	public Object getValue() 
	{
		// Returns the raw ID boxed as a Long rather than a display label.
		return ownerObjectID;
	}

	protected String getPersistentValue() 
	{
		return Long.toString(this.ownerObjectID);
	}
}

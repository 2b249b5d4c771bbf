/*
 * Captures the object ID of a share ownership as a change-event parameter with the constant 5030;
 * the constructor accepts any Identifiable. Only the long is kept. It is persisted with
 * Long.toString and restored with Long.parseLong, which throws NumberFormatException on
 * non-numeric text.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.Identifiable;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public final class ShareOwnerShipParameter extends ChangeEventParameter
{
	private final long shareOwnershipObjectID;
	
	public ShareOwnerShipParameter(Identifiable map) 
	{
		super(5030);
		this.shareOwnershipObjectID = map.getObjectID();
	}
	public ShareOwnerShipParameter(String persistentValue) 
	{
		super(5030);
		this.shareOwnershipObjectID = Long.parseLong(persistentValue);
	}

	@NotNull
	public Data getColumnHeader() 
	{
		return (Data) UIText.DE("Beteiligung");
	}
	
	public boolean isObjectIDValue()
	{
		return true;
	}

	public Object getColumnKey()
	{
		return "shareOwnerShipParameterColumnKey";
	}

	@Override
	public Object getValue() 
	{
		// Boxed to Long; no lookup of the object happens here.
		return shareOwnershipObjectID;
	}

	protected String getPersistentValue() 
	{
		return Long.toString(this.shareOwnershipObjectID);
	}
}

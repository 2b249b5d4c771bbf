/*
 * Stores the object ID of the account an event targets, under the constant 5012, and exposes it as
 * a raw ID. The Account is read once in the constructor, so later changes to that object do not
 * reach this parameter.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.summa.database.model.account.Account;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public final class TargetAccountParameter extends ChangeEventParameter
{
	private final long targetAccountObjectID;

	public TargetAccountParameter(Account targetAccount) 
	{
		super(5012);
		// A null account throws NullPointerException here.
		this.targetAccountObjectID = targetAccount.getObjectID();
	}
	public TargetAccountParameter(String persistentValue) 
	{
		super(5012);
		this.targetAccountObjectID = Long.parseLong(persistentValue);
	}

	@NotNull
	public Data getColumnHeader() 
	{
		return (Data) UIText.DE("Zielkonto");
	}
	
	public boolean isObjectIDValue()
	{
		return true;
	}

	public Object getColumnKey()
	{
		return "targetAccountParameterColumnKey";
	}

	@Override
	public Object getValue() 
	{
		return targetAccountObjectID;
	}

	protected String getPersistentValue() 
	{
		return Long.toString(this.targetAccountObjectID);
	}
}

/*
 * Keeps the object ID of a TransactionCategory as a change-event parameter under the constant 5016
 * and reports it as an ID value. The long is persisted as decimal text, so a stored "7" rebuilds a
 * parameter whose getValue returns 7L.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public final class TransactionCategoryParameter extends ChangeEventParameter
{
	private final long transactionCategoryObjectID;
	
	public TransactionCategoryParameter(TransactionCategory transactionCategory) 
	{
		super(5016);
		this.transactionCategoryObjectID = transactionCategory.getObjectID();
	}
	public TransactionCategoryParameter(String persistentValue) 
	{
		super(5016);
		// Text that is not numeric or lies outside the long range throws NumberFormatException.
		this.transactionCategoryObjectID = Long.parseLong(persistentValue);
	}

	@NotNull
	public Data getColumnHeader() 
	{
		return (Data) UIText.DE("Bewegungsartenkategorie");
	}
	
	public boolean isObjectIDValue()
	{
		return true;
	}

	public Object getColumnKey()
	{
		return "transactionCategoryParameterColumnKey";
	}

	@Override
	public Object getValue() 
	{
		return transactionCategoryObjectID;
	}

	protected String getPersistentValue() 
	{
		return Long.toString(this.transactionCategoryObjectID);
	}

}

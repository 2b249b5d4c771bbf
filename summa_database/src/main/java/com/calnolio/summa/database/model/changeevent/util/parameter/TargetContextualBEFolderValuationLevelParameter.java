/*
 * Stores the object ID of a ValuationLevel as a change-event parameter under the constant 5033. It
 * takes the same ValuationLevel type as TargetValuationLevelParameter but uses a different
 * constant, header and column key. The ID is persisted as decimal text and parsed back by the
 * String constructor.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public final class TargetContextualBEFolderValuationLevelParameter extends ChangeEventParameter
{
	private final long targetContextualBEFolderValuationLevelObjectID;
	
	public TargetContextualBEFolderValuationLevelParameter(ValuationLevel valuationLevel) 
	{
		super(5033);
		this.targetContextualBEFolderValuationLevelObjectID = valuationLevel.getObjectID();
	}
	public TargetContextualBEFolderValuationLevelParameter(String persistentValue) 
	{
		super(5033);
		this.targetContextualBEFolderValuationLevelObjectID = Long.parseLong(persistentValue);
	}

	@NotNull
	public Data getColumnHeader() 
	{
		return (Data) UIText.DE("Ziel-Bewertungsebenen der Konsolidierungsmappen");
	}
	
	public boolean isObjectIDValue()
	{
		return true;
	}

	public Object getColumnKey()
	{
		// This key is distinct from the one in TargetValuationLevelParameter, although both
		// classes hold ValuationLevel IDs.
		return "targetContextualBEFolderValuationLevelParameterColumnKey";
	}

	@Override
	public Object getValue() 
	{
		return targetContextualBEFolderValuationLevelObjectID;
	}

	protected String getPersistentValue() 
	{
		return Long.toString(this.targetContextualBEFolderValuationLevelObjectID);
	}
}

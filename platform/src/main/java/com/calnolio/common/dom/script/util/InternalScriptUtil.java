package com.calnolio.common.dom.script.util;

import com.calnolio.common.dom.script.elements.ColumnMetaData;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers for script elements and their sections.
 */
public final class InternalScriptUtil
{
	private InternalScriptUtil()
	{
	}


	/** The column names in order; none for null metadata. */
	public static List<String> getColumnNames(@Nullable ColumnMetaData metaData)
	{
		List<String> names = new ArrayList<>();
		if (metaData != null)
		{
			for (int i = 0; i < metaData.getColumnCount(); i++)
			{
				names.add(metaData.getColumnName(i));
			}
		}
		return names;
	}
}

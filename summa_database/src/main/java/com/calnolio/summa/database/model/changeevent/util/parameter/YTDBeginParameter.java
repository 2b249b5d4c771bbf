/*
 * Holds a yes/no flag as a change-event parameter under the constant 5027. It is persisted as
 * "true" or "false" and shown as the German label Ja or Nein.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class YTDBeginParameter extends ChangeEventParameter
{
	private final boolean ytdBegin;
	
	public YTDBeginParameter(boolean ytdBegin) 
	{
		super(5027);
		this.ytdBegin = ytdBegin;
	}

	public YTDBeginParameter(String persistentValue) 
	{
		super(5027);
		// Boolean.parseBoolean yields true only for "true" in any letter case; any other text,
		// even null or "yes", gives false rather than an error.
		ytdBegin = Boolean.parseBoolean(persistentValue);
	}

	@NotNull
	public Data getColumnHeader() 
	{
		return (Data) UIText.DE("Year-To-Date-Beginn");
	}

	public Object getColumnKey() 
	{
		return "ytdBeginParameterColumnKey";
	}

	@Override
	public Object getValue() 
	{
		return ytdBegin ? UIText.DE("Ja") : UIText.DE("Nein");
	}

	protected String getPersistentValue() 
	{
		return Boolean.toString(ytdBegin);
	}

	public boolean isObjectIDValue() {
		return false;
	}
}

/*
 * Holds a double rate as a change-event parameter under the constant 5023 and displays it as a
 * DoubleNumber. Double.toString and Double.parseDouble round-trip any double exactly, so a rebuilt
 * parameter holds the same value.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.lisa.util.DoubleNumber;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class YTDRateParameter extends ChangeEventParameter
{
	private final double ytdRate;
	
	public YTDRateParameter(double ytdRate) 
	{
		super(5023);
		this.ytdRate = ytdRate;
	}

	public YTDRateParameter(String persistentValue) 
	{
		super(5023);
		ytdRate = Double.parseDouble(persistentValue);
	}

	@NotNull
	public Data getColumnHeader() 
	{
		return (Data) UIText.DE("Year-To-Date-Kurs");
	}

	public Object getColumnKey() 
	{
		return "ytdRateParameterColumnKey";
	}

	@Override
	public Object getValue() 
	{
		// A new DoubleNumber is built from the stored value on every call.
		return new DoubleNumber(ytdRate, 5, 5, true);
	}

	protected String getPersistentValue() 
	{
		return Double.toString(ytdRate);
	}

	public boolean isObjectIDValue() {
		return false;
	}
}

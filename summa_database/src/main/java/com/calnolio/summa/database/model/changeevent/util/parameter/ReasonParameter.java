/*
 * Holds a numeric reason code for a change event and renders it as a German label. The code is
 * stored as text with Byte.toString and read back by the String constructor with Byte.parseByte.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public final class ReasonParameter extends ChangeEventParameter
{
	private final byte reason;
	
	public ReasonParameter(byte reason) 
	{
		super(5011);
		this.reason = reason;
	}

	public ReasonParameter(String persistentValue) 
	{
		super(5011);
		// Text that is not numeric or is out of byte range, such as "200", throws
		// NumberFormatException.
		this.reason = Byte.parseByte(persistentValue);
	}

	@NotNull
	public Data getColumnHeader() 
	{
		return (Data) UIText.DE("Grund");
	}

	@Override
	public Object getValue() 
	{
		// Only codes 1 to 8 have labels; for example, a stored "4" parses to 4 and selects the
		// label under case 4.
		switch(this.reason)
		{
			case  2:
				return UIText.DE("Konten verschmolzen");

			case  1:
				return UIText.DE("Kostenstellen verschmolzen");

			case  3:
				return UIText.DE("Bewertungsebenen verschmolzen");

			case  4:
				return UIText.DE("Bewegungsartenkategorie eines Kontos geändert");

			case  5:
				return UIText.DE("Zeitraum der Datenebene geändert");

			case  6:
				return UIText.DE("Automatische Neuberechnung");

			case  7:
				return UIText.DE("Manuelle Neuberechnung");

			case  8:
				return UIText.DE("Buchung aus Excel-Datei in Buchung umgewandelt");

			// Both constructors accept any other code, so it fails only here, when the value is
			// read.
			default:
				throw new IllegalStateException("snh: unsupported reason: " + reason);
		}
	}

	public Object getColumnKey()
	{
		return "reasonParameterColumnKey";
	}

	public boolean isObjectIDValue() 
	{
		return false;
	}

	protected String getPersistentValue() 
	{
		return Byte.toString(reason);
	}
}

package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube;

import java.util.Arrays;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.num.IntData;
import ln.base_data.num.NumericData;

/**
 * Holds all relevant information for a cell in a multidimensional data from Summa
 */
public final class CellData
{
	private final Data data;
	private int index;
	private int[] coordinates;
	private int ordinal = 0;
	/**
	 * Defaults to white until setColor is called.
	 */
	private int color = 0xffffff;

	/**
	 * Constructor for 1-Axis/0-Axis (no groups)
	 * 
	 * @param data
	 *            Data
	 * @param index
	 *            longIndex
	 * @param coordinates
	 *            coordinates
	 */
	CellData(Data data, int index, int[] coordinates)
	{
		this.data = data;
		this.index = index;
		// Copied so later changes to the caller's array do not move this cell.
		this.coordinates = Arrays.copyOf(coordinates, coordinates.length);
	}

	/**
	 * @return Data of multidimensional data cell
	 */
	public Data getData()
	{
		return data;
	}

	/**
	 * @return the string representation of the internal value
	 */
	String toDisplayString()
	{
		// The checks run from narrowest to widest. An IntData always takes one of the first two
		// branches, so it prints without a fraction, where Double.toString would turn 5 into
		// "5.0".
		if (fitsInt())
		{
			int ret = (int) ((IntData) data).longValue();
			return Integer.toString(ret);
		}
		else if (isIntData())
		{
			// Reached for IntData outside the int range, for example 3000000000, which exceeds
			// 2147483647.
			long ret = ((IntData) data).longValue();
			return Long.toString(ret);
		}
		else if (isNumeric())
		{
			double ret = ((NumericData) data).doubleValue();
			return Double.toString(ret);
		}
		return DisplayDataFormatContextManager.toDisplayString(data);
	}

	/**
	 * @return longIndex
	 */
	int getIndex()
	{
		return index;
	}

	/**
	 * @return coordinates
	 */
	int[] getCoordinates()
	{
		return coordinates;
	}

	/**
	 * @return the ordinal
	 */
	int getOrdinal()
	{
		return ordinal;
	}

	/**
	 * @param ordinal
	 *            the ordinal to set
	 */
	void setOrdinal(int ordinal)
	{
		this.ordinal = ordinal;
	}

	/**
	 * @return the color
	 */
	int getColor()
	{
		return color;
	}

	/**
	 * @param color
	 *            the color to set
	 */
	void setColor(int color)
	{
		this.color = color;
	}

	/**
	 * Checks if the internal value is an IntData and fits in an Integer
	 * 
	 * @return TRUE, if the internal value is an IntData and fits in an Integer
	 */
	boolean fitsInt()
	{
		return isIntData() && (((IntData) data).longValue() <= Integer.MAX_VALUE)
			&& (((IntData) data).longValue() >= Integer.MIN_VALUE);
	}

	/**
	 * Checks if the internal value is an IntData
	 * 
	 * @return TRUE, if the internal value is an IntData
	 */
	boolean isIntData()
	{
		return data instanceof IntData;
	}

	/**
	 * Checks if the internal value is an NumericData
	 * 
	 * @return TRUE, if the internal value is an NumericData
	 */
	boolean isNumeric()
	{
		return data instanceof NumericData;
	}

	/**
	 * Checks if the internal value is nil
	 * 
	 * @return <code>true</code> if the internal value is {@link Data#NIL}, <code>false</code> otherwise
	 */
	boolean isNil()
	{
		// Calls data directly, so the cell must have been built with non-null data.
		return data.isNIL();
	}
}

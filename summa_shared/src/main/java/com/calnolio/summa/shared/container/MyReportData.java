/*
 * Carries the settings of a personal report: a description document, a booking date range,
 * valuation levels, a free-text and a numeric search value, and the owning user's OID. getDefault
 * yields a blank set of settings through the private constructor, while the public constructor
 * takes every value as given. Equality and hash code cover all fields except userOID, so the same
 * settings held by two users compare equal.
 */
package com.calnolio.summa.shared.container;

import com.calnolio.lisa.doc.html.MediaDocument;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import ln.base_data.time.interval.DateInterval;

import org.jetbrains.annotations.NotNull;

public class MyReportData implements Serializable
{
	private final MediaDocument description;
	@NotNull
	private final DateInterval bookingRange;
	/**
	 * Raw list; this class fixes no element type for it.
	 */
	private final List valuationLevels;
	private final String searchText;
	private final Long searchValue;
	private final Long userOID;

	/**
	 * The default has an empty description, DateInterval.NIL as range, an empty immutable list,
	 * empty search text and no search value.
	 */
	public static MyReportData getDefault(long userOID)
	{
		return new MyReportData(userOID);
	}

	public MyReportData(MediaDocument description, @NotNull DateInterval bookingRange, List valuationLevels, String searchText, Long searchValue, Long userOID)
	{
		this.description = description;
		this.bookingRange = bookingRange;
		this.valuationLevels = valuationLevels;
		this.searchText = searchText;
		this.searchValue = searchValue;
		this.userOID = userOID;
	}

	private MyReportData(long userOID)
	{
		this.description = new MediaDocument();
		this.bookingRange = DateInterval.NIL;
		this.valuationLevels = Collections.EMPTY_LIST;
		this.searchText = "";
		this.searchValue = null;
		this.userOID = userOID;
	}

	public MediaDocument getDescription()
	{
		return description;
	}

	@NotNull
	public DateInterval getBookingRange()
	{
		return bookingRange;
	}

	public List getValuationLevels()
	{
		return valuationLevels;
	}

	public String getSearchText()
	{
		return searchText;
	}

	public Long getSearchValue()
	{
		return searchValue;
	}

	/**
	 * Unboxes the stored Long into the primitive return type.
	 */
	public long getUserOID()
	{
		return userOID;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MyReportData that = (MyReportData)o;

		// bookingRange is compared without a null check, relying on its non-null contract.
		if (!bookingRange.equals(that.bookingRange)) return false;
		if (description != null ? !description.equals(that.description) : that.description != null) return false;
		if (searchText != null ? !searchText.equals(that.searchText) : that.searchText != null) return false;
		if (searchValue != null ? !searchValue.equals(that.searchValue) : that.searchValue != null) return false;
		if (valuationLevels != null ? !valuationLevels.equals(that.valuationLevels) : that.valuationLevels != null)
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		// Uses the usual 31-multiplier combination over exactly the fields equals compares,
		// keeping the two consistent.
		int result = description != null ? description.hashCode() : 0;
		result = 31 * result + bookingRange.hashCode();
		result = 31 * result + (valuationLevels != null ? valuationLevels.hashCode() : 0);
		result = 31 * result + (searchText != null ? searchText.hashCode() : 0);
		result = 31 * result + (searchValue != null ? searchValue.hashCode() : 0);
		return result;
	}

}

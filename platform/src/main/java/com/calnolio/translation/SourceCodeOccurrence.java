/*
 * Value pairing a found string, which must be non-null, with a location that may be null; both
 * take part in equality, hashing and display.
 */
package com.calnolio.translation;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * A string found in the source code, with the place it was found at when known.
 */
public final class SourceCodeOccurrence implements Serializable
{
	private final String string;
	@Nullable
	private final String location;


	public SourceCodeOccurrence(String string, @Nullable String location)
	{
		this.string = Objects.requireNonNull(string);
		this.location = location;
	}


	public String getString()
	{
		return string;
	}


	@Nullable
	public String getLocation()
	{
		return location;
	}


	@Override
	public boolean equals(Object o)
	{
		return o instanceof SourceCodeOccurrence && ((SourceCodeOccurrence) o).string.equals(string)
				&& Objects.equals(((SourceCodeOccurrence) o).location, location);
	}


	@Override
	public int hashCode()
	{
		return Objects.hash(string, location);
	}


	@Override
	public String toString()
	{
		// With a location, the string "Hallo" at "m:a.B:3" shows as "Hallo (m:a.B:3)"; without
		// one, only the string is shown.
		return location == null ? string : string + " (" + location + ")";
	}
}

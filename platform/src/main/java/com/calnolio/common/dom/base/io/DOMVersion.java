package com.calnolio.common.dom.base.io;

/**
 * Versions of the script file format, oldest first. An element needs at least the version it was
 * introduced in (or the version of the newest option it uses) to be read.
 */
public enum DOMVersion
{
	V8_0("8.0"),
	V9_0("9.0"),
	V2013_2("2013.2"),
	V1911_2("1911.2");

	private final String label;


	DOMVersion(String label)
	{
		this.label = label;
	}


	public boolean isAtLeast(DOMVersion other)
	{
		return compareTo(other) >= 0;
	}


	public static DOMVersion max(DOMVersion a, DOMVersion b)
	{
		return a.compareTo(b) >= 0 ? a : b;
	}


	/** The version with the given label (as written by {@link #toString()}), or null. */
	public static DOMVersion forLabel(String label)
	{
		for (DOMVersion version : values())
		{
			if (version.label.equals(label))
			{
				return version;
			}
		}
		return null;
	}


	@Override
	public String toString()
	{
		return label;
	}
}

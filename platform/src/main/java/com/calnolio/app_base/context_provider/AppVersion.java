/*
 * Holds a version as an int array and orders versions part by part, with missing trailing parts
 * counted as zero, so equality and hashing agree across lengths.
 */
package com.calnolio.app_base.context_provider;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The version of an app, as dot-separated numbers (e.g. 2.10.1); compares numerically.
 */
public final class AppVersion implements Serializable, Comparable<AppVersion>
{
	private final int[] parts;


	private AppVersion(int[] parts)
	{
		this.parts = parts;
	}


	public static AppVersion of(int... parts)
	{
		return new AppVersion(parts.clone());
	}


	public static AppVersion parse(String version)
	{
		// Whitespace around the whole string is trimmed, then each dot-separated token must parse
		// as an int, else NumberFormatException.
		String[] tokens = version.trim().split("\\.");
		int[] parts = new int[tokens.length];
		for (int i = 0; i < tokens.length; i++)
		{
			parts[i] = Integer.parseInt(tokens[i]);
		}
		return new AppVersion(parts);
	}


	public int getMajor()
	{
		return parts.length > 0 ? parts[0] : 0;
	}


	@Override
	public int compareTo(AppVersion o)
	{
		// The shorter version is padded with zeros: 1.2 against 1.2.0 gives 0, and 1.2 against
		// 1.10 compares 2 with 10, so it is negative.
		for (int i = 0; i < Math.max(parts.length, o.parts.length); i++)
		{
			int a = i < parts.length ? parts[i] : 0;
			int b = i < o.parts.length ? o.parts[i] : 0;
			if (a != b)
			{
				return Integer.compare(a, b);
			}
		}
		return 0;
	}


	@Override
	public boolean equals(Object o)
	{
		return o instanceof AppVersion && compareTo((AppVersion) o) == 0;
	}


	@Override
	public int hashCode()
	{
		int end = parts.length;
		// Trailing zeros are dropped before hashing, so the equal versions 1.2 and 1.2.0 hash
		// alike.
		while (end > 0 && parts[end - 1] == 0)
		{
			end--;
		}
		return Arrays.hashCode(Arrays.copyOf(parts, end));
	}


	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (int part : parts)
		{
			sb.append(sb.length() == 0 ? "" : ".").append(part);
		}
		return sb.toString();
	}
}

/*
 * Value pairing a release name with a build date, both required to be non-null. toPersistent
 * writes it as release, "@", then the ISO date, and fromPersistent reads that form back.
 */
package com.calnolio.translation;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Objects;

/**
 * A build of the project: its release name and the day it was built. Persistent form: "release@yyyy-MM-dd".
 */
public final class ProjectBuild implements Serializable
{
	private final String release;
	private final LocalDate date;


	public ProjectBuild(String release, LocalDate date)
	{
		this.release = Objects.requireNonNull(release);
		this.date = Objects.requireNonNull(date);
	}


	public static ProjectBuild ofToday(String release)
	{
		return new ProjectBuild(release, LocalDate.now());
	}


	/** Reads the form {@link #toPersistent()} writes; null or empty gives null. */
	public static ProjectBuild fromPersistent(String persistent)
	{
		if (persistent == null || persistent.isEmpty())
		{
			return null;
		}
		// Splitting at the last @ keeps a release that contains @ itself: release "x@y" is written
		// as "x@y@" plus the date and read back as "x@y".
		int at = persistent.lastIndexOf('@');
		if (at < 0)
		{
			throw new IllegalArgumentException("not a project build: " + persistent);
		}
		// LocalDate.parse reads the ISO form that LocalDate's toString writes; a malformed date
		// throws DateTimeParseException.
		return new ProjectBuild(persistent.substring(0, at), LocalDate.parse(persistent.substring(at + 1)));
	}


	public String toPersistent()
	{
		return release + "@" + date;
	}


	public String getRelease()
	{
		return release;
	}


	public LocalDate getDate()
	{
		return date;
	}


	@Override
	public boolean equals(Object o)
	{
		return o instanceof ProjectBuild && ((ProjectBuild) o).release.equals(release) && ((ProjectBuild) o).date.equals(date);
	}


	@Override
	public int hashCode()
	{
		return Objects.hash(release, date);
	}


	@Override
	public String toString()
	{
		return toPersistent();
	}
}

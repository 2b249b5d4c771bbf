package com.calnolio.lisa.web.xmla.mdx;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * An axis of a query result: the numbered axes (COLUMNS is 0, ROWS 1, ...) and the slicer of the
 * WHERE part.
 */
public final class Axis {

	public static final Axis FILTER = new Axis(-1);
	public static final Axis COLUMNS = new Axis(0);
	public static final Axis ROWS = new Axis(1);
	public static final Axis PAGES = new Axis(2);
	public static final Axis CHAPTERS = new Axis(3);
	public static final Axis SECTIONS = new Axis(4);

	private static final String[] NAMES = {"COLUMNS", "ROWS", "PAGES", "CHAPTERS", "SECTIONS"};

	private final int ordinal;

	private Axis(int ordinal) {
		this.ordinal = ordinal;
	}

	/**
	 * The numbered axis.
	 */
	@NotNull
	public static Axis of(int ordinal) {
		if (ordinal < 0) {
			throw new IllegalArgumentException("negative axis " + ordinal);
		}
		switch (ordinal) {
			case 0:
				return COLUMNS;
			case 1:
				return ROWS;
			case 2:
				return PAGES;
			case 3:
				return CHAPTERS;
			case 4:
				return SECTIONS;
			default:
				return new Axis(ordinal);
		}
	}

	/**
	 * The axis of a name as written in a query (COLUMNS, ROWS, ...), or null for others.
	 */
	public static Axis ofName(@NotNull String name) {
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equalsIgnoreCase(name)) {
				return of(i);
			}
		}
		return null;
	}

	/**
	 * The position of the axis; -1 for the slicer.
	 */
	public int ordinal() {
		return ordinal;
	}

	public boolean isFilter() {
		return ordinal < 0;
	}

	/**
	 * The name of the axis in XMLA results: "Axis0", "Axis1", ... and "SlicerAxis".
	 */
	@NotNull
	public String getAxisName() {
		return isFilter() ? "SlicerAxis" : "Axis" + ordinal;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Axis && ((Axis) o).ordinal == ordinal;
	}

	@Override
	public int hashCode() {
		return Objects.hash(ordinal);
	}

	@Override
	public String toString() {
		return isFilter() ? "FILTER" : ordinal < NAMES.length ? NAMES[ordinal] : "AXIS(" + ordinal + ")";
	}
}

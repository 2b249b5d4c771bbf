package com.calnolio.lisa.util.resources;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * A row format the user can choose: its id (one of the Resources.FORMAT_ constants) and name.
 */
public class RowFormatResource {

	private final int rowFormatID;
	private final NameData name;

	public RowFormatResource(int rowFormatID, @NotNull NameData name) {
		this.rowFormatID = rowFormatID;
		this.name = name;
	}

	public int getRowFormatID() {
		return rowFormatID;
	}

	@NotNull
	public NameData getNameData() {
		return name;
	}

	@Override
	public String toString() {
		return rowFormatID + " " + name;
	}
}

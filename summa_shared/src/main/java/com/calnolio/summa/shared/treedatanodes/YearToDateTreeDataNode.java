/*
 * A tree node for a year-to-date choice that stores a mode number, always uses the blue content
 * row format, and turns the mode into a fixed label.
 */
package com.calnolio.summa.shared.treedatanodes;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.Resources;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public class YearToDateTreeDataNode extends TreeDataNode {

	private final int yearToDateMode;

	public YearToDateTreeDataNode(long objID, @NotNull NameData name, int yearToDateMode, String delegateClass,
								  URIPath uriPath) {
		super(objID, name, delegateClass, uriPath);
		this.yearToDateMode = yearToDateMode;
		// Every node of this class starts with the blue content row format, whatever the caller
		// passes.
		setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
	}

	public String getType() {
		// Any positive mode, for example 1, gives the "Yes" label. Zero or a negative mode gives
		// the "aktuell" label.
		return yearToDateMode > 0 ? "Year-To-Date - Yes" : "Year-To-Date - aktuell";
	}

}

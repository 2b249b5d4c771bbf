package com.calnolio.lisa.widgets.treetable;

/**
 * Base of tree table format models: it keeps the column widths and weights and row heights the user set; subclasses
 * give the formats of rows, columns and cells and the node symbols.
 */
public abstract class AbstractLNTreeTableFormatModel extends NodeFormatModel {

	protected AbstractLNTreeTableFormatModel() {
	}
}

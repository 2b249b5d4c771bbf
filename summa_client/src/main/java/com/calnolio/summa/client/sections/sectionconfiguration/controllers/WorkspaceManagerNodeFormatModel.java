package com.calnolio.summa.client.sections.sectionconfiguration.controllers;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * This class adds a feature to the {@link NodeFormatModel} that adjusts an icon on a node for the workspace manager.
 */
public class WorkspaceManagerNodeFormatModel extends NodeFormatModel {

	/**
	 * Constructor to call the super-method.
	 */
	public WorkspaceManagerNodeFormatModel() {
		super();
	}

	@Override
	@NotNull
	public Symbol getSymbol(final Object node) {
		Symbol symbol = super.getSymbol(node);

		// Non-deletable tree nodes get DEFAULT_16 cascaded onto their usual symbol. Objects that
		// are not TreeDataNodes keep the superclass symbol unchanged.
		if(node instanceof TreeDataNode && !WorkspaceManagerPopupController.isDeletableNode((TreeDataNode) node)) {
			symbol = Symbol.createCascadingSymbol(symbol, Symbol.DEFAULT_16);
		}

		return symbol;
	}

}

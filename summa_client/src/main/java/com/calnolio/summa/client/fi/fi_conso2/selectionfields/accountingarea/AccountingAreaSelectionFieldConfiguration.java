/*
 * Declares a single check that accepts or rejects a chosen tree node by throwing
 * SelectionException, with the same signature the enum constants implement.
 */
package com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;

/**
 * Allows configuration of an AccountingAreaSelectionField
 *
 */
public interface AccountingAreaSelectionFieldConfiguration {
	
	public void checkSelection(TreeDataNode selectedNode) throws SelectionException;

}

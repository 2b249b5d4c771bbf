package com.calnolio.sarah.database.model.tree;

import com.calnolio.identifiable.server.model.XMLImportFinalizer;

/**
 * Import support of the tree hierarchies: work that must wait until all trees are read.
 */
public class TreesHierarchyXMLSupport {

	private static final String FINALIZER_KEY = TreesHierarchyXMLSupport.class.getName() + ".finalizer";

	/** The finalizer of the trees in the current import; created on first use. */
	public static XMLImportFinalizer currentFinalizer() {
		return XMLImportFinalizer.existsFinalizer(FINALIZER_KEY) ? XMLImportFinalizer.current(FINALIZER_KEY)
				: new XMLImportFinalizer(FINALIZER_KEY);
	}
}

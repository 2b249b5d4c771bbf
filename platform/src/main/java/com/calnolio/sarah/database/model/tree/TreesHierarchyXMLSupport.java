package com.calnolio.sarah.database.model.tree;

import com.calnolio.identifiable.server.model.XMLImportFinalizer;

/**
 * Import support of the tree hierarchies: work that must wait until all trees are read.
 */
public class TreesHierarchyXMLSupport {

	private static final String FINALIZER_KEY = TreesHierarchyXMLSupport.class.getName() + ".finalizer";

	/**
	 * The finalizer of the trees in the current import; created on first use, and run with the work
	 * deferred to the end of the whole import, when all trees are read.
	 */
	public static XMLImportFinalizer currentFinalizer() {
		if (XMLImportFinalizer.existsFinalizer(FINALIZER_KEY)) {
			return XMLImportFinalizer.current(FINALIZER_KEY);
		}
		XMLImportFinalizer finalizer = new XMLImportFinalizer(FINALIZER_KEY);
		XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(finalizer::executeAllFinalizer);
		return finalizer;
	}
}

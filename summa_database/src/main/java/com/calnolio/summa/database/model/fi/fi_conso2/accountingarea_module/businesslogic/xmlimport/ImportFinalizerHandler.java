package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.xmlimport;

import com.calnolio.identifiable.server.model.XMLImportFinalizer;

/**
 * Named finalizers of a restore that span several XML sequences: one sequence initializes the
 * finalizer, the import code adds to it under the same name, and a later sequence runs it.
 */
public final class ImportFinalizerHandler {

	private ImportFinalizerHandler() {
	}

	/** Starts a new finalizer under the name, replacing one still open under it. */
	public static XMLImportFinalizer initialize(String name) {
		return new XMLImportFinalizer(name);
	}

	/** The finalizer under the name, started on first use. */
	public static XMLImportFinalizer get(String name) {
		return XMLImportFinalizer.existsFinalizer(name) ? XMLImportFinalizer.current(name) : initialize(name);
	}

	/** Runs and ends the finalizer under the name; nothing happens where none was started. */
	public static void executeAllFinalizers(String name) {
		if (XMLImportFinalizer.existsFinalizer(name)) {
			XMLImportFinalizer.current(name).executeAllFinalizer();
		}
	}
}

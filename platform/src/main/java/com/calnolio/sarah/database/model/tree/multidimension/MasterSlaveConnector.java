package com.calnolio.sarah.database.model.tree.multidimension;

import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableSetter;

import org.jetbrains.annotations.NotNull;

/**
 * Links restored slaves to their masters once all objects of a restore exist.
 */
public final class MasterSlaveConnector {

	private MasterSlaveConnector() {
	}

	/** Runs the setter (which links a slave to its master) at the end of the import. */
	public static void addConnection(@NotNull XMLImportIdentifiableSetter<?, ?> setter) {
		XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(setter);
	}
}

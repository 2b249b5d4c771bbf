package com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension;

import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableSetter;

/**
 * Hilfsklasse zur Verbindung von Geschäftspartner mit der Konsolidierungsdimension "LegalEntity".
 * Über den XMLImportFinalizer werden die Verbindungen gesammelt nach dem XML-Import erledigt.
 */
public class LegalEntityPartnerConsolidationConnector {

	/**
	 * Key under which this import's finalizer is registered. init, addConnection and execute must
	 * all use the same key.
	 */
	private static final String sequenceName = "LegalEntityPartnerXMLSequence";

	// Konstruktor verhindern --> klasse wird nur statisch verwendet
	private LegalEntityPartnerConsolidationConnector() {
		throw new AssertionError();
	}

	/**
	 * Call before the first addConnection of an import, so that a finalizer exists under the key.
	 */
	public static void init() {
		new XMLImportFinalizer(sequenceName);
	}

	public static void addConnection(XMLImportIdentifiableSetter setterInterface) {
		XMLImportFinalizer.current(sequenceName).addFinalizer(setterInterface);
	}

	public static void execute() {
		// If init was never called, execute does nothing and no connections are made.
		if (XMLImportFinalizer.existsFinalizer(sequenceName)) {
			XMLImportFinalizer.current(sequenceName).executeAllFinalizer();
		}
	}

}

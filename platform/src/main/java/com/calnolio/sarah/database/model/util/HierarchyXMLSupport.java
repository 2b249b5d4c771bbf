package com.calnolio.sarah.database.model.util;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.server.model.xml.XMLSequence;

import ln.xml.LNElement;
import ln.xml.XMLReader;

/**
 * Reads and writes one model's hierarchy as XML: a null identifiable stands for the top level.
 */
public interface HierarchyXMLSupport {

	/** Reads elements stored under a former name. */
	interface LegacyImporter {
	}

	void startImporting();

	boolean endImporting(XMLSequence.RestoreContext context);

	String getName();

	String getVersionID();

	/** The importer for elements stored under oldName, or null if there is none. */
	LegacyImporter getLegacyImporter(String oldName, XMLReader reader);

	int getChildCount(Identifiable identifiable);

	LNElement getXMLElement(Identifiable identifiable, int index);

	Identifiable createChild(Identifiable parent, LNElement xmlElement);
}

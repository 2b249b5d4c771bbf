package com.calnolio.summa.database.model.datalevel;

import com.calnolio.identifiable.database.model.folder.FolderXMLFactory;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.model.xml.XMLFileReader;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

class ValuationLevelModelInitializer_CurrentVersion {

	/**
	 * Throws even when reached by reflection; only the static initFromXML is meant to be used.
	 */
	private ValuationLevelModelInitializer_CurrentVersion() {
		throw new UnsupportedOperationException("Not meant to be instantiated!");
	}


	/**
	 * Imports all objects and relationships of and between the valuationLevel{@link ValuationLevel}s.
	 * @param reader  an XML-reader that contains the valuationLevel-structure
	 * @param model containing the valuationLevel-structure that is read
	 */
	static void initFromXML(XMLFileReader reader, ValuationLevelModel model) {
		LNElement rootElement = reader.getRootElement().getChild("valuationLevelRoot");
		// Both folders are built before the default is resolved, because the default is looked up
		// by object-ID among the restored objects.
		model.setValuationLevelDeltaRoot((ValuationLevelDeltaFolder) FolderXMLFactory.create(rootElement.getChild("deltaRootFolder")));
		model.setValuationLevelGroupRoot((ValuationLevelGroupFolder) FolderXMLFactory.create(rootElement.getChild("groupRootFolder")));
		model.setDefaultValuationLevel((ValuationLevelDelta) XMLRestoreContext.getIdentifiableThrowRuntimeException(rootElement, "defaultValuationLevelOID"));
		// If the attribute is missing, the default delta is treated as locked.
		model.setDefaultLocked(XMLUtil.getBoolean(rootElement, "defaultIsLocked", true));
	}
}

package com.calnolio.summa.database.model.datalevel;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.model.xml.XMLFileReader;

import java.util.List;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Initializer for Valuation level model (Version 1.3)
 * Which structure data is going to be loaded.
 * 
 */
class ValuationLevelModelInitializer_Version_1_3 {
	private ValuationLevelModelInitializer_Version_1_3() {
		throw new UnsupportedOperationException("Not meant to be instantiated!");
	}
	
	/**
	 * Reads the version 1.3 layout: a delta tree and a group tree under "valuationLevelRoot". Both
	 * roots get the blue folder format and symbol, then the default valuation level and its lock
	 * flag are set.
	 */
	public static void initValuationLevelModelByReader(XMLFileReader reader, ValuationLevelModel versionRoot) {
		LNElement valuationLevelRootElement = reader.getRootElement().getChild("valuationLevelRoot");
		
		// init delta valuation level folder
		ValuationLevelDeltaFolder valuationLevelDeltaRoot = (ValuationLevelDeltaFolder)readTreeElement(valuationLevelRootElement.getChild("deltaRootFolder"), null, true);
		valuationLevelDeltaRoot.setRowFormatID(Resources.FORMAT_FOLDER_1_BLUE);
		valuationLevelDeltaRoot.setSymbol(Symbol.FOLDER_BLUE_16);
		versionRoot.setValuationLevelDeltaRoot(valuationLevelDeltaRoot);
		
		// init group valuation level folder
		ValuationLevelGroupFolder valuationLevelGroupRoot =(ValuationLevelGroupFolder)  readTreeElement(valuationLevelRootElement.getChild("groupRootFolder"), null, false);
		valuationLevelGroupRoot.setRowFormatID(Resources.FORMAT_FOLDER_1_BLUE);
		valuationLevelGroupRoot.setSymbol(Symbol.FOLDER_BLUE_16);
		versionRoot.setValuationLevelGroupRoot(valuationLevelGroupRoot);
		

		// The cast fails at runtime if the referenced OID is not a ValuationLevelDelta.
		versionRoot.setDefaultValuationLevel((ValuationLevelDelta)XMLRestoreContext.getIdentifiableThrowRuntimeException(valuationLevelRootElement, "defaultValuationLevelOID"));
		versionRoot.setDefaultLocked(XMLUtil.getBoolean(valuationLevelRootElement, "defaultIsLocked", true));
	}
	
	/**
	 * Read a single element from treeElement. If {@link LNElement} contains
	 * legacy valuation level container folder, it will return folder based on
	 * parameter. For example, using delta folder on group root folder will
	 * get delta folder's attributes.
	 * 
	 * @param isDeltaFolder represents group or delta valuation level
	 */
	private static ValuationLevelTreeElement readTreeElement(LNElement elem, Folder parentFolder, boolean isDeltaFolder) {
		ValuationLevelTreeElement container;
		
		// The type is read for every element but is used only for non-root elements.
		byte elementType = XMLUtil.getByte(elem, "type");
		// A null parent marks the root. Its own name and oid in the XML are ignored, and fixed
		// OIDs 1127 (delta) and 1126 (group) are used instead.
		if(parentFolder == null) {
			// first root container
			if(isDeltaFolder)
				container = new ValuationLevelDeltaFolder(1127L, 1, Name.NIL);
			else
				container = new ValuationLevelGroupFolder(1126L, 2, Name.NIL);
		} else {
			// Codes: 3 folder, 2 level group, 1 level delta. Any other code aborts the whole load.
			switch(elementType) {
			case 3:// folder
				String oldName = XMLUtil.getString(elem, "name");
				long oid = XMLUtil.getLong(elem, "oid");
				// The folder kind comes from the tree being read, not from the element itself. A
				// folder under the group root always becomes a group folder.
				if(isDeltaFolder)
					container = new ValuationLevelDeltaFolder(oid, NameAndAttributes.valueOf(Name.valueOf(oldName)));
				else 
					container = new ValuationLevelGroupFolder(oid, NameAndAttributes.valueOf(Name.valueOf(oldName)));
				break;
			case 2:// level group
				container = new ValuationLevelGroup(elem);
				break;
			case 1:// level delta
				container = new ValuationLevelDelta(elem);
				break;
			default:
				throw new RuntimeException("unknown legacy tpye: " + elementType);
			}
		}
		
		// add children
		container.setParent(parentFolder);
		// Only folders are descended into, so children under a level element are not read. The
		// recursive results are linked only through setParent.
		if(container instanceof ValuationLevelGroupFolder || container instanceof ValuationLevelDeltaFolder) {
			List<LNElement> children = elem.getChildren("ValuationLevelTreeElement");
			for(LNElement child : children)
				readTreeElement(child, (Folder) container, isDeltaFolder);
		}
		return container;
	}
}

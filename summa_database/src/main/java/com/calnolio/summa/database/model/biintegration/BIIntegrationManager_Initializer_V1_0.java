/*
 * Builds the three root folders of a BI integration manager (dimension subsets, cubes, virtual
 * databases) from a stored XML element in the V1_0 layout and hands each one to the manager. For
 * each root found in the XML, its oid and name attributes make the folder, and loadChildren walks
 * the nested Child elements recursively. Folder entries become subfolders of the root's own kind,
 * and leaf entries become cubes, dimension subsets or virtual databases linked upward through
 * setParent. A missing root element yields an empty folder with a fixed object ID and default
 * name. Row format and symbol are applied afterwards in both cases.
 */
package com.calnolio.summa.database.model.biintegration;

import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.database.model.biintegration.financialcubes.FinancialCubeFolder;
import com.calnolio.summa.database.model.biintegration.financialcubes.FinancialViewCube;
import com.calnolio.summa.database.model.biintegration.financialdimensions.AccountDimensionSubset;
import com.calnolio.summa.database.model.biintegration.financialdimensions.ConsolidatableDimensionSubset;
import com.calnolio.summa.database.model.biintegration.financialdimensions.DefaultDimensionSubset;
import com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionFolder;
import com.calnolio.summa.database.model.biintegration.financialdimensions.LegalEntityPartnerDimensionSubset;
import com.calnolio.summa.database.model.biintegration.financialdimensions.PeriodDimensionSubset;
import com.calnolio.summa.database.model.biintegration.virtualdatabases.VirtualDatabase;
import com.calnolio.summa.database.model.biintegration.virtualdatabases.VirtualDatabaseFolder;
import com.calnolio.summa.shared.biintegration.CubeType;
import com.calnolio.summa.shared.biintegration.DimensionType;

import java.util.List;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

class BIIntegrationManager_Initializer_V1_0 {
	
	static void initRootFolders(BIIntegrationManager manager, LNElement managerElement) {
		//-------------------------------------------------------------------
		
		LNElement element = managerElement.getChild("BIIntegrationManager");
		
		// Each root is looked up by its own tag under the BIIntegrationManager element, and the
		// three blocks below follow the same pattern.
		LNElement dimensionRootElement = element.getChild("DimensionRootFolder");
		
		FinancialDimensionFolder dimensionRootFolder;
		if (dimensionRootElement != null) {
			// Stored root: the oid and name come from its attributes, and the whole subtree below
			// it is built before the folder reaches the manager.
			dimensionRootFolder = new FinancialDimensionFolder(XMLUtil.getLong(dimensionRootElement, "oid"), 
				NameAndAttributes.valueOf(Name.valueOf(XMLUtil.getString(dimensionRootElement, "name"))));
			
			//Children
			loadChildren(dimensionRootFolder, dimensionRootElement);
		} else {
			// No stored dimension root: an empty folder with a fixed object ID and name is
			// created, so the manager still gets a root.
			dimensionRootFolder = new FinancialDimensionFolder(
				4110, NameAndAttributes.valueOf(Name.valueOf("Financial Dimension Subsets")));
		}
		
		// Format and symbol are set after either branch, so stored and newly created roots are
		// displayed alike.
		dimensionRootFolder.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);
		dimensionRootFolder.setSymbol(Symbol.FOLDER_ROOT_16);
		
		manager.setDimensionRootFolder(dimensionRootFolder);
		
		//-------------------------------------------------------------------
		
		LNElement cubeRootElement = element.getChild("CubeRootFolder");
		
		FinancialCubeFolder cubeRootFolder;
		if (cubeRootElement != null) {
			cubeRootFolder = new FinancialCubeFolder(XMLUtil.getLong(cubeRootElement, "oid"), 
				NameAndAttributes.valueOf(Name.valueOf(XMLUtil.getString(cubeRootElement, "name"))));
			
			//Children
			loadChildren(cubeRootFolder, cubeRootElement);
		} else {
			cubeRootFolder = new FinancialCubeFolder(
				4120, NameAndAttributes.valueOf(Name.valueOf("Financial Cubes")));
		}
		
		cubeRootFolder.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);
		cubeRootFolder.setSymbol(Symbol.FOLDER_ROOT_16);
		
		manager.setCubeRootFolder(cubeRootFolder);
		
		//-------------------------------------------------------------------
		
		LNElement virtualDatabaseRootElement = element.getChild("VirtualDatabaseRootFolder");
		
		VirtualDatabaseFolder virtualDatabaseRootFolder;
		if (virtualDatabaseRootElement != null) {
			virtualDatabaseRootFolder = new VirtualDatabaseFolder(XMLUtil.getLong(virtualDatabaseRootElement, "oid"), 
				NameAndAttributes.valueOf(Name.valueOf(XMLUtil.getString(virtualDatabaseRootElement, "name"))));
			
			//Children
			loadChildren(virtualDatabaseRootFolder, virtualDatabaseRootElement);
		} else {
			virtualDatabaseRootFolder = new VirtualDatabaseFolder(
				4130, NameAndAttributes.valueOf(Name.valueOf("Virtuelle Datenbanken")));
		}
		
		// Unlike the other two roots, the virtual database root gets FORMAT_FOLDER_ROOT instead of
		// FORMAT_FOLDER_4_STANDARD_BOLD.
		virtualDatabaseRootFolder.setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
		virtualDatabaseRootFolder.setSymbol(Symbol.FOLDER_ROOT_16);
		
		manager.setVirtualDatabaseRootFolder(virtualDatabaseRootFolder);
	}

	
	/**
	 * Attaches the Child elements of rootElement below parent. The kind of object made for each
	 * child depends on parent's runtime folder type, so a cube folder only ever receives cube
	 * folders and cubes. Children are not collected here; each is linked to its folder only
	 * through setParent.
	 */
	private static void loadChildren(AbstractBIIntegrationFolder parent, LNElement rootElement) {
		//List of children of the root element
		List<LNElement> children = rootElement.getChildren("Child");
		
		for (LNElement c : children) {
			// Any value other than "folder" is handled as a leaf entry, but for virtual database
			// folders the value must also be exactly "leaf".
			if (XMLUtil.getString(c, "BIIntegrationTreeType").equals("folder")) {
				if (parent instanceof FinancialCubeFolder) {
					FinancialCubeFolder child = 
						new FinancialCubeFolder(XMLUtil.getLong(c, "oid"), 
							NameAndAttributes.valueOf(Name.valueOf(XMLUtil.getString(c, "name"))));
					child.setParent(parent);
					
					// Depth-first: a subfolder's whole subtree is built before the next sibling
					// Child is read.
					loadChildren(child, c);
				} else if (parent instanceof FinancialDimensionFolder) {
					FinancialDimensionFolder child = 
						new FinancialDimensionFolder(XMLUtil.getLong(c, "oid"), 
							NameAndAttributes.valueOf(Name.valueOf(XMLUtil.getString(c, "name"))));
					child.setParent(parent);
					
					loadChildren(child, c);
				} else if (parent instanceof VirtualDatabaseFolder) {
					VirtualDatabaseFolder child = 
						new VirtualDatabaseFolder(XMLUtil.getLong(c, "oid"), 
							NameAndAttributes.valueOf(Name.valueOf(XMLUtil.getString(c, "name"))));
					child.setParent(parent);
					
					loadChildren(child, c);
				}
			} else {
				// Cube leaves whose cubeType is not VIEW create no object.
				if (parent instanceof FinancialCubeFolder) {
					// Nur Cubes des Typs VIEW werden geladen, andere Typen werden übergangen
					if (CubeType.valueOf(XMLUtil.getString(c, "cubeType")).equals(CubeType.VIEW)) {
						FinancialViewCube child = new FinancialViewCube(c);
						// The legacy legal entity partner slice is initialised before the cube is
						// placed in its folder.
						child.initLegacyLegalEntityPartnerSlice();
						child.setParent(parent);
					}
				} else if (parent instanceof FinancialDimensionFolder) {
					// DimensionType is an enum, since it is switched on, so an unknown
					// dimensionType string already fails here with IllegalArgumentException. The
					// default branch is reached only for a constant with no case below. Example:
					// "PERIOD" yields a PeriodDimensionSubset.
					DimensionType dimType = DimensionType.valueOf(XMLUtil.getString(c, "dimensionType"));
					
					switch (dimType) {
						case ACCOUNT:
							AccountDimensionSubset acc = new AccountDimensionSubset(c);
							acc.setParent(parent);
							break;
						case DATALEVEL:
						// All five of these types share the generic DefaultDimensionSubset.
						case ADJUSTMENTLEVEL:
						case DISPLAYCURRENCY:
						case TRANSACTIONTYPE:
						case YEARTODATE:
							DefaultDimensionSubset partners = new DefaultDimensionSubset(c);
							partners.setParent(parent);
							break;
						case PERIOD:
							PeriodDimensionSubset level = new PeriodDimensionSubset(c);
							level.setParent(parent);
							break;
						case LEGALENTITYPARTNER:
							LegalEntityPartnerDimensionSubset legalEntityPartner = new LegalEntityPartnerDimensionSubset(c);
							legalEntityPartner.setParent(parent);
							break;
						case CONSOLIDATIONUNIT:
							ConsolidatableDimensionSubset consUnit = new ConsolidatableDimensionSubset(c);
							consUnit.setParent(parent);
							break;
						default:
							throw new IllegalStateException("snh: unknown dimensionType!");
					}
				} else if (parent instanceof VirtualDatabaseFolder
						&& XMLUtil.getString(c, "BIIntegrationTreeType").equals("leaf")) {
					VirtualDatabase child = new VirtualDatabase(c);
					child.setParent(parent);
				}
			}
		}
	}
}

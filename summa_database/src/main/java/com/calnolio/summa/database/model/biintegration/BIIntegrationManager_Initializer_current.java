/*
 * Builds the three root folders of a BI integration manager from the current XML layout and sets
 * each one on the manager. Unlike the V1_0 initializer, each stored root element is passed whole
 * to the folder constructor. No Child elements are walked and no row format or symbol is set here.
 * A missing element gives an empty folder with the same fixed object ID and default name as in
 * V1_0.
 */
package com.calnolio.summa.database.model.biintegration;

import com.calnolio.summa.database.model.biintegration.financialcubes.FinancialCubeFolder;
import com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionFolder;
import com.calnolio.summa.database.model.biintegration.virtualdatabases.VirtualDatabaseFolder;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.text.Name;
import ln.xml.LNElement;

class BIIntegrationManager_Initializer_current {
	
	// ----------------------------------------------------------------------------------------------------------------
	
	static void initRootFolders(BIIntegrationManager manager, LNElement managerElement) {
		//-------------------------------------------------------------------
		
		LNElement element = managerElement.getChild("BIIntegrationManager");
		
		LNElement dimensionRootElement = element.getChild("DimensionRootFolder");
		
		FinancialDimensionFolder dimensionRootFolder;
		if (dimensionRootElement != null) {
			// Neither the oid and name attributes nor the Child elements are read in this class;
			// the whole element goes to the constructor.
			dimensionRootFolder = new FinancialDimensionFolder(dimensionRootElement);
		} else {
			// Fallback when the stored data has no dimension root: fixed object ID 4110 and the
			// same default name as V1_0.
			dimensionRootFolder = new FinancialDimensionFolder(
				4110, NameAndAttributes.valueOf(Name.valueOf("Financial Dimension Subsets")));
		}
		
		// Each root is set right after it is built. The three lookups are independent, so a
		// missing element only changes its own root.
		manager.setDimensionRootFolder(dimensionRootFolder);
		
		//-------------------------------------------------------------------
		
		LNElement cubeRootElement = element.getChild("CubeRootFolder");
		
		FinancialCubeFolder cubeRootFolder;
		if (cubeRootElement != null) {
			cubeRootFolder = new FinancialCubeFolder(cubeRootElement);
		} else {
			cubeRootFolder = new FinancialCubeFolder(
				4120, NameAndAttributes.valueOf(Name.valueOf("Financial Cubes")));
		}
		
		manager.setCubeRootFolder(cubeRootFolder);
		
		//-------------------------------------------------------------------
		
		LNElement virtualDatabaseRootElement = element.getChild("VirtualDatabaseRootFolder");
		
		VirtualDatabaseFolder virtualDatabaseRootFolder;
		if (virtualDatabaseRootElement != null) {
			virtualDatabaseRootFolder = new VirtualDatabaseFolder(virtualDatabaseRootElement);
		} else {
			// This default name matches the V1_0 fallback, so both layouts give the same root
			// name.
			virtualDatabaseRootFolder = new VirtualDatabaseFolder(
				4130, NameAndAttributes.valueOf(Name.valueOf("Virtuelle Datenbanken")));
		}
		
		manager.setVirtualDatabaseRootFolder(virtualDatabaseRootFolder);
	}
}

/*
 * Imports a version 1.1 file, in which every configuration type sits in a ConfigurationList
 * element tagged with a type attribute. After initConfigurationMap it makes two passes over the
 * lists: first each ETLProcess configuration goes to the warehouse model, then every other list,
 * except DMSDrillDown, is matched to its root folder by enum name. Each configuration is created
 * by that folder, checked against the current license and then attached to it.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.summa.database.etl.fsa.DOMETLProcessNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType;

import java.util.Iterator;
import java.util.List;

import ln.base_util.Util;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class ImportConfigurationManagerLegacyXMLHandler_v1_1 {
    /**
     * Package-private; ImportConfigurationManager.importXML calls it for version 1.1.
     */
    static void importLegacyConfigurations(XMLFileReader fileReader) {
        ImportConfigurationManager manager = SummaRoot.current().getImportConfigurationManager();

        // Folders already in the map are kept, and configurations are added to them.
        manager.initConfigurationMap();

        List<LNElement> children = fileReader.getRootLNElement().getChildren("ConfigurationList");

        // import ETLProcesses first
        for (LNElement child : children) {
            if (Util.equals(XMLUtil.getString(child, "type"), "ETLProcess")) {
                List configurations = child.getChildren("Configuration");
                for (Iterator configIter = configurations.iterator(); configIter.hasNext();) {
                    LNElement configuration = (LNElement)configIter.next();
                    SummaRoot.current().getImportWarehouseModel().addETLProcessToRoot(new DOMETLProcessNode(configuration));
                }
            }
        }

        // import other configurations
        for (LNElement child : children) {
            String typeString = XMLUtil.getString(child, "type");
            // These two types are skipped; any other type string that is not an enum name makes
            // ImportConfigurationType.valueOf throw IllegalArgumentException.
            if (Util.equals(typeString, "ETLProcess") ||
                    Util.equals(typeString, "DMSDrillDown")) {
                continue;
            }

            AbstractRootConfigurationFolder rootFolder = manager.findRootFolder(ImportConfigurationType.valueOf(typeString));
            // types without a root folder are skipped
            if(rootFolder!=null) {
                // Only extended folders read their list of registered configurations from the
                // element, and they do so before its configurations are created.
                if(rootFolder instanceof AbstractExtendedRootConfigurationFolder) ((AbstractExtendedRootConfigurationFolder)rootFolder).readRegisteredConfigurations(child);
                importLegacyConfigurationItems(rootFolder, child);
            }

        }
    }

    private static void importLegacyConfigurationItems(AbstractRootConfigurationFolder rootFolder, LNElement xmlRoot) {
        List configs = xmlRoot.getChildren("Configuration");
        for (Iterator iterator = configs.iterator(); iterator.hasNext();) {
            LNElement configuration = (LNElement) iterator.next();

            ImportConfiguration importConfig = rootFolder.createConfiguration(configuration);

            // The license check comes before setParent, so a configuration is attached only if
            // checkLicenced returns without throwing.
            importConfig.checkLicenced(LicenseController.getInstance().getLicense());
            importConfig.setParent(rootFolder);
        }
    }

}

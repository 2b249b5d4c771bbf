/*
 * Rebuilds root folders from a version 2.0 file: for each ConfigurationList, the type attribute
 * becomes an ImportConfigurationType, and a folder of the matching class is built from its
 * ImportConfigurationFolder child. put replaces any folder already stored under that name, while
 * types missing from the file keep their current entry.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.summa.shared.SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType;

import java.util.Iterator;
import java.util.Map;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class ImportConfigurationManagerXMLHandler {
    static void importConfigurations(XMLFileReader fileReader, Map<String, AbstractRootConfigurationFolder> configurationsMap) {
        LNElement elem;
        for (Iterator iter = fileReader.getRootLNElement().getChildren("ConfigurationList").iterator(); iter.hasNext();) {
            elem = (LNElement) iter.next();
            String type = XMLUtil.getString(elem, "type");
            // A type string that is not an enum name makes valueOf throw IllegalArgumentException
            // and stops the loop.
            ImportConfigurationType configType = ImportConfigurationType.valueOf(type);
            LNElement root = elem.getChild("ImportConfigurationFolder");
            // A type that matches none of these cases puts nothing into the map.
            switch(configType) {
                case DataSource: {
                    configurationsMap.put(type, new DataSourceRootConfigurationFolder(root, configType));
                    break;
                }
                case AssignmentTable: {
                    configurationsMap.put(type, new AssignmentTableRootConfigurationFolder(root, configType));
                    break;
                }
                case AccountFramework: {
                    configurationsMap.put(type, new AccountFrameworkRootConfigurationFolder(root, configType));
                    break;
                }
                case DrillDown: {
                    configurationsMap.put(type, new DrilldownRootConfigurationFolder(root, configType));
                    break;
                }
            }
        }


    }
}

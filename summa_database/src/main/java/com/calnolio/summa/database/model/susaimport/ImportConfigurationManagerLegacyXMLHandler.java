/*
 * Restores import configurations from an older layout that keeps parsers, assignment tables and
 * account frameworks in three separate XML files of a restore file, each of version 1.0. importXML
 * reads the files in that fixed order, and each reader sits in its own try/finally, so it is
 * closed even when loading or importing throws. Each step writes into the root folders of the
 * current ImportConfigurationManager. Only importParsers calls initConfigurationMap, so the later
 * two steps rely on it having run first to find their folders.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.sarah.server.model.xml.RestoreFile;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.summa.database.etl.fsa.DOMETLProcessNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import ln.xml.LNElement;
import ln.xml.XMLReader;
import ln.xml.XMLUtil;

public class ImportConfigurationManagerLegacyXMLHandler {

    /**
     * Every failure leaves as an exception; if no exception is thrown, the result is true.
     */
    public static boolean importXML(RestoreFile restoreFile) throws IOException{
        {
            XMLFileReader fileReader = restoreFile.getXMLFileReader("SuSaParserManager");
            try {
                fileReader.load();
                importParsers(fileReader);
            } finally {
                fileReader.close();
            }
        }
        {
            XMLFileReader fileReader = restoreFile.getXMLFileReader("SuSaAssignmentTableManager");
            try {
                fileReader.load();
                importAssignmentTables(fileReader);
            } finally {
                fileReader.close();
            }
        }
        {
            XMLFileReader fileReader = restoreFile.getXMLFileReader("AccountFrameworkManager");
            try {
                fileReader.load();
                importAccountFrameworks(fileReader);
            } finally {
                fileReader.close();
            }
        }
        return true;
    }

    private static void importParsers(XMLFileReader fileReader) {
        // The version check runs after load and inside the try, so a rejected file is still
        // closed.
        if (!fileReader.getVersionID().equals("1.0")) {
            throw new IllegalArgumentException("unsupported versionID = " + fileReader.getVersionID());
        }
        ImportConfigurationManager manager = SummaRoot.current().getImportConfigurationManager();

        // Creates the root folders if the map is empty; the assignment table and account framework
        // steps look up folders made here.
        manager.initConfigurationMap();

        List etlProcesses = fileReader.getRootLNElement().getChildren("ETLProcess");
        for (Object etlProcess1 : etlProcesses) {
            LNElement etlProcess = (LNElement) etlProcess1;
            // Only ETLProcess elements with a nested ETLProcess that has a ModelFile child are
            // added, and the outer element is what gets passed on.
            if (etlProcess.getChild("ETLProcess") == null || etlProcess.getChild("ETLProcess").getChild("ModelFile") == null) continue;
            SummaRoot.current().getImportWarehouseModel().addETLProcessToRoot(new DOMETLProcessNode(etlProcess));
        }

        // The data source folder must be an AbstractExtendedRootConfigurationFolder, or the cast
        // throws ClassCastException.
        AbstractExtendedRootConfigurationFolder dataSourcesRoot = (AbstractExtendedRootConfigurationFolder)manager.findRootFolder(ImportConfigurationType.DataSource);
        List parsers = fileReader.getRootLNElement().getChildren("SuSaParser");
        for (Iterator iter = parsers.iterator(); iter.hasNext();) {
            LNElement parser = (LNElement) iter.next();
            int parserID = XMLUtil.getInteger(parser, "parserID");

            // A parser id of 1500 is registered as 1000; every other id is registered unchanged.
            if(parserID==1500) parserID = 1000;
            // The return value of register is ignored, so a rejected id does not stop the import.
            dataSourcesRoot.register(dataSourcesRoot.getMetaInfo(parserID));
        }

        // DataSource configurations are loaded only after every parser id has been registered.
        for (Iterator iter = fileReader.getRootLNElement().getChildren("DataSource").iterator(); iter.hasNext();) {
            LNElement parser = (LNElement) iter.next();
            dataSourcesRoot.loadConfiguration(parser);
        }

        AbstractExtendedRootConfigurationFolder ddFolderRootFolder = (AbstractExtendedRootConfigurationFolder)manager.findRootFolder(ImportConfigurationType.DrillDown);
        List ddLists = fileReader.getRootLNElement().getChildren("ExternalDrilldown");
        // ExternalDrilldown entries only register their drilldownID's meta info; no drill-down
        // configuration is loaded from them.
        for (Iterator iter = ddLists.iterator(); iter.hasNext();) {
            LNElement parser = (LNElement) iter.next();
            ddFolderRootFolder.register(ddFolderRootFolder.getMetaInfo(XMLUtil.getInteger(parser, "drilldownID")));
        }
    }

    private static void importAssignmentTables(XMLFileReader fileReader) {
        if (!fileReader.getVersionID().equals("1.0")) {
            throw new IllegalArgumentException("unsupported versionID = " + fileReader.getVersionID());
        }

        AbstractRootConfigurationFolder assignmentTablesRoot = SummaRoot.current().getImportConfigurationManager().findRootFolder(ImportConfigurationType.AssignmentTable);

        // Every child of the root is loaded as an assignment table, whatever its element name.
        for (Iterator iter = fileReader.getRootLNElement().getChildren().iterator(); iter.hasNext();) {
            LNElement ms = (LNElement) iter.next();
            assignmentTablesRoot.loadConfiguration(ms);
        }
    }

    private static void importAccountFrameworks(XMLFileReader fileReader) {
        XMLReader reader;

        if (!fileReader.getVersionID().equals("1.0")) {
            throw new IllegalArgumentException("unsupported versionID = " + fileReader.getVersionID());
        }

        AbstractRootConfigurationFolder accountFrameworksRoot = SummaRoot.current().getImportConfigurationManager().findRootFolder(ImportConfigurationType.AccountFramework);
        try {
            // An IOException is rethrown as IllegalStateException with only its message.
            reader = fileReader.getReader();
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage());
        }

        // Consumes the root element so that the loop reads its children one whole element at a
        // time, skipping any whose name is not AccountFramework.
        reader.getNext(); // Root
        LNElement structure;
        while (reader.hasMore()) {
            structure = reader.getCompleteNext();
            if (structure.getName().equals("AccountFramework")) {
                accountFrameworksRoot.loadConfiguration(structure);
            }
        }
    }
}

/*
 * Backs up and restores the licensable app manager as one XML file named by fileName. If apps XML
 * handling is disabled for the current thread, both directions only log a warning and report
 * completion. On restore, importLicensableApps picks the path: when true, the file is loaded and
 * passed to the manager's importXML; when false, the file is not read and a global import
 * finalizer is registered instead. That finalizer later builds the licensable app list from the
 * blueprints in the standard blueprint root folder. Both methods always return true, so each
 * finishes in a single call.
 */
package com.calnolio.summa.database.modelutil;

import com.calnolio.common.ide.nodes.mainclasses.LicenseType;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.sarah.database.apps.AppsXMLSequence;
import com.calnolio.sarah.database.apps.BlueprintFolder;
import com.calnolio.sarah.database.apps.DefaultBlueprint;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.model.xml.BackupFile;
import com.calnolio.sarah.server.model.xml.DefaultXMLSequence;
import com.calnolio.sarah.server.model.xml.RestoreFile;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.sarah.server.model.xml.XMLSequence;
import com.calnolio.sarah.shared.datamodel.app.AvailableAppInfo;
import com.calnolio.summa.database.model.SummaRoot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.imdb.txn.Transaction;

/**
 * XML sequence for the {@code LicensableAppManager} that relies on the standard blueprint root folder.
 */
public class LicensableAppManagerXMLSequence extends DefaultXMLSequence {
    
    /**
     * Name of the XML file inside the backup or restore file; backup and restore use the same
     * name.
     */
    private final String fileName;
    /**
     * When false, restore ignores the file and derives the licensable apps from blueprints
     * instead.
     */
    private final boolean importLicensableApps;

    LicensableAppManagerXMLSequence(String fileName, boolean importLicensableApps) {
        super("LicensableAppManager");
        this.fileName = fileName;
        this.importLicensableApps = importLicensableApps;
    }
    
    @Override
    protected boolean doExecuteRestore(XMLSequence.RestoreContext restoreContext, RestoreFile restoreFile)
            throws IOException {
        // Checked before anything else, so a disabled thread neither reads the file nor registers
        // the finalizer.
        if (AppsXMLSequence.isDisabledForCurrentThread()) {
            Logger.warning((Data) Text.valueOf(
                    "Skipping import of Licensable Apps XML sequence for database "
                            + Transaction.current().getIMDB().getDatabase()));
            return true;
        }
        
        if (!importLicensableApps) {
            // The lambda only runs when the global finalizers are executed, so the blueprint root
            // folder is read at that point and not during this call.
            XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(() -> {
                BlueprintFolder rootFolder =
                        SummaRoot.current().getApps().getStandardBlueprintRootFolder();
                List<AvailableAppInfo> availableApps = new ArrayList<>();
                // The raw-type double cast views the children as FolderElements; children that are
                // not DefaultBlueprints are skipped.
                for (FolderElement folderElement : (List<FolderElement>) (List) rootFolder.getChildren()) {
                    if (folderElement instanceof DefaultBlueprint) {
                        DefaultBlueprint blueprint = (DefaultBlueprint) folderElement;
                        if (blueprint.getIDEFileHeader().getLicenseType() == LicenseType.SINGLE) {
                            // Each blueprint with license type SINGLE adds one entry made of its
                            // URL-encoded program ID and its name.
                            availableApps.add(new AvailableAppInfo(
                                    blueprint.getIDEFileHeader().getProgramID().urlEncoded(),
                                    blueprint.getName().stringValue()));
                        }
                    }
                }
                // The second argument is always an empty list on this path.
                ModelRoot.current().getLicensableAppManager().addLicensableApps(
                        availableApps, Collections.emptyList());
            });
            return true;
        }
        
        XMLFileReader reader = restoreFile.getXMLFileReader(fileName);
        // The reader is loaded before the manager imports from it.
        reader.load();
        ModelRoot.current().getLicensableAppManager().importXML(reader);        
        
        return true;
    }

    @Override
    protected boolean doExecuteBackup(XMLSequence.BackupContext backupContext, BackupFile backupFile)
            throws IOException {
        if (AppsXMLSequence.isDisabledForCurrentThread()) {
            Logger.warning((Data) Text.valueOf(
                    "Skipping export of Licensable Apps XML sequence for database "
                            + Transaction.current().getIMDB().getDatabase()));
            return true;
        }

        XMLFileWriter writer = backupFile.getXMLFileWriter(fileName);
        // The finally block closes the writer even when exportXML throws.
        try {
            ModelRoot.current().getLicensableAppManager().exportXML(writer);
        } finally {
            writer.close();
        }
        
        return true;
    }
}

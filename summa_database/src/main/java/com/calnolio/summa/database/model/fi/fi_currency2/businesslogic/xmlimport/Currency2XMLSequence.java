/*
 * Backs up and restores the currency model as one step of the XML backup sequence. Backup always
 * exports the current model to the configured file. Restore either reads that file or imports the
 * default model, depending on fromXML. When the restore file also holds the legacy sub model,
 * restore loads its currency mapping first and its conversion root last, and both of these legacy
 * reads accept only version 1.3.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.xmlimport;

import com.calnolio.sarah.server.model.xml.BackupFile;
import com.calnolio.sarah.server.model.xml.DefaultXMLSequence;
import com.calnolio.sarah.server.model.xml.RestoreFile;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.sarah.server.model.xml.XMLSequence;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.Currency2Model;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion.PersistentCurrencyConversionFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.xmlimport.legacy.LegacyCurrencyOIDMapping;

import java.io.IOException;

import ln.xml.LNElement;

public final class Currency2XMLSequence extends DefaultXMLSequence {

    private final String fileName;
    /**
     * True restores from the file named by fileName; false ignores that file and imports the
     * default model.
     */
    private final boolean fromXML;
    private static final String LEGACY_SUB_MODEL_KEY = "CurrencyModel";

    public Currency2XMLSequence(String fileName, boolean fromXML) {
        super("Currency2Model");
        this.fileName = fileName;
        this.fromXML = fromXML;
    }

    protected boolean doExecuteBackup(XMLSequence.BackupContext context, BackupFile backupFile)
            throws IOException {
        // The writer is closed in finally even if export throws; the exception then propagates
        // instead of returning false.
        XMLFileWriter writer = backupFile.getXMLFileWriter(fileName);
        try {
            Currency2ModelXMLImporterExporter.exportXML(writer, Currency2Model.getCurrent());
        } finally {
            writer.close();
        }
        return true;
    }

    /**
     * Restores the <code>Currency2Model</code>:
     * <ol>
     * <li>if the legacy sub model "CurrencyModel" exists, load its legacy currency mapping</li>
     * <li>restore the model from XML, or import the default model</li>
     * <li>if the legacy sub model "CurrencyModel" exists, load its currency conversion root</li>
     * </ol>
     */
    protected boolean doExecuteRestore(@org.jetbrains.annotations.NotNull XMLSequence.RestoreContext context, @org.jetbrains.annotations.NotNull RestoreFile restoreFile) throws java.io.IOException {
        // Loaded before the model is built, so importDefault's check of LegacyCurrencyOIDMapping
        // can see the mapping.
        if (hasLegacyModel(restoreFile)) {
            loadLegacyCurrencyMapping(restoreFile);
        }

        boolean restoreSuccess;

        if (fromXML) {
            restoreSuccess = restoreXMLModel(restoreFile);
        } else {
            restoreSuccess = importCurrentModel();
        }

        // Done after the restore, so a conversion root found in the legacy file replaces the one
        // the restore set.
        if (hasLegacyModel(restoreFile)) {
            loadLegacyConversionRoot(restoreFile);
        }
        return restoreSuccess;

    }

    private boolean hasLegacyModel(@org.jetbrains.annotations.NotNull RestoreFile restoreFile) {
        return restoreFile.containsSubModelKey(LEGACY_SUB_MODEL_KEY);
    }

    /**
     * Opens its own reader on the legacy sub model, and loadLegacyConversionRoot opens another one
     * later. Try-with-resources closes the reader on every path, including when the version check
     * fails.
     */
    private void loadLegacyCurrencyMapping(@org.jetbrains.annotations.NotNull RestoreFile restoreFile) throws java.io.IOException {
        try (XMLFileReader xmlFileReader = new XMLFileReader(restoreFile,
                LEGACY_SUB_MODEL_KEY)) {
            xmlFileReader.load();

            final String versionID = xmlFileReader.getVersionID();
            if (!"1.3".equals(versionID))
                throw new IllegalArgumentException("Unsupported currency legacy version id "
                        + versionID);

            LNElement currencyRootElement = xmlFileReader.getRootElement().getChild("CurrencyRoot");
            LegacyCurrencyOIDMapping.initLegacyCurrencyMapping(currencyRootElement);
        }
    }


    private void loadLegacyConversionRoot(@org.jetbrains.annotations.NotNull RestoreFile restoreFile) throws java.io.IOException {
        try (XMLFileReader xmlFileReader = new XMLFileReader(restoreFile,
                LEGACY_SUB_MODEL_KEY)) {
            xmlFileReader.load();

            final String versionID = xmlFileReader.getVersionID();
            if (!"1.3".equals(versionID))
                throw new IllegalArgumentException("Unsupported currency legacy version id "
                        + versionID);

            // When this element is absent, the model keeps whatever conversion root the restore
            // produced.
            LNElement currencyClonversionElement = xmlFileReader.getRootElement().getChild("CurrencyClonversionRoot");

            if (currencyClonversionElement != null) {
                Currency2Model.getCurrent().setCurrencyConversionRoot(
                        new PersistentCurrencyConversionFolder(currencyClonversionElement));
            }
        }
    }

    /**
     * Import db-Default
     * 
     * @return success
     */
    private boolean importCurrentModel() {
        // Always reports success; failures surface only as exceptions.
        Currency2ModelXMLImporterExporter.importDefault(Currency2Model.getCurrent());
        return true;
    }

    /**
     * Load {@link Currency2Model} from XML and call importXML to set the model.
     * 
     * @return success
     */
    private boolean restoreXMLModel(@org.jetbrains.annotations.NotNull RestoreFile restoreFile) throws IOException {
        // An unsupported version ID throws from importXML after the reader is closed, instead of
        // yielding false.
        try (XMLFileReader xmlFileReader = restoreFile.getXMLFileReader(fileName)) {
            xmlFileReader.load();
            Currency2ModelXMLImporterExporter.importXML(xmlFileReader, Currency2Model.getCurrent());
        }
        return true;
    }

}

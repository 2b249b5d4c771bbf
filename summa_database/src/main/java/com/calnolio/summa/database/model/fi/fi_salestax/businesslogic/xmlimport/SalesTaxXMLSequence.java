/*
 * Connects the sales tax model to backup and restore under the name "SalesTaxModel", reading or
 * writing one XML file whose name is given to the constructor. Restore loads that file and hands
 * it to the importer, which picks the initializer for the file's version. Backup always writes the
 * current format.
 */
package com.calnolio.summa.database.model.fi.fi_salestax.businesslogic.xmlimport;

import com.calnolio.sarah.server.model.xml.BackupFile;
import com.calnolio.sarah.server.model.xml.DefaultXMLSequence;
import com.calnolio.sarah.server.model.xml.RestoreFile;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.sarah.server.model.xml.XMLSequence;

import java.io.IOException;

/**
 * {@link XMLSequence}
 * for the sales tax model.
 */
public final class SalesTaxXMLSequence extends DefaultXMLSequence {

    private String fileName;
    /**
     * When this is false, restore is refused with an exception, while backup still runs.
     */
    private final boolean vatSupported;

    public SalesTaxXMLSequence(String fileName, boolean vatSupported) {
        super("SalesTaxModel");
        this.fileName = fileName;
        this.vatSupported = vatSupported;
    }

    protected boolean doExecuteRestore(XMLSequence.RestoreContext restoreContext,
                                       RestoreFile restoreFile) throws IOException {
        if (vatSupported) {
            // The try-with-resources block closes the reader even if loading or importing throws.
            try(XMLFileReader xmlFileReader = restoreFile.getXMLFileReader(fileName)) {
                xmlFileReader.load();
                // This call only registers finalizers; the sales taxes are created later, when
                // initialization runs for each journal.
                SalesTaxModelXMLImporterExporter.importSalesTaxes(xmlFileReader);
            }
            return true;
        }
        else {
            throw new UnsupportedOperationException(
                    "snh: vat behavior legacy not supported. Try earlier release, please.");
        }
    }

    protected boolean doExecuteBackup(XMLSequence.BackupContext backupContext,
                                      BackupFile backupFile) throws IOException {

        XMLFileWriter writer = backupFile.getXMLFileWriter(fileName);
        // The finally block closes the writer even if writing the sales taxes throws.
        try {
            SalesTaxModelXMLImporterExporter.writeSalesTaxes(writer);
        } finally {
            writer.close();
        }

        return true;
    }
}

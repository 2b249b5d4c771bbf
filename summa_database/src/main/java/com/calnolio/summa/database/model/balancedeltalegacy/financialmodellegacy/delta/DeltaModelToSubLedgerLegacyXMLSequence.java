/*
 * Restores an "FPDeltaModel" file by loading it and passing the reader to
 * FinancialModelLegacyFactory with the DELTA source; unlike the balance sequence, it registers no
 * finalizer. Backup always throws UnsupportedOperationException.
 */
package com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.delta;

import com.calnolio.sarah.server.model.xml.BackupFile;
import com.calnolio.sarah.server.model.xml.DefaultXMLSequence;
import com.calnolio.sarah.server.model.xml.RestoreFile;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLSequence;
import com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.FinancialModelLegacyFactory;

import java.io.IOException;

/**
 * <p><b>Description:</b></p>
 * Transforms Delta Model into Sub Ledger.
 */
public class DeltaModelToSubLedgerLegacyXMLSequence extends DefaultXMLSequence {

    public DeltaModelToSubLedgerLegacyXMLSequence() {
        super("FPDeltaModel");
    }

    @Override
    protected boolean doExecuteRestore(XMLSequence.RestoreContext context, RestoreFile file) throws IOException {
        // Try-with-resources closes the reader after conversion, even if doLegacy throws.
        try (XMLFileReader xmlFileReader = file.getXMLFileReader("FPDeltaModel")) {
            xmlFileReader.load();
            // Conversion runs inside the try block, so the reader stays open while the factory
            // reads its elements.
            FinancialModelLegacyFactory.doLegacy(FinancialModelLegacyFactory.XML_SOURCE.DELTA, xmlFileReader);
        }
        return true;
    }

    @Override
    protected boolean doExecuteBackup(XMLSequence.BackupContext context, BackupFile file) throws IOException {
        throw new UnsupportedOperationException("snh");
    }
}

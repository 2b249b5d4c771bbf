package com.calnolio.summa.database.model.financial.ledger;

import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableSetter;

/**
 * holds necessary functions for the ledger xml import.
 * these have to be run, after all data is loaded from the xml
 * <p>
 * to ensure, that those functions will be runned,
 * please call {@code LedgerXMLImportConnector.init();} at the start of the import,
 * and {@code LedgerXMLImportConnector.connectLedgers();} at the end of the import.
 */
public final class LedgerXMLImportConnector {
    private LedgerXMLImportConnector() {
        // Throws even when reached through reflection, because the class holds only static
        // helpers.
        throw new UnsupportedOperationException("snh");
    }

    /**
     * adds a finalizer to the current import context,
     * which has to be run later by {@link #connectLedgers}
     * <p>
     * please remember to call {@code LedgerXMLImportConnector.init();} at the start of the import
     */
    public static void addConnection(XMLImportIdentifiableSetter setter) {
        // Finalizers queued here run only when connectLedgers is called.
        XMLImportFinalizer.current(FINALIZER_NAME).addFinalizer(setter);
    }

    /**
     * please call this at the start of the import
     */
    public static void init() {
        // Necessary to init the finalizer
        new XMLImportFinalizer(FINALIZER_NAME);
    }

    /**
     * please call this at the end of the import
     */
    public static void connectLedgers() {
        // When no finalizer is registered under this name, nothing runs and no exception is
        // thrown.
        if (XMLImportFinalizer.existsFinalizer(FINALIZER_NAME)) {
            XMLImportFinalizer.current(FINALIZER_NAME).executeAllFinalizer();
        }
    }

    /**
     * Shared key that ties init, addConnection and connectLedgers to the same finalizer.
     */
    private static final String FINALIZER_NAME = "LedgerXMLImportConnector";
}

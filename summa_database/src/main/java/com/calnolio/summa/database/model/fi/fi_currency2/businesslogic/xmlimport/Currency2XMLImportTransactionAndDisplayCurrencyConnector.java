/*
 * Wraps one named XMLImportFinalizer that collects identifiable setters during an XML import and
 * runs them later. createFinalizer has to come before addConnection, which looks the finalizer up
 * by name. executeFinalizers does nothing when no finalizer of that name exists.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.xmlimport;

import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableSetter;

public final class Currency2XMLImportTransactionAndDisplayCurrencyConnector {

    private Currency2XMLImportTransactionAndDisplayCurrencyConnector() {
        throw new UnsupportedOperationException("snh");
    }

    private static final String FINALIZER_NAME = "CurrencyXMLImportConnectorFinalizer";

    public static void addConnection(XMLImportIdentifiableSetter setter) {
        XMLImportFinalizer finalizer = XMLImportFinalizer.current(FINALIZER_NAME);
        finalizer.addFinalizer(setter);
    }

    static void createFinalizer() {
        new XMLImportFinalizer(FINALIZER_NAME);
    }

    static void executeFinalizers() {
        if (XMLImportFinalizer.existsFinalizer(FINALIZER_NAME)) {
            XMLImportFinalizer.current(FINALIZER_NAME).executeAllFinalizer();
        }
    }

}

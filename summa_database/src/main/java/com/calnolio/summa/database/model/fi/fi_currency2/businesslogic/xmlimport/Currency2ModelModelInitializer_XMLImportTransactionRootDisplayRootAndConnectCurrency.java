/*
 * Rebuilds the transaction and display currency trees from the reader's root element. Only after
 * both exist does it run the connections deferred while they were built, so links between the two
 * trees can resolve. The conversion root is replaced only when the file carries one.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.xmlimport;

import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.Currency2Model;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion.PersistentCurrencyConversionFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.displaycurrency.PersistentDisplayCurrencyFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.transactioncurrency.PersistentTransactionCurrencyFolder;

import ln.xml.LNElement;

class Currency2ModelModelInitializer_XMLImportTransactionRootDisplayRootAndConnectCurrency {

    private Currency2ModelModelInitializer_XMLImportTransactionRootDisplayRootAndConnectCurrency() {
        throw new UnsupportedOperationException("Not meant to be instantiated!");
    }

    public static void doImportXML(XMLFileReader xmlFileReader, Currency2Model model) {
        // Created before either folder is built, so addConnection calls made meanwhile have a
        // finalizer under the shared name to join.
        Currency2XMLImportTransactionAndDisplayCurrencyConnector.createFinalizer();

        model.setTransactionCurrencyRoot(new PersistentTransactionCurrencyFolder(xmlFileReader
                .getRootElement().getChild("TransactionCurrencyRoot")));
        model.setDisplayCurrencyRoot(new PersistentDisplayCurrencyFolder(xmlFileReader
                .getRootElement().getChild("DisplayCurrencyRoot")));

        // Runs after both roots are set on the model, so each deferred setter can reach either
        // tree.
        Currency2XMLImportTransactionAndDisplayCurrencyConnector.executeFinalizers();

        LNElement currencyConversionElement = xmlFileReader.getRootElement().getChild(
                "CurrencyConversionRoot");
        // Without this element the model keeps its current conversion root.
        if (currencyConversionElement != null) {
            model
                    .setCurrencyConversionRoot(new PersistentCurrencyConversionFolder(
                            currencyConversionElement));
        }
    }
}

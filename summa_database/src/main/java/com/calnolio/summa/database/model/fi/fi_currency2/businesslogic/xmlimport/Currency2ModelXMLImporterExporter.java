/*
 * Maps the currency model to and from XML files, keyed by a version string. Export always writes
 * version 2.6 with three named root children. Import accepts the seven listed versions from 2.0 to
 * 2.6, and all of them share the same tree import. Versions below 2.6 also get the technical
 * transaction currencies created afterwards, and any other version is rejected. importDefault
 * builds a fresh model without any file.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.xmlimport;

import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.Currency2Model;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.xmlimport.legacy.Currency2ModelModelInitializer_CreateTCAndDCRootFoldersAndConstants;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.xmlimport.legacy.Currency2ModelModelInitializer_MirrorCurrencyToTransactionAndDisplayCurrencyObjects;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.xmlimport.legacy.Currency2ModelModelInitializer_TechnicalTransactionCurrencies;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.xmlimport.legacy.LegacyCurrencyOIDMapping;

import java.util.Arrays;

final class Currency2ModelXMLImporterExporter {

    private Currency2ModelXMLImporterExporter() {
        throw new UnsupportedOperationException("snh");
    }

    private static final String VERSION_2_6 = "2.6";
    private static final String VERSION_2_5 = "2.5";
    private static final String VERSION_2_4 = "2.4";
    private static final String VERSION_2_3 = "2.3";
    private static final String VERSION_2_2 = "2.2";
    private static final String VERSION_2_1 = "2.1";
    private static final String VERSION_2_0 = "2.0";

    /**
     * Assumes all three roots are set on the model. Files written here carry 2.6 and so take the
     * first branch of importXML when read back.
     */
    static void exportXML(XMLFileWriter xmlFileWriter, Currency2Model currentModel) {
        xmlFileWriter.setVersionID(VERSION_2_6);
        xmlFileWriter.getRootElement().addChild(
                currentModel.getTransactionCurrencyRoot().getLNXMLElement(
                        "TransactionCurrencyRoot"));
        xmlFileWriter.getRootElement().addChild(
                currentModel.getDisplayCurrencyRoot().getLNXMLElement(
                        "DisplayCurrencyRoot"));
        xmlFileWriter.getRootElement().addChild(
                currentModel.getCurrencyConversionRoot().getLNXMLElement(
                        "CurrencyConversionRoot"));
    }

    static void importXML(XMLFileReader xmlFileReader, Currency2Model model) {
        // Trace: "2.6" runs only the tree import, and "2.3" runs the tree import and then adds the
        // technical currencies. "1.3" or a null version matches neither branch, because equals and
        // contains both return false for it, so it ends in IllegalArgumentException.
        String versionID = xmlFileReader.getVersionID();

        if (VERSION_2_6.equals(versionID)) {
            Currency2ModelModelInitializer_XMLImportTransactionRootDisplayRootAndConnectCurrency.doImportXML(xmlFileReader,
                    model);

        } else if (Arrays.asList(VERSION_2_0, VERSION_2_1, VERSION_2_2, VERSION_2_3, VERSION_2_4, VERSION_2_5)
                .contains(versionID)) {
            // tech transaction currencies creation is from 2.6 onwards included in the import itself
            Currency2ModelModelInitializer_XMLImportTransactionRootDisplayRootAndConnectCurrency.doImportXML(xmlFileReader,
                    model);
            Currency2ModelModelInitializer_TechnicalTransactionCurrencies.doImportXML();

        } else {
            throw new IllegalArgumentException("unsupported versionID = " + versionID);
        }
    }

    static void importDefault(Currency2Model model) {
        // Order matters: root folders and constants first, then the mirrored currency objects,
        // then the technical transaction currencies. A new model has no legacy currencies to mirror.
        Currency2ModelModelInitializer_CreateTCAndDCRootFoldersAndConstants.doImportXML(model);
        // The mirror step runs only when a legacy mapping was loaded beforehand, as the restore
        // sequence does when its file holds the legacy sub model.
        if (LegacyCurrencyOIDMapping.isLegacyCurrencyOIDMappingAvailable()) {
            Currency2ModelModelInitializer_MirrorCurrencyToTransactionAndDisplayCurrencyObjects.doImportXML();
        }
        Currency2ModelModelInitializer_TechnicalTransactionCurrencies.doImportXML();
    }
}

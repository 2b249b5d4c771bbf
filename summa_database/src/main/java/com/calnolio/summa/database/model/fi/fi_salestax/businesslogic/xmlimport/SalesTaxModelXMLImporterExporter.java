package com.calnolio.summa.database.model.fi.fi_salestax.businesslogic.xmlimport;

import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_salestax.api.SalesTax;
import com.calnolio.summa.database.model.fi.fi_salestax.businesslogic.PersistentSalesTax;
import com.calnolio.summa.database.model.fi.fi_salestax.businesslogic.SalesTaxModel;

import java.util.Iterator;
import java.util.Map;

import ln.imdb.persistent.collections.PersistentList;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Delegate class, that chooses the correct import strategy from the available ones:
 * {@link SalesTaxModelInitializer_Version1_1}
 * and {@link SalesTaxModelInitializer_Version1_0} .
 */
public final class SalesTaxModelXMLImporterExporter {

    private SalesTaxModelXMLImporterExporter() {
        throw new UnsupportedOperationException("snh");
    }

    /**
     * Backups are always written in this version. Restores accept this version and legacyVersion.
     */
    private static final String currentVersion = "1.1";

    private static final String legacyVersion = "1.0";

    /**
     * Gets the sales tax for identifiable from the specified element. In most cases,
     * that element is supposed to be a report cell or a report dimension.
     *
     * NOTE: Other models should use this method instead of
     *       {@code SalesTaxModelInitializer_Version1_0.getSalesTax(LNElement, String, FinancialArea)} or
     *       {@code SalesTaxModelInitializer_Version1_1.getSalesTax(LNElement, String)} as the basis for the actual
     *       chosen sales tax. The element attribute is <code>null</code> safe, i.e. it will not throw an exception
     *       if the attribute is not provided. However, if an element attribute was successfully found but the value
     *       does not mark an actual sales tax, a runtime exception will be thrown.
     *
     * @param reportElement       The report element to get the sales tax from.
     * @param elementAttribute    The attribute name that contains the sales tax OID at the given report element.
     * @param accountingArea      The accounting area.
     * @return                    The sales tax.
     *                            If the attribute is given but the OID is not a legal sales tax OID, an exception is thrown.
     *
     * @see SalesTaxModelInitializer_Version1_0#getSalesTax(LNElement, String, FinancialArea)
     * @see SalesTaxModelInitializer_Version1_1#getSalesTax(LNElement, String)
     */
    @Nullable
    public static SalesTax
        getSalesTax(@NotNull LNElement reportElement, @NotNull String elementAttribute,
                    @NotNull FinancialArea accountingArea)
    {

        // Without the attribute, the result is null and no lookup is made.
        if ( XMLUtil.containsAttribute(reportElement, elementAttribute) ) {

            // 1st step: try the version 1.0 potential elements at the element attribute
            SalesTax potentialSalesTax = SalesTaxModelInitializer_Version1_0.getSalesTax(reportElement, elementAttribute, accountingArea);

            // The 1.0 lookup answers only when the OID is a key in an import map filled by the 1.0
            // import. Otherwise it returns null and the OID is resolved directly in the 1.1 way.
            if ( potentialSalesTax != null )
                return potentialSalesTax;
                
            // 2nd step: if there is no such element, try the version 1.1 format

            return SalesTaxModelInitializer_Version1_1.getSalesTax(reportElement, elementAttribute);
        }
        else {
            return null;
        }
    }

    /**
     * Writes one Journal element per model entry, with its SalesTax children. This is the layout
     * that the 1.1 doImportXML reads. A journal with an empty list is written as an empty Journal
     * element.
     */
    static void writeSalesTaxes(XMLFileWriter writer) {
        writer.setVersionID(currentVersion);

        final LNElement buRootElement = new LNElement("SalesTaxRoot");

        final SalesTaxModel instance = SalesTaxModel.getInstance();

        for(Iterator persistentRootKeySetIterator = instance.getPersistentEntrySet().iterator();
            persistentRootKeySetIterator.hasNext();)
        {
            Map.Entry persistentRootMapEntry = (Map.Entry) persistentRootKeySetIterator.next();

            LNElement journalElement = new LNElement("Journal");
            journalElement.setAttribute("journalOID", XMLUtil.toString(((Journal) persistentRootMapEntry.getKey())
                    .getObjectID()));
            buRootElement.addChild(journalElement);

            for(Iterator persistentRoots = ((PersistentList) persistentRootMapEntry.getValue()).iterator();
                persistentRoots.hasNext();)
            {
                final PersistentSalesTax persistent = (PersistentSalesTax) persistentRoots.next();

                LNElement persistentElement = persistent.getLNXMLElement("SalesTax");

                journalElement.addChild(persistentElement);
            }
        }

        writer.getRootElement().addChild(buRootElement);
    }

    /**
     * Any other version, including a missing one (null), is rejected.
     */
    static void importSalesTaxes(XMLFileReader reader) {
        final String versionID = reader.getVersionID();

        if ( currentVersion.equals(versionID) ) {
            SalesTaxModelInitializer_Version1_1.doImportXML(reader);
        }
        else if ( legacyVersion.equals(versionID) ) {
            SalesTaxModelInitializer_Version1_0.doImportXML(reader);
        }
        else {
            throw new IllegalArgumentException("unsupported versionID = " + versionID);
        }
    }

    /**
     * The format of the restored file is not known here. Each call does nothing when no finalizer
     * is registered under its key, so calling both is harmless.
     */
    public static void initializeSalesTaxesFor(Journal journal) {
        SalesTaxModelInitializer_Version1_0.initialize(journal);
        SalesTaxModelInitializer_Version1_1.initialize(journal);
        // both must be executed, even if one of them has no effect.
    }
}

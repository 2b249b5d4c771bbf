/*
 * Imports sales taxes from the current SalesTaxRoot layout, where SalesTax elements are grouped
 * under Journal elements that carry a journalOID. doImportXML registers one deferred finalizer per
 * Journal element under a key built from the journal OID. initialize(journal) runs them for that
 * journal, and each builds a PersistentSalesTax from each child and appends it to the journal's
 * list in SalesTaxModel. Object IDs are kept as they are in the file, so getSalesTax resolves an
 * OID directly through the restore context.
 */
package com.calnolio.summa.database.model.fi.fi_salestax.businesslogic.xmlimport;

import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.fi.fi_salestax.api.SalesTax;
import com.calnolio.summa.database.model.fi.fi_salestax.businesslogic.PersistentSalesTax;
import com.calnolio.summa.database.model.fi.fi_salestax.businesslogic.SalesTaxModel;

import java.util.List;

import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Pattern for programmatically building an instance of {@link SalesTaxModel} after
 * everything has been imported from XML to the database.
 */
class SalesTaxModelInitializer_Version1_1 {

    private SalesTaxModelInitializer_Version1_1() {
        throw new UnsupportedOperationException("Not meant to be instantiated!");
    }

    /**
     * The prefix differs from the 1.0 one so keys cannot collide; journal 42 gives the prefix
     * followed by "42".
     */
    private static final String finalizerKeyPrefix = "SalesTaxModelInitializer_Version_1_1_Finalizer_";

    public static void doImportXML(XMLFileReader xmlFileReader) {
        LNElement salesTaxRootElement = xmlFileReader.getRootLNElement().getChild("SalesTaxRoot");

        if ( !salesTaxRootElement.getChildren("Journal").isEmpty() ) {
            for(Object o : salesTaxRootElement.getChildren("Journal")) {
                LNElement e = (LNElement) o;
                long journalOID = XMLUtil.getLong(e, "journalOID");

                // As in the 1.0 initializer, constructing the instance is what lets current(key)
                // on the next line find it.
                new XMLImportFinalizer(finalizerKeyFor(journalOID));

                XMLImportFinalizer.current(finalizerKeyFor(journalOID)).addFinalizer(new JournalElementFinalizer(e));
            }
        }
    }

    private static class JournalElementFinalizer implements XMLImportFinalizer.Finalizer {

        private final LNElement journalElement;

        JournalElementFinalizer(LNElement journalElement) {
            this.journalElement = journalElement;
        }

        @Override
        public void execute() {
            // Resolves the journal from the element's journalOID and throws a runtime exception if
            // it cannot be restored.
            Journal journal = (Journal) XMLRestoreContext.getIdentifiableThrowRuntimeException(
                    journalElement, "journalOID");

            for(Object e : journalElement.getChildren("SalesTax")) {
                LNElement element = (LNElement) e;
                // The element is used unchanged, so the sales tax keeps the OID it had in the
                // file.
                PersistentSalesTax persistentSalesTax = new PersistentSalesTax(element);

                SalesTaxModel instance = SalesTaxModel.getInstance();

                PersistentList<PersistentSalesTax> persistentSalesTaxs =
                        instance.
                                getPersistentList(journal);

                // The first sales tax for a journal creates and registers its list, and later ones
                // append to it.
                if(persistentSalesTaxs == null) {
                    persistentSalesTaxs = new PersistentArrayList<PersistentSalesTax>();
                    instance.addPersistentEntry(journal, persistentSalesTaxs);
                }

                persistentSalesTaxs.add(persistentSalesTax);
            }
        }
    }

    /**
     * Gets the sales tax for identifiable from the specified element. In most cases,
     * that element is supposed to be a report cell or a report dimension.
     *
     *
     * @param reportElement       The report element to get the sales tax from.
     * @param elementAttribute    The attribute name that contains the sales tax OID at the given report element.
     * @return                    The sales tax.
     */
    public static SalesTax getSalesTax(LNElement reportElement,
                                       String elementAttribute) {
        // This format has no per-area map, so the attribute's OID is the sales tax itself; an OID
        // that does not resolve throws a runtime exception.
        return (SalesTax) XMLRestoreContext.
                getIdentifiableThrowRuntimeException(reportElement, elementAttribute);
    }

    public static void initialize(Journal journal) {
        String finalizerKey = finalizerKey(journal);

        // Nothing runs when no finalizer is registered for the journal, for example one restored
        // from a 1.0 file.
        if(XMLImportFinalizer.existsFinalizer(finalizerKey)) {
            XMLImportFinalizer.current(finalizerKey).executeAllFinalizer();
        }
    }

    private static String finalizerKey(Journal journal) {
        return finalizerKeyFor(journal.getObjectID());
    }

    private static String finalizerKeyFor(long journalOID) {
        return finalizerKeyPrefix + journalOID;
    }
}

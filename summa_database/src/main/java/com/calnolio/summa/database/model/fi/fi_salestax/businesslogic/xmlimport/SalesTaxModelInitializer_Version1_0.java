/*
 * Imports sales taxes from the older SalesTaxRoot layout, where SalesTax elements sit under
 * TimeLevel elements and each one must be copied once for every financial area. doImportXML does
 * no model work itself. For each time level and financial area pair it registers a deferred
 * finalizer under a key built from both OIDs. initialize(journal) later runs the finalizers for
 * that journal's time level and area; each creates one PersistentSalesTax per SalesTax child with
 * a fresh object ID and appends it to the journal's list in SalesTaxModel. Each also records,
 * under the old OID in XMLRestoreContext, a map from area OID to new OID, which getSalesTax reads
 * to resolve references.
 */
package com.calnolio.summa.database.model.fi.fi_salestax.businesslogic.xmlimport;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.ConsolidatableElementServerUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_salestax.api.SalesTax;
import com.calnolio.summa.database.model.fi.fi_salestax.businesslogic.PersistentSalesTax;
import com.calnolio.summa.database.model.fi.fi_salestax.businesslogic.SalesTaxModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pattern for programmatically building an instance of {@link SalesTaxModel} after
 * everything has been imported from XML to the database.
 */
class SalesTaxModelInitializer_Version1_0 {

    /**
     * The class is used only through its static methods, so creating an instance is rejected.
     */
    private SalesTaxModelInitializer_Version1_0() {
        throw new UnsupportedOperationException("Not meant to be instantiated!");
    }

    /**
     * The prefix differs from the one in the 1.1 initializer, so keys from both formats cannot
     * collide; time level 12 and area 5 give the prefix followed by "12-5".
     */
    private static final String finalizerKeyPrefix = "SalesTaxModelInitializer_Version_1_0_Finalizer_";

    public static void doImportXML(XMLFileReader xmlFileReader) {
        // Only the TimeLevel children are scanned here; their SalesTax children are read when the
        // finalizer runs.
        LNElement buRootElement = xmlFileReader.getRootLNElement().getChild("SalesTaxRoot");

        List timeLevelElements = buRootElement.getChildren("TimeLevel");

        // Each time level fans out over every financial area, so 3 time levels and 2 areas
        // register 6 finalizers, with each pair for one time level sharing the same element
        // object.
        for(Object timeLevelObject : timeLevelElements) {
            LNElement timeLevelElement = (LNElement) timeLevelObject;

            long timeLevelOID = XMLUtil.getLong(timeLevelElement,"timeLevelOID");

            for(Iterator it = ConsolidatableElementServerUtil.createFinancialAreaIterator(); it.hasNext();) {
                FinancialArea accountingArea = (FinancialArea) it.next();

                // The new instance is discarded and fetched again by the same key on the next
                // line, so constructing it is what makes it available to current(key).
                new XMLImportFinalizer(finalizerKeyFor(timeLevelOID, accountingArea.getObjectID()));

                XMLImportFinalizer.current(finalizerKeyFor(timeLevelOID,
                        accountingArea.getObjectID()))
                        .addFinalizer(new TimeLevelAccountingAreaElementFinalizer(
                                timeLevelElement, accountingArea.getObjectID()));
            }
        }
    }

    /**
     * Keeps the area only as an OID and resolves both the time level and the area when execute
     * runs, through the restore context and IdentifiableManager.
     */
    private static class TimeLevelAccountingAreaElementFinalizer implements XMLImportFinalizer.Finalizer {

        private final LNElement timeLevelElement;
        private final long accountingAreaObjectID;

        TimeLevelAccountingAreaElementFinalizer(LNElement timeLevelElement,
                                                long accountingAreaObjectID) {
            this.timeLevelElement = timeLevelElement;
            this.accountingAreaObjectID = accountingAreaObjectID;
        }

        @Override
        public void execute() {
            // Resolves the time level from the element's timeLevelOID attribute and throws a
            // runtime exception if it cannot be restored.
            TimeLevel timeLevel = (TimeLevel) XMLRestoreContext.getIdentifiableThrowRuntimeException(
                    timeLevelElement, "timeLevelOID");

            List accountingAreaAccountElements = timeLevelElement.getChildren("SalesTax");

            importElements(timeLevel, (FinancialArea) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                            accountingAreaObjectID), accountingAreaAccountElements);
        }

        private void importElements(TimeLevel fromTimeLevel,
                                    FinancialArea accountingArea,
                                    List elements) {
            SalesTaxModel instance = SalesTaxModel.getInstance();

            for(Object e : elements) {
                LNElement element = (LNElement) e;

                long objectID = XMLUtil.getLong(element, "oid");

                // A fresh map per element holds one entry: this area's OID mapped to the new OID.
                // It is merged below into the map stored under the old OID, so old OID 100 with
                // areas 5 and 6 processed in turn, getting new OIDs 900 and 901, ends as {5→900,
                // 6→901}.
                Map accountingArea_identifiableID_map = new HashMap();

                importElement(instance, fromTimeLevel, accountingArea, element,
                        accountingArea_identifiableID_map, objectID);

                // The first finalizer to handle this old OID stores its map, and later ones add to
                // that map; an entry for the same area is replaced.
                Map existingMap = (Map) XMLRestoreContext.getImportObjectFor(objectID);

                if(existingMap == null) {
                    XMLRestoreContext.putImportObject(objectID, accountingArea_identifiableID_map);
                } else {
                    existingMap.putAll(accountingArea_identifiableID_map);
                }
            }
        }

        /**
         * Rewrites the shared element with the journal OID, a new OID and a copied description so
         * that the PersistentSalesTax constructor reads those values. It then puts back the old
         * oid and original description so the finalizer for the next area sees the element as it
         * was. The journalOID attribute is not reset and is overwritten on the next run.
         */
        private void importElement(SalesTaxModel instance, TimeLevel fromTimeLevel, FinancialArea accountingArea, LNElement element, final Map accountingArea_identifiableID_map, final long objectID) {
            // make sure the description document is not stored for every
            // element, only temporarily for the copy operation.

            final String fieldName_media = "description";
            final String documentElementName = "DescriptionMediaDocument";

            // read the original description document, then remove it from the element, if it exists.
            @Nullable
            final PersistentMediaDocument oldMediaDocument = PersistentMediaDocument.fromXMLElement(element, documentElementName, fieldName_media, objectID);

            // When the element has no description child, oldMediaDocument is null and there is
            // nothing to remove.
            removeDescriptionDocument(element);

            // create the new persistent object based on that element (with a copy of the description document)

            element.setAttribute("journalOID", XMLUtil.toString(fromTimeLevel.getJournal(accountingArea).getObjectID()));

            // A fresh object ID is needed because each area gets its own sales tax; the old ID
            // stays in objectID as the key of the restore map and for the final restore.
            long oid = ModelRoot.current().getNextObjectID();
            element.setAttribute("oid", XMLUtil.toString(oid));

            // The copy is bound to the new OID, so the new object does not share the document read
            // from the element.
            final PersistentMediaDocument newMediaDocument = PersistentMediaDocument
                    .createCopy(oldMediaDocument, oid);

            fillDescriptionDocument(element, newMediaDocument);

            // The constructor reads the element as prepared above, so the attribute and
            // description changes must come before this line.
            final PersistentSalesTax e = new PersistentSalesTax(element);

            // The journal's list is created and registered on first use.
            persistentListFor(instance, fromTimeLevel.getJournal(accountingArea))
                    .add(e);

            // Keys and values are boxed Longs; getSalesTax looks up with Long.valueOf and reads
            // the value as a Long.
            accountingArea_identifiableID_map.put(accountingArea.getObjectID(), oid);

            // restore the original element (without copy but the original document)
            removeDescriptionDocument(element);

            // Restoring the old oid and original document is needed because the same element
            // object is reused by the finalizers for the other financial areas.
            element.setAttribute("oid", XMLUtil.toString(objectID));
            fillDescriptionDocument(element, oldMediaDocument);
        }

        private void removeDescriptionDocument(LNElement element) {
            LNElement childToRemove = element.getChild("DescriptionMediaDocument");
            if ( childToRemove != null ) {
                element.removeChild(childToRemove);
            }
        }

        private void fillDescriptionDocument(LNElement element, PersistentMediaDocument oldMediaDocument) {
            PersistentMediaDocument.fillXMLElement(element, oldMediaDocument,"DescriptionMediaDocument");
        }
    }

    /**
     * Gets the sales tax for identifiable from the specified element. In most cases,
     * that element is supposed to be a report cell or a report dimension.
     *
     * @param reportElement       The report element to get the sales tax from.
     * @param elementAttribute    The attribute name that contains the sales tax OID at the given report element.
     * @param accountingArea      The accounting area.
     * @return                    The sales tax.
     * 
     */
    @Nullable
    public static SalesTax getSalesTax(@NotNull LNElement reportElement, @NotNull String elementAttribute, @NotNull FinancialArea accountingArea) {

        long salesTaxElementOID = XMLUtil.getLong(reportElement, elementAttribute);

        // This is non-null only after a 1.0 finalizer has processed an element with this OID;
        // otherwise the result is null, and the importer-exporter then falls back to the 1.1
        // lookup.
        Object objectMap = XMLRestoreContext.getImportObjectFor(salesTaxElementOID);

        if ( objectMap != null ) {
            // Picks the new OID for the given area; with {5→900, 6→901} and area 6, identifiable
            // 901 is resolved.
            return (SalesTax) XMLRestoreContext.getIdentifiableThrowRuntimeException(
                    ((Long) ((Map) objectMap).get(Long.valueOf(accountingArea.getObjectID()))).longValue()
            );
        }

        return null;
    }

    public static void initialize(Journal journal) {
        String finalizerKey = finalizerKey(journal.getTimeLevel(),
                journal.getFinancialArea());

        // Only the pair of this journal's time level and financial area is looked up, so a journal
        // restored from a 1.1 file finds no key and nothing runs.
        if(XMLImportFinalizer.existsFinalizer(finalizerKey)) {
            XMLImportFinalizer.current(finalizerKey).executeAllFinalizer();
        }
    }

    /**
     * Returns the journal's list, creating and registering an empty one when the model has none
     * yet.
     */
    private static PersistentList<PersistentSalesTax> persistentListFor(SalesTaxModel instance,
                                                                        Journal journal) {
        PersistentList<PersistentSalesTax> persistentList =
                instance.getPersistentList(journal);

        if(persistentList == null) {
            persistentList = new PersistentArrayList<PersistentSalesTax>();
            instance.addPersistentEntry(journal, persistentList);
        }
        return persistentList;
    }

    private static String finalizerKey(TimeLevel timeLevel,
                                       FinancialArea accountingArea) {
        return finalizerKeyFor(timeLevel.getObjectID(), accountingArea.getObjectID());
    }

    /**
     * Time level 7 and area 3 give the prefix followed by "7-3"; the hyphen keeps pairs such as 1
     * and 23 apart from 12 and 3.
     */
    private static String finalizerKeyFor(long timeLevelOID, long accountingAreaOID) {
        return finalizerKeyPrefix + timeLevelOID + "-" + accountingAreaOID;
    }
}

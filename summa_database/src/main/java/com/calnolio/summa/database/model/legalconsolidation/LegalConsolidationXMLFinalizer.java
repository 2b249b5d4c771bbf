/*
 * Holds deferred steps for importing consolidation XML. Each finalizer stores object IDs, XML
 * elements and a restore-context name while the import runs. Only when execute is called does it
 * resolve them into live objects and link circles to an accounting area or to their sub-circles.
 * This works even when a referenced object appears later in the file.
 */
package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;

import java.util.List;

import ln.xml.LNElement;

public class LegalConsolidationXMLFinalizer {

    public static class LegacyConsolidationBenSetter implements XMLImportFinalizer.Finalizer {

        /**
         * Only the ID is kept, and the area is looked up again in execute.
         */
        private long areaObjectID;
        private LNElement xmlElement;
        private String restoreContext;

        public LegacyConsolidationBenSetter(ConsolidationAccountingArea consolidationAccountingArea, LNElement xmlElement, String restoreContext) {
            this.areaObjectID = consolidationAccountingArea.getObjectID();
            this.xmlElement = xmlElement;
            this.restoreContext = restoreContext;
        }

        @Override
        public void execute() {
            try {
                // The circle is found through the XML element within the named restore context, so
                // it must already have been created by the import.
                ConsolidationCircle cc = (ConsolidationCircle) XMLRestoreContext.getIdentifiable(xmlElement, restoreContext);
                ConsolidationAccountingArea ca = (ConsolidationAccountingArea) IdentifiableManager.current().getIdentifiable(areaObjectID);
                cc.setAccountingArea(ca);

            } catch (IdentifiableNotFoundException ex) {
                // A missing circle or area is rethrown as an unchecked exception and stops the
                // finalizer run.
                throw ex.getRuntimeException();
            }
        }
    }

    public static class ConsolidationCircleSubCirclesSetter implements XMLImportFinalizer.Finalizer {

        private long circleObjectID;
        private List subCircleElements;
        private String restoreContext;

        public ConsolidationCircleSubCirclesSetter(long ConsolidationCircleObjectID, List subCircleElements, String restoreContext) {
            this.circleObjectID = ConsolidationCircleObjectID;
            this.subCircleElements = subCircleElements;
            this.restoreContext = restoreContext;
        }

        @Override
        public void execute() {
            // The parent is looked up again for each element; a missing parent or sub-circle
            // throws at once, and any sub-circles added before that stay added.
            for (LNElement subCircleElement : (List<LNElement>) subCircleElements) {
                ((ConsolidationCircle) IdentifiableManager.current().getIdentifiableThrowRuntimeException(circleObjectID))
                        .addSubCircle((ConsolidationCircle) XMLRestoreContext.getIdentifiableThrowRuntimeException(subCircleElement, restoreContext));
            }
        }
    }
}

/*
 * Presents a general ledger and its sub ledgers to the row writing code as one model, by keeping
 * one FinancialPositionModelElementHandler per sub ledger, keyed by sub ledger mnemonic. Each
 * element is sent to a handler by the mnemonic of the model that owns its workspace. Elements of
 * the ledger itself go to the inherited behaviour, and all others go to the matching sub ledger
 * handler. The elements are listed by walking the ledger's own elements first and then those of
 * each sub ledger handler in turn.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.servlet.model.structureio.read.RowOutputHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_util.StringUtil;

/**
 * Special handler which presents all the sub ledgers of a ledger as a single model.
 *
 */
class GeneralLedgerElementHandler extends FinancialPositionModelElementHandler {

    /**
     * Filled only by createSubLedgerHandlers, so it stays empty when the constructor is told not
     * to create sub ledger handlers.
     */
    private final Map<String, FinancialPositionModelElementHandler> elementHandlers =
            new HashMap<String, FinancialPositionModelElementHandler>();
    private final AdditionalRequestInfo requestInfo;

    /**
     * For the given general ledger, splits up the columns by using sub ledger handlers. The mnemonic of the
     * sub ledgers is used as key for their handlers.
     *
     * @param ledger the general ledger.
     * @param requestInfo the request specific information.
     * @param withSubLedgers whether handlers for the sub ledgers shall be created.
     */
    public GeneralLedgerElementHandler(GeneralLedger ledger,
            AdditionalRequestInfo requestInfo, boolean withSubLedgers) {
        super(ledger, requestInfo);
        // Must be set before createSubLedgerHandlers runs, because every sub ledger handler is
        // built with this field.
        this.requestInfo = requestInfo;

        if (withSubLedgers) {
            createSubLedgerHandlers();
        }
    }

    @Override
    protected void createRowsFor(Identifiable element, RowOutputHandler outputHandler) throws IOException {
        // The owning model's mnemonic decides the handler, so the same element type can be written
        // by different handlers within one ledger.
        final String mnemonic = workspaceMnemonic((Attributable) element);
        if (StringUtil.equalsIgnoreCase(mnemonic, getModel().getMnemonic())) {
            super.createRowsFor(element, outputHandler);
        } else {
            // The case-insensitive check above picks the ledger itself, while this map lookup uses
            // the mnemonic exactly as the workspace model returns it.
            elementHandlers.get(mnemonic).createRowsFor(element, outputHandler);
        }
    }

    @Override
    protected List<ElementColumnWriter<?>> createElementColumnWriters(DefaultIdentifiable identifiable) {
        final String mnemonic = workspaceMnemonic((Attributable) identifiable);
        if (StringUtil.equalsIgnoreCase(mnemonic, getModel().getMnemonic())) {
            return super.createElementColumnWriters(identifiable);
        } else {
            // The sub ledger handler builds the writers, so columns for a sub ledger element
            // follow that sub ledger's model rather than the general ledger's.
            return elementHandlers.get(mnemonic).createElementColumnWriters(identifiable);
        }
    }

    @Override
    protected Iterator<? extends Attributable> getAllIdentifiables() {
        // A new iterator is returned on each call, so each walk starts again at the ledger's own
        // elements.
        return new CombinedIterator();
    }

    /**
     * The element's workspace OID is resolved to its model, which is then treated as a
     * FinancialPositionModel.
     */
    private String workspaceMnemonic(Attributable element) {
        final FinancialPositionModel model =
                (FinancialPositionModel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                        element.getWorkspaceOID());
        return model.getMnemonic();
    }

    private void createSubLedgerHandlers() {
        final Iterator<SubLedger> it = ((GeneralLedger) getModel()).getSubLedgers();
        while (it.hasNext()) {
            final SubLedger subLedger = it.next();
            elementHandlers.put(subLedger.getMnemonic(),
                    new FinancialPositionModelElementHandler(subLedger, requestInfo));
        }
    }

    private class CombinedIterator implements Iterator<Attributable> {

        private final Iterator<FinancialPositionModelElementHandler> handlerIterator = elementHandlers.values()
                .iterator();
        /**
         * Starts with the ledger's own elements; sub ledger handlers are only asked for theirs
         * once these run out.
         */
        private Iterator<? extends Attributable> currentIterator =
                GeneralLedgerElementHandler.super.getAllIdentifiables();

        @Override
        public boolean hasNext() {
            // Advancing here lets the sub ledger iterators follow on from the ledger's own
            // elements, because a caller that only checks hasNext never reaches an exhausted
            // iterator.
            advance();
            return currentIterator.hasNext();
        }

        @Override
        public Attributable next() {
            // Also advancing in next lets a caller that skips hasNext get the next element, not
            // the end of an exhausted iterator.
            advance();
            return currentIterator.next();
        }

        private void advance() {
            // This skips past every handler whose elements are exhausted or empty.
            while (!currentIterator.hasNext() && handlerIterator.hasNext()) {
                // Handlers are taken in HashMap value order, so sub ledgers are not listed in the
                // order getSubLedgers returns them.
                final FinancialPositionModelElementHandler nextHandler = handlerIterator.next();
                currentIterator = nextHandler.getAllIdentifiables();
            }
        }
    }
}

/*
 * Records the OIDs of formulas found wrongly associated in restored ledgers and aborts the import
 * if any were recorded. add lazily creates one handler under the FORMULA_IMPORT_HANDLER key of
 * XMLRestoreContext and adds the OID to it. run, called later, reads that handler and logs a fatal
 * message naming each formula. It then throws IllegalStateException with only the general message.
 */
package com.calnolio.summa.database.model.financial.ledger;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.model.xml.ComplexIllegalIdentifiableImportContextKey;

import java.util.HashSet;
import java.util.Set;

import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_log.Logger;

/**
 * Import handler for generating import message data.
 * For every wrong associated formula in restored ledgers
 * the formula oid will be added to this object.
 */
public final class IllegalFormulaImportHandler {
    public static void add(long formulaOid) {
        IllegalFormulaImportHandler importHandler = (IllegalFormulaImportHandler) XMLRestoreContext.getImportHandlerFor(ComplexIllegalIdentifiableImportContextKey.FORMULA_IMPORT_HANDLER);
        if (importHandler == null) {
            importHandler = new IllegalFormulaImportHandler();
            XMLRestoreContext.putImportHandler(ComplexIllegalIdentifiableImportContextKey.FORMULA_IMPORT_HANDLER, importHandler);
        }
        // A set, so an OID reported several times appears once.
        importHandler.formulaOids.add(formulaOid);
    }

    private final Set<Long> formulaOids = new HashSet<>();

    public static void run() {
        IllegalFormulaImportHandler importHandler = (IllegalFormulaImportHandler) XMLRestoreContext.getImportHandlerFor(ComplexIllegalIdentifiableImportContextKey.FORMULA_IMPORT_HANDLER);
        // No handler or no OIDs means no formula problem was recorded, and the import continues.
        if (importHandler == null || importHandler.formulaOids.isEmpty()) {
            return;
        }

        // message text
        UITextBlockGlobalBuilder messageTextBlockBuilder = UITextBlockGlobalBuilder.create();

        UITextBlock errorMessage = UITextBlock.DE(
                "Ihre Datenbank konnte nicht in den CalnoLio.Financial OLAP Server importiert werden! " +
                "Es gibt Unstimmigkeiten bei der Verwendung von Formeln.\n" +
                "Bitte kontaktieren Sie den CalnoLio.Support!");
        messageTextBlockBuilder.append(errorMessage);

        // Names are looked up in the current IdentifiableManager when the report is built, not
        // when the OID is added, so each formula must still be reachable there when run is called.
        importHandler
                .formulaOids
                .stream()
                .forEach(formulaOid -> messageTextBlockBuilder
                        .append("\nOID: ")
                        .append(String.valueOf(formulaOid))
                        .append(" -> ")
                        .append(IdentifiableManager.current()
                                .getIdentifiableThrowRuntimeException(formulaOid.longValue())
                                .getNameData()));
        UITextBlock messageText = messageTextBlockBuilder.toUITextBlock();
        Logger.fatal(messageText);
        // The exception text is the general message only; the per-formula list goes to the log.
        throw new IllegalStateException(DisplayDataFormatContextManager.toDisplayString(errorMessage));
    }
}

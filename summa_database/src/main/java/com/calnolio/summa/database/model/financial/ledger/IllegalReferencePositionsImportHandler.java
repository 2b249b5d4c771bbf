/*
 * Collects reference positions found illegal during an XML restore and aborts the import if any
 * exist. They are grouped two ways: under the saldo switch parent ledger position that makes them
 * illegal, or under the work area of a reference that points at a folder. Both add methods share
 * one handler kept in XMLRestoreContext under the REFERENCE_POSITIONS key. execute, called after
 * the import steps, logs both groups as one fatal message and throws IllegalStateException.
 */
package com.calnolio.summa.database.model.financial.ledger;

import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.model.xml.ComplexIllegalIdentifiableImportContextKey;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * data container for the import of the illegal references
 */
public final class IllegalReferencePositionsImportHandler {

    /**
     * Illegal references keyed by their saldo switch parent position.
     */
    private final Map<LedgerPosition, Set<ReferencePosition>> positionReferences = new HashMap<>();
    /**
     * Illegal references keyed by the position model (work area) they belong to.
     */
    private final Map<FinancialPositionModel, Set<ReferencePosition>> modelReferences = new HashMap<>();

    public static void execute() {
        IllegalReferencePositionsImportHandler importHandler = (IllegalReferencePositionsImportHandler) XMLRestoreContext.getImportHandlerFor(ComplexIllegalIdentifiableImportContextKey.REFERENCE_POSITIONS_IMPORT_HANDLER);

        // In this class the handler is only created by an add method, which then stores an entry,
        // so an existing handler means at least one illegal reference and execute always throws
        // past this point.
        if (importHandler == null) {
            return;
        }

        UITextBlockGlobalBuilder message = UITextBlockGlobalBuilder.create();
        message.append(getErrorMessage());
        if (!importHandler.positionReferences.isEmpty()) {
            // Parent-position groups are written before work-area groups; HashMap iteration makes
            // the group order unstable.
            importHandler.positionReferences.forEach((ledgerParentPosition, illegalReferencePositions) ->
                    appendPositionReferences(message, ledgerParentPosition, illegalReferencePositions));
        }

        if (!importHandler.modelReferences.isEmpty()) {
            importHandler.modelReferences.forEach((model, referencePositions) ->
                    appendModelReferences(message, model, referencePositions));
        }

        Logger.fatal(message.toUITextBlock());
        // getErrorMessage builds a fresh UIText, and the exception carries only this general text,
        // not the list.
        throw new IllegalStateException(DisplayDataFormatContextManager.toDisplayString(getErrorMessage()));
    }

    /**
     * store each found illegal reference and its parent
     * under which position for message generation later on.
     */
    public static void addIllegalReferenceBecauseOfSaldoSwitchParent(ReferencePosition illegalReference, LedgerPosition ledgerParentPosition) {
        IllegalReferencePositionsImportHandler importHandler = getOrCreateHandler();
        // The first reference for a parent creates its set, and later ones join it; the same
        // reference added twice is stored once.
        Set<ReferencePosition> illegalReferencePositions = importHandler.positionReferences.get(ledgerParentPosition);

        if (illegalReferencePositions == null) {
            illegalReferencePositions = new HashSet<>();
            importHandler.positionReferences.put(ledgerParentPosition, illegalReferencePositions);
        }
        illegalReferencePositions.add(illegalReference);
    }

    /**
     * store each found illegal reference
     * under which work area it is
     * for message generation later on.
     */
    public static void addIllegalReferenceBecauseOfReferencedFolder(ReferencePosition illegalReference) {
        IllegalReferencePositionsImportHandler importHandler = getOrCreateHandler();
        // Grouping uses the reference's own position model.
        FinancialPositionModel workarea = illegalReference.getPositionModel();
        Set<ReferencePosition> referencePositions = importHandler.modelReferences.get(workarea);
        if (referencePositions == null) {
            referencePositions = new HashSet<>();
            importHandler.modelReferences.put(workarea, referencePositions);
        }
        referencePositions.add(illegalReference);
    }

    private static IllegalReferencePositionsImportHandler getOrCreateHandler() {
        IllegalReferencePositionsImportHandler importHandler = (IllegalReferencePositionsImportHandler) XMLRestoreContext.getImportHandlerFor(ComplexIllegalIdentifiableImportContextKey.REFERENCE_POSITIONS_IMPORT_HANDLER);
        if (importHandler == null) {
            importHandler = new IllegalReferencePositionsImportHandler();
            XMLRestoreContext.putImportHandler(ComplexIllegalIdentifiableImportContextKey.REFERENCE_POSITIONS_IMPORT_HANDLER, importHandler);
        }
        return importHandler;
    }

    @NotNull
    private static UIText getErrorMessage() {
        return UIText.DE(
                "Ihre Datenbank konnte nicht in den CalnoLio.Financial OLAP Server " +
                        "importiert werden. Es gibt Unstimmigkeiten bei der Referenzkonfiguration in " +
                        "den Arbeitsbereichen. Bitte kontaktieren Sie den CalnoLio.Support!"
        );
    }

    /**
     * append all positions references of a single saldo switch, by posting following infos:<br>
     * (a) work area in which the issue occurs<br>
     * (b)the saldo switch parent position itself of the illegal references<br>
     * (c) the list of position references, which are illegal configured
     */
    private static void appendPositionReferences(@NotNull UITextBlockGlobalBuilder message, LedgerPosition ledgerParentPosition, Set<ReferencePosition> illegalReferencePositions) {
        final UIText workAreaText = UIText.DE("Arbeitsbereich:");
        final UIText saldoSwitchParentText = UIText.DE("der Saldowechselposition:");
        final UIText listOfReferencesText = UIText.DE("mit den Referenzen:");

        // Writes a line "Arbeitsbereich: <model name>" taken from the parent's model, then
        // indented "OID der Saldowechselposition: <oid>" and "'<name>' mit den Referenzen:".
        message.appendLine()
                .append(workAreaText).appendSpace()
                .append(ledgerParentPosition.getPositionModel().getNameData())
                .append("\n  ").append("OID ").append(saldoSwitchParentText).append(" ")
                .append(ledgerParentPosition.getObjectID() + "")
                .append("\n  ").append("'").append(ledgerParentPosition.getNameData()).append("' ")
                .append(listOfReferencesText);

        // Each reference goes on its own line, indented four spaces, as "'<name>' (OID: '<oid>')".
        for (ReferencePosition illegalReferencePosition : illegalReferencePositions) {
            message.append("\n    ")
                    .append("'")
                    .append(illegalReferencePosition.getNameData())
                    .append("' (OID: '")
                    .append(illegalReferencePosition.getObjectID() + "")
                    .append("')");
        }
    }

    /**
     * append a description of all illegal references on work area-level
     */
    private static void appendModelReferences(@NotNull UITextBlockGlobalBuilder message, FinancialPositionModel model, Set<ReferencePosition> referencePositions) {
        // %1 is replaced by the work area name, and each reference follows on its own line,
        // indented three spaces.
        message.append("\n").append(UIText.textDE("Arbeitsbereich '%1':").param("%1", model.getNameData()).build());
        for (ReferencePosition illegalReference : referencePositions) {
            message.append("\n   OID der illegalen Referenz: ")
                    .append(illegalReference.getObjectID() + "")
                    .append(" --> ")
                    .append(illegalReference.getNameData());

        }
        // The closing line break separates this work area from the next group.
        message.appendLine();
    }

}

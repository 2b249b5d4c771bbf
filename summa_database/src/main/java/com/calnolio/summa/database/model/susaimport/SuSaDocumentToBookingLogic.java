package com.calnolio.summa.database.model.susaimport;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.database.model.susaimport.bookinghelper.DataImportBookingContext;
import com.calnolio.summa.database.model.susaimport.bookinghelper.DataImportBookingHelper;
import com.calnolio.summa.database.model.susaimport.bookinghelper.DeltaTranslatedSuSaDocument;
import com.calnolio.summa.database.model.susaimport.bookinghelper.SaldoTranslatedSuSaDocument;
import com.calnolio.summa.database.model.susaimport.bookinghelper.TranslatedSuSaDocument;
import com.calnolio.summa.shared.container.SuSaDocument;

import java.util.HashSet;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class to carry out multiple tasks on data import based on the metadata stored in the {@link SuSaDocument}.
 */
public final class SuSaDocumentToBookingLogic {

    private final SuSaDocument document;
    private final AssignmentTable assignmentTable;

    /**
     * Import types 1 and 2 are read as delta documents and types 3 to 5 as saldo documents. Any
     * other type throws IllegalArgumentException, so a new import type needs a case here and a
     * review of the type checks in deleteEmptyEntries and checkTimeLevelSynchronized.
     */
    public static TranslatedSuSaDocument getTranslatedSuSaDocument(SuSaDocument document,
                                                                   AssignmentTable assignmentTable) {
        switch (document.getImportType()) {
            case SuSaDocument.TYPE_AUTOBOOKING, SuSaDocument.TYPE_VERKEHRSZAHLEN -> {
                return new DeltaTranslatedSuSaDocument(document, assignmentTable);
            }
            case SuSaDocument.TYPE_SUSA_SALDO, SuSaDocument.TYPE_ANALYSIS_SALDO, SuSaDocument.TYPE_OPENING_BALANCE -> {
                return new SaldoTranslatedSuSaDocument(document, assignmentTable);
            }
            default -> throw new IllegalArgumentException("unknown import Type: " + document.getImportType());
        }
    }

    public SuSaDocumentToBookingLogic(@NotNull SuSaDocument document,
                                      @NotNull AssignmentTable assignmentTable) {
        this.document = document;
        this.assignmentTable = assignmentTable;
    }

    /**
     * checks if document contains any (amount) values
     *
     * @throws IllegalUserActionException if none were found
     */
    public void checkForNoEntries() {
        if (document.getAllEntries().isEmpty()) {
            throw new IllegalUserActionException(UIText.DE("Der Datenimport enthält keine Werte!"));
        }
    }

    /**
     * Removes the empty entries of the document.<br>
     * <b>Note</b>: This only has effect on the import types 1, 2 and 5.
     */
    public void deleteEmptyEntries() {
        switch (document.getImportType()) {
            // Types 3 and 4 keep their empty entries. Type 5 is translated as saldo but still has
            // its empty entries removed.
            case SuSaDocument.TYPE_AUTOBOOKING, SuSaDocument.TYPE_VERKEHRSZAHLEN, SuSaDocument.TYPE_OPENING_BALANCE ->
                    document.deleteEmptyEntries();
            default -> {
                // nothing to do
            }
        }
    }

    /**
     * check if all the time levels of the document's business events are not closed
     *
     * @throws IllegalUserActionException if at least one time level is closed
     */
    public void checkTimeLevelClosed() {
        // Without an initialized model nothing is checked and the method returns quietly.
        if (ModelRoot.isModelInitialized()) {
            // A set, so business events that map to the same time level check it only once.
            Set<TimeLevel> mappedTimeLevels = new HashSet<>();

            // get mapped TimeLevels and only throw if there is at least one that matches!!
            for (SuSaDocument.BusinessEvent businessEvent : document.getBusinessEvents()) {
                mappedTimeLevels.add(assignmentTable.getTimeLevel(businessEvent.getTimeLevel()));
            }
            // do checks by mapped time level:
            for (TimeLevel mappedTimeLevel : mappedTimeLevels) {
                // Only closed planning time levels block the booking; a closed level of any other
                // kind passes. Set order is not fixed, so with several closed levels the one named
                // in the message may vary.
                if (mappedTimeLevel instanceof PlanningTimeLevel && mappedTimeLevel.isClosed()) {
                    throw new IllegalUserActionException(
                            UIText.textDE("Die Buchung kann nicht durchgeführt werden, da die Datenebene '%1' " +
                                    "geschlossen ist!").param("%1", mappedTimeLevel.getName_2()).build());
                }
            }
        }
    }

    /**
     * check if all mapped time levels are either synchronized or it is one of the actual dimension values
     *
     * @throws IllegalUserActionException if this is not the case
     */
    public void checkTimeLevelSynchronized() {
        // Delta imports (types 1 and 2) skip this check, as does an uninitialized model. Only
        // types 3 to 5 are checked.
        if (!ModelRoot.isModelInitialized() || document.getImportType() == SuSaDocument.TYPE_VERKEHRSZAHLEN
                || document.getImportType() == SuSaDocument.TYPE_AUTOBOOKING) {
            return;
        }

        Set<TimeLevel> mappedTimeLevels = new HashSet<>();
        for (SuSaDocument.BusinessEvent businessEvent : document.getBusinessEvents()) {
            mappedTimeLevels.add(assignmentTable.getTimeLevel(businessEvent.getTimeLevel()));
        }

        for (TimeLevel mappedTimeLevel : mappedTimeLevels) {
            // Actual time levels pass whatever their sync state; any other level must be
            // synchronized.
            if (!mappedTimeLevel.isActualTimeLevel() && !mappedTimeLevel.getSyncState().isSynchronized()) {
                throw new IllegalUserActionException(UIText.DE("Kumulierte Werte können nur in synchronisierte " +
                        "Plan-Datenebenen importiert werden."));
            }
        }
    }

    /**
     * pass consolidation parameters (carry forward account, subledger) to document if present
     * <br>and activate the document
     *
     * @param carryForwardAccount the carry forward account the import should post to, if present
     * @param mainLedger          the sub ledger the import should post to, if present
     * @param consolidationDate   the specified date of the consolidation
     */
    public void setInitialConsolidation(@Nullable BookableAccount carryForwardAccount,
                                        @Nullable SubLedger mainLedger,
                                        @NotNull Date consolidationDate) {
        // The document keeps identifiable views, not the account and ledger objects. A null
        // argument is passed on as null.
        document.setCarryForwardAccount(carryForwardAccount != null ? carryForwardAccount.createIdentifiableView() :
                null);
        document.setSubLedger(mainLedger != null ? mainLedger.createIdentifiableView() : null);
        document.activateInitialConsolidation(consolidationDate);
    }

    /**
     * create bookings for the given import based on its import type
     *
     * @param bookingContext context information for the creation of the bookings
     * @return set of the created business events / bookings
     */
    public @NotNull Set<DefaultBusinessEvent> createBookings(@NotNull DataImportBookingContext bookingContext) {
        // A fresh translated document is built on every call; an unknown import type throws here,
        // before anything is booked.
        TranslatedSuSaDocument translatedSuSaDocument = SuSaDocumentToBookingLogic
                .getTranslatedSuSaDocument(document, assignmentTable);
        // read must come before validate, and booking works only on the validated translation.
        translatedSuSaDocument.read();
        translatedSuSaDocument.validate();
        DataImportBookingHelper helper = DataImportBookingHelper.create(bookingContext, translatedSuSaDocument);
        return helper.book();
    }

}

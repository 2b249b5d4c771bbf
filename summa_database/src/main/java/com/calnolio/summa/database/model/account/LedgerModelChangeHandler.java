/*
 * Keeps an account's booking entries and its general-ledger carried-forward settings in step when
 * the account's position model switches between general-ledger and sub-ledger types.
 * positionModelWillChange runs while the account still holds its old model. When the account
 * enters or leaves a sub-ledger, or moves between two different sub-ledgers, it cancels the
 * entries and stores FALSE in the transaction context under SHOULD_DO_ENTRIES_RECALCULATION. It
 * then adjusts the carried-forward account. positionModelHasChanged applies the same transition
 * test afterwards and recreates the entries, so entries cancelled by the first call come back only
 * through the second.
 */
package com.calnolio.summa.database.model.account;

import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.shared.ledger.GeneralLedgerCarriedForwardAccountContainer;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.Collection;
import java.util.Collections;

import ln.imdb.DatabaseAccess;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handler for modifications of Position Models. The only purpose of this class is to provide aux methods
 * that must be called whenever changes to the Position Model graph are being performed.
 * <p>
 * <p>
 * Use it if:
 * You change the type of a Position Model
 * You assign/unassign a Position from a Position
 * <p>
 * <p>
 */
public final class LedgerModelChangeHandler {

    /**
     * Context key under which positionModelWillChange records Boolean.FALSE for the account in the
     * current transaction once its entries are cancelled.
     */
    public static final String SHOULD_DO_ENTRIES_RECALCULATION = "shouldDoEntriesRecalculation";

    private LedgerModelChangeHandler() {
        throw new AssertionError("This is not meant to be instantiated !!!");
    }

    /**
     * Must be called before the account takes the new model, because the current model is read
     * from the account itself. Nothing happens unless newPositionModel is non-null and the account
     * has both a parent position and a position model.
     */
    public static void positionModelWillChange(@NotNull FinancialPositionModel newPositionModel, @NotNull BookableAccount bookableAccount) {
        if (isAccountLinkedToModel(newPositionModel, bookableAccount)) {
            FinancialPositionModel currentPositionModel = bookableAccount.getPositionModel();

            boolean wasSubLedgerModel = isSubLedgerModel(currentPositionModel);
            boolean willBeSubLedgerModel = isSubLedgerModelType(newPositionModel);

            // Reference comparison, so handing over the same sub-ledger instance is not a move.
            boolean subLedgerToOtherSubLedger = wasSubLedgerModel && willBeSubLedgerModel && currentPositionModel != newPositionModel;

            // XOR is true when exactly one side is a sub-ledger, e.g. general to sub (false ^
            // true) or sub to general (true ^ false); general to general gives false and leaves
            // the entries alone.
            if (willBeSubLedgerModel ^ wasSubLedgerModel /* ADD -> Sub or REMOVE Sub -> */
                    || subLedgerToOtherSubLedger) {
                AccountUtil.cancelBookingEntries(Collections.singleton(bookableAccount));
                // mark that entries on account have been cancelled...
                Transaction.current().setContext(bookableAccount, SHOULD_DO_ENTRIES_RECALCULATION, Boolean.FALSE);
            }

            // Runs for every linked account, whether or not entries were cancelled; hasNext on the
            // booked-journals iterator reports whether the account has any bookings at all.
            applyPositionModelToAccount(bookableAccount, newPositionModel, bookableAccount.getBookedJournals().hasNext());
        }
    }

    /**
     * The old model is passed in because by now the account already holds the new one; the
     * transition test matches positionModelWillChange so both agree on when entries were
     * cancelled.
     */
    public static void positionModelHasChanged(@Nullable FinancialPositionModel oldPositionModel, @Nullable FinancialPositionModel newPositionModel, @NotNull BookableAccount bookableAccount) {
        if (isAccountLinkedToModel(newPositionModel, bookableAccount)) {
            boolean wasSubLedgerModel = isSubLedgerModel(oldPositionModel);
            boolean willBeSubLedgerModel = isSubLedgerModelType(newPositionModel);

            boolean subLedgerToOtherSubLedger = wasSubLedgerModel && willBeSubLedgerModel && oldPositionModel != newPositionModel;


            // A newly created account has no bookings to recreate, and nothing is recreated before
            // the model root is initialized.
            if ((!DatabaseAccess.current().isNewCreated(bookableAccount)   ) // but as account is new there are no bookings existing
                    && ModelRoot.isModelInitialized()) {

                if ((willBeSubLedgerModel ^ wasSubLedgerModel) /* ADD -> Sub or REMOVE Sub -> */
                        || subLedgerToOtherSubLedger) {
                    AccountUtil.createBookingEntries(Collections.singleton(bookableAccount));
                    // no need to reset flag here, this was already done in willChange, just recreate the entries
                }
            }
        }
    }


    /**
     * Only two transitions act, sub-ledger to general ledger and general ledger to sub-ledger;
     * every other combination leaves the account untouched.
     */
    private static void applyPositionModelToAccount(@NotNull BookableAccount account, @NotNull FinancialPositionModel inputFinancialPositionModel, boolean accountHasBookings) {
        FinancialPositionModel accountModel = account.getPositionModel();

        boolean belongsToSub = isSubLedgerModel(accountModel);
        boolean toSub = isSubLedgerModelType(inputFinancialPositionModel);
        boolean belongsToGeneral = isGeneralLedgerModel(accountModel);
        boolean toGeneral = isGeneralLedgerModelType(inputFinancialPositionModel);


        if (belongsToSub && toGeneral) {
            account.fireVetoerModified();
            GeneralLedger generalLedger = ((SubLedger) account.getPositionModel()).getGeneralLedger();
            // Without bookings the carried-forward account is always reset; with bookings only
            // when the target is the general ledger the current sub-ledger belongs to.
            if (!accountHasBookings || generalLedger.equals(inputFinancialPositionModel)) {
                account.resetGeneralLedgerCarriedForwardAccount();
            }
        } else if (belongsToGeneral && toSub) {
            Collection generalLedgerOIDs = ((GeneralLedger) account.getPositionModel()).getSurroundingLedgerOIDs();
            // With bookings, the target sub-ledger's object ID must be among the current general
            // ledger's surrounding ledger OIDs before its default container is applied.
            if (!accountHasBookings || generalLedgerOIDs.contains(inputFinancialPositionModel.getObjectID())) {
                // The cast relies on toSub, so the input's model type is Sub_Ledger here.
                GeneralLedgerCarriedForwardAccountContainer container =
                        ((SubLedger) inputFinancialPositionModel).createDefaultLedgerCarriedForwardContainer();
                // A default container without an account leaves the account's settings unchanged.
                if (container.getAccount() != null) {
                    account.setGeneralLedgerCarriedForwardAccountProperties(container, true);
                }
            }
        }
    }

    /**
     * Null counts as not a sub-ledger, so a missing old model behaves like a general-ledger or
     * other model in the XOR tests.
     */
    private static boolean isSubLedgerModel(final FinancialPositionModel inputModel) {
        return inputModel != null && inputModel.getPositionModelType() == PositionModelType.Sub_Ledger;
    }

    private static boolean isSubLedgerModelType(final FinancialPositionModel inputModel) {
        return inputModel != null && inputModel.getPositionModelType() == PositionModelType.Sub_Ledger;
    }

    private static boolean isGeneralLedgerModel(final FinancialPositionModel inputModel) {
        return inputModel != null && inputModel.getPositionModelType() == PositionModelType.General_Ledger;
    }

    private static boolean isGeneralLedgerModelType(final FinancialPositionModel inputModel) {
        return inputModel != null && inputModel.getPositionModelType() == PositionModelType.General_Ledger;
    }

    /**
     * Checks only that the given model is non-null and that the account has a parent position and
     * a position model; the two models are not compared.
     */
    private static boolean isAccountLinkedToModel(FinancialPositionModel positionModel, BookableAccount bookableAccount) {
        return positionModel != null && bookableAccount.getParentPosition() != null && bookableAccount.getPositionModel() != null;
    }


}

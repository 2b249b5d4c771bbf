package com.calnolio.summa.database.model.account.saldoswitch;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.automaticbooking.AutoCompleteBE;
import com.calnolio.summa.database.model.automaticbooking.JournalCounterBookingHandlerUtil;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.PositionModelUtil;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.container.PositionSaldoSwitchContainer;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UITextBlockGlobalBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Validator for a Saldo Switch Holder
 */
public final class SaldoSwitchValueHolderValidator {

    /**
     * Throws rather than staying empty, so even a reflective call cannot create an instance.
     */
    private SaldoSwitchValueHolderValidator() {
        throw new AssertionError("not meant to be instantiated!");
    }
    
    /**
     * Validates that a saldo switch can be activated for the given value holder.
     *
     * @param holderToValidate the holder to validate
     * @throws IllegalUserActionException if the saldo switch cannot be activated
     */
    static void validate(final ValueHolder holderToValidate) {
        
        final AccountType accountType = holderToValidate.getAccountType();
        
        // The ledger check runs before the account type check, so a holder outside a general
        // ledger gets the ledger message even when it has no account type.
        if (!PositionModelUtil.isGeneralLedgerButNotStatisticBook(holderToValidate.getPositionModel())) {
            throw new IllegalUserActionException((Data) UIText.DE("Der Saldowechsel kann nur innerhalb eines Hauptbuchs aktiviert werden!"));
        }
        
        if (accountType == null) {
            throw new IllegalUserActionException((Data) UIText.DE("Das gewählte Element unterstützt keinen Saldowechsel!"));
        }

        // unit type 11 = currency amount, value type 2 = saldo with period carry-over
        if (accountType.getUnitType() != 11
                || accountType.getValueType() != 2) {
            throw new IllegalUserActionException((Data) UITextBlock.DE("Der Saldowechsel kann nicht aktiviert werden!\n" + "Folgende Einstellungen müssen vorliegen:\n"
                        + "- Der Datentyp entspricht 'Währungsbetrag'\n"
                        + "- Der Periodentyp entspricht 'Saldo mit Periodenübertrag'"));
        }


        // Only one of these extra checks runs. A holder that is both a BookableAccount and a
        // Position gets only the account check.
        if (holderToValidate instanceof BookableAccount) {
            verifySaldoSwitchAccount((BookableAccount) holderToValidate);
        } else if (holderToValidate instanceof Position) {
            validateNoReferencesBelow((Position) holderToValidate);
        }

    }

    /**
     * @param positionSaldoSwitchContainer the position saldo switch container
     * @return {@link UITextBlock#NIL} if the props are ok, message otherwise
     */
    @NotNull
    public static UITextBlock checkForPositionSaldoSwitchDependencyCycle(final PositionSaldoSwitchContainer positionSaldoSwitchContainer) {

        // A null container has no switch to check, so it counts as having no cycle.
        if (positionSaldoSwitchContainer == null) {
            return UITextBlock.NIL;
        }

        PositionTreeDataNode creditPosition = positionSaldoSwitchContainer.getCreditPosition();
        PositionTreeDataNode debitPosition = positionSaldoSwitchContainer.getDebitPosition();
        // These asserts only run with assertions enabled. Without them, a missing node fails with
        // a NullPointerException on getObjectID.
        assert (creditPosition != null) : "snh: positionSaldoSwitchContainer does not contain credit position!";
        assert (debitPosition != null) : "snh: positionSaldoSwitchContainer does not contain debit position!";

        FinancialPosition creditFinancialPosition = (FinancialPosition) IdentifiableManager.current()
                .getIdentifiableThrowRuntimeException(creditPosition.getObjectID());
        FinancialPosition debitFinancialPosition = (FinancialPosition) IdentifiableManager.current()
                .getIdentifiableThrowRuntimeException(debitPosition.getObjectID());

        // The two sets are shared across both passes and cleared between them, so the credit pass
        // does not see positions from the debit pass.
        Set<FinancialPosition> visitedTrace = new HashSet<>();
        Set<FinancialPosition> visitedOppositesForCycle = new HashSet<>();

        UITextBlock debitDependencyCycleUITB = findDependencyCycle(debitFinancialPosition, visitedTrace, visitedOppositesForCycle,
                creditFinancialPosition, debitFinancialPosition);

        // The identity check relies on findDependencyCycle returning the NIL instance itself. The
        // credit side is only searched when the debit side has no cycle.
        if (debitDependencyCycleUITB != UITextBlock.NIL) {
            return debitDependencyCycleUITB;
        }

        visitedTrace.clear();
        visitedOppositesForCycle.clear();

        return findDependencyCycle(creditFinancialPosition, visitedTrace, visitedOppositesForCycle,
                creditFinancialPosition, debitFinancialPosition);
    }

    /**
     * Makes sure that the position does not have any reference children.
     *
     * @param rootPosition the position for which the validation should be done
     * @throws IllegalUserActionException if the validation could not be completed successfully
     */
    private static void validateNoReferencesBelow(Position rootPosition) {
        // Depth-first over all descendants; stops at the first reference. The root itself is not
        // checked.
        for (Position child : rootPosition.getChildren()) {
            if (child instanceof ReferencePosition) {
                throw new IllegalUserActionException((Data) UITextBlock.DE("Der Saldowechsel kann nicht aktiviert werden!\n Es befinden sich Referenzen unterhalb der Position!'"));
            }
            validateNoReferencesBelow(child);
        }
    }

    /**
     * Searches for dependency cycles in objects which are chained together by parent relations.
     *
     * @param position              the current clue, which is investigated
     * @param visited               the positions already visited
     * @param mirroredVisited       the positions/oppositePositions of already visited positions
     * @param creditFinancialPosition the credit financial position of the saldo switch
     * @param debitFinancialPosition  the debit financial position of the saldo switch
     * @return a textblock describing a dependency cycle, or UITextBlock.NIL if no cycle has been found
     */
    @NotNull
    private static UITextBlock findDependencyCycle(
            FinancialPosition position,
            Set<FinancialPosition> visited,
            Set<FinancialPosition> mirroredVisited,
            FinancialPosition creditFinancialPosition,
            FinancialPosition debitFinancialPosition) {
        // Walks up the parent chain. At a saldo switch position it jumps to the opposite side, so
        // a cycle is a position reached twice across parents and switch jumps.
        while (position != null) {

            if (visited.contains(position)) {

                // Lists every position visited on this path, not only those in the loop. Names go
                // into a Set, so equal names appear once and in no fixed order.
                UITextBlock cycledPositionNames = UITextBlockGlobalBuilder.join(visited.stream().map(DefaultIdentifiable::getNameData).collect(Collectors.toSet()),
                        UITextBlock.GLOBAL("\n- "));

                return UITextBlock.textDE(
                        "Es wurde ein Zirkelbezug beim Saldowechsel in den folgenden Positionen erkannt: \n\n- %1\n\nDie Saldowechsel berechnen keine sinnvollen Werte.")
                        .param("%1", cycledPositionNames).build();
            } else {
                visited.add(position);
            }

            // The credit and debit positions count as triggers even when the handler does not
            // report them as saldo switch positions.
            boolean isTrigger = LedgerSaldoSwitchHandler.getInstance()
                    .isSaldoSwitchPosition(position) || position.getObjectID() == creditFinancialPosition.getObjectID()
                    || position.getObjectID() == debitFinancialPosition.getObjectID();

            // A position already in mirroredVisited continues upward instead of jumping again.
            // Without this, a pair would bounce between its two sides forever and never report a
            // cycle.
            if (isTrigger && !mirroredVisited.contains(position)) {
                FinancialPosition opposite = findOppositePositionForCycle(position, creditFinancialPosition, debitFinancialPosition);
                // With assertions disabled, a null opposite makes the recursive call return NIL at
                // once, so the search ends without a cycle.
                assert (opposite != null) : "snh: opposite saldo switch position not present while checking for position cycles!";
                mirroredVisited.add(position);
                mirroredVisited.add(opposite);
                // The recursion works on copies and its result is returned directly, so the parent
                // of the trigger is never walked after a jump.
                return findDependencyCycle(opposite, new HashSet<>(visited), new HashSet<>(mirroredVisited), creditFinancialPosition,
                        debitFinancialPosition);
            } else {
                position = position.getParentPosition();
            }

        }
        return UITextBlock.NIL;
    }

    @Nullable
    private static FinancialPosition findOppositePositionForCycle(FinancialPosition currentPosition, FinancialPosition creditFinancialPosition,
            FinancialPosition debitFinancialPosition) {
        // Pairs known to the handler take precedence. The credit/debit pair being checked is only
        // a fallback.
        FinancialPosition oppositePosition = LedgerSaldoSwitchHandler.getInstance().getOppositePositionOrNull(currentPosition);

        if (oppositePosition != null) {
            return oppositePosition;
        }

        if (currentPosition.getObjectID() == creditFinancialPosition.getObjectID()) {
            return debitFinancialPosition;
        }

        if (currentPosition.getObjectID() == debitFinancialPosition.getObjectID()) {
            return creditFinancialPosition;
        }

        return null;
    }

    /**
     * Validates that the selected account is not used by any counter booking or auto completion.
     *
     * @param account
     *            the bookable account for which the validation should be done
     * @throws IllegalUserActionException if the account is still in use
     */
    private static void verifySaldoSwitchAccount(BookableAccount account) {
        // Counter bookings are checked before auto bookings, so only the counter booking message
        // appears when both apply.
        UITextBlock counterBookingsError = JournalCounterBookingHandlerUtil.isAnyCounterBookingPresent(account);
        if (!counterBookingsError.isNIL()) {
            throw new IllegalUserActionException((Data) counterBookingsError);
        }

        Iterator<BusinessEvent> it = EntryManager.getBusinessEvents(account);
        while (it.hasNext()) {
            BusinessEvent be = it.next();
            if (be instanceof AutoCompleteBE) {
                AutoCompleteBE ase = (AutoCompleteBE) be;
                // Only auto bookings that use the account as a master account block the switch.
                // The first one found is reported.
                if (ase.getAllMasterAccounts().contains(account)) {
                    throw new IllegalUserActionException(UITextBlock.textDE(
                        "Für das Konto '%1' kann kein Saldowechsel aktiviert werden, da es noch für Auto-Buchungen verwendet wird.\nBitte überprüfen Sie die Buchung '%2' im Journal '%3'.")
                                .param("%1", account.getNameData())
                                .param("%2", ase.getNameData())
                                .param("%3", be.getJournal().getJournalFolderHandler().getRootFolder().getNameData())
                                .build());
                }
            }
        }

    }
}

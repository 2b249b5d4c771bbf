/*
 * Static helpers that resolve position models and ledger OIDs through the current
 * IdentifiableManager and the SummaRoot workspace manager. They also classify models by
 * PositionModelType, by the GeneralLedger statistic-book flag, or by being a StatisticModel. The
 * model and combined-OID retrievals build on retrieveSurroundingLedgerOIDs and
 * retrievePositionModel, while the predicates are independent checks.
 */
package com.calnolio.summa.database.model.financial;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Static helper methods for position models.
 */
public final class PositionModelUtil {
    /**
     * Throws even when reached through reflection, so no instance can exist.
     */
    private PositionModelUtil() {
        throw new AssertionError("snh: This class is not meant to be instantiated!");
    }

    /**
     * Retrieves all surrounding ledger models.
     *
     * @see AbstractLedger#getSurroundingLedgerOIDs()
     */
    public static List<FinancialPositionModel> retrieveSurroundingLedgerModels(long positionModelOID) {
        // Performs one model lookup per OID, and the result keeps the iteration order of the
        // surrounding OID collection.
        Collection<Long> allSurroundingLedgerOIDs = retrieveSurroundingLedgerOIDs(positionModelOID);
        List<FinancialPositionModel> models = new ArrayList<>(allSurroundingLedgerOIDs.size());

        for (Long oid : allSurroundingLedgerOIDs) {
            models.add(retrievePositionModel(oid));
        }

        return models;
    }

    /**
     * Scans all GeneralLedger workspaces and keeps those flagged as statistic book.
     * retrieveAllStatisticBookOIDs applies the same filter but returns object IDs.
     */
    public static List<FinancialPositionModel> retrieveAllStatisticBookModels() {
        return SummaRoot.current().getWorkspaceManager()
                .getAllWorkspaces(GeneralLedger.class).stream()
                .filter(GeneralLedger::isStatisticBook)
                .collect(Collectors.toList());
    }

    public static boolean isStatisticBookOrStatisticModel(FinancialPositionModel model) {
        // True for a StatisticModel instance or for a general ledger that is a statistic book.
        return isStatisticModel(model) || isStatisticBook(model);
    }

    public static boolean isGeneralLedger(FinancialPositionModel model) {
        return model.getPositionModelType() == PositionModelType.General_Ledger;
    }

    public static boolean isGeneralLedgerButNotStatisticBook(FinancialPositionModel model) {
        // Statistic books are general ledgers too, so this narrows isGeneralLedger by excluding
        // them.
        return model.getPositionModelType() == PositionModelType.General_Ledger
                && !isStatisticBook(model);
    }

    public static boolean isSubLedger(FinancialPositionModel model) {
        return model.getPositionModelType() == PositionModelType.Sub_Ledger;
    }

    public static boolean isStatisticBook(FinancialPositionModel model) {
        // The type check runs first and short-circuits, so the cast to GeneralLedger is reached
        // only for general-ledger models.
        return model.getPositionModelType() == PositionModelType.General_Ledger
                && ((GeneralLedger) model).isStatisticBook();
    }

    public static boolean isStatisticModel(FinancialPositionModel model) {
        return model instanceof StatisticModel;
    }

    /**
     * Retrieves all surrounding ledgers OIDs of the given model and additionally, all statistic books OIDs.
     *
     * @see AbstractLedger#getSurroundingLedgerOIDs()
     */
    public static Collection<Long> retrieveSurroundingLedgerAndAllStatisticBookOIDs(long positionModelOID) {
        // The LinkedHashSet drops duplicates but keeps insertion order: surrounding OIDs come
        // first, followed by statistic books not already present. Example: surrounding OIDs 5 and
        // 7 with statistic books 7 and 9 give 5, 7, 9.
        Set<Long> allSurroundingLedgerAndStatisticBookOIDs = new LinkedHashSet<>();
        allSurroundingLedgerAndStatisticBookOIDs.addAll(retrieveSurroundingLedgerOIDs(positionModelOID));
        allSurroundingLedgerAndStatisticBookOIDs.addAll(retrieveAllStatisticBookOIDs());
        return allSurroundingLedgerAndStatisticBookOIDs;
    }

    /**
     * Retrieves all surrounding ledgers OIDs of the given model.
     *
     * @see AbstractLedger#getSurroundingLedgerOIDs()
     */
    public static Collection<Long> retrieveSurroundingLedgerOIDs(long positionModelOID) {
        // The cast fails with ClassCastException if the OID resolves to a model that is not an
        // AbstractLedger.
        AbstractLedger positionModel = (AbstractLedger) IdentifiableManager.current()
                .getIdentifiableThrowRuntimeException(positionModelOID);
        return positionModel.getSurroundingLedgerOIDs();
    }

    public static List<Long> retrieveAllStatisticBookOIDs() {
        return SummaRoot.current().getWorkspaceManager()
                .getAllWorkspaces(GeneralLedger.class).stream()
                .filter(GeneralLedger::isStatisticBook)
                .map(DefaultIdentifiable::getObjectID)
                .collect(Collectors.toList());
    }

    public static FinancialPositionModel retrievePositionModel(long positionModelOID) {
        return (FinancialPositionModel) IdentifiableManager.current()
                .getIdentifiableThrowRuntimeException(positionModelOID);
    }

    public static DebitCreditType getDefaultDebitCreditType(FinancialPosition position) {
        DebitCreditType debitCreditType = position.getDebitCreditType();

        // Only NONE is replaced, with DEBIT; every other value is returned unchanged.
        if (debitCreditType == DebitCreditType.NONE) {
            debitCreditType = DebitCreditType.DEBIT;
        }
        return debitCreditType;
    }
}

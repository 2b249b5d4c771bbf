package com.calnolio.summa.shared.container;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/*
 * This class models the view structure of the whole Credit/Debit-screen
 */
public final class CreditDebitDifferenceContainer implements Serializable {

    private final Model generalLedgerModel;

    private final Map<Long, Model> subLedgerModelsMap;

    private final Map<Long, Model> statisticModelsMap;

    private final String financialAreaName;

    /**
     * Creates a new container for the data that is needed to create the Credit/Debit-screen
     *
     * @param financialAreaName name of current financial area
     * @param generalLedgerModel splits up the general ledger into a hierarchy of categories
     * @param subLedgerModelsMap splits up the sub ledgers into a hierarchy of categories
     * @param statisticModelsMap splits up the statistics into a hierarchy of categories
     */
    public CreditDebitDifferenceContainer(String financialAreaName, Model generalLedgerModel, Map<Long, Model> subLedgerModelsMap, Map<Long, Model> statisticModelsMap) {
        this.financialAreaName = financialAreaName;
        this.generalLedgerModel = generalLedgerModel;
        // Read-only views: callers of the getters get UnsupportedOperationException on any change,
        // but later changes the caller makes to the passed maps still show through.
        this.subLedgerModelsMap = Collections.unmodifiableMap(subLedgerModelsMap);
        this.statisticModelsMap = Collections.unmodifiableMap(statisticModelsMap);
    }

    public String getFinancialAreaName() {
        return financialAreaName;
    }

    public Model getGeneralLedgerModel() {
        return generalLedgerModel;
    }

    public Map<Long, Model> getSubLedgerModelsMap() {
        return subLedgerModelsMap;
    }

    public Map<Long, Model> getStatisticModelsMap() {
        return statisticModelsMap;
    }

    /**
     * One category hierarchy for an account or statistic type. Equality and hash both use the
     * object ID, the name and the root tree, so two models match only if all three do.
     */
    public static class Model implements Serializable {

        private final long objectID; // The OID of the account/statistic type

        @NotNull
        private final NameData name; // The name of the account/statistic type

        private final TreeDataNode root; // The hierarchy of this object

        public Model(long objectID, @NotNull NameData name, TreeDataNode root) {
            this.objectID = objectID;
            this.name = name;
            this.root = root;
        }

        public long getObjectID() {
            return objectID;
        }

        @NotNull
        public NameData getName() {
            return name;
        }

        public TreeDataNode getRoot() {
            return root;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Model model = (Model) o;

            return objectID == model.objectID && name.equals(model.name) && root.equals(model.root);

        }

        @Override
        public int hashCode() {
            int result = name.hashCode();
            // Folds the high 32 bits of the ID into the low ones, as Long.hashCode does; an ID of
            // 2^32 + 5 gives 5 ^ 1 = 4.
            result = 31 * result + (int) (objectID ^ (objectID >>> 32));
            result = 31 * result + root.hashCode();
            return result;
        }

    }

}

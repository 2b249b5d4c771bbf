/*
 * Rewrites a map of manager-name keys to integer values and stamps the result with a version entry
 * of 1. Each key recognised as a legacy manager becomes its short RQL manager name.
 * renameLegacyKeys copies every entry into a fresh HashMap and asks toRqlManagerName for a
 * replacement key, keeping the original key when that returns null. toRqlManagerName is a chain of
 * substring tests checked top to bottom, and the first match decides the name. The class holds no
 * state and cannot be instantiated, so both methods are used statically.
 */
package com.calnolio.summa.database.model;

import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.QueryTransactionTypeRQLManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper which translates legacy manager names into RQL manager names and marks the result as version 1.
 */
public class DomainManagerToLastDomainIDLegacyHelper {
    /**
     * Throws even when reached through reflection, so the class is usable only through its static
     * methods.
     */
    private DomainManagerToLastDomainIDLegacyHelper() {
        throw new AssertionError("This class is not meant to be instantiated!");
    }

    /**
     * Returns a new map and leaves oldMap untouched. A null oldMap throws NullPointerException,
     * and so does a null key, from the contains call in toRqlManagerName. Example:
     * {"com.x.AccountRestManager"=7, "Foo"=2} becomes {"AccountRQLManager"=7, "Foo"=2,
     * "version"=1}.
     */
    static Map<String, Integer> renameLegacyKeys(Map<String, Integer> oldMap) {
        Map<String, Integer> newMap = new HashMap<>();

        for (Map.Entry<String, Integer> entry : oldMap.entrySet()) {
            String newKey = toRqlManagerName(entry.getKey());
            // When two old keys yield the same new name, or an unmatched key already equals a new
            // name, the later put wins, so the value kept depends on oldMap's iteration order.
            if (newKey != null) {
                newMap.put(newKey, entry.getValue());
            } else {
                newMap.put(entry.getKey(), entry.getValue());
            }
        }

        // Put after the loop, so any "version" key already in oldMap is overwritten with 1.
        // Renamed keys contain no dot, so running the method again on its own output yields an
        // equal map.
        newMap.put("version", 1);
        return newMap;
    }

    /**
     * Matches by substring, so a key may carry any package prefix or trailing text. The leading
     * dot in each pattern ties it to the start of a simple class name, so ".GroupRestManager" does
     * not match "x.ConsolidationUnitGroupRestManager". If a key contained two patterns, the
     * earlier test would name it.
     */
    private static String toRqlManagerName(String oldTypename) {
        if (oldTypename.contains(".QueryTransactionTypeRestManager")) {
            // Takes the target name from QueryTransactionTypeRQLManager's ID constant instead of a
            // literal, so this mapping follows that constant if it changes.
            return QueryTransactionTypeRQLManager.ID;
        }
        if (oldTypename.contains(".AccountHierarchyFolderRestManager")) {
            return "AccountHierarchyFolderRQLManager";
        }
        if (oldTypename.contains(".PostingTransactionTypeRestManager")) {
            return "PostingTransactionTypeRQLManager";
        }
        if (oldTypename.contains(".ConsolidationAreaRestManager")) {
            return "ConsolidationAreaRQLManager";
        }
        if (oldTypename.contains(".PositionRestManager")) {
            return "PositionRQLManager";
        }
        if (oldTypename.contains(".CurrencyFoldersRestManager")) {
            // The plural is dropped here: "a.b.CurrencyFoldersRestManager" becomes
            // "CurrencyFolderRQLManager". Several later entries do the same, so new names cannot
            // be derived by simply replacing the suffix.
            return "CurrencyFolderRQLManager";
        }
        if (oldTypename.contains(".ReferencePositionRestManager")) {
            return "ReferencePositionRQLManager";
        }
        if (oldTypename.contains(".TransactionCurrencyRestManager")) {
            return "TransactionCurrencyRQLManager";
        }
        if (oldTypename.contains(".CurrencyConversionsRestManager")) {
            return "CurrencyConversionRQLManager";
        }
        if (oldTypename.contains(".PlanningTimeLevelRestManager")) {
            return "PlanningTimeLevelRQLManager";
        }
        if (oldTypename.contains(".ConsolidationAssistentsRestManager")) {
            return "ConsolidationAssistentRQLManager";
        }
        if (oldTypename.contains(".CostCenterGroupsRestManager")) {
            return "CostCenterGroupRQLManager";
        }
        if (oldTypename.contains(".TimeLevelFolderRestManager")) {
            return "TimeLevelFolderRQLManager";
        }
        if (oldTypename.contains(".ConsolidationUnitRestManager")) {
            return "ConsolidationUnitRQLManager";
        }
        if (oldTypename.contains(".ConsolidatedStatementsRestManager")) {
            return "ConsolidatedStatementRQLManager";
        }
        if (oldTypename.contains(".GroupFolderRestManager")) {
            return "GroupFolderRQLManager";
        }
        if (oldTypename.contains(".ValuationLevelGroupManager")) {
            return "ValuationLevelGroupRQLManager";
        }
        if (oldTypename.contains(".AccountRestManager")) {
            return "AccountRQLManager";
        }
        if (oldTypename.contains(".TransactionCategoryRestManager")) {
            return "TransactionCategoryRQLManager";
        }
        if (oldTypename.contains(".CostCentersRestManager")) {
            return "CostCenterRQLManager";
        }
        if (oldTypename.contains(".ConsolidationDimensionElementRestManager")) {
            return "ConsolidationDimensionElementRQLManager";
        }
        if (oldTypename.contains(".DefaultPostingsRestManager")) {
            return "DefaultPostingsRQLManager";
        }
        if (oldTypename.contains(".OrganisationFoldersManager")) {
            return "OrganisationFolderRQLManager";
        }
        if (oldTypename.contains(".AccountingAreaWorkspaceFoldersRestManager")) {
            return "AccountingAreaWorkspaceFolderRQLManager";
        }
        if (oldTypename.contains(".TransactionGroupRestManager")) {
            return "TransactionGroupRQLManager";
        }
        if (oldTypename.contains(".ConsolidationValuationLevelDeltaManager")) {
            return "ConsolidationValuationLevelDeltaRQLManager";
        }
        if (oldTypename.contains(".LegalEntityPartnerFolderManager")) {
            return "LegalEntityPartnerFolderRQLManager";
        }
        if (oldTypename.contains(".ConsolidationUnitSubTotalRestManager")) {
            return "ConsolidationUnitSubTotalRQLManager";
        }
        // Here "Rest" is a prefix of the old simple name rather than an infix, and the new name
        // leaves it out entirely.
        if (oldTypename.contains(".RestFinancialPositionModelManager")) {
            return "FinancialPositionModelRQLManager";
        }
        if (oldTypename.contains(".AccountingAreaRestManager")) {
            return "AccountingAreaRQLManager";
        }
        if (oldTypename.contains(".LegalEntityPartnerRestManager")) {
            return "LegalEntityPartnerRQLManager";
        }
        if (oldTypename.contains(".DefaultValuationLevelDeltaManager")) {
            return "DefaultValuationLevelDeltaRQLManager";
        }
        if (oldTypename.contains(".ResidualValuesRestManager")) {
            return "ResidualValueRQLManager";
        }
        if (oldTypename.contains(".TranslationAtHistoricalRateManager")) {
            return "TranslationAtHistoricalRateRQLManager";
        }
        if (oldTypename.contains(".DisplayCurrencyRestManager")) {
            return "DisplayCurrencyRQLManager";
        }
        if (oldTypename.contains(".ConsolidationDimensionRestManager")) {
            return "ConsolidationDimensionRQLManager";
        }
        if (oldTypename.contains(".OrganisationSubTotalsRestManager")) {
            return "OrganisationSubTotalRQLManager";
        }
        if (oldTypename.contains(".OrganisationReferencesManager")) {
            return "OrganisationReferenceRQLManager";
        }
        if (oldTypename.contains(".ValuationLevelFolderManager")) {
            return "ValuationLevelFolderRQLManager";
        }
        if (oldTypename.contains(".FinancialPositionModelGroupRestManager")) {
            return "FinancialPositionModelGroupRQLManager";
        }
        if (oldTypename.contains(".GroupRestManager")) {
            return "GroupRQLManager";
        }
        if (oldTypename.contains(".OrganisationGroupsManager")) {
            return "OrganisationGroupRQLManager";
        }
        if (oldTypename.contains(".ConsolidatedStatementJournalsRestManager")) {
            return "ConsolidatedStatementJournalRQLManager";
        }
        if (oldTypename.contains(".ConsolidationUnitGroupRestManager")) {
            return "ConsolidationUnitGroupRQLManager";
        }
        // From here on, the legacy names already end in RQLManager, so a match only strips the
        // package prefix: "p.TranslationEntryRQLManager" becomes "TranslationEntryRQLManager".
        if (oldTypename.contains(".TranslationEntryRQLManager")) {
            return "TranslationEntryRQLManager";
        }
        if (oldTypename.contains(".SourceRQLManager")) {
            return "SourceRQLManager";
        }
        // The leading dot keeps "p.TranslationEntryRQLManager" from matching this test, so its
        // position after the TranslationEntry case does not affect the result.
        if (oldTypename.contains(".TranslationRQLManager")) {
            return "TranslationRQLManager";
        }
        if (oldTypename.contains(".FastCloseJournalRQLManager")) {
            // Yields a manager with a different base name, not the same name with its package
            // prefix removed.
            return "SmartAccountingJournalRQLManager";
        }
        // Null tells renameLegacyKeys to copy the original key unchanged.
        return null;
    }
}

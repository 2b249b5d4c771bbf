/*
 * Identifies a difference comment by a nested MasterCommentKeyForRed, eight comparative object
 * IDs, a comparison type and the comparative month range. A key is built either from two
 * CommentKeyDataProvider objects, one per side, or from one ComparativeCommentContainer that
 * supplies both sides. All fields are final and set once in a constructor. equals and hashCode
 * cover the same eleven fields, so keys built from matching inputs compare and hash alike.
 */
package com.calnolio.summa.shared.container.comment.red;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.container.comment.CommentKeyDataProvider;
import com.calnolio.summa.shared.container.comment.ComparativeCommentContainer;
import com.calnolio.summa.shared.container.comment.ComparisonType;

import org.jetbrains.annotations.NotNull;

public final class DifferenceCommentKeyForRed implements CommentKeyForRed {
    private final MasterCommentKeyForRed masterKey;

    private final long comparativeConsolidatableHierarchyOID;

    private final long comparativeValueHolderOID;

    private final long comparativeValuationLevelOID;

    private final long comparativeLegalEntityPartnerOID;

    private final long comparativeTransactionTypeOID;

    private final long comparativeTimeLevelOID;

    private final long comparativeDisplayCurrencyOID;

    private final long comparativeTransactionCurrencyOID;

    private final ComparisonType comparisonType;

    /**
     * Month range of the comparative side. The master side's own range lives inside masterKey, so
     * both ranges take part in equality.
     */
    private final MonthRange monthRange;

    /**
     * masterDataProvider feeds only the nested master key. Every comparative OID and the month
     * range come from comparativeDataProvider, and comparisonType is stored as passed. A null
     * provider throws NullPointerException on its first getter call.
     */
    public DifferenceCommentKeyForRed(@NotNull CommentKeyDataProvider masterDataProvider,
                                      @NotNull CommentKeyDataProvider comparativeDataProvider,
                                      @NotNull ComparisonType comparisonType) {
        this.masterKey = new MasterCommentKeyForRed(masterDataProvider);

        this.comparativeConsolidatableHierarchyOID = comparativeDataProvider.getConsolidatableObjectID();
        this.comparativeValueHolderOID = comparativeDataProvider.getValueHolderObjectID();
        this.comparativeValuationLevelOID = comparativeDataProvider.getValuationLevelObjectID();
        this.comparativeLegalEntityPartnerOID = comparativeDataProvider.getLegalEntityPartnerObjectID();
        this.comparativeTransactionTypeOID = comparativeDataProvider.getTransactionTypeObjectID();
        this.comparativeTimeLevelOID = comparativeDataProvider.getTimeLevelObjectID();
        this.comparativeDisplayCurrencyOID = comparativeDataProvider.getDisplayCurrencyObjectID();
        this.comparativeTransactionCurrencyOID = comparativeDataProvider.getTransactionCurrencyObjectID();
        this.monthRange = comparativeDataProvider.getMonthRange();

        this.comparisonType = comparisonType;
    }

    /**
     * One container supplies both sides. Passed as a CommentContainer, it builds the master key,
     * which reads getMonthRange(), while the range stored here comes from
     * getComparativeMonthRange(). Each comparative node getter must return a non-null node.
     */
    public DifferenceCommentKeyForRed(final ComparativeCommentContainer comparativeCommentContainer) {
        this.masterKey = new MasterCommentKeyForRed(comparativeCommentContainer);

        this.comparativeConsolidatableHierarchyOID = comparativeCommentContainer.getComparativeOrganisationElementTreeDataNode().getObjectID();
        this.comparativeValueHolderOID = comparativeCommentContainer.getComparativeValueHolderTreeDataNode().getObjectID();
        this.comparativeValuationLevelOID = comparativeCommentContainer.getComparativeValuationLevelTreeDataNode().getObjectID();
        this.comparativeLegalEntityPartnerOID = comparativeCommentContainer.getComparativeLegalEntityPartnerTreeDataNode().getObjectID();
        this.comparativeTransactionTypeOID = comparativeCommentContainer.getComparativeTransactionTypeTreeDataNode().getObjectID();
        this.comparativeTimeLevelOID = comparativeCommentContainer.getComparativeTimeLevelTreeDataNode().getObjectID();
        this.comparativeDisplayCurrencyOID = comparativeCommentContainer.getComparativeDisplayCurrencyTreeDataNode().getObjectID();
        this.comparativeTransactionCurrencyOID = comparativeCommentContainer.getComparativeTransactionCurrencyTreeDataNode().getObjectID();

        this.comparisonType = comparativeCommentContainer.getComparisonType();
        this.monthRange = comparativeCommentContainer.getComparativeMonthRange();
    }

    /**
     * Matches another DifferenceCommentKeyForRed only if all eight comparative OIDs, monthRange,
     * comparisonType and masterKey agree. monthRange and masterKey use their own equals, with null
     * matching only null; comparisonType is compared by identity.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DifferenceCommentKeyForRed that = (DifferenceCommentKeyForRed) o;

        if (comparativeConsolidatableHierarchyOID != that.comparativeConsolidatableHierarchyOID) return false;
        if (comparativeDisplayCurrencyOID != that.comparativeDisplayCurrencyOID) return false;
        if (comparativeTransactionCurrencyOID != that.comparativeTransactionCurrencyOID) return false;
        if (comparativeLegalEntityPartnerOID != that.comparativeLegalEntityPartnerOID) return false;
        if (comparativeTimeLevelOID != that.comparativeTimeLevelOID) return false;
        if (comparativeTransactionTypeOID != that.comparativeTransactionTypeOID) return false;
        if (comparativeValuationLevelOID != that.comparativeValuationLevelOID) return false;
        if (comparativeValueHolderOID != that.comparativeValueHolderOID) return false;
        if (monthRange != null ? !monthRange.equals(that.monthRange) : that.monthRange != null) return false;
        if (comparisonType != that.comparisonType) return false;
        if (masterKey != null ? !masterKey.equals(that.masterKey) : that.masterKey != null) return false;

        return true;
    }

    /**
     * Starts from the master hash and folds each comparative OID to 32 bits by XORing its halves
     * before each 31 * result + part step. A null comparisonType or monthRange contributes 0. For
     * example, OID 7 contributes 7, while OID 4294967296 (only bit 32 set) contributes 1, the same
     * as OID 1.
     */
    @Override
    public int hashCode() {
        int result = masterKey != null ? masterKey.hashCode() : 0;
        result = 31 * result + (int) (comparativeConsolidatableHierarchyOID ^ (comparativeConsolidatableHierarchyOID >>> 32));
        result = 31 * result + (int) (comparativeValueHolderOID ^ (comparativeValueHolderOID >>> 32));
        result = 31 * result + (int) (comparativeValuationLevelOID ^ (comparativeValuationLevelOID >>> 32));
        result = 31 * result + (int) (comparativeLegalEntityPartnerOID ^ (comparativeLegalEntityPartnerOID >>> 32));
        result = 31 * result + (int) (comparativeTransactionTypeOID ^ (comparativeTransactionTypeOID >>> 32));
        result = 31 * result + (int) (comparativeTimeLevelOID ^ (comparativeTimeLevelOID >>> 32));
        result = 31 * result + (int) (comparativeDisplayCurrencyOID ^ (comparativeDisplayCurrencyOID >>> 32));
        result = 31 * result + (int) (comparativeTransactionCurrencyOID ^ (comparativeTransactionCurrencyOID >>> 32));
        result = 31 * result + (comparisonType != null ? comparisonType.hashCode() : 0);
        result = 31 * result + (monthRange != null ? monthRange.hashCode() : 0);

        return result;
    }
}

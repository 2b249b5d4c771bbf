/*
 * Identifies a master comment by nine object IDs plus a month range, read either from a
 * CommentKeyDataProvider or from a CommentContainer's tree data nodes. The fields are final and
 * there are no setters, so they cannot be reassigned after construction. equals and hashCode cover
 * the same ten fields, so keys from the same inputs compare and hash alike.
 */
package com.calnolio.summa.shared.container.comment.red;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.container.comment.CommentContainer;
import com.calnolio.summa.shared.container.comment.CommentKeyDataProvider;

import org.jetbrains.annotations.NotNull;

public final class MasterCommentKeyForRed implements CommentKeyForRed {

    private final long consolidatableOID;

    private final long valueHolderOID;

    private final long valuationLevelOID;

    /**
     * When built from a container, 0 stands for a missing reference parent node. When built from a
     * data provider, the value is taken as given.
     */
    private final long referenceParentOID;

    private final long legalEntityPartnerOID;

    private final long transactionTypeOID;

    private final long timeLevelOID;

    private final long displayCurrencyOID;

    private final long transactionCurrencyOID;

    /**
     * Part of equality, so the same nine OIDs with different month ranges give different keys. A
     * null range matches only another null range.
     */
    private final MonthRange monthRange;

    /**
     * Copies each ID straight from the provider's getters. A null provider throws
     * NullPointerException on the first call.
     */
    public MasterCommentKeyForRed(@NotNull CommentKeyDataProvider dataProvider) {
        this.consolidatableOID = dataProvider.getConsolidatableObjectID();
        this.valueHolderOID = dataProvider.getValueHolderObjectID();
        this.referenceParentOID = dataProvider.getReferenceParentObjectID();
        this.valuationLevelOID = dataProvider.getValuationLevelObjectID();
        this.legalEntityPartnerOID = dataProvider.getLegalEntityPartnerObjectID();
        this.transactionTypeOID = dataProvider.getTransactionTypeObjectID();
        this.timeLevelOID = dataProvider.getTimeLevelObjectID();
        this.displayCurrencyOID = dataProvider.getDisplayCurrencyObjectID();
        this.transactionCurrencyOID = dataProvider.getTransactionCurrencyObjectID();
        this.monthRange = dataProvider.getMonthRange();
    }

    /**
     * Every node getter except the reference parent's must return non-null. The month range is
     * stored as returned, including null.
     */
    public MasterCommentKeyForRed(final CommentContainer commentContainer) {
        this.consolidatableOID = commentContainer.getConsolidatableTreeDataNode().getObjectID();
        this.valueHolderOID = commentContainer.getValueHolderTreeDataNode().getObjectID();
        this.referenceParentOID = commentContainer.getReferenceParentTreeDataNode() == null ? 0 : commentContainer.getReferenceParentTreeDataNode().getObjectID();
        this.valuationLevelOID = commentContainer.getValuationLevelTreeDataNode().getObjectID();
        this.legalEntityPartnerOID = commentContainer.getLegalEntityPartnerValueProviderTreeDataNode().getObjectID();
        this.transactionTypeOID = commentContainer.getTransactionTypeTreeDataNode().getObjectID();
        this.timeLevelOID = commentContainer.getTimeLevelTreeDataNode().getObjectID();
        this.displayCurrencyOID = commentContainer.getDisplayCurrencyTreeDataNode().getObjectID();
        this.transactionCurrencyOID = commentContainer.getTransactionCurrencyTreeDataNode().getObjectID();
        this.monthRange = commentContainer.getMonthRange();
    }

    /**
     * Compares all nine OIDs and the month range, covering the same fields hashCode uses, so equal
     * keys always share a hash.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MasterCommentKeyForRed that = (MasterCommentKeyForRed) o;

        if (consolidatableOID != that.consolidatableOID) return false;
        if (displayCurrencyOID != that.displayCurrencyOID) return false;
        if (transactionCurrencyOID != that.transactionCurrencyOID) return false;
        if (legalEntityPartnerOID != that.legalEntityPartnerOID) return false;
        if (timeLevelOID != that.timeLevelOID) return false;
        if (transactionTypeOID != that.transactionTypeOID) return false;
        if (valuationLevelOID != that.valuationLevelOID) return false;
        if (valueHolderOID != that.valueHolderOID) return false;
        if (monthRange != null ? !monthRange.equals(that.monthRange) : that.monthRange != null) return false;
        if (referenceParentOID != that.referenceParentOID) return false;

        return true;
    }

    /**
     * Folds each long by XORing its upper and lower halves (OID 10 gives 10) and combines the
     * parts as 31 * result + part. The month range hash is added last, 0 when it is null.
     */
    @Override
    public int hashCode() {
        int result = (int) (consolidatableOID ^ (consolidatableOID >>> 32));
        result = 31 * result + (int) (valueHolderOID ^ (valueHolderOID >>> 32));
        result = 31 * result + (int) (valuationLevelOID ^ (valuationLevelOID >>> 32));
        result = 31 * result + (int) (legalEntityPartnerOID ^ (legalEntityPartnerOID >>> 32));
        result = 31 * result + (int) (transactionTypeOID ^ (transactionTypeOID >>> 32));
        result = 31 * result + (int) (timeLevelOID ^ (timeLevelOID >>> 32));
        result = 31 * result + (int) (displayCurrencyOID ^ (displayCurrencyOID >>> 32));
        result = 31 * result + (int) (transactionCurrencyOID ^ (transactionCurrencyOID >>> 32));
        result = 31 * result + (int) (referenceParentOID ^ (referenceParentOID >>> 32));
        result = 31 * result + (monthRange != null ? monthRange.hashCode() : 0);
        return result;
    }
}

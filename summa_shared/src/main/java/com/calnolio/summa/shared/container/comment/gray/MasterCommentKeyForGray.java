/*
 * Identifies a master comment by nine object IDs read from a CommentContainer's tree data nodes,
 * with equals and hashCode over all nine, so keys built from the same nodes match. A key can also
 * be copied field by field, or built empty with every OID at 0 and then filled through setters.
 * ComparativeCommentKeyForGray relies on the copy constructor and on these setters to adjust its
 * nested master part. Every field is mutable, so changing a key after it is stored in a hash-based
 * collection changes its hash.
 */
package com.calnolio.summa.shared.container.comment.gray;

import com.calnolio.summa.shared.container.comment.CommentContainer;

public final class MasterCommentKeyForGray implements CommentKeyForGray {

    private long consolidatableHierarchyOID;

    private long valueHolderOID;

    private long valuationLevelOID;

    /**
     * Holds 0 when the container has no reference parent node, so that case gives the same key as
     * a node whose objectID is 0.
     */
    private long referenceParentOID;

    private long legalEntityPartnerOID;

    private long transactionTypeOID;

    private long timeLevelOID;

    private long displayCurrencyOID;

    private long transactionCurrencyOID;

    /**
     * Every node getter except getReferenceParentTreeDataNode must return non-null, or a
     * NullPointerException is thrown.
     */
    public MasterCommentKeyForGray(final CommentContainer commentContainer) {
        this.consolidatableHierarchyOID = commentContainer.getConsolidatableTreeDataNode().getObjectID();
        this.valueHolderOID = commentContainer.getValueHolderTreeDataNode().getObjectID();
        // A missing reference parent is stored as 0 instead of failing.
        this.referenceParentOID = commentContainer.getReferenceParentTreeDataNode() == null ? 0 : commentContainer.getReferenceParentTreeDataNode().getObjectID();
        this.valuationLevelOID = commentContainer.getValuationLevelTreeDataNode().getObjectID();
        this.legalEntityPartnerOID = commentContainer.getLegalEntityPartnerValueProviderTreeDataNode().getObjectID();
        this.transactionTypeOID = commentContainer.getTransactionTypeTreeDataNode().getObjectID();
        this.timeLevelOID = commentContainer.getTimeLevelTreeDataNode().getObjectID();
        this.displayCurrencyOID = commentContainer.getDisplayCurrencyTreeDataNode().getObjectID();
        this.transactionCurrencyOID = commentContainer.getTransactionCurrencyTreeDataNode().getObjectID();
    }

    /**
     * Copies all nine primitive fields, so the new key shares no state with the source.
     */
    public MasterCommentKeyForGray(final MasterCommentKeyForGray masterCommentKeyForGray) {
        this.consolidatableHierarchyOID = masterCommentKeyForGray.consolidatableHierarchyOID;
        this.valueHolderOID = masterCommentKeyForGray.valueHolderOID;
        this.valuationLevelOID = masterCommentKeyForGray.valuationLevelOID;
        this.referenceParentOID = masterCommentKeyForGray.referenceParentOID;
        this.legalEntityPartnerOID = masterCommentKeyForGray.legalEntityPartnerOID;
        this.transactionTypeOID = masterCommentKeyForGray.transactionTypeOID;
        this.timeLevelOID = masterCommentKeyForGray.timeLevelOID;
        this.displayCurrencyOID = masterCommentKeyForGray.displayCurrencyOID;
        this.transactionCurrencyOID = masterCommentKeyForGray.transactionCurrencyOID;
    }

    /**
     * All OIDs start at 0 until they are set through the setters.
     */
    public MasterCommentKeyForGray() {

    }

    public void setReferenceParentTreeDataNodeOID(final long referenceParentOID) {
        this.referenceParentOID = referenceParentOID;
    }

    public void setConsolidatableHierarchyTreeDataNodeOID(final long consolidatableHierarchyOID) {
        this.consolidatableHierarchyOID = consolidatableHierarchyOID;
    }

    public void setValueHolderTreeDataNodeOID(final long valueHolderOID) {
        this.valueHolderOID = valueHolderOID;
    }

    public void setValuationLevelTreeDataNodeOID(final long valuationLevelOID) {
        this.valuationLevelOID = valuationLevelOID;
    }

    public void setLegalEntityPartnerTreeDataNodeOID(final long legalEntityPartnerOID) {
        this.legalEntityPartnerOID = legalEntityPartnerOID;
    }

    public void setTransactionTypeTreeDataNodeOID(final long transactionTypeOID) {
        this.transactionTypeOID = transactionTypeOID;
    }

    public void setTimeLevelTreeDataNodeOID(final long timeLevelOID) {
        this.timeLevelOID = timeLevelOID;
    }

    public void setDisplayCurrencyTreeDataNodeOID(final long displayCurrencyOID) {
        this.displayCurrencyOID = displayCurrencyOID;
    }

    public void setTransactionCurrencyTreeDataNodeOID(final long transactionCurrencyOID) {
        this.transactionCurrencyOID = transactionCurrencyOID;
    }

    /**
     * Compares all nine OIDs. The checks run in a different order from hashCode but cover the same
     * fields, so equal keys always have equal hashes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MasterCommentKeyForGray that = (MasterCommentKeyForGray) o;

        if (consolidatableHierarchyOID != that.consolidatableHierarchyOID) return false;
        if (displayCurrencyOID != that.displayCurrencyOID) return false;
        if (transactionCurrencyOID != that.transactionCurrencyOID) return false;
        if (legalEntityPartnerOID != that.legalEntityPartnerOID) return false;
        if (timeLevelOID != that.timeLevelOID) return false;
        if (transactionTypeOID != that.transactionTypeOID) return false;
        if (valuationLevelOID != that.valuationLevelOID) return false;
        if (valueHolderOID != that.valueHolderOID) return false;
        if (referenceParentOID != that.referenceParentOID) return false;

        return true;
    }

    /**
     * Each long is folded to an int by XORing its upper and lower 32 bits, then combined as 31 *
     * result + part. Example: with consolidatableHierarchyOID 2, valueHolderOID 3 and every other
     * OID 0, the result starts at 2 and becomes 31*2+3 = 65. Seven more steps each multiply by 31
     * and add 0, giving 65 times 31 to the seventh power, wrapped to 32 bits.
     */
    @Override
    public int hashCode() {
        int result = (int) (consolidatableHierarchyOID ^ (consolidatableHierarchyOID >>> 32));
        result = 31 * result + (int) (valueHolderOID ^ (valueHolderOID >>> 32));
        result = 31 * result + (int) (valuationLevelOID ^ (valuationLevelOID >>> 32));
        result = 31 * result + (int) (legalEntityPartnerOID ^ (legalEntityPartnerOID >>> 32));
        result = 31 * result + (int) (transactionTypeOID ^ (transactionTypeOID >>> 32));
        result = 31 * result + (int) (timeLevelOID ^ (timeLevelOID >>> 32));
        result = 31 * result + (int) (displayCurrencyOID ^ (displayCurrencyOID >>> 32));
        result = 31 * result + (int) (transactionCurrencyOID ^ (transactionCurrencyOID >>> 32));
        result = 31 * result + (int) (referenceParentOID ^ (referenceParentOID >>> 32));
        return result;
    }
}

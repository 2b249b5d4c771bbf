/*
 * Identifies a comparison comment by a nested master key, eight comparative object IDs and a
 * comparison type, with equals and hashCode over all of them, so two separately built keys for the
 * same nodes compare equal. A key is built in one of three ways: from a
 * ComparativeCommentContainer by reading each comparative tree data node's objectID, as a copy of
 * another key, or empty and then filled through setters. Every field is mutable. A key changed
 * after it is stored in a hash-based collection gets a new hash and is no longer found where it
 * was stored.
 */
package com.calnolio.summa.shared.container.comment.gray;

import com.calnolio.summa.shared.container.comment.ComparativeCommentContainer;
import com.calnolio.summa.shared.container.comment.ComparisonType;

public final class ComparativeCommentKeyForGray implements CommentKeyForGray {
    /**
     * Compared and hashed through its own equals and hashCode. It stays null after the no-arg
     * constructor until setMasterCommentKeyForGray is called.
     */
    private MasterCommentKeyForGray masterKey;

    private long comparativeConsolidatableHierarchyOID;

    private long comparativeValueHolderOID;

    private long comparativeValuationLevelOID;

    private long comparativeLegalEntityPartnerOID;

    private long comparativeTransactionTypeOID;

    private long comparativeTimeLevelOID;

    private long comparativeDisplayCurrencyOID;

    private long comparativeTransactionCurrencyOID;

    private ComparisonType comparisonType;

    /**
     * The same container also serves as the master CommentContainer for the nested key. Each
     * comparative node getter must return a non-null node, or a NullPointerException is thrown.
     * There is no fallback to 0 here like the one the master key uses for its reference parent.
     */
    public ComparativeCommentKeyForGray(ComparativeCommentContainer comparativeCommentContainer) {
        this.masterKey = new MasterCommentKeyForGray(comparativeCommentContainer);

        this.comparativeConsolidatableHierarchyOID = comparativeCommentContainer.getComparativeOrganisationElementTreeDataNode().getObjectID();
        this.comparativeValueHolderOID = comparativeCommentContainer.getComparativeValueHolderTreeDataNode().getObjectID();
        this.comparativeValuationLevelOID = comparativeCommentContainer.getComparativeValuationLevelTreeDataNode().getObjectID();
        this.comparativeLegalEntityPartnerOID = comparativeCommentContainer.getComparativeLegalEntityPartnerTreeDataNode().getObjectID();
        this.comparativeTransactionTypeOID = comparativeCommentContainer.getComparativeTransactionTypeTreeDataNode().getObjectID();
        this.comparativeTimeLevelOID = comparativeCommentContainer.getComparativeTimeLevelTreeDataNode().getObjectID();
        this.comparativeDisplayCurrencyOID = comparativeCommentContainer.getComparativeDisplayCurrencyTreeDataNode().getObjectID();
        this.comparativeTransactionCurrencyOID = comparativeCommentContainer.getComparativeTransactionCurrencyTreeDataNode().getObjectID();

        this.comparisonType = comparativeCommentContainer.getComparisonType();
    }

    /**
     * Builds a new MasterCommentKeyForGray instead of sharing the source's, so master setters
     * called on the copy leave the source key unchanged. The source must have a non-null
     * masterKey, because the master copy constructor reads its fields.
     */
    public ComparativeCommentKeyForGray(ComparativeCommentKeyForGray comparativeCommentKeyForGray) {
        this.masterKey = new MasterCommentKeyForGray(comparativeCommentKeyForGray.masterKey);

        this.comparativeConsolidatableHierarchyOID = comparativeCommentKeyForGray.comparativeConsolidatableHierarchyOID;
        this.comparativeValueHolderOID = comparativeCommentKeyForGray.comparativeValueHolderOID;
        this.comparativeValuationLevelOID = comparativeCommentKeyForGray.comparativeValuationLevelOID;
        this.comparativeLegalEntityPartnerOID = comparativeCommentKeyForGray.comparativeLegalEntityPartnerOID;
        this.comparativeTransactionTypeOID = comparativeCommentKeyForGray.comparativeTransactionTypeOID;
        this.comparativeTimeLevelOID = comparativeCommentKeyForGray.comparativeTimeLevelOID;
        this.comparativeDisplayCurrencyOID = comparativeCommentKeyForGray.comparativeDisplayCurrencyOID;
        this.comparativeTransactionCurrencyOID = comparativeCommentKeyForGray.comparativeTransactionCurrencyOID;

        this.comparisonType = comparativeCommentKeyForGray.comparisonType;
    }

    /**
     * Every OID starts at 0 and comparisonType and masterKey start as null. Call
     * setMasterCommentKeyForGray before any setMaster... method.
     */
    public ComparativeCommentKeyForGray() {

    }

    /**
     * This setter and the four after it write through to the nested master key. While masterKey is
     * null they throw NullPointerException.
     */
    public void setMasterValueHolderTreeDataNodeOID(long oid) {
        this.masterKey.setValueHolderTreeDataNodeOID(oid);
    }

    public void setMasterConsolidatableHierarchyTreeDataNodeOID(long oid) {
        this.masterKey.setConsolidatableHierarchyTreeDataNodeOID(oid);
    }

    public void setMasterValuationLevelTreeDataNodeOID(long oid) {
        this.masterKey.setValuationLevelTreeDataNodeOID(oid);
    }

    public void setMasterTransactionTypeTreeDataNodeOID(long oid) {
        this.masterKey.setTransactionTypeTreeDataNodeOID(oid);
    }

    public void setMasterLegalEntityPartnerTreeDataNodeOID(long oid) {
        this.masterKey.setLegalEntityPartnerTreeDataNodeOID(oid);
    }

    /**
     * Matches only another ComparativeCommentKeyForGray whose eight comparative OIDs,
     * comparisonType and master key all agree. comparisonType is compared by identity, and a null
     * masterKey matches only a null masterKey.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ComparativeCommentKeyForGray that = (ComparativeCommentKeyForGray) o;

        if (comparativeConsolidatableHierarchyOID != that.comparativeConsolidatableHierarchyOID) return false;
        if (comparativeDisplayCurrencyOID != that.comparativeDisplayCurrencyOID) return false;
        if (comparativeTransactionCurrencyOID != that.comparativeTransactionCurrencyOID) return false;
        if (comparativeLegalEntityPartnerOID != that.comparativeLegalEntityPartnerOID) return false;
        if (comparativeTimeLevelOID != that.comparativeTimeLevelOID) return false;
        if (comparativeTransactionTypeOID != that.comparativeTransactionTypeOID) return false;
        if (comparativeValuationLevelOID != that.comparativeValuationLevelOID) return false;
        if (comparativeValueHolderOID != that.comparativeValueHolderOID) return false;
        if (comparisonType != that.comparisonType) return false;
        if (masterKey != null ? !masterKey.equals(that.masterKey) : that.masterKey != null) return false;

        return true;
    }

    /**
     * Starts from the master hash, then folds each 64-bit OID to 32 bits by XORing its upper and
     * lower halves and mixes it in as 31 * result + part. For example, OID 5 contributes 5, while
     * OID 4294967297 (upper half 1, lower half 1) contributes 0, the same as OID 0. The fields
     * used are exactly those compared in equals, so equal keys always hash alike.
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
        // A null comparisonType contributes 0.
        result = 31 * result + (comparisonType != null ? comparisonType.hashCode() : 0);

        return result;
    }

    public void setComparisonType(final ComparisonType comparisonType) {
        this.comparisonType = comparisonType;
    }

    /**
     * Stores the given instance itself, so later changes to that master key also change this key's
     * equality and hash.
     */
    public void setMasterCommentKeyForGray(final MasterCommentKeyForGray masterKey) {
        this.masterKey = masterKey;
    }

    /**
     * Each comparative setter replaces one field, and the change shows up at once in equals and
     * hashCode.
     */
    public void setComparativeConsolidatableHierarchyTreeDataNodeOID(final long comparativeConsolidatableHierarchyOID) {
        this.comparativeConsolidatableHierarchyOID = comparativeConsolidatableHierarchyOID;
    }

    public void setComparativeValueHolderTreeDataNodeOID(final long comparativeValueHolderOID) {
        this.comparativeValueHolderOID = comparativeValueHolderOID;
    }

    public void setComparativeValuationLevelTreeDataNodeOID(final long comparativeValuationLevelOID) {
        this.comparativeValuationLevelOID = comparativeValuationLevelOID;
    }

    public void setComparativeLegalEntityPartnerTreeDataNodeOID(final long comparativeLegalEntityPartnerOID) {
        this.comparativeLegalEntityPartnerOID = comparativeLegalEntityPartnerOID;
    }

    public void setComparativeTransactionTypeTreeDataNodeOID(final long comparativeTransactionTypeOID) {
        this.comparativeTransactionTypeOID = comparativeTransactionTypeOID;
    }

    public void setComparativeTimeLevelTreeDataNodeOID(final long comparativeTimeLevelOID) {
        this.comparativeTimeLevelOID = comparativeTimeLevelOID;
    }

    public void setComparativeDisplayCurrencyTreeDataNodeOID(final long comparativeDisplayCurrencyOID) {
        this.comparativeDisplayCurrencyOID = comparativeDisplayCurrencyOID;
    }

    public void setComparativeTransactionCurrencyTreeDataNodeOID(final long comparativeTransactionCurrencyOID) {
        this.comparativeTransactionCurrencyOID = comparativeTransactionCurrencyOID;
    }
}

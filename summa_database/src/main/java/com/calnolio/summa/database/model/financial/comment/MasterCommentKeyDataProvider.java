/*
 * Answers each key dimension from a comment's ordinary dimensions. Valuation level, partner,
 * transaction type, time level and both currencies are replaced with a hint id when one is
 * recorded. DifferenceCommentKeyBuilder also passes a comparative comment here, so this class
 * serves both kinds of key.
 */
package com.calnolio.summa.database.model.financial.comment;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.container.comment.CommentKeyDataProvider;

/**
 * Provides all master dimensions for the comment key of a {@link Comment}.
 *
 * Master dimensions that might be deleted are replaced by the ids from the structure change hint.
 */
class MasterCommentKeyDataProvider implements CommentKeyDataProvider {

    private final Comment comment;
    private final DeletedDimensionStructureChangeHint structureChangeHint;

    MasterCommentKeyDataProvider(Comment comment, DeletedDimensionStructureChangeHint structureChangeHint) {
        this.comment = comment;
        this.structureChangeHint = structureChangeHint;
    }

    /**
     * The consolidatable and the value holder have no hint entry and are read straight from the
     * comment.
     */
    @Override
    public long getConsolidatableObjectID() {
        return comment.getConsolidatable().getObjectID();
    }

    @Override
    public long getValueHolderObjectID() {
        return comment.getValueHolder().getObjectID();
    }

    /**
     * A missing reference parent is encoded as 0, the same value the difference provider always
     * returns.
     */
    @Override
    public long getReferenceParentObjectID() {
        ValueHolder holder = comment.getReferenceParent();
        return holder == null ? 0 : holder.getObjectID();
    }

    /**
     * Here only a positive hint id overrides: a hint of 42 yields 42, while 0 or a negative id
     * falls back to the comment's valuation level. The remaining dimensions use the same test.
     */
    @Override
    public long getValuationLevelObjectID() {
        long valuationLevelOID = structureChangeHint.getValuationLevelOID();
        return valuationLevelOID > 0 ? valuationLevelOID : comment.getValuationLevel().getObjectID();
    }

    @Override
    public long getLegalEntityPartnerObjectID() {
        long partnerOID = structureChangeHint.getPartnerOID();
        return partnerOID > 0 ? partnerOID : comment.getLegalEntityPartner().getObjectID();
    }

    @Override
    public long getTransactionTypeObjectID() {
        long transactionTypeOID = structureChangeHint.getTransactionTypeOID();
        return transactionTypeOID > 0 ? transactionTypeOID : comment.getTransactionType().getObjectID();
    }

    @Override
    public long getTimeLevelObjectID() {
        long timeLevelOID = structureChangeHint.getTimeLevelOID();
        return timeLevelOID > 0 ? timeLevelOID : comment.getTimeLevel().getObjectID();
    }

    @Override
    public long getDisplayCurrencyObjectID() {
        long displayCurrencyOID = structureChangeHint.getDisplayCurrencyOID();
        return displayCurrencyOID > 0 ? displayCurrencyOID : comment.getDisplayCurrency().getObjectID();
    }

    @Override
    public long getTransactionCurrencyObjectID() {
        long transactionCurrencyOID = structureChangeHint.getTransactionCurrencyOID();
        return transactionCurrencyOID > 0 ? transactionCurrencyOID : comment.getTransactionCurrency().getObjectID();
    }

    /**
     * Passed through unchanged, because the hint has no month-range entry.
     */
    @Override
    public MonthRange getMonthRange() {
        return comment.getMonthRange();
    }
}

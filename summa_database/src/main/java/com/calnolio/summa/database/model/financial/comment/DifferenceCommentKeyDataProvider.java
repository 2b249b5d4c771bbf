/*
 * Answers each key dimension from the comparative side of a comparative comment. It first checks
 * the hint for a replacement id and falls back to the comment's comparative dimension only when
 * the hint holds 0.
 */
package com.calnolio.summa.database.model.financial.comment;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.container.comment.CommentKeyDataProvider;

/**
 * Provides the difference dimensions for the comment key of a {@link ComparativeComment}.
 *
 * Comparative dimensions that might be deleted are replaced by the ids from the structure change hint.
 */
class DifferenceCommentKeyDataProvider implements CommentKeyDataProvider {

    private final ComparativeComment comparativeComment;
    private final DeletedDimensionStructureChangeHint structureChangeHint;

    DifferenceCommentKeyDataProvider(ComparativeComment comparativeComment,
                                        DeletedDimensionStructureChangeHint structureChangeHint) {
        this.comparativeComment = comparativeComment;
        this.structureChangeHint = structureChangeHint;
    }

    /**
     * The hint has no entry for the consolidatable or the value holder, so these always come from
     * the comment and must be set on it.
     */
    @Override
    public long getConsolidatableObjectID() {
        return comparativeComment.getComparativeConsolidatable().getObjectID();
    }

    @Override
    public long getValueHolderObjectID() {
        return comparativeComment.getComparativeValueHolder().getObjectID();
    }

    @Override
    public long getReferenceParentObjectID() {
        // no reference parents in comparative comments
        return 0;
    }

    /**
     * A non-zero hint short-circuits the lookup, so the comment's comparative valuation level is
     * not dereferenced at all: a hint of 42 yields 42, while a hint of 0 yields the level's own
     * id. The test is != 0, so a negative hint id is used too.
     */
    @Override
    public long getValuationLevelObjectID() {
        long valuationLevelOID = structureChangeHint.getComparativeValuationLevelOID();
        return valuationLevelOID != 0 ? valuationLevelOID
                : comparativeComment.getComparativeValuationLevel().getObjectID();
    }

    /**
     * The partner, transaction type, time level and both currencies below follow the same rule,
     * each with its own comparative field in the hint.
     */
    @Override
    public long getLegalEntityPartnerObjectID() {
        long partnerOID = structureChangeHint.getComparativePartnerOID();
        return partnerOID != 0 ? partnerOID : comparativeComment.getComparativePartner().getObjectID();
    }

    @Override
    public long getTransactionTypeObjectID() {
        long transactionTypeOID = structureChangeHint.getComparativeTransactionTypeOID();
        return transactionTypeOID != 0 ? transactionTypeOID
                : comparativeComment.getComparativeTransactionType().getObjectID();
    }

    @Override
    public long getTimeLevelObjectID() {
        long timeLevelOID = structureChangeHint.getComparativeTimeLevelOID();
        return timeLevelOID != 0 ? timeLevelOID : comparativeComment.getComparativeTimeLevel().getObjectID();
    }

    @Override
    public long getDisplayCurrencyObjectID() {
        long displayCurrencyOID = structureChangeHint.getComparativeDisplayCurrencyOID();
        return displayCurrencyOID != 0 ? displayCurrencyOID
                : comparativeComment.getComparativeDisplayCurrency().getObjectID();
    }

    @Override
    public long getTransactionCurrencyObjectID() {
        long transactionCurrencyOID = structureChangeHint.getComparativeTransactionCurrencyOID();
        return transactionCurrencyOID != 0 ? transactionCurrencyOID
                : comparativeComment.getComparativeTransactionCurrency().getObjectID();
    }

    /**
     * The month range has no hint entry and is passed through unchanged.
     */
    @Override
    public MonthRange getMonthRange() {
        return comparativeComment.getComparativeMonthRange();
    }
}

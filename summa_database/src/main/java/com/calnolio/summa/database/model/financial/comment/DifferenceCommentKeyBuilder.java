/*
 * Builds the key for a comparative comment from two views of the same comment: a master provider
 * over its ordinary dimensions and a difference provider over its comparative ones. Both providers
 * consult the same structure change hint.
 */
package com.calnolio.summa.database.model.financial.comment;

import com.calnolio.summa.shared.container.comment.CommentKeyDataProvider;
import com.calnolio.summa.shared.container.comment.red.CommentKeyForRed;
import com.calnolio.summa.shared.container.comment.red.DifferenceCommentKeyForRed;

/**
 * A {@link CommentKeyBuilder} for {@link DifferenceCommentKeyForRed}.
 */
class DifferenceCommentKeyBuilder implements CommentKeyBuilder {

    private final ComparativeComment comparativeComment;
    private final DeletedDimensionStructureChangeHint structureChangeHint;

    DifferenceCommentKeyBuilder(ComparativeComment comparativeComment,
                                DeletedDimensionStructureChangeHint structureChangeHint) {
        this.comparativeComment = comparativeComment;
        this.structureChangeHint = structureChangeHint;
    }

    /**
     * Creates fresh providers on every call. They keep references to the comment and the hint and
     * read them when their getters run, and the comparison type is taken from the comment.
     */
    @Override
    public CommentKeyForRed buildCommentKey() {
        CommentKeyDataProvider masterDataProvider =
                new MasterCommentKeyDataProvider(comparativeComment, structureChangeHint);
        CommentKeyDataProvider differenceDataProvider =
                new DifferenceCommentKeyDataProvider(comparativeComment, structureChangeHint);
        return new DifferenceCommentKeyForRed(masterDataProvider, differenceDataProvider,
                comparativeComment.getComparisonType());
    }

    @Override
    public long getCommentObjectId() {
        return comparativeComment.getObjectID();
    }
}

/*
 * Builds the key for a plain comment by wrapping it, together with the structure change hint, in a
 * master data provider.
 */
package com.calnolio.summa.database.model.financial.comment;

import com.calnolio.summa.shared.container.comment.CommentKeyDataProvider;
import com.calnolio.summa.shared.container.comment.red.CommentKeyForRed;
import com.calnolio.summa.shared.container.comment.red.MasterCommentKeyForRed;

/**
 * A {@link CommentKeyBuilder} for {@link MasterCommentKeyForRed}.
 */
class MasterCommentKeyBuilder implements CommentKeyBuilder {

    private final Comment comment;
    private final DeletedDimensionStructureChangeHint structureChangeHint;

    MasterCommentKeyBuilder(Comment comment, DeletedDimensionStructureChangeHint structureChangeHint) {
        this.comment = comment;
        this.structureChangeHint = structureChangeHint;
    }

    /**
     * Only the master side is needed here. A new provider is made on each call and reads the
     * comment and the hint when it is asked.
     */
    @Override
    public CommentKeyForRed buildCommentKey() {
        CommentKeyDataProvider masterDataProvider = new MasterCommentKeyDataProvider(comment, structureChangeHint);
        return new MasterCommentKeyForRed(masterDataProvider);
    }

    /**
     * Reports the comment's own id, independent of any replacement ids in the hint.
     */
    @Override
    public long getCommentObjectId() {
        return comment.getObjectID();
    }
}

package com.calnolio.summa.database.model.financial.comment;

import com.calnolio.summa.shared.container.comment.red.CommentKeyForRed;

/**
 * Builds the comment key for one comment and gives the object id of that comment.
 */
public interface CommentKeyBuilder {

    /**
     * Returns the constructed CommentKey.
     */
    CommentKeyForRed buildCommentKey();

    /**
     * Id of the comment build by this {@code CommentKeyBuilder}.
     */
    long getCommentObjectId();
}

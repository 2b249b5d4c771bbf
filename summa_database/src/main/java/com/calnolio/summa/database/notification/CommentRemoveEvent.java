package com.calnolio.summa.database.notification;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.notification.ModelDeleteEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.summa.database.model.financial.comment.Comment;
import com.calnolio.summa.database.model.financial.comment.DeletedDimensionStructureChangeHint;

/**
 * Keeps the deleted comment and the hint about affected dimensions. It is never reported obsolete.
 */
public final class CommentRemoveEvent extends ModelDeleteEvent {
    private final Comment comment;
    private final DeletedDimensionStructureChangeHint deletedDimensions;
    
    /**
     * The one and only constructor for this class.
     * @param notificationKey The unique key for identifying observers.
     * @param comment The comment that has been deleted.
     * @param deletedDimensionStructure The dimensions that have been affected by the deletion.
     */
    public CommentRemoveEvent(NotificationKey notificationKey, Comment comment, DeletedDimensionStructureChangeHint deletedDimensionStructure) {
        super(notificationKey);
        this.comment = comment;
        this.deletedDimensions = deletedDimensionStructure;
    }

    /**
     * Returns the comment affected by the deletion.
     * @return The comment affected by the deletion.
     */
    public Comment getRemovedComment(){
        return comment;
    }

    /**
     * Returns the dimensions that have been affected by the deletion.
     * @return The dimensions that have been affected by the deletion.
     */
    public DeletedDimensionStructureChangeHint getDeletedDimensions(){
        return deletedDimensions;
    }
    
    public boolean checkIsObsolete(AbstractModelRoot rootModel) {
        return false;
    }

    /**
     * Equality and hash cover the comment but not the deleted dimensions. Two events for the same
     * comment with different hints therefore compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CommentRemoveEvent that = (CommentRemoveEvent) o;

        // This comparison is null-safe. Two events that both carry a null comment count as equal.
        if (comment != null ? !comment.equals(that.comment) : that.comment != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A null comment hashes to 0, which keeps hashCode consistent with equals.
        result = 31 * result + (comment != null ? comment.hashCode() : 0);
        return result;
    }
}

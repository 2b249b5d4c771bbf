package com.calnolio.summa.database.notification;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.notification.ModelCreateEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.summa.database.model.financial.comment.Comment;

/**
 * Create event whose created object is always a Comment. checkIsObsolete always answers false.
 */
public final class CommentCreateEvent extends ModelCreateEvent {
    /**
     * The one and only constructor for this class.
     * @param notificationKey The unique key for identifying observers.
     * @param createdObject The comment that has been created.
     */
    public CommentCreateEvent(NotificationKey notificationKey, Comment createdObject) {
        super(notificationKey, createdObject);
    }

    /**
     * Returns the comment that has been created.
     * @return The comment that has been created.
     */
    public Comment getNewCreatedComment(){
        // This cast holds because the only constructor accepts a Comment.
        return (Comment) this.getCreatedObject();
    }

    public boolean checkIsObsolete(AbstractModelRoot rootModel) {
        return false;
    }
}

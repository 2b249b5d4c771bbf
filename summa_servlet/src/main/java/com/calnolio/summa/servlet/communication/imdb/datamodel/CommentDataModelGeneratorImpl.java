/*
 * Keeps a two-level map of comment containers. Outer keys are difference keys for comparative
 * comments and master keys for all others. Each inner map goes from a comment's object ID to its
 * container. getMapMapDataModel builds the full model from every comment and registers the Comment
 * class notification key once. modelChanged then patches single entries on edit, create and remove
 * events. destroy clears the registration flag, so a build after it registers the key again.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractMapMapMADMG;
import com.calnolio.sarah.shared.datamodel.MapMapDataModel;
import com.calnolio.summa.database.model.financial.comment.Comment;
import com.calnolio.summa.database.model.financial.comment.CommentKeyBuilder;
import com.calnolio.summa.database.model.financial.comment.CommentManager;
import com.calnolio.summa.database.notification.CommentCreateEvent;
import com.calnolio.summa.database.notification.CommentRemoveEvent;
import com.calnolio.summa.shared.communication.datamodel.CommentDataModelGenerator;
import com.calnolio.summa.shared.container.comment.CommentContainer;
import com.calnolio.summa.shared.container.comment.ComparativeCommentContainer;
import com.calnolio.summa.shared.container.comment.red.CommentKeyForRed;
import com.calnolio.summa.shared.container.comment.red.DifferenceCommentKeyForRed;
import com.calnolio.summa.shared.container.comment.red.MasterCommentKeyForRed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class CommentDataModelGeneratorImpl extends AbstractMapMapMADMG implements CommentDataModelGenerator
{
    /** if the notification key was already registered*/
    private boolean notificationKeyRegistered = false;

    /* (non-Javadoc)
     * @see com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractMapMapMADMG#getMapMapDataModel()
     */
    @Override
    protected MapMapDataModel getMapMapDataModel()
    {
        // Registration happens only on the first build after construction or destroy, so repeated
        // builds do not register the same key again.
        if (notificationKeyRegistered == false)
        {
            registerNotificationKey(new ClassNotificationKey(Comment.class.getName()));
            notificationKeyRegistered = true;
        }

        // Comments are first grouped into lists. Comments whose keys are equal under the key
        // classes' equals and hashCode share one list.
        Map<CommentKeyForRed, List<CommentContainer>> commentMap = new HashMap<CommentKeyForRed, List<CommentContainer>>();

        Iterator<Comment> commentIter = CommentManager.getAllComments();
        while (commentIter.hasNext())
        {
            Comment currComment = commentIter.next();
            CommentContainer currCommentCont = currComment.generateCommentContainer();
            CommentKeyForRed commentKey;
            // Comparative containers are cast and get a difference key; every other container gets
            // a master key. modelChanged applies the same choice.
            if (currCommentCont.isComparative())
            {
                commentKey = new DifferenceCommentKeyForRed((ComparativeCommentContainer) currCommentCont);
            }
            else
            {
                commentKey = new MasterCommentKeyForRed(currCommentCont);
            }
            // Get-or-create: the first comment for a key creates and stores the list, and later
            // comments for that key append to it.
            List<CommentContainer> commentList = commentMap.get(commentKey);
            if (commentList == null)
            {
                commentList = new ArrayList<CommentContainer>();
                commentMap.put(commentKey, commentList);
            }
            commentList.add(currCommentCont);
        }

        MapMapDataModel result = new MapMapDataModel(dataModelGeneratorParameter);

        for (Map.Entry<CommentKeyForRed, List<CommentContainer>> entry : commentMap.entrySet())
        {
            // Each list is turned into a map by object ID. If two containers in one list shared an
            // ID, the later one would replace the earlier.
            Map<Long, CommentContainer> commentContainerMap = new HashMap<Long, CommentContainer>();
            for (CommentContainer commentContainer : entry.getValue())
            {
                commentContainerMap.put(commentContainer.getObjectID(), commentContainer);
            }
            result.putMap(entry.getKey(), commentContainerMap);
        }
        return result;
    }

    /**
     * Handles edit, create and remove events. Any other event type falls through all branches and
     * is ignored.
     */
    public void modelChanged(final ModelEvent aEvent)
    {
        if (aEvent instanceof IdentifiableEditEvent)
        {
            final IdentifiableEditEvent editEvent = (IdentifiableEditEvent) aEvent;
            // Assumes the edited identifiable is a Comment; any other type throws
            // ClassCastException here.
            final Comment currComment = (Comment) editEvent.getIdentifiable();
            final CommentContainer currCommentCont = currComment.generateCommentContainer();
            CommentKeyForRed commentKey;
            if (currCommentCont.isComparative())
            {
                commentKey = new DifferenceCommentKeyForRed((ComparativeCommentContainer) currCommentCont);
            }
            else
            {
                commentKey = new MasterCommentKeyForRed(currCommentCont);
            }
            // The key is recomputed from the edited comment's fresh container and put under its
            // object ID, the same way getMapMapDataModel keys it.
            putElement(commentKey, currCommentCont.getObjectID(), currCommentCont, aEvent.getEventCallback());
        }
        else if (aEvent instanceof CommentCreateEvent)
        {
            final CommentCreateEvent createEvent = (CommentCreateEvent) aEvent;
            final Comment currComment = createEvent.getNewCreatedComment();
            final CommentContainer currCommentCont = currComment.generateCommentContainer();
            CommentKeyForRed commentKey;
            if (currCommentCont.isComparative())
            {
                commentKey = new DifferenceCommentKeyForRed((ComparativeCommentContainer) currCommentCont);
            }
            else
            {
                commentKey = new MasterCommentKeyForRed(currCommentCont);
            }
            putElement(commentKey, currCommentCont.getObjectID(), currCommentCont, aEvent.getEventCallback());
        }
        else if (aEvent instanceof CommentRemoveEvent)
        {
            final CommentRemoveEvent removeEvent = (CommentRemoveEvent) aEvent;
            final Comment removedComment = removeEvent.getRemovedComment();
            // For removal, the key is not derived from a container. A CommentKeyBuilder is built
            // from the removed comment and the dimensions the event reports as deleted, and that
            // same builder supplies the comment's object ID.
            final CommentKeyBuilder keyBuilder =
                removedComment.createCommentKeyBuilder(removeEvent.getDeletedDimensions());
            @SuppressWarnings("deprecation")
            final CommentKeyForRed key = keyBuilder.buildCommentKey();
            removeElement(key,
                keyBuilder.getCommentObjectId(),
                aEvent.getEventCallback());
        }
    }

    @Override
    public void destroy()
    {
        // The flag is reset before the superclass teardown, so the next getMapMapDataModel call
        // registers the notification key again.
        notificationKeyRegistered = false;
        super.destroy();
    }
}

/*
 * Declares a servlet contract for comments on values addressed by dimension oids. It supports
 * reading the commentable values for a list of dimension wrappers, creating one comment, searching
 * comments for a dimensions container, and applying a batch of updates and removals in one call.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteReading;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.DimensionOIDsWrapper;
import com.calnolio.summa.shared.container.DimensionsContainer;
import com.calnolio.summa.shared.container.ValuesToCommentContainer;
import com.calnolio.summa.shared.container.comment.CommentContainer;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Comment Servlet
 */
@Servlet( 400 )
public interface CommentServlet extends PackagedResponseServlet {

    /**
     * The whole list of DimensionOIDsWrapper entries goes in one call and comes back as a single
     * ValuesToCommentContainer, not one result per entry.
     */
    @Read @MethodKey( 676 )
    public ValuesToCommentContainer readValuesToComment( List<DimensionOIDsWrapper> aDimensionViewList ) throws ServerAccessException;

    /**
     * Returns nothing, so a caller that needs the stored comment back has to read it again, for
     * example through the search below.
     */
    @Create @MethodKey( 677 )
    public void createComment( CommentContainer aCommentContainer ) throws ServerAccessException;

    /**
     * Results come back as a Set, so CommentContainer entries that are equal to each other
     * collapse into one.
     */
    @ExecuteReading @MethodKey( 678 )
    public Set<CommentContainer> executeReadingCommentSearchFor( final DimensionsContainer aContainer ) throws ServerAccessException;

    /**
     * Both lists are marked non-null, so pass an empty list when there is nothing to update or
     * nothing to remove.
     */
    @Update @MethodKey( 2050 )
    public void updateAndRemoveByContainerLists( @NotNull final List<CommentContainer> aContainersForUpdate, @NotNull final List<CommentContainer> aContainersForRemove ) throws ServerAccessException;

}

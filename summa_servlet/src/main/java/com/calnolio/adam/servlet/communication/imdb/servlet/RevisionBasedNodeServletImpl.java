/*
 * Creates nodes of three families, video, training and RFC, each at three levels: a top node under
 * any tree Node, built from a category, a language and a name; a revision node under that top
 * node; and a translation node under a revision node. Every method looks up the parent and the
 * referenced category objects by OID, casts them to the expected classes, builds the new node and
 * attaches it with addChild. Revision and translation constructors also receive the parent itself,
 * while top-level constructors do not. All three families use the same category and language
 * classes. All lookups come before addChild, so a missing OID (rethrown as ServerAccessException)
 * or a wrong class (ClassCastException) leaves the tree unchanged.
 */
package com.calnolio.adam.servlet.communication.imdb.servlet;

import com.calnolio.adam.database.model.rfc.RFCCategorySimpleCategoryMember;
import com.calnolio.adam.database.model.rfc.RFCLanguageSimpleCategoryMember;
import com.calnolio.adam.database.model.rfc.RFCNode;
import com.calnolio.adam.database.model.rfc.RFCRevisionNode;
import com.calnolio.adam.database.model.rfc.RFCRevisionTranslationNode;
import com.calnolio.adam.database.model.training.TrainingNode;
import com.calnolio.adam.database.model.training.TrainingRevisionNode;
import com.calnolio.adam.database.model.training.TrainingTranslationNode;
import com.calnolio.adam.database.model.video.VideoNode;
import com.calnolio.adam.database.model.video.VideoRevisionNode;
import com.calnolio.adam.database.model.video.VideoTranslationNode;
import com.calnolio.adam.shared.communication.servlet.imdb.RevisionBasedNodeServlet;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

public class RevisionBasedNodeServletImpl extends AbstractIMDBServlet
    implements RevisionBasedNodeServlet
{
    /******************************************
     * VideoNode
     ******************************************/
    @Override
    public void createVideoNode (final long parentNodeOID,
                                 final long categoryOID,
                                 final long languageOID,
                                 final String name
                                ) throws ServerAccessException
    {
        try
        {
            // The parent may be any Node, not a specific class; the category and language lookups
            // follow, and nothing changes until addChild below.
            final Node parent = (Node) IdentifiableManager.current ()
                .getIdentifiable (parentNodeOID);
            final RFCCategorySimpleCategoryMember category = (RFCCategorySimpleCategoryMember) IdentifiableManager.current ()
                .getIdentifiable (categoryOID);
            final RFCLanguageSimpleCategoryMember language = (RFCLanguageSimpleCategoryMember) IdentifiableManager.current ()
                .getIdentifiable (languageOID);
            // The top-level node gets no parent in its constructor; it is linked into the tree
            // only by this addChild.
            parent.addChild (new VideoNode (category, language, name));
        }
        catch (final IdentifiableNotFoundException e)
        {
            // The same exception wraps a failure for any of the three OIDs, so its type alone does
            // not tell which lookup failed.
            throw new ServerAccessException (e);
        }
    }

    @Override
    public void createVideoRevisionNode (final long parentNodeOID,
                                         final long languageOID,
                                         final String name
                                        ) throws ServerAccessException
    {
        try
        {
            // A video revision must hang under a VideoNode; any other object throws
            // ClassCastException here. Only a language is looked up, with no category.
            final VideoNode parent = (VideoNode) IdentifiableManager.current ()
                .getIdentifiable (parentNodeOID);
            final RFCLanguageSimpleCategoryMember language = (RFCLanguageSimpleCategoryMember) IdentifiableManager.current ()
                .getIdentifiable (languageOID);
            // The same VideoNode is passed to the constructor and receives the child, so both
            // links refer to one object.
            parent.addChild (new VideoRevisionNode (parent, language, name));
        }
        catch (final IdentifiableNotFoundException e)
        {
            throw new ServerAccessException (e);
        }
    }

    @Override
    public void createVideoTranslationNode (final long parentNodeOID,
                                            final long languageOID,
                                            final String name
                                           ) throws ServerAccessException
    {
        try
        {
            // Translations attach to a revision node, not to the top VideoNode; passing the top
            // node's OID fails the cast.
            final VideoRevisionNode parent = (VideoRevisionNode) IdentifiableManager.current ()
                .getIdentifiable (parentNodeOID);
            final RFCLanguageSimpleCategoryMember language = (RFCLanguageSimpleCategoryMember) IdentifiableManager.current ()
                .getIdentifiable (languageOID);
            parent.addChild (new VideoTranslationNode (parent, language, name));
        }
        catch (final IdentifiableNotFoundException e)
        {
            // A not-found parent or language both end as this ServerAccessException.
            throw new ServerAccessException (e);
        }
    }

    /***************************************
     * TrainingNode
     ***************************************/
    @Override
    public void createTrainingNode (final long parentNodeOID,
                                    final long categoryOID,
                                    final long languageOID,
                                    final String name
                                   ) throws ServerAccessException
    {
        try
        {
            // Training creation mirrors video creation: any Node as parent, then a category and a
            // language.
            final Node parent = (Node) IdentifiableManager.current ()
                .getIdentifiable (parentNodeOID);
            final RFCCategorySimpleCategoryMember category = (RFCCategorySimpleCategoryMember) IdentifiableManager.current ()
                .getIdentifiable (categoryOID);
            final RFCLanguageSimpleCategoryMember language = (RFCLanguageSimpleCategoryMember) IdentifiableManager.current ()
                .getIdentifiable (languageOID);
            // As with videos, the top-level training node is linked only through addChild.
            parent.addChild (new TrainingNode (category, language, name));
        }
        catch (final IdentifiableNotFoundException e)
        {
            throw new ServerAccessException (e);
        }
    }

    @Override
    public void createTrainingRevisionNode (final long parentNodeOID,
                                            final long languageOID,
                                            final String name
                                           ) throws ServerAccessException
    {
        try
        {
            // The parent must be a TrainingNode; a VideoNode or RFCNode OID fails the cast even
            // though creation looks the same.
            final TrainingNode parent = (TrainingNode) IdentifiableManager.current ()
                .getIdentifiable (parentNodeOID);
            final RFCLanguageSimpleCategoryMember language = (RFCLanguageSimpleCategoryMember) IdentifiableManager.current ()
                .getIdentifiable (languageOID);
            // The TrainingNode is both constructor argument and receiver of the child.
            parent.addChild (new TrainingRevisionNode (parent, language, name));
        }
        catch (final IdentifiableNotFoundException e)
        {
            throw new ServerAccessException (e);
        }
    }

    @Override
    public void createTrainingTranslationNode (final long parentNodeOID,
                                               final long languageOID,
                                               final String name
                                              ) throws ServerAccessException
    {
        try
        {
            // Translation parents must be TrainingRevisionNode objects, one level below
            // TrainingNode.
            final TrainingRevisionNode parent = (TrainingRevisionNode) IdentifiableManager.current ()
                .getIdentifiable (parentNodeOID);
            final RFCLanguageSimpleCategoryMember language = (RFCLanguageSimpleCategoryMember) IdentifiableManager.current ()
                .getIdentifiable (languageOID);
            // The new translation node receives its revision parent and language before being
            // added.
            parent.addChild (new TrainingTranslationNode (parent, language, name));
        }
        catch (final IdentifiableNotFoundException e)
        {
            throw new ServerAccessException (e);
        }
    }

    /***************************************
     * RFCNode
     ***************************************/
    @Override
    public void createRFCNode (final long parentNodeOID,
                               final long categoryOID,
                               final long languageOID,
                               final String name
                              ) throws ServerAccessException
    {
        try
        {
            // RFC creation follows the same three-lookup pattern, with any Node as parent.
            final Node parent = (Node) IdentifiableManager.current ()
                .getIdentifiable (parentNodeOID);
            final RFCCategorySimpleCategoryMember category = (RFCCategorySimpleCategoryMember) IdentifiableManager.current ()
                .getIdentifiable (categoryOID);
            final RFCLanguageSimpleCategoryMember language = (RFCLanguageSimpleCategoryMember) IdentifiableManager.current ()
                .getIdentifiable (languageOID);
            // Top-level RFCNode, built from category, language and name and linked only by
            // addChild.
            parent.addChild (new RFCNode (category, language, name));
        }
        catch (final IdentifiableNotFoundException e)
        {
            throw new ServerAccessException (e);
        }
    }

    @Override
    public void createRFCRevisionNode (final long parentNodeOID,
                                       final long languageOID,
                                       final String name
                                      ) throws ServerAccessException
    {
        try
        {
            // RFC revisions require an RFCNode parent; the cast rejects other node types.
            final RFCNode parent = (RFCNode) IdentifiableManager.current ()
                .getIdentifiable (parentNodeOID);
            final RFCLanguageSimpleCategoryMember language = (RFCLanguageSimpleCategoryMember) IdentifiableManager.current ()
                .getIdentifiable (languageOID);
            // The RFCNode is passed into the revision's constructor and also receives it as a
            // child.
            parent.addChild (new RFCRevisionNode (parent, language, name));
        }
        catch (final IdentifiableNotFoundException e)
        {
            throw new ServerAccessException (e);
        }
    }

    @Override
    public void createRFCRevisionTranslationNode (final long parentNodeOID,
                                                  final long languageOID,
                                                  final String name
                                                 ) throws ServerAccessException
    {
        try
        {
            // RFC translations hang under an RFCRevisionNode, mirroring the video and training
            // hierarchies.
            final RFCRevisionNode parent = (RFCRevisionNode) IdentifiableManager.current ()
                .getIdentifiable (parentNodeOID);
            final RFCLanguageSimpleCategoryMember language = (RFCLanguageSimpleCategoryMember) IdentifiableManager.current ()
                .getIdentifiable (languageOID);
            // The revision parent is passed both to the constructor and as receiver of the child.
            parent.addChild (new RFCRevisionTranslationNode (parent, language, name));
        }
        catch (final IdentifiableNotFoundException e)
        {
            // As in every method here, a missing parent or language OID becomes
            // ServerAccessException with the lookup failure as cause.
            throw new ServerAccessException (e);
        }
    }
}

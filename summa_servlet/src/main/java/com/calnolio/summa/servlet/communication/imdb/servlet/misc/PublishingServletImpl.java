/*
 * Server endpoints for the publishing tree: listing libraries and books, reading books and topics
 * as media documents, checking whether nodes can be referenced, and creating or updating image
 * nodes. Each call looks objects up by numeric OID through IdentifiableManager and wraps
 * IdentifiableNotFoundException in ServerAccessException, so a missing object reaches the client
 * in that form. Lists come from SummaIndexManager class indexes. Embedded libraries are returned
 * as full subtrees, which buildTreeDataNode builds recursively.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.embedded.MediaDocumentImagePart;
import com.calnolio.lisa.doc.html.Chapter;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.sarah.database.model.tree.FileNode2;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TextDocumentNode;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.publishing.BookNode;
import com.calnolio.summa.database.model.publishing.ImageNode;
import com.calnolio.summa.database.model.publishing.LibraryNode;
import com.calnolio.summa.database.model.publishing.OnlineDocumentationNode;
import com.calnolio.summa.database.model.publishing.PublishingMediaDocumentProvider;
import com.calnolio.summa.database.model.publishing.PublishingNode;
import com.calnolio.summa.database.model.publishing.TopicNode;
import com.calnolio.summa.shared.communication.servlet.imdb.PublishingServlet;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.user.shared.misc.ImageContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PublishingServletImpl extends AbstractIMDBServlet implements PublishingServlet {

    /**
     * Walks the whole LibraryNode class index and returns one view per node in iterator order; an
     * empty index gives an empty list.
     */
    @NotNull
    @Override
    public List<IdentifiableView> readAllLibraries() {
        List<IdentifiableView> all = new ArrayList<>();

        Iterator<LibraryNode> iterator = SummaIndexManager.current().getLibraryNodeClassIndex().getAllElements();
        while (iterator.hasNext()) {
            LibraryNode node = iterator.next();
            all.add(node.createIdentifiableView());
        }

        return all;
    }

    @NotNull
    @Override
    public MediaDocument readTopicMediaDocument(long libraryOID) throws ServerAccessException {
        try {
            return IdentifiableManager.current().<TopicNode>getIdentifiable(libraryOID)
                                      .getMediaDocumentLoadCompletely();
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public boolean executeReadingCheckForCycleReference(long publishingNodeOID, long nodeOID) throws ServerAccessException {
        try {
            return IdentifiableManager.current().<TopicNode>getIdentifiable(publishingNodeOID)
                                           .checkForCycleReference(nodeOID);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @NotNull
    @Override
    public List<IdentifiableView> readAllBooks() {
        List<IdentifiableView> all = new ArrayList<>();

        Iterator<BookNode> iterator = SummaIndexManager.current().getBookNodeClassIndex().getAllElements();
        while (iterator.hasNext()) {
            BookNode node = iterator.next();
            all.add(node.createIdentifiableView());
        }

        return all;
    }

    @NotNull
    @Override
    public List<TreeDataNode> readEmbeddedLibraries(long bookOID) throws ServerAccessException {
        try {
            BookNode bookNode = IdentifiableManager.current().getIdentifiable(bookOID);

            List<TreeDataNode> topics = new ArrayList<>();
            List<LibraryNode> libraries = (List<LibraryNode>) (List) bookNode.getEmbeddedLibraries();
            for (LibraryNode lib : libraries) {
                topics.add(buildTreeDataNode(lib));
            }

            return topics;
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    /**
     * With viewInPresentGui set, the node counts as reachable when its parent publishing node is
     * the given parent, or when the parent is a book whose embedded libraries contain that
     * publishing node; any other case gives false. Without it, both nodes only need to lie in the
     * same tree: nodes that both have tree OID 7 give true.
     */
    @Override
    public boolean readIsReferenceReachable(long parentPublishingNodeOID,
                                            long nodeOID,
                                            boolean viewInPresentGui) throws ServerAccessException {
        try {
            PublishingNode parent = IdentifiableManager.current().getIdentifiable(parentPublishingNodeOID);
            Node node = IdentifiableManager.current().getIdentifiable(nodeOID);

            if (viewInPresentGui) {
                PublishingNode parentNode = PublishingNode.getParentPublishingNode(node);
                if (Util.equals(parent, parentNode)) {
                    return true;
                } else if (parent instanceof BookNode) {
                    BookNode book = (BookNode) parent;
                    return book.getEmbeddedLibraries().contains(parentNode);
                }

                return false;
            } else {
                // A not-found error from getTreeOID is rethrown unchanged and then caught by the
                // outer handler, so it also becomes a ServerAccessException.
                try {
                    return parent.getTreeOID() == node.getTreeOID();
                } catch (IdentifiableNotFoundException e) {
                    throw unwrapNotFoundException(e);
                }
            }
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @NotNull
    @Override
    public MediaDocument readPublishingBook(long bookOID, @NotNull String uiLocaleString) throws ServerAccessException {
        try {
            Chapter endNode = IdentifiableManager.current().getIdentifiable(bookOID);
            UILocale uiLocale = UILocale.getUILocale(uiLocaleString);

            PublishingMediaDocumentProvider documentProvider =
                    new PublishingMediaDocumentProvider(endNode, uiLocale,
                                                        node -> !(node instanceof FileNode2) &&
                                                                !(node instanceof TextDocumentNode));
            return documentProvider.getMediaDocument();
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public boolean readIsShowImageCaption(long parentPublishingNodeOID) throws ServerAccessException {
        try {
            HierarchyElement parent = IdentifiableManager.current().getIdentifiable(parentPublishingNodeOID);
            PublishingNode parentNode = PublishingNode.getParentPublishingNode(parent);
            return parentNode.isShowImageCaption();
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public void updateImageNode(long imageNodeOID,
                                @Nullable ImageContainer container,
                                @NotNull Collection<MediaDocumentImagePart> parts) throws ServerAccessException {
        try {
            ImageNode node = IdentifiableManager.current().getIdentifiable(imageNodeOID);
            node.updateImage(container, parts);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public void createImageNode(long parentOID,
                                @Nullable ImageContainer container,
                                @NotNull Iterable<MediaDocumentImagePart> parts,
                                Name name) throws ServerAccessException {
        try {
            Node parent = IdentifiableManager.current().getIdentifiable(parentOID);
            ImageNode node = new ImageNode(container, parts);
            parent.addChild(node);
            node.setName((NameData) name);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public String readHelpFile(long folderBookNodeOID) throws ServerAccessException {
        try {
            OnlineDocumentationNode onlineDocumentationNode =
                    IdentifiableManager.current().getIdentifiable(folderBookNodeOID);
            return onlineDocumentationNode.createHelpFile();
        } catch (IOException | IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public List<DOMParameter> readEmbeddedParameterList(long bookNodeOID,
                                                        long datapool) throws ServerAccessException {
        try {
            BookNode bookNode = IdentifiableManager.current().getIdentifiable(bookNodeOID);
            return bookNode.getEmbeddedParameterList(datapool);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    /**
     * Copies the subtree depth-first, visiting children by index from 0 to getChildCount() - 1, so
     * child order in the result matches the model.
     */
    private TreeDataNode buildTreeDataNode(Node node) {
        TreeDataNode dataNode = node.createTreeDataNode();
        for (int i = 0; i < node.getChildCount(); i++) {
            dataNode.addChild(buildTreeDataNode(node.getChild(i)));
        }

        return dataNode;
    }

    /**
     * Returns the given exception unchanged so it can be rethrown to the enclosing handler.
     */
    private static IdentifiableNotFoundException unwrapNotFoundException(IdentifiableNotFoundException e) {
        return e;
    }
}

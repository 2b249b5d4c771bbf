package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.embedded.MediaDocumentImagePart;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteReading;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.user.shared.misc.ImageContainer;

import java.util.Collection;
import java.util.List;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Servlet for all functionality related to publishing.
 */
@Servlet(801)
public interface PublishingServlet extends PackagedResponseServlet {

    /**
     * Returns the library elements of all libraries.
     *
     * @return a list of libraries
     * @throws ServerAccessException
     */
    @Read
    @MethodKey(802)
    @NotNull
    List<IdentifiableView> readAllLibraries() throws ServerAccessException;

    /**
     * Returns the content of a topic as html and its xml representation.
     *
     * @param topicOid
     * @return
     * @throws ServerAccessException
     */
    @Read
    @MethodKey(803)
    @NotNull
    MediaDocument readTopicMediaDocument(long topicOid) throws ServerAccessException;

    /**
     * Returns true if the topic elements with the given OIDs would build a cycle.
     *
     * @param referencedElementOid OID being referenced as embedded element
     * @param topicOid             OID of topic to create the new element.
     * @return true if elements build cycle, false otherwise.
     * @throws ServerAccessException
     */
    @ExecuteReading
    @MethodKey(804)
    boolean executeReadingCheckForCycleReference(long referencedElementOid, long topicOid) throws ServerAccessException;

    /**
     * Returns the content of publish books
     *
     * @return
     * @throws ServerAccessException
     */
    @Read
    @MethodKey(805)
    @NotNull
    List<IdentifiableView> readAllBooks() throws ServerAccessException;

    /**
     * Returns a list of Identifiable views including the newly added library
     *
     * @param oid OID of the library
     * @return Returns a list of Identifiable views
     * @throws ServerAccessException
     */
    @Read
    @MethodKey(806)
    @NotNull
    List<TreeDataNode> readEmbeddedLibraries(long oid) throws ServerAccessException;

    /**
     * Returns whether two topics are reachable from one another
     *
     * @param fromOid        OID of the source node;
     * @param toOid          OID of the target node;
     * @param fromParent     TRUE if the reference should go from a child to its
     *                       parent, FALSE if the reference should go from topic to its children.
     * @return Returns whether two topics are reachable from one another
     * @throws ServerAccessException
     */
    @Read
    @MethodKey(807)
    boolean readIsReferenceReachable(long fromOid, long toOid, boolean fromParent) throws ServerAccessException;

    /**
     * Reads a online library book.
     * @param libraryOid oid of the library
     * @param libraryLocale language to be exported
     * @return the node, wrapped in a MediaDocument.
     * @throws ServerAccessException
     */
    @Read
    @MethodKey(808)
    @NotNull
    MediaDocument readPublishingBook(long libraryOid, @NotNull String libraryLocale) throws ServerAccessException;

    /**
     * Reads whether the image should be shown with caption or not
     * @param oid
     * @return
     * @throws ServerAccessException
     */
    @Read
    @MethodKey(809)
    boolean readIsShowImageCaption(long oid) throws ServerAccessException;

    /**
     * Updates the specified image node with the given image container.
     *
     * @param imageNodeOid      The image node to be updated.
     * @param imageContainer    The new image that should be added to the image node
     * @param allImageVersions  The previous versions of the image that should be maintained after update
     * @throws ServerAccessException
     */
    @Update
    @MethodKey(1759)
    void updateImageNode(
        final long imageNodeOid,
        @Nullable final ImageContainer imageContainer,
        @NotNull final Collection<MediaDocumentImagePart> allImageVersions) throws ServerAccessException;

    /**
     * Creates an image node beneath parentNodeOid (or double linked book) with the given image container. If a book is created via this method,
     * the image container might be null.
     *
     * @param parentNodeOid     the parent node to which the image is linked to.
     * @param imageContainer    the created image details
     * @param allImageVersions  the previous versions of the image after the image is updated.
     * @param name
     * @throws ServerAccessException
     */
    @Create
    @MethodKey(1779)
    void createImageNode(
        long parentNodeOid,
        @Nullable final ImageContainer imageContainer,
        @NotNull final Iterable<MediaDocumentImagePart> allImageVersions,
        final Name name) throws ServerAccessException;

    /**
     * Read help file
     * @param oid oid of the preference
     * @return help file xml
     * @throws ServerAccessException
     */
    @Read
    @MethodKey(1859)
    String readHelpFile(long oid) throws ServerAccessException;

    /**
     * Reads and returns the list of embedded parameters for a given topic oid.
     * Any data type should be delivered as string representation.
     * @param topicOid the topic oid
     * @param transientTopicOid the current transient topic oid
     * @return list of parameter
     * @throws ServerAccessException
     */
    @Read
    @MethodKey(1871)
    List<DOMParameter> readEmbeddedParameterList(long topicOid, long transientTopicOid) throws ServerAccessException;
}

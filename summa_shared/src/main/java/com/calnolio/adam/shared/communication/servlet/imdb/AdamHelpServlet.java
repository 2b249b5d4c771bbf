/*
 * Declares a remote contract for help documents, tagged @Servlet(661) and built on
 * PackagedResponseServlet. Each method is classified by @Create, @Read, @Update or @Delete and
 * addressed by its own @MethodKey, and no two methods here share a key. Every method takes a long
 * ID as its first argument, and every method can fail with ServerAccessException.
 */
package com.calnolio.adam.shared.communication.servlet.imdb;

import com.calnolio.adam.shared.HelpLanguageContainer;
import com.calnolio.adam.shared.PdfTemplateConfigContainer;
import com.calnolio.adam.shared.idcheck.HelpIDTopicObject;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.Delete;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.Map;
import java.util.Set;

import ln.base_data.text.Name;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Servlet(661)
public interface AdamHelpServlet extends PackagedResponseServlet {

    /**
     * The scanned nodes arrive as a non-null array of views alongside the start node ID. The call
     * returns nothing, so callers learn of failure through ServerAccessException.
     */
    @Create @MethodKey(54)
    void createCopyWithLinkCorrection(long scannedStartNodeID, @NotNull IdentifiableView[] scannedNodes) throws ServerAccessException;

    @Read @MethodKey(55)
    @NotNull
    SimpleTableReport readIllegalLinksReport(long scannedStartNodeID, boolean includeFinishedHelpNodes) throws ServerAccessException;

    /**
     * Key 5648 lies outside the 54 to 63 run used by the neighbouring methods. This method takes
     * only the start node and no filter flag.
     */
    @Read @MethodKey(5648)
    @NotNull
    SimpleTableReport readAllLinksReport(long scannedStartNodeID) throws ServerAccessException;

    /**
     * Besides the start node, the caller sends its full string-keyed help-ID map and a language
     * count with the request.
     */
    @Read @MethodKey(56)
    @NotNull
    SimpleTableReport readHelpIDReport(long scannedStartNodeID, @NotNull Map<String, HelpIDTopicObject> allHelpIDs, int languageCount) throws ServerAccessException;

    @Read @MethodKey(57)
    @NotNull
    MediaDocument readAllHelpTopicNodesInProgressBelowNodeMediaDocument(long startTopicNodeId) throws ServerAccessException;

    @Read @MethodKey(58)
    @NotNull
    MediaDocument readAllToDosBelowNodeMediaDocument(long startTopicNodeId, boolean withSolved, boolean sorted, @Nullable String customerNo) throws ServerAccessException;

    @Delete @MethodKey(59)
    void deleteToDosBelowNode(long startNodeId, @NotNull String filterCriteria) throws ServerAccessException;

    /**
     * The date must be non-null and is typed as the ln.base_data point Date.
     */
    @Read @MethodKey(60)
    @NotNull
    MediaDocument readAllHelpTopicNodesChangedFromDateBelowNodeMediaDocument(long startTopicNodeId, @NotNull Date date) throws ServerAccessException;

    /**
     * Unlike most reference parameters here, langKey has no nullability annotation. Each of the
     * four booleans toggles the kind of content named by that parameter.
     */
    @Read @MethodKey(61)
    @NotNull
    SimpleTableReport readMissingTranslationsReport(long startTopicNodeId, String langKey, boolean withProjects, boolean withTopics, boolean withDocuments, boolean withObjects) throws ServerAccessException;

    /**
     * The state is sent as a raw byte, so the signature does not limit which values may be passed.
     */
    @Update @MethodKey(62)
    void updateState(long documentId, byte consultantState) throws ServerAccessException;

    @Read @MethodKey(63)
    @NotNull
    String readTranslatedName(long nodeId, String langKey) throws ServerAccessException;

    /**
     * Removals travel as a set of integer IDs, and translations travel as a string-keyed map of
     * Object values. Both must be non-null.
     */
    @Update @MethodKey(1543)
    void updateHelpTopicNode(long topicNodeId, @NotNull Set<Integer> registeredIDsToRemove, @NotNull Map<String, Object> translatedValues) throws ServerAccessException;

    /**
     * This method and the next both address one object by document ID plus int object ID. This one
     * sends a MediaDocumentObject for one language key, and the next sets a TranslationState.
     */
    @Update @MethodKey(1544)
    void updateMediaDocumentObject(long mediaDocumentId, int objectId, String langKey, MediaDocumentObject object) throws ServerAccessException;

    @Update @MethodKey(1545)
    void updateObjectTranslationState(long mediaDocumentId, int objectId, HelpLanguageContainer.TranslationState state) throws ServerAccessException;

    /**
     * The three creators below differ in key and in the starting ID. The first two take a root
     * node ID, while the topic-root creator takes a system root ID.
     */
    @Create
    @MethodKey(1761)
    void createHelpProjectNode(long rootNodeID, Name name) throws ServerAccessException;

    @Create
    @MethodKey(1788)
    void createHelpTopicNode(long rootNodeID, Name name) throws ServerAccessException;

    @Create
    @MethodKey(1789)
    void createHelpTopicRootNode(long systemRootID, Name name) throws ServerAccessException;
    
    @Read @MethodKey(1845)
    boolean readIsSecondaryLanguageEnabled(long nodeId) throws ServerAccessException;

    /**
     * The returned container has no nullability annotation, so the signature does not promise a
     * non-null result.
     */
    @Read @MethodKey(5592)
    PdfTemplateConfigContainer readPdfTemplateConfig(long templateID) throws ServerAccessException;

    /**
     * Key 5451 is lower than the 5592 declared above it, so keys in this interface follow no
     * declaration order.
     */
    @Read @MethodKey(5451)
    String readDownloadKey(long sourceCodeId) throws ServerAccessException;
}

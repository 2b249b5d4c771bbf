/*
 * Defines the tree node for a video, which keeps the video's content in child revision nodes.
 * Target group, duration and release are read from whichever revision is current. The node also
 * sets the video-specific parts of the numbered-element machinery: its URI, panel and facet
 * labels, print document, the child node types it accepts, and entry in the video class index.
 */
package com.calnolio.adam.database.model.video;

import com.calnolio.adam.database.model.develop.SimpleCategoryMember;
import com.calnolio.adam.database.model.numberedelement.AbstractNumberedElementRootNode;
import com.calnolio.adam.database.model.numberedelement.NumberedElementUtil;
import com.calnolio.adam.database.model.rfc.RFCCategorySimpleCategoryMember;
import com.calnolio.adam.database.model.rfc.RFCLanguageSimpleCategoryMember;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.numberedelement.NumberedElementType;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;

import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.time.period.Time;
import ln.imdb.search.LNField;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * The VideoNode class represents a Video and splits it in revisions.
 * The target group, the release and the duration of the video
 * are taken from the current VideoRevisionNode.
 *
 */
public class VideoNode extends AbstractNumberedElementRootNode<RFCCategorySimpleCategoryMember> implements Video, DefaultObjectGraphMember {

    public static String NUMBER_KEY = "Video";

    /**
     * A new video always starts with exactly one revision built from the given category, language
     * and title.
     */
    public VideoNode(RFCCategorySimpleCategoryMember category, RFCLanguageSimpleCategoryMember language, String title) {
        super("Video");
        addChild(new VideoRevisionNode(this, category, language, title));
        // Runs after addChild, so the new revision already exists when the base class handles the
        // change.
        revisionChanged();
    }

    /**
     * Rebuilds a node from an XML element; unlike the other constructor it adds no revision
     * itself.
     */
    public VideoNode(LNElement element) {
        super(element);
    }

    @NotNull
    @Override
    public NodeID getNodeID() {
        return NodeIDs.VIDEO_NODE;
    }

    @Override
    public VideoRevisionNode getCurrentRevision() {
        // The cast relies on every current revision of a video being a VideoRevisionNode.
        return (VideoRevisionNode) super.getCurrentRevision();
    }

    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        // Extends the base map in place, adding the video type's display text under "key_type".
        final Map<String, Object> panelData = super.getPanelData();
        panelData.put("key_type", NumberedElementType.VIDEO.getDisplayText());
        return panelData;
    }

    @Override
    public List<String> getTargetGroup() {
        return getCurrentRevision().getTargetGroup();
    }

    @Override
    public Time getDuration() {
        return getCurrentRevision().getDuration();
    }

    @Override
    public SimpleCategoryMember getRelease() {
        return getCurrentRevision().getRelease();
    }

    @NotNull
    @Override
    public UIText getDisplayTextOfType() {
        return NumberedElementType.VIDEO.getDisplayText();
    }

    @NotNull
    @Override
    public String getElementURI() {
        // Built from the root element number, for example number 42 gives "ln:video/42".
        return "ln:video/" + getRootElementNumber();
    }

    @Override
    @NotNull
    public MediaDocument getMediaDocumentForPrint() throws NavigationException {
        // The print document uses the language tag of the current revision's language.
        return NumberedElementUtil.getMediaDocumentForPrint(this, getCurrentRevision().getLanguage().getLanguageTag());
    }

    @NotNull
    @Override
    public Data getFacetType() {
        return UIText.DE("Video");
    }

    @NotNull
    @Override
    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create("com.calnolio.adam.client.sections.rfc.RFCNodeDPSection");
    }

    @NotNull
    @Override
    protected AddableChildrenConfig getAddableChildrenConfig() {
        // Only video revisions, video folders, text documents and files may be added beneath a
        // video.
        return AddableChildrenConfig.of(NodeIDs.VIDEO_REVISION_NODE, NodeIDs.VIDEO_NODE_FOLDER,
                com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
                com.calnolio.sarah.shared.workspace.NodeIDs.FILE);
    }

    @Override
    protected void configureNode(@NotNull CopyContext copyContext, @NotNull Node newNode) {
    }

    @Override
    protected String getAdditionalUserActionListControllerJavaClassName() {
        return "com.calnolio.adam.client.tree.RFCAdditionalUserActionListController";
    }

    @NotNull
    @Override
    protected HierarchyElement newInstance(@NotNull CopyContext copyContext) {
        // A copy is a fresh video with the same category, the current revision's language and the
        // title, so it starts with one new revision and not the full revision history.
        return new VideoNode(getCategory(), getCurrentRevision().getLanguage(), getTitle());
    }

    @Override
    protected void addToIndex() {
        // The base class indexes first, then the node is registered in the video class index.
        super.addToIndex();
        SummaIndexManager.current().getVideoClassIndex().getOrAdd(this);
    }

    @Override
    protected void removeFromIndex() {
        // Mirrors addToIndex: base removal first, then removal from the video class index.
        super.removeFromIndex();
        SummaIndexManager.current().getVideoClassIndex().remove(this);
    }

    @Override
    protected void doFillIndexable(@NotNull List<LNField> fields) {
        // Index fields are filled by the shared numbered-element helper, with no video-specific
        // fields added here.
        NumberedElementUtil.doFillIndexable(this, fields);
    }
}

/*
 * Models one revision of a training, owned by a TrainingNode root, which can hold translations,
 * chapters, training folders, text documents and files. A revision whose number is 0 at
 * construction fills its content from a language-specific text template; other revisions get no
 * template content in this class. Categories read back from XML are resolved, or added, by name in
 * the training category list. Display, print and indexing work as on the root, but are labelled as
 * a revision and use the revision's own language.
 */
package com.calnolio.adam.database.model.training;

import com.calnolio.adam.database.model.numberedelement.AbstractRevisionNode;
import com.calnolio.adam.database.model.numberedelement.NumberedElement;
import com.calnolio.adam.database.model.numberedelement.NumberedElementUtil;
import com.calnolio.adam.database.model.rfc.RFCCategorySimpleCategoryMember;
import com.calnolio.adam.database.model.rfc.RFCLanguageSimpleCategoryMember;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.adam.shared.numberedelement.NumberedElementType;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;

import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.search.LNField;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class TrainingRevisionNode extends AbstractRevisionNode<RFCCategorySimpleCategoryMember> implements Training, DefaultObjectGraphMember {

    /**
     * The same text template ids as TrainingNode's TEXT_TEMPLATE_* values, chosen in
     * applyLanguageContent.
     */
    private static long TEXT_TEMPLATE_DEFAULT = 146476028;
    private static long TEXT_TEMPLATE_EN_US = 146476029;
    private static long TEXT_TEMPLATE_FR = 146476030;
    private static int unused = 0;

    /**
     * Takes the category from the root's current revision, so the root must already have a current
     * revision.
     */
    public TrainingRevisionNode(TrainingNode numberedElementRoot, RFCLanguageSimpleCategoryMember language, String title) {
        this(numberedElementRoot, numberedElementRoot.getCurrentRevision().getCategory(), language, title);
    }
    /**
     * getRevisionNumber is read after the base constructor has run; only revision 0 gets template
     * content, and that step needs a non-null language.
     */
    public TrainingRevisionNode(TrainingNode numberedElementRoot, RFCCategorySimpleCategoryMember category, RFCLanguageSimpleCategoryMember language, String title) {
        super(numberedElementRoot, category, language, title);
        if (getRevisionNumber() == 0) {
            applyLanguageContent();
        }
    }

    /**
     * Rebuilds a stored revision from XML without applying template content.
     */
    public TrainingRevisionNode(LNElement element) {
        super(element);
    }

    @Override
    public NodeID getNodeID() {
        return NodeIDs.TRAINING_REVISION_NODE;
    }

    @NotNull
    public Map<String, Object> getPanelData() {
        // Adds the revision type label under "key_type" and TRAINING_CATEGORY under
        // "rfcCategoryCategory" on top of the base data.
        Map<String, Object> data = super.getPanelData();
        data.put("key_type", NumberedElementType.REVISION.getDisplayText());

        data.put("rfcCategoryCategory", SimpleCategories.TRAINING_CATEGORY);

        return data;
    }

    @NotNull
    @Override
    public Data getFacetType() {
        // Facet label "Training-Revision", unlike the root and translations, which both use
        // "Training".
        return (Data) UIText.DE("Training-Revision");
    }

    @NotNull
    public UIText getDisplayTextOfType() {
        return NumberedElementType.REVISION.getDisplayText();
    }

    @Override
    public MediaDocument getMediaDocumentForPrint() throws NavigationException {
        // Prints in this revision's own language tag, not the language of the root's current
        // revision.
        return NumberedElementUtil.getMediaDocumentForPrint(this, getLanguage().getLanguageTag());
    }

    @Override
    public TrainingNode getNumberedElementRoot() {
        // The cast expects the root to be a TrainingNode, which both creating constructors
        // require.
        return (TrainingNode) super.getNumberedElementRoot();
    }

    @Override
    protected RFCCategorySimpleCategoryMember getCategoryFromXML(LNElement xml, String key) {
        // Reads the category name stored under key and resolves it within TRAINING_CATEGORY,
        // adding a new member when none of that name exists.
        return (RFCCategorySimpleCategoryMember) SummaRoot.current().getSimpleCategoryModel().getOrAddCategoryMemberByName(SimpleCategories.TRAINING_CATEGORY, XMLUtil.getString(xml, key));
    }

    @Override
    protected void doFillIndexable(List<LNField> fields) {
        NumberedElementUtil.doFillIndexable(this, fields);
    }

    @Override
    protected AddableChildrenConfig getAddableChildrenConfig() {
        // Unlike the root, a revision also accepts translations and revision chapters as children.
        return AddableChildrenConfig.of(
                NodeIDs.TRAINING_REVISION_TRANSLATION_NODE
                ,NodeIDs.REVISION_CHAPTER
                ,NodeIDs.TRAINING_NODE_FOLDER
                ,com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT
                ,com.calnolio.sarah.shared.workspace.NodeIDs.FILE
        );
    }

    @Override
    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create("com.calnolio.adam.client.sections.rfc.RFCRevisionNodeDPSection");
    }

    @Override
    protected TrainingRevisionNode newInstance(CopyContext copyContext) {
        // Copies into a new revision under the same root with this revision's category, language
        // and title; template content is applied again only if the new revision's number is 0.
        return new TrainingRevisionNode(getNumberedElementRoot(), getCategory(), getLanguage(), getTitle());
    }

    @Override
    protected String getAdditionalUserActionListControllerJavaClassName() {
        return "com.calnolio.adam.client.tree.RFCAdditionalUserActionListController";
    }

    @Override
    protected void addToIndex() {
        super.addToIndex();
        // Registers with the base indexes, then in the training class index; removeFromIndex
        // undoes both in the same order.
        SummaIndexManager.current().getTrainingClassIndex().getOrAdd(this);
    }

    @Override
    protected void removeFromIndex() {
        super.removeFromIndex();
        SummaIndexManager.current().getTrainingClassIndex().remove(this);
    }

    private void applyLanguageContent() {
        long tid;
        // Reads the language tag directly, so the language must be non-null; e.g. "fr" picks
        // TEXT_TEMPLATE_FR, while "de" falls to the default.
        switch (getLanguage().getLanguageTag()) {
            case "en-US":
                tid = TEXT_TEMPLATE_EN_US;
                break;
            case "fr":
                tid = TEXT_TEMPLATE_FR;
                break;
            default:
                tid = TEXT_TEMPLATE_DEFAULT;
                break;
        }

        // Replaces the revision content with the expanded template.
        setContent(NumberedElement.expandTextTemplate(tid));
    }

    /**
     * Restore paths for the persistence log and snapshots; like the XML path, they apply no
     * template content.
     */
    public TrainingRevisionNode(LogConstructorElement element) {
        super(element);
    }

    public TrainingRevisionNode(InstanceConstructorElement element) {
        super(element);
    }

}

/*
 * Models the root of one numbered training in the persistent tree, the node that owns its
 * revisions. Creating one by hand builds a first TrainingRevisionNode, fills it with a
 * language-specific text template, adds two localized default chapters from their own templates,
 * and only then attaches the revision as a child. The three template lookups and the chapter-name
 * localization share one rule: the language tags "en-US" and "fr" get their own variant, and any
 * other tag or a null language falls back to the default, German one. Index registration, print
 * output, panel data and copying all go through the current revision and the shared
 * numbered-element helpers.
 */
package com.calnolio.adam.database.model.training;

import com.calnolio.adam.database.model.numberedelement.AbstractNumberedElementRootNode;
import com.calnolio.adam.database.model.numberedelement.NumberedElement;
import com.calnolio.adam.database.model.numberedelement.NumberedElementUtil;
import com.calnolio.adam.database.model.numberedelement.RevisionChapterNode;
import com.calnolio.adam.database.model.rfc.RFCCategorySimpleCategoryMember;
import com.calnolio.adam.database.model.rfc.RFCLanguageSimpleCategoryMember;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.numberedelement.NumberedElementType;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;

import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.search.LNField;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class TrainingNode extends AbstractNumberedElementRootNode<RFCCategorySimpleCategoryMember> implements Training, DefaultObjectGraphMember{

    /**
     * Template ids for the root's text content, expanded through
     * NumberedElement.expandTextTemplate; the default is used for any language other than en-US
     * and fr.
     */
    private static long TEXT_TEMPLATE_EN_US = 146476029;
    private static long TEXT_TEMPLATE_FR = 146476030;

    private static long TEXT_TEMPLATE_DEFAULT = 146476028;
    /**
     * Template ids for the two default chapters, picked by getChapterOneTemplateId and
     * getChapterTwoTemplateId with the same en-US, fr, default split.
     */
    private static long CHAPTER_ONE_TEMPLATE_EN_US = 148545919;
    private static long CHAPTER_ONE_TEMPLATE_FR = 148545920;
    private static long CHAPTER_ONE_TEMPLATE_DEFAULT = 148545917;
    private static long CHAPTER_TWO_TEMPLATE_EN_US = 148545921;
    private static long CHAPTER_TWO_TEMPLATE_FR = 148545922;
    private static long CHAPTER_TWO_TEMPLATE_DEFAULT = 148545918;

    private static int unused = 0;
    /**
     * Numbering key handed to the base constructor when a new root is created.
     */
    public static String NUMBER_KEY = "Training";
    /**
     * German source names of the two default chapters; localizeName formats them in the revision's
     * locale before they are set on the chapters.
     */
    private static UIName GUIDE_CHAPTER_NAME = UIName.DE("Trainingsleitfaden");
    private static UIName MATERIALS_CHAPTER_NAME = UIName.DE("Unterlagen");

    /**
     * The initial revision is built against this node before any chapter exists, the chapters are
     * added to that revision, and the finished revision is attached as a child last.
     */
    public TrainingNode(RFCCategorySimpleCategoryMember category, RFCLanguageSimpleCategoryMember language, String title) {
        super(NUMBER_KEY);

        TrainingRevisionNode initialRevision = new TrainingRevisionNode(this, category, language, title);
        // Sets the revision content from the template for its language; a null language gets the
        // default template here.
        initialRevision.setContent(NumberedElement.expandTextTemplate(getContentTemplateId(language)));

        // add default chapters
        RevisionChapterNode chapter1 = new RevisionChapterNode();
        // The chapter name is formatted in the language's locale, e.g. "fr" yields the French
        // rendering of the German name, and "de" or null keeps German.
        chapter1.setName((NameData) localizeName(GUIDE_CHAPTER_NAME, language));
        chapter1.setMediaDocument(NumberedElement.expandTextTemplate(getChapterOneTemplateId(language)));
        initialRevision.addChild(chapter1);

        RevisionChapterNode chapter2 = new RevisionChapterNode();
        chapter2.setName((NameData) localizeName(MATERIALS_CHAPTER_NAME, language));
        chapter2.setMediaDocument(NumberedElement.expandTextTemplate(getChapterTwoTemplateId(language)));
        initialRevision.addChild(chapter2);

        addChild(initialRevision);
    }

    /**
     * Rebuilds a stored node from XML; no revision or chapters are created on this path.
     */
    public TrainingNode(LNElement element) {
        super(element);
    }

    @Override
    public NodeID getNodeID() {
        return NodeIDs.TRAINING_NODE;
    }

    /**
     * The cast expects the current revision to be a TrainingRevisionNode, which is the type the
     * creating constructor adds.
     */
    public TrainingRevisionNode getCurrentRevision() {
        return (TrainingRevisionNode) super.getCurrentRevision();
    }

    @NotNull
    public Map<String, Object> getPanelData() {
        // Adds the training type label under "key_type" to the base panel data, replacing any
        // value the base put under that key.
        Map<String, Object> data = super.getPanelData();
        data.put("key_type", NumberedElementType.TRAINING.getDisplayText());
        return data;
    }

    public UIText getDisplayTextOfType() {
        return NumberedElementType.TRAINING.getDisplayText();
    }

    public String getElementURI() {
        // Builds the element URI from the root number, e.g. number 42 gives "ln:training/42".
        return "ln:training/" + getRootElementNumber();
    }

    @Override
    public MediaDocument getMediaDocumentForPrint() throws NavigationException {
        // Prints with the current revision's language tag, so the current revision and its
        // language must be set.
        return NumberedElementUtil.getMediaDocumentForPrint(this, getCurrentRevision().getLanguage().getLanguageTag());
    }

    @NotNull
    @Override
    public Data getFacetType() {
        return (Data) UIText.DE("Training");
    }

    @Override
    protected void addToIndex() {
        super.addToIndex();
        SummaIndexManager.current().getTrainingClassIndex().getOrAdd(this);
    }

    @Override
    protected void removeFromIndex() {
        // Mirrors addToIndex: leaves the base indexes, then the training class index.
        super.removeFromIndex();
        SummaIndexManager.current().getTrainingClassIndex().remove(this);
    }

    @Override
    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create("com.calnolio.adam.client.sections.rfc.RFCNodeDPSection");
    }

    @Override
    protected AddableChildrenConfig getAddableChildrenConfig() {
        // Node types that may be added under the root: training revisions, training folders, text
        // documents and files.
        return AddableChildrenConfig.of(
                NodeIDs.TRAINING_REVISION_NODE
                ,NodeIDs.TRAINING_NODE_FOLDER
                ,com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT
                ,com.calnolio.sarah.shared.workspace.NodeIDs.FILE
        );
    }

    @Override
    protected void configureNode(@NotNull CopyContext cc, @NotNull Node effectiveCopiedNode) {
    }

    @Override
    protected String getAdditionalUserActionListControllerJavaClassName() {
        return "com.calnolio.adam.client.tree.RFCAdditionalUserActionListController";
    }

    @Override
    protected HierarchyElement newInstance(CopyContext copyContext) {
        // Calls the creating constructor, so the new instance gets a fresh initial revision with
        // template content and the two default chapters, built from this node's category, the
        // current revision's language and the title.
        return new TrainingNode(getCategory(), getCurrentRevision().getLanguage(), getTitle());
    }

    @Override
    protected void doFillIndexable(List<LNField> fields) {
        NumberedElementUtil.doFillIndexable(this, fields);
    }

    private Name localizeName(UIName name, RFCLanguageSimpleCategoryMember language) {
        // Picks the locale from the language tag: "en-US" maps to English (US), "fr" to French,
        // and any other tag or a null language to German.
        DataFormatContext dataFormatContext;
        if (language != null) {
            switch (language.getLanguageTag()) {
                case "en-US":
                    dataFormatContext = UILocale.English_US.getDataFormatContext();
                    break;
                case "fr":
                    dataFormatContext = UILocale.French.getDataFormatContext();
                    break;
                default:
                    dataFormatContext = UILocale.German.getDataFormatContext();
                    break;
            }
        } else {
            dataFormatContext = UILocale.German.getDataFormatContext();
        }

        // Formats the UIName in that context and converts the result into a Name, which the
        // constructor then casts to NameData.
        return (Name) Name.TYPE.convert((Data) name.format(dataFormatContext));
    }

    /**
     * Returns the root content template id: "en-US" gives TEXT_TEMPLATE_EN_US, "fr" gives
     * TEXT_TEMPLATE_FR, anything else or null gives the default.
     */
    private long getContentTemplateId(RFCLanguageSimpleCategoryMember language) {
        if (language != null) {
            switch (language.getLanguageTag()) {
                case "en-US":
                    return TEXT_TEMPLATE_EN_US;
                case "fr":
                    return TEXT_TEMPLATE_FR;
                default:
                    return TEXT_TEMPLATE_DEFAULT;
            }
        } else {
            return TEXT_TEMPLATE_DEFAULT;
        }
    }

    /**
     * Same language rule as getContentTemplateId, applied to the guide chapter's template.
     */
    private long getChapterOneTemplateId(RFCLanguageSimpleCategoryMember language) {
        if (language != null) {
            switch (language.getLanguageTag()) {
                case "en-US":
                    return CHAPTER_ONE_TEMPLATE_EN_US;
                case "fr":
                    return CHAPTER_ONE_TEMPLATE_FR;
                default:
                    return CHAPTER_ONE_TEMPLATE_DEFAULT;
            }
        } else {
            return CHAPTER_ONE_TEMPLATE_DEFAULT;
        }
    }

    /**
     * Same language rule, applied to the materials chapter's template.
     */
    private long getChapterTwoTemplateId(RFCLanguageSimpleCategoryMember language) {
        if (language != null) {
            switch (language.getLanguageTag()) {
                case "en-US":
                    return CHAPTER_TWO_TEMPLATE_EN_US;
                case "fr":
                    return CHAPTER_TWO_TEMPLATE_FR;
                default:
                    return CHAPTER_TWO_TEMPLATE_DEFAULT;
            }
        } else {
            return CHAPTER_TWO_TEMPLATE_DEFAULT;
        }
    }

    /**
     * Restores a node from the persistence log; like the XML path, it builds no revision or
     * chapters.
     */
    public TrainingNode(LogConstructorElement element) {
        super(element);
    }

    /**
     * Restores a node from a snapshot instance element, again without building children.
     */
    public TrainingNode(InstanceConstructorElement element) {
        super(element);
    }
}

/*
 * Models a translation of a training revision, created under an owning TrainingRevisionNode with
 * its own language and title. It labels itself as a translation in panels and type text, prints in
 * its own language, and registers in the training class index after the base indexes. Its children
 * may be chapters, training folders, text documents and files, but not further translations.
 * Copies are created against the same owning revision.
 */
package com.calnolio.adam.database.model.training;

import com.calnolio.adam.database.model.numberedelement.AbstractTranslationNode;
import com.calnolio.adam.database.model.numberedelement.NumberedElementUtil;
import com.calnolio.adam.database.model.rfc.RFCLanguageSimpleCategoryMember;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.adam.shared.numberedelement.NumberedElementType;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;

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

import org.jetbrains.annotations.NotNull;

public class TrainingTranslationNode extends AbstractTranslationNode implements Training, PersistentPropertyChangeListener, DefaultObjectGraphMember {

    private static int unused = 0;

    /**
     * Delegates to the base class with the owning revision, language and title; unlike a revision
     * numbered 0, no template content is applied.
     */
    public TrainingTranslationNode(TrainingRevisionNode owningRevision, RFCLanguageSimpleCategoryMember language, String title) {
        super(owningRevision, language, title);
    }

    /**
     * Rebuilds a stored translation from XML.
     */
    public TrainingTranslationNode(LNElement element) {
        super(element);
    }

    @Override
    public NodeID getNodeID() {
        return NodeIDs.TRAINING_REVISION_TRANSLATION_NODE;
    }

    @Override
    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create("com.calnolio.adam.client.sections.rfc.RFCRevisionTranslationNodeDPSection");
    }

    @NotNull
    public Map<String, Object> getPanelData() {
        // Sets the translation type label under "key_type" and TRAINING_CATEGORY under
        // "rfcCategoryCategory", the same keys revisions fill.
        Map<String, Object> data = super.getPanelData();
        data.put("key_type", NumberedElementType.TRANSLATION.getDisplayText());

        data.put("rfcCategoryCategory", SimpleCategories.TRAINING_CATEGORY);

        return data;
    }

    public UIText getDisplayTextOfType() {
        return NumberedElementType.TRANSLATION.getDisplayText();
    }

    @Override
    public MediaDocument getMediaDocumentForPrint() throws NavigationException {
        // Prints using this translation's language tag, so a language must be set.
        return NumberedElementUtil.getMediaDocumentForPrint(this, getLanguage().getLanguageTag());
    }

    @Override
    public TrainingRevisionNode getOwningRevision() {
        // The cast expects the owning revision to be a TrainingRevisionNode, as the creating
        // constructor requires.
        return (TrainingRevisionNode) super.getOwningRevision();
    }

    @NotNull
    @Override
    public Data getFacetType() {
        // Uses the root's facet label "Training", not the revision's "Training-Revision".
        return (Data) UIText.DE("Training");
    }

    @Override
    protected AddableChildrenConfig getAddableChildrenConfig() {
        // Same child types as a revision, minus translations.
        return AddableChildrenConfig.of(
                NodeIDs.REVISION_CHAPTER
                ,NodeIDs.TRAINING_NODE_FOLDER
                ,com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT
                ,com.calnolio.sarah.shared.workspace.NodeIDs.FILE
        );
    }

    @Override
    protected TrainingTranslationNode newInstance(CopyContext copyContext) {
        // The copy is created against this translation's owning revision, with the same language
        // and title.
        return new TrainingTranslationNode(getOwningRevision(), getLanguage(), getTitle());
    }

    @Override
    protected void doFillIndexable(List<LNField> fields) {
        NumberedElementUtil.doFillIndexable(this, fields);
    }

    @Override
    protected String getAdditionalUserActionListControllerJavaClassName() {
        return "com.calnolio.adam.client.tree.RFCAdditionalUserActionListController";
    }

    @Override
    protected void addToIndex() {
        // Base indexes first, then the training class index; removeFromIndex reverses both in the
        // same order.
        super.addToIndex();
        SummaIndexManager.current().getTrainingClassIndex().getOrAdd(this);
    }

    @Override
    protected void removeFromIndex() {
        super.removeFromIndex();
        SummaIndexManager.current().getTrainingClassIndex().remove(this);
    }

    /**
     * Restores from the persistence log by delegating to the base class.
     */
    public TrainingTranslationNode(LogConstructorElement element) {
        super(element);
    }

    /**
     * Restores from a snapshot instance element by delegating to the base class.
     */
    public TrainingTranslationNode(InstanceConstructorElement element) {
        super(element);
    }
}

/*
 * Keeps an ordered, editable list of help topic roots for a list editor. Every cell of its single
 * column shares one cell format, whose editor is a tree selection field built once in the
 * constructor. That field shows one tree per help project tree from TranslationManager. Its
 * validator rejects any pick that is not a HELP_TOPIC_ROOT node in the list of available roots
 * fetched at that time. Inserts and edits write straight into the backing list and then fire a
 * model change, and isMasterColumnValueInsertable reports false for a root that is already listed.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.combobox.DefaultPopupSizeController;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.sarah.shared.communication.datamodel.TreeDMG;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Editor model for a list of help topic roots. A help topic root is represented by its
 * {@link IdentifiableView}.
 * </p>
 */
class HelpTopicSelectionEditorModel extends AbstractListEditorModel<IdentifiableView> {

    private final LNCellFormat cellFormat;
    private final List<IdentifiableView> topicRoots;

    HelpTopicSelectionEditorModel() {
        super(0);

        topicRoots = new ArrayList<>();
        cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        // The editor is attached here, so the field is built, and the available roots are read,
        // when the model is constructed.
        cellFormat.setCellEditor(createTopicSelectionField());
    }

    @Override
    protected List<IdentifiableView> getList() {
        return topicRoots;
    }

    @Override
    public boolean isMasterColumnValueInsertable(Object value) {
        // Compares with equals through List.contains, so a root already in the list is not offered
        // for insertion again.
        return !topicRoots.contains(value);
    }

    @Override
    public void insertRow(int index, Object object) {
        // The value must be an IdentifiableView or the cast throws ClassCastException, and an
        // index above the current size makes ArrayList throw IndexOutOfBoundsException.
        topicRoots.add(index, (IdentifiableView) object);
        fireModelChanged();
    }

    @Override
    public Object getValue(int row, int column) {
        // The column is ignored because each row holds exactly one topic root.
        return topicRoots.get(row);
    }

    @Override
    public void setValue(int row, int column, Object object) {
        topicRoots.set(row, (IdentifiableView) object);
        fireModelChanged();
    }

    @Override
    public LNCellFormat getCellFormat(int row, int column) {
        return cellFormat;
    }

    @Override
    public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
        return cellFormat;
    }

    @NotNull
    @Override
    public Data getColumnLabel(int column, int subColumn) {
        return UIText.DE("Hilfebereiche");
    }

    /**
     * Creates a selection field over the help project trees that only accepts available help topic roots
     */
    private TreeSelectionField createTopicSelectionField() {

        // Read once, so roots that become available later are not accepted until a new editor
        // model is created.
        List<?> availableHelpTopicRoots = TranslationManager.getInstance().getAvailableHelpTopicRoots();

        DefaultTreeSelectionFieldModel model = new DefaultTreeSelectionFieldModel();
        // The validator accepts a value by returning normally and rejects it by throwing
        // SelectionException.
        model.setSelectionValidator(value -> {

            TreePath path = value.getTreePath();
            // A value with no tree path is neither checked nor rejected.
            if (path != null) {
                Object dataNode = path.getLastPathComponent();
                if (dataNode instanceof TreeDataNode) {
                    if (NodeIDs.HELP_TOPIC_ROOT.equals(((TreeDataNode) dataNode).getNodeID())) {
                        if (availableHelpTopicRoots.contains(dataNode)) {
                            return;
                        }
                    }
                }

                // Reached when the last path node is not a TreeDataNode, has another node ID, or
                // is a topic root missing from the available list.
                throw new SelectionException(UIText.DE("Bitte w\u00e4hlen Sie einen \u00fcbersetzbaren Hilfebereich!"));
            }
        });

        for (IdentifiableView tree : TranslationManager.getInstance().getHelpProjectTrees()) {

            // Each tree loads its own data model keyed by the project tree's object ID, and the
            // same TreeViewModel fills the first two arguments of add.
            TreeDataModel dataModel = DataModelAccess.get(TreeDMG.class,
                    new ObjectDataModelGeneratorParameter(TreeDMG.class, tree.getObjectID()));

            TreeViewModel treeViewModel = new TreeViewModel(dataModel);

            model.add(treeViewModel, treeViewModel, new NodeFormatModel(), null, UIText.GLOBAL(tree.toString()),
                    tree.getSymbol());
        }

        TreeSelectionField toReturn = new TreeSelectionField(model);
        toReturn.setPopupSizeController(new DefaultPopupSizeController());
        return toReturn;
    }
}

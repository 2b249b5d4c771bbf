/*
 * Selection field for choosing a transaction type from a tree. It must be initialized exactly once
 * through an initSelectionField overload before setRoot, activate or deactivate are used.
 * Initialization builds a TransactionTypeTreeViewModel over a PartialTreeDataModel wrapping the
 * handler's shared model, optionally wraps it in a filter decorator, sorts it and installs a
 * selection model. That model's validator applies the config's check, plus an optional rule that
 * the choice lies under a given group.
 */
package com.calnolio.summa.client.sections.transactiontype;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.combobox.TreeSelectionValidator;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableControlModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableFormatModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;
import com.calnolio.sarah.client.sections.PartialTreeDataModel;
import com.calnolio.sarah.client.view.viewfiltertreemodel.ParentStructureBehavior;
import com.calnolio.sarah.client.view.viewfiltertreemodel.TreeElementFilter;
import com.calnolio.sarah.client.view.viewfiltertreemodel.ViewFilterTreeViewModelDecorator;

import ln.base_data.i18n.UIText;
import ln.base_util.ArrayUtil;

import org.jetbrains.annotations.Nullable;

public class TransactionTypeSelectionField extends TreeSelectionField {

    /**
     * Partial view over the shared transaction type model, so setRoot can move its root without
     * changing the shared tree.
     */
    private PartialTreeDataModel treeDataModel;
    private AbstractLNTreeTableViewModel treeViewModel;
    private TransactionTypeSelectionFieldConfig selectionConfig;
    private IdentifiableView validationGroup;
    /**
     * Guards both init overloads against running twice and setRoot against running before any
     * init.
     */
    private boolean initialized;


    public TransactionTypeSelectionField() {
        initialized = false;
        treeDataModel = new PartialTreeDataModel(
                TransactionTypeHandler.getInstance().getTransactionTypeModel());


        // The popup size is kept in the user view configuration under this key.
        setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController(
                "selectionFieldPopupSizeTransactionTypes", getUIScaleContext()));
        setExpandAllOnPopupShow(true);
    }


    @Override
    public void activate() {
        // The tree view model is activated before the field and deactivated after it, so it is
        // live whenever the field is. Before initialization treeViewModel is null and this call
        // fails.
        treeViewModel.activate();
        super.activate();
    }


    @Override
    public void deactivate() {
        super.deactivate();
        treeViewModel.deactivate();
    }


    public void setRoot(IdentifiableView root) {
        if (!initialized) throw new IllegalStateException("please initSelectionField(...) before!");

        // Both the partial data model and the selection model's first tree model are re-rooted, so
        // display and selection stay on the same subtree.
        treeDataModel.setFirstRepresentantAsRoot(root);
        getTreeSelectionFieldModel().getModel(0).setRoot(root);

        // Any validation group is cleared here, so setValidationTransactionGroup has to be called
        // after setRoot.
        validationGroup = null;
    }


    public void setValidationTransactionGroup(IdentifiableView group) {
        validationGroup = group;
    }


    public IdentifiableView getSelectedTransactionType() {
        // Returns the last node on the current selection path, that is, the selected node itself.
        return (IdentifiableView)getTreeSelectionFieldModel().getSelection().getTreePath().getLastPathComponent();
    }


    public void initSelectionField(TransactionTypeSelectionFieldConfig selectionConfig) {
        // Passing null for both arguments means the view model is used without a filter decorator.
        initSelectionField(selectionConfig, (TreeElementFilter<TreeDataNode>) null, (ParentStructureBehavior) null);
    }


    /**
     * The selection field can only be initialized once!<br>
     * second initialization will throw an exception!
     * 
     * @param selectionConfig
     * @param filter
     * @param parentStructureBehavior
     */
    public void initSelectionField(TransactionTypeSelectionFieldConfig selectionConfig,
            @Nullable TreeElementFilter<TreeDataNode> filter,
            @Nullable ParentStructureBehavior parentStructureBehavior) {
        if (initialized) throw new IllegalStateException("already initialized!");

        initialized = true;
        this.selectionConfig = selectionConfig;
        TransactionTypeTreeViewModel tvm = TransactionTypeTreeViewModel.create(
                treeDataModel, selectionConfig.getShowLevel(),
                selectionConfig.isShowCurrencyDifferenceTransactionTypes(),
                selectionConfig.addNoRestrictionOption());
        // The decorator is applied only when both filter and behavior are given; if either is null
        // the filter is ignored.
        treeViewModel = (filter == null || parentStructureBehavior == null) ? tvm
                : new ViewFilterTreeViewModelDecorator(tvm, filter, parentStructureBehavior);

        setTreeSelectionFieldModel(createTreeSelectionFieldModel());
    }


    /**
     * The selection field can only be initialized once!<br>
     * second initialization will throw an exception!
     * 
     * @param selectionConfig
     * @param objectSelectionDelegate
     * @param binding
     */
    public void initSelectionField(TransactionTypeSelectionFieldConfig selectionConfig,
            PanelModel objectSelectionDelegate, String binding) {
        if (initialized) throw new IllegalStateException("already initialized!");

        initialized = true;
        this.selectionConfig = selectionConfig;
        treeViewModel = TransactionTypeTreeViewModel.create(treeDataModel,
                selectionConfig.getShowLevel(),
                selectionConfig.isShowCurrencyDifferenceTransactionTypes(),
                selectionConfig.addNoRestrictionOption());
        DefaultTreeSelectionFieldModel m = createTreeSelectionFieldModel();
        // The selection is also bound to the given panel model under the binding name.
        m.setObjectSelectionDelegate(objectSelectionDelegate, binding);
        setTreeSelectionFieldModel(m);

    }


    private DefaultTreeSelectionFieldModel createTreeSelectionFieldModel() {
        // The tree is shown through a sorted wrapper with no control model, and empty input is
        // also validated.
        return new TransactionTypeSelectionFieldModel(new SortedLNTreeTableModel(treeViewModel),
                new NodeFormatModel(), null, true);
    }

    private class TransactionTypeSelectionFieldModel extends DefaultTreeSelectionFieldModel {


        private TransactionTypeSelectionFieldModel(LNTreeTableModel m, LNTreeTableFormatModel fm,
            LNTreeTableControlModel cm, boolean validateEmptyInput) {
            super(m, fm, cm, validateEmptyInput);
            // The validator field is assigned before this line runs, because Java runs field
            // initializers right after the super call.
            setSelectionValidator(selectionValidator);
        }


        /**
         * The config check runs first and may throw on its own. With a validation group set, the
         * selection path must contain that group; otherwise only the node with oid 1501 passes,
         * and anything else raises a SelectionException naming the group.
         */
        private final TreeSelectionValidator selectionValidator = (TreeSelectionFieldTreePath treePath) -> {
            TreeDataNode node = (TreeDataNode)toObject(treePath);
            selectionConfig.checkSelection(node);

            if (validationGroup != null) {
                Object[] p = treePath.getTreePath().getPath();
                if (!ArrayUtil.contains(p, validationGroup)) {
                    if (node.getObjectID() != 1501) { // 1501 = default
                                                      // transaction type
                        throw new SelectionException(UIText.textDE("Bitte wählen Sie eine Bewegungsart unterhalb der Gruppe '%1' oder die Standardbewegungsart!")
                                .param("%1", validationGroup.getNameData()).build());
                    }
                }
            }
        };

    }

}

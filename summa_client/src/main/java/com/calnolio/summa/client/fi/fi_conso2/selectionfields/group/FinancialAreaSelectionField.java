package com.calnolio.summa.client.fi.fi_conso2.selectionfields.group;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.sections.PartialTreeDataModel;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.viewconfig.ClarkViewConfigurationSelectionModels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tree selection field for consolidatable elements.
 *
 * <p>
 * Option <em>forConsolidationArea</em>: </p> <ul> <li> <strong>true</strong>: shows the consolidation area tree with
 * the single configured root</li> <li> <strong>false</strong>: shows a fake root whose children are the configured
 * roots</li> </ul>
 */
@Deprecated
public class FinancialAreaSelectionField extends TreeSelectionField {

    /**
     * Non-null only in consolidation-area mode. init relies on this to tell the two modes apart.
     */
    private final PartialTreeDataModel partialDataModel;
    private final AbstractLNTreeTableViewModel treeTableModel;
    protected final SelectionFieldModel treeSelectionFieldModel;

    /**
     * Creates a financial area selection field that can select a consolidation area.
     * 
     * @return a selection field for consolidation area
     */
    public static FinancialAreaSelectionField createForConsolidationArea() {
        return new FinancialAreaSelectionField(true);
    }

    /**
     * Creates a financial area selection field that can select objects from all data models.
     * 
     * @return a selection field for choosing elements from multiple data models
     */
    public static FinancialAreaSelectionField createForMultipleDataModelRoots() {
        return new FinancialAreaSelectionField(false);
    }

    /**
     * Initializes this field with the given configuration. <p> Additionally, this initializes the {@link UserViewConfigSelectionFieldPopupSizeController
     * PopupSizeController} and notifies models about new content via {@code fireTreeTableTotalReset}. </p>
     * 
     * @param viewConfig
     *            takes the configuration model to use
     * @throws IllegalStateException
     *             if the field shows the consolidation area and the configuration does not have exactly one root
     */
    public void init(@NotNull FinancialAreaSelectionFieldConfig viewConfig) {
        init(viewConfig, null);
    }

    /**
     * Initializes this field analogously to {@link #init(FinancialAreaSelectionFieldConfig)}, but with additional support for binding
     * a FinancialAreaSelectionFieldConfig to a ClarkAppFrameViewConfig. <p> See {@link com.calnolio.summa.client.viewconfig.ClarkViewConfigurationSelectionModels.ConsolidatableSelectionModel} for details about this.</p>
     *
     * @param viewConfig
     *            the configuration model to use
     * @param configToBindTo
     *            an optional ClarkAppFrameViewConfig to bind the selection to
     */
    public void init(@NotNull FinancialAreaSelectionFieldConfig viewConfig, @Nullable ClarkAppFrameViewConfig configToBindTo) {
        setPopupSizeController(
                new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeConsolidatables", getUIScaleContext()));

        // In multi-root mode, the configured roots become the children of the fake root, in array
        // order.
        if (partialDataModel == null) {
            ((FakeViewTreeModel) treeTableModel).replaceChildren(viewConfig.getRoots());
        } else { // nur konsolidierungskreis!
            // Consolidation-area mode shows one real root, so exactly one configured root is
            // required.
            int rootsCount = viewConfig.getRoots().length;
            if (rootsCount != 1) {
                throw new IllegalStateException("roots-count should be exactly 1, but is: " + rootsCount);
            }
            partialDataModel.setFirstRepresentantAsRoot(viewConfig.getRoots()[0]);
        }

        // Roots and config are set before the total reset, so the view reloads with both in place.
        treeSelectionFieldModel.initConfig(viewConfig, configToBindTo);
        treeTableModel.fireTreeTableTotalReset();
    }

    public void initConsolidationAreaHyperlink(UIContext uiContext, @NotNull Data resourceStringTemplate) {
        new GroupDetailLink(resourceStringTemplate).attachToField(this, uiContext, uiContext.getAppFrameViewConfig());
    }

    @Override
    public void activate() {
        // The tree model is activated before the field and deactivated after it, so it is active
        // whenever the field is.
        treeTableModel.activate();
        super.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        treeTableModel.deactivate();
    }

    /**
     * true gives a view over the consolidation area data model. false gives the fake-root tree,
     * whose children come from init.
     */
    protected FinancialAreaSelectionField(boolean forConsolidationArea) {
        if (forConsolidationArea) {
            partialDataModel = new PartialTreeDataModel(DimensionAccess.getInstance().getConsolidationAreaDataModel());
            treeTableModel = new TreeViewModel(partialDataModel);
        } else {
            partialDataModel = null;
            treeTableModel = new FakeViewTreeModel();
        }
        // Must follow the assignments above, because the SelectionFieldModel constructor reads
        // treeTableModel.
        treeSelectionFieldModel = new SelectionFieldModel();

        setTreeSelectionFieldModel(treeSelectionFieldModel);
    }

    private class SelectionFieldModel extends DefaultTreeSelectionFieldModel {
        private FinancialAreaSelectionFieldConfig config;
        private boolean viewConfigBound = false;

        /**
         * Creates a {@link DefaultTreeSelectionFieldModel} on the tree table model of this field.
         */
        private SelectionFieldModel() {
            super(treeTableModel, new NodeFormatModel(), null, true);

            // Before init, only the empty selection is valid while the field is active. After
            // init, an empty selection is rejected while active unless the config allows it, and
            // every selection is passed to the config whether the field is active or not.
            setSelectionValidator(selectedPath -> {
                if (isActivated() && config == null) { // initialisation has not occured yet
                    if (!Util.equals(selectedPath, TreeSelectionFieldTreePath.EMPTY)) {
                        throw new SelectionException(UIText.DE("Es kann nichts gewählt werden!"));
                    }
                    return;
                }
                if (isActivated() && config != null && !config.isEmptySelectionAllowed() && Util.equals(selectedPath, TreeSelectionFieldTreePath.EMPTY)) {
                    throw new SelectionException(UIText.DE("Bitte treffen Sie eine Auswahl!"));
                }
                if (config != null) {
                    config.verifySelection((TreeDataNode) toObject(selectedPath));
                }
            });
        }

        /**
         * Once bound, the selection lives in the view config, and setModelAndKey is refused.
         */
        private void initConfig(@NotNull FinancialAreaSelectionFieldConfig selectionConfig, @Nullable ClarkAppFrameViewConfig configToBindTo) {
            this.config = selectionConfig;

            if (configToBindTo != null) {
                setTreePathSelectionDelegate(new ViewConfigSelectionModel(configToBindTo));
                viewConfigBound = true;
            }
        }

        /**
         * The fake root stays hidden, so the configured roots appear as top-level entries.
         */
        public boolean isRootVisible(int dataRow) {
            return !(treeTableModel instanceof FakeViewTreeModel);

        }

        private boolean hasViewConfig() {
            return viewConfigBound;
        }
    }

    /**
     * Binds the selection to a ClarkAppFrameViewConfig.
     *
     * setSelection(Object):
     *  Strips the fake-root node from the selection before setting it to the ViewConfig.
     *
     * getSelection():
     *  Prepends the fake-root node to the selection read from the ViewConfig, in multi-root mode only.
     */
    private class ViewConfigSelectionModel extends ClarkViewConfigurationSelectionModels.ConsolidatableSelectionModel {

        private ViewConfigSelectionModel(ClarkAppFrameViewConfig configToBindTo) {
            super((byte) 3, configToBindTo);
        }

        @Override
        public void setSelection(Object selection) {
            TreeSelectionFieldTreePath path = (TreeSelectionFieldTreePath) selection;
            // EMPTY is compared by identity and stored unchanged. Other paths lose a leading fake
            // root.
            Object pathToBeSet = path != TreeSelectionFieldTreePath.EMPTY
                                ? new TreeSelectionFieldTreePath(0, new TreePath(stripRootNode(path)))
                                : path;
            super.setSelection(pathToBeSet);
        }

        @Override
        public Object getSelection() {
            // Prepends the fake root in multi-root mode only; the consolidation area tree has none.
            // Example: stored [A, B] yields [fakeRoot, A, B]. EMPTY is returned unchanged, as
            // setSelection stores it.
            TreeSelectionFieldTreePath path = (TreeSelectionFieldTreePath) super.getSelection();
            return partialDataModel != null || path == TreeSelectionFieldTreePath.EMPTY ? path : new TreeSelectionFieldTreePath(0, new TreePath(prependRootNode(path)));
        }

        private Object[] prependRootNode(TreeSelectionFieldTreePath selection) {
            // With no stored tree path, the result is a path holding only the fake root.
            Object[] path = new Object[0]; // if pathcomponent === null
            if (selection.getTreePath() != null) {
                path = selection.getTreePath().getPath();
            }
            Object[] newPath = new Object[path.length + 1];
            newPath[0] = FakeViewTreeModel.fakeRoot;
            System.arraycopy(path, 0, newPath, 1, path.length);

            return newPath;
        }

        private Object[] stripRootNode(TreeSelectionFieldTreePath selection) {
            Object[] path = selection.getTreePath().getPath();
            // Example: [fakeRoot, A, B] becomes [A, B]. A path not starting with the fake root is
            // returned as is.
            if (path.length > 0 && path[0] == FakeViewTreeModel.fakeRoot) {
                TreeDataNode[] newPath = new TreeDataNode[path.length - 1];
                System.arraycopy(path, 1, newPath, 0, newPath.length);
                return newPath;
            }
            return path;
        }
    }

    /**
     * Tree model with a fake root whose children are set via {@link #replaceChildren(TreeDataNode[])}; below these
     * children the nodes' own tree structure is used.
     */
    private static class FakeViewTreeModel extends AbstractLNTreeTableViewModel {

        /**
         * Shared by all instances and matched by equality. Its ID -1 differs from the ID of every
         * listed node.
         */
        private static final TreeDataNode fakeRoot = new TreeDataNode(-1L, Name.valueOf("ConsolidatablesFakeViewRoot"), "", URIPath.NIL);
        private final List<TreeDataNode> children = new ArrayList<>();

        private FakeViewTreeModel() {
            super(fakeRoot);
        }

        /** Resets the tree table on activation. */
        @Override
        public void activate() {
            // Every activation triggers a total reset, so the view rereads the current children.
            super.activate();
            fireTreeTableTotalReset();
        }

        @Override
        public Object getParent(Object node) {
            if (Util.equals(fakeRoot, node)) {
                return null;
            }
            // Top-level children report the fake root as their parent instead of their real
            // parent, so paths climb to the fake root.
            if (children.contains(node)) {
                return fakeRoot;
            }
            return ((TreeDataNode) node).getParent();
        }

        @Override
        public Object getChild(Object parent, int index) {
            if (Util.equals(fakeRoot, parent)) {
                return children.get(index);
            }
            return ((TreeDataNode) parent).getChild(index);
        }

        @Override
        public int getChildCount(Object parent) {
            if (Util.equals(fakeRoot, parent)) {
                return children.size();
            }
            return ((TreeDataNode) parent).getChildCount();
        }

        @Override
        public int getIndexOfChild(Object parent, Object child) {
            if (Util.equals(fakeRoot, parent)) {
                return children.indexOf(child);
            }
            return ((TreeDataNode) parent).getIndexOfChild((TreeDataNode) child);
        }

        public boolean isLeaf(Object node) {
            // The fake root is never a leaf, even with no children.
            if (Util.equals(fakeRoot, node)) {
                return false;
            }
            return ((TreeDataNode) node).getChildCount() == 0;
        }

        @Override
        public Object getDataItem(Object node, int column) {
            // There is a single read-only column whose cell value is the node itself. setDataItem
            // throws.
            return node;
        }

        protected boolean setDataItem(Object node, int column, Object value) {
            throw new UnsupportedOperationException("not supported: 'setDataItem'");
        }

        public int getColumnCount() {
            return 1;
        }

        public int getColumnLabelRowCount() {
            return 0;
        }

        public Object getColumnLabel(int row, int column) {
            return null;
        }

        /**
         * Clears, then refills in array order, keeping duplicates. It fires no event, so callers
         * must reset the model, as init does.
         */
        private void replaceChildren(TreeDataNode[] newChildren) {
            children.clear();
            children.addAll(Arrays.asList(newChildren));
        }
    }

    /**
     * Only valid while no view config is bound, because the two selection delegates exclude each
     * other.
     */
    public void setModelAndKey(PanelModel objectDataModel, String objectKey) {
        SelectionFieldModel selectionFieldModel = (SelectionFieldModel) getTreeSelectionFieldModel();

        if (selectionFieldModel.hasViewConfig()) {
            throw new IllegalStateException("setting of panel-model and key not supported, because already initialized for " + "ClarkppFrameViewConfig!");
        }
        ((SelectionFieldModel) getTreeSelectionFieldModel()).setObjectSelectionDelegate(objectDataModel, objectKey);
    }

    /**
     * checkSelectedItemAvailable compares this result by identity.
     */
    public TreeSelectionFieldTreePath getSelection() {
        return treeSelectionFieldModel.getSelection();
    }
}

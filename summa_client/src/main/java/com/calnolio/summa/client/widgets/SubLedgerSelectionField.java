/*
 * Tree selection field offering the sub-ledger position models that surround a given source
 * ledger, shown as a flat list of leaves under a hidden root. The constructor links the tree model
 * to the selection field model. initSelectionField loads the children, keeping only models of type
 * Sub_Ledger, and binds the selection to a panel field. Until it is called, the children list is
 * empty and the popup shows no entries.
 */
package com.calnolio.summa.client.widgets;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.Util;

public final class SubLedgerSelectionField extends TreeSelectionField
{
    final SubLedgerTreeModel treeModel;
    final SubLedgerSelectionFieldModel selectionModel;

    public SubLedgerSelectionField()
    {
        treeModel = new SubLedgerTreeModel();
        selectionModel = new SubLedgerSelectionFieldModel(treeModel);
        setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeConsolidatables", getUIScaleContext()));
        setTreeSelectionFieldModel(selectionModel);
    }

    public void initSelectionField(FinancialPositionModelTreeDataNode sourceLedgerModel, PanelModel panelModel, String fieldId)
    {
        // A null source ledger fails here, before the tree or the binding is changed.
        Objects.requireNonNull(sourceLedgerModel);

        // Replacing the children resets the whole tree, so a second call to initSelectionField
        // discards the previous entries.
        treeModel.setChildren(getLedgerModels(sourceLedgerModel));
        selectionModel.setObjectSelectionDelegate(panelModel, fieldId);
    }

    private List<FinancialPositionModelTreeDataNode> getLedgerModels(FinancialPositionModelTreeDataNode sourceLedger)
    {
        // The surrounding models are looked up by the source ledger's object ID; their order is
        // kept after filtering.
        return StatisticsUtil.getSurroundingLedgerModels(sourceLedger.getObjectID())
                             .stream()
                             .filter(this::isSubLedger)
                             .collect(Collectors.toList());
    }

    private boolean isSubLedger(FinancialPositionModelTreeDataNode financialPositionModelTreeDataNode)
    {
        return financialPositionModelTreeDataNode.getPositionModelType() == PositionModelType.Sub_Ledger;
    }

    /**
     * Two-level tree model: one shared root whose children are the current list, each child a
     * leaf. It has a single column whose data item is the node itself, so the NodeFormatModel
     * renders the node directly.
     */
    static final class SubLedgerTreeModel extends AbstractLNTreeTableViewModel
    {
        /**
         * Static, so every instance shares this same root, which has a NIL name and no user
         * object.
         */
        private static final TreeDataNode ROOT_NODE = new TreeDataNode((NameData) Name.NIL, null);

        /**
         * Raw list, starting empty; setChildren replaces it as a whole and does not copy it.
         */
        private List children = Collections.emptyList();

        private SubLedgerTreeModel()
        {
            super(ROOT_NODE);
        }

        @Override
        public Object getParent(Object o)
        {
            // Every object other than the root reports the root as its parent, whether or not it
            // is in the children list.
            final Object root = getRoot();
            if (Util.equals(o, root))
            {
                return null;
            }
            else
            {
                return root;
            }
        }

        @Override
        public Object getChild(Object o, int i)
        {
            // Only the root has children; an index outside the list throws from List.get.
            if (o.equals(getRoot()))
            {
                return children.get(i);
            }
            else
            {
                return null;
            }
        }

        @Override
        public int getChildCount(Object o)
        {
            // A non-root node, or a null children list, reports zero children.
            if (o.equals(getRoot()) && children != null)
            {
                return children.size();
            }
            else
            {
                return 0;
            }
        }

        @Override
        public int getIndexOfChild(Object o, Object o1)
        {
            // The parent argument is ignored; an object that is not a child yields -1.
            return children.indexOf(o1);
        }

        public boolean isLeaf(Object o)
        {
            // Only members of the children list count as leaves. The root does not, so it is shown
            // as an expandable node even with no children.
            return children.contains(o);
        }

        @Override
        public Object getDataItem(Object node, int column)
        {
            return node;
        }

        public int getColumnCount()
        {
            return 1;
        }

        /**
         * Zero label rows means no column header is shown.
         */
        public int getColumnLabelRowCount()
        {
            return 0;
        }

        public Object getColumnLabel(int row, int column)
        {
            return null;
        }

        protected boolean setDataItem(Object node, int column, Object value)
        {
            // Always false, which makes the tree read-only.
            return false;
        }

        void setChildren(List children)
        {
            this.children = children;
            // The reset fires after the assignment, so listeners reading the model see the new
            // list.
            fireTreeTableTotalReset();
        }
    }

    static final class SubLedgerSelectionFieldModel extends DefaultTreeSelectionFieldModel
    {
        private SubLedgerSelectionFieldModel(LNTreeTableModel treeTableModel)
        {
            super(treeTableModel, new NodeFormatModel(), null, false);
        }
    }
}

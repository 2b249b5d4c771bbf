package com.calnolio.summa.client.sections.financialAreaTable;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableFormatViewModel;

import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * A tree table of financial areas (accounting or consolidation areas) as an {@link AreaValueOrganizer}
 * arranges them: column 0 shows the node, the further columns what the subclass gives. Rows of
 * roots and sub-roots take their values from {@link #getDataItemOfRootNode}, all other rows from
 * {@link #getDataItemOfNode}. With several roots an invisible common root holds them.
 */
public abstract class FinancialAreaTreeTableModel extends AbstractLNTreeTableFormatViewModel {

    /** A cell without content (e.g. the check box cell of a folder). */
    protected static final LNCellFormat EMPTY_FORMAT = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();
    /** A cell with a check box for a Boolean value. */
    protected static final LNCellFormat SELECT_FORMAT = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
    /** The label of a left-aligned column. */
    protected static final LNCellFormat LEFT_LABEL_COLUMN_FORMAT = LNCellFormatFactory.FORMAT_COLUMN_LABEL_LEFT.cloneFormat();
    /** The cell of column 0, showing the node. */
    protected static final LNCellFormat NODE_FORMAT = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

    static {
        LNCheckBox checkBox = new LNCheckBox();
        SELECT_FORMAT.setCellRenderer(checkBox.getCellRenderer());
        SELECT_FORMAT.setCellEditor(checkBox);
    }

    /** The common root of several roots. */
    private static final TreeDataNode COMMON_ROOT = new TreeDataNode(-1L, ln.base_data.text.Name.valueOf("FinancialAreasRoot"), "",
            ln.base_data.uri.URIPath.NIL);

    private final PanelModel model;
    private final AreaValueOrganizer valueOrganizer;

    protected FinancialAreaTreeTableModel(@NotNull PanelModel model, @NotNull AreaValueOrganizer valueOrganizer) {
        super(null);
        this.model = model;
        this.valueOrganizer = valueOrganizer;
    }

    /** The value of a root or sub-root row in the column. */
    public abstract Object getDataItemOfRootNode(Object node, int column);

    /** The value of any other row in the column. */
    public abstract Object getDataItemOfNode(Object node, int column);

    /** The format of a cell right of column 0. */
    protected abstract LNCellFormat getNonNodeCellFormat(Object node, int column, boolean selected);

    /** The format of the label of a column right of column 0. */
    protected abstract LNCellFormat getNonNodeColumnLabelFormat(int row, int column, boolean selected);

    /** The label of a column right of column 0. */
    protected abstract Object getNonNodeColumnLabel(int row, int column);

    @NotNull
    public PanelModel getModel() {
        return model;
    }

    @NotNull
    public AreaValueOrganizer getValueOrganizer() {
        return valueOrganizer;
    }

    /** The organizer's root; a common root when it has several (or none). */
    @Override
    public TreeDataNode getRoot() {
        if (valueOrganizer.getRootCount() == 1 && valueOrganizer.getRoot(0) instanceof TreeDataNode) {
            return (TreeDataNode) valueOrganizer.getRoot(0);
        }
        return COMMON_ROOT;
    }

    /** Whether the node is the root or one of the organizer's roots. */
    public boolean isRoot(Object node) {
        if (node == null) {
            return false;
        }
        if (node == COMMON_ROOT) {
            return true;
        }
        for (int i = 0; i < valueOrganizer.getRootCount(); i++) {
            if (node.equals(valueOrganizer.getRoot(i))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the node heads the areas of one kind (e.g. all accounting areas). */
    public boolean isSubRoot(Object node) {
        return node != null && node != COMMON_ROOT && valueOrganizer.isSubRoot(node);
    }

    /** Whether the node only groups other nodes (it has children). */
    public boolean isFolder(Object node) {
        return node == COMMON_ROOT || isGrouping(node) && getChildCount(node) > 0;
    }

    /** Only the roots and sub-roots group the areas: the organizers list the same areas below whatever parent they are asked for. */
    private boolean isGrouping(Object node) {
        return isRoot(node) || isSubRoot(node);
    }

    /**
     * The areas below a sub-root while all are shown ("areAllFinancialAreas"): all areas the organizer knows, each below
     * its sub-root; null where the organizer lists the areas the model holds.
     */
    private java.util.List<TreeDataNode> allAreas(Object parent) {
        if (!(valueOrganizer instanceof AbstractFinancialAreaValueOrganizer) || !isSubRoot(parent) || !valueOrganizer.isShowAllNodes()) {
            return null;
        }
        AbstractFinancialAreaValueOrganizer organizer = (AbstractFinancialAreaValueOrganizer) valueOrganizer;
        java.util.List<TreeDataNode> areas = new java.util.ArrayList<>(organizer.getAllAccountingAreas());
        areas.addAll(organizer.getAllConsolidationAreas());
        areas.removeIf(area -> !parent.equals(valueOrganizer.getSubRoot(area)));
        return areas;
    }

    @Override
    public Object getChild(Object parent, int index) {
        java.util.List<TreeDataNode> all = allAreas(parent);
        if (all != null) {
            return all.get(index);
        }
        return parent == COMMON_ROOT && getRoot() == COMMON_ROOT ? valueOrganizer.getRoot(index) : valueOrganizer.getChild(parent, index);
    }

    @Override
    public int getChildCount(Object parent) {
        if (parent == COMMON_ROOT) {
            return valueOrganizer.getRootCount();
        }
        java.util.List<TreeDataNode> all = allAreas(parent);
        return all != null ? all.size() : isGrouping(parent) ? valueOrganizer.getChildCount(parent) : 0;
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (parent == COMMON_ROOT) {
            for (int i = 0; i < valueOrganizer.getRootCount(); i++) {
                if (child != null && child.equals(valueOrganizer.getRoot(i))) {
                    return i;
                }
            }
            return -1;
        }
        java.util.List<TreeDataNode> all = allAreas(parent);
        return all != null ? all.indexOf(child) : valueOrganizer.getIndexOf(parent, child);
    }

    @Override
    public boolean isLeaf(Object node) {
        return getChildCount(node) == 0;
    }

    @Override
    public Object getParent(Object node) {
        if (node == null || node == COMMON_ROOT) {
            return null;
        }
        if (isRoot(node)) {
            return getRoot() == COMMON_ROOT ? COMMON_ROOT : null;
        }
        if (node instanceof TreeDataNode) {
            TreeDataNode parent = ((TreeDataNode) node).getParent();
            if (parent == null) {
                return null;
            }
            // a sub-root's parent is the organizer's root even where the nodes' own trees differ
            if (isSubRoot(node) && valueOrganizer.getRootCount() == 1) {
                return valueOrganizer.getRoot(0);
            }
            return parent;
        }
        return null;
    }

    @Override
    public Object getDataItem(Object node, int column) {
        if (node == COMMON_ROOT) {
            return column == 0 ? Text.NIL : null;
        }
        return isRoot(node) || isSubRoot(node) ? getDataItemOfRootNode(node, column) : getDataItemOfNode(node, column);
    }

    @Override
    public int getColumnLabelRowCount() {
        return 1;
    }

    @Override
    public Object getColumnLabel(int row, int column) {
        return column == 0 ? Text.NIL : getNonNodeColumnLabel(row, column);
    }

    @Override
    public LNTableCellType getCellType(Object node, int column) {
        return column == 0 ? LNTableCellType.STRING_CELL_TYPE : LNTableCellType.BOOLEAN_CELL_TYPE;
    }

    @Override
    public LNCellFormat getCellFormat(Object node, int column, boolean selected) {
        return column == 0 ? NODE_FORMAT : getNonNodeCellFormat(node, column, selected);
    }

    @Override
    public LNCellFormat getColumnLabelFormat(int row, int column, boolean selected) {
        return column == 0 ? LEFT_LABEL_COLUMN_FORMAT : getNonNodeColumnLabelFormat(row, column, selected);
    }

    @Override
    public Symbol getSymbol(Object node) {
        return node instanceof IdentifiableView ? ((IdentifiableView) node).getSymbol() : Symbol.NIL;
    }
}

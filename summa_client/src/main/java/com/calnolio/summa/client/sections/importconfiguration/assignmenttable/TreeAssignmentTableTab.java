package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.explorer.ExplorerViewModel;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.LNTableBackgroundPanel;
import com.calnolio.lisa.widgets.borders.BorderFactory;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.table.LNTableContext;
import com.calnolio.lisa.widgets.treetable.Expandable;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionListener;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;

import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.tree.TreePath;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for assignment tables whose target has a tree structure.
 */
abstract class TreeAssignmentTableTab extends AbstractAssignmentTableDPSectionTab {
    /** Tree table which displays the target elements of the assignment */
    private LNTreeTable treeTable;
    private LNTableBackgroundPanel backgroundPanel;
    private ExplorerViewModel viewModel;

    /**
     * Listens for changes to the target data model and fires a container change.
     */
    private final DataModelListener dataModelListener = new DataModelListener() {
        // Events that arrive while container changes are suppressed are dropped, not queued.
        @Override
        public void dataModelChanged(DataModelEvent e) {
            if (!isContainerChangeSuppressed()) {
                fireContainerChanged();
            }
        }
    };


    /**
     * @param label the localized label
     */
    protected TreeAssignmentTableTab(@NotNull Data label, ActionListener dpSection) {
        super(label, dpSection);
    }

    @Override
    public void setUsable(boolean usable) {
        // backgroundPanel only exists after initTargetPanel, so this must not be called before
        // that.
        super.setUsable(usable);
        // set usable also for the background panel
        backgroundPanel.setUsable(usable);
    }

    protected final LNTreeTable getTreeTable() {
        return treeTable;
    }

    @Override
    protected UserActionList getAdditionalSourceUserActionList(LNTableContext uiContext, Collection sourceElements) {
        return UserActionList.EMPTY_USER_ACTION_LIST;
    }

    @Override
    protected void initDPSection(DPSection section) {
        super.initDPSection(section);
        // viewModel stays null until this runs. It needs treeTable from initTargetPanel.
        // showTargetNode, getNextSearchNode, activate and deactivate all depend on it.
        this.viewModel = createExplorerViewModelAndInitTreeTable(treeTable);
    }

    @Override
    protected LNPanel getTargetPanel() {
        return backgroundPanel;
    }

    /**
     * {@inheritDoc}
     * <p>The default implementation throws an {@link UnsupportedOperationException}.</p>
     *
     * @param numberOfChildren the number of created items
     * @return the message
     * @throws UnsupportedOperationException if not overridden
     */
    @Override
    @NotNull
    protected Data getCreateChildMessage(int numberOfChildren) {
        // By default this tab disables create-and-assign, so this is never meant to be reached. A
        // subclass that enables create-and-assign overrides this too, as the partner tab does.
        throw new UnsupportedOperationException();
    }

    /**
     * Sets the selection of the {@link #treeTable}
     *
     * @param identifiable the {@link IdentifiableView} to select
     */
    @Override
    protected void showTargetNode(Object identifiable) {
        // A null path means the object is not in the view model, so the current selection is left
        // unchanged.
        final TreePath path = this.viewModel.getPath(identifiable);
        if (path != null) {
            // The selection targets the cell in column 0 of the found row.
            final LNTreeTableSelection selection = new LNTreeTableSelection(path, 0);
            treeTable.getSelectionModel().setSelection(selection, true, false);
        }
    }

    @Override
    protected Object getNextSearchNode(final Object nodeObject, final boolean isForward) {
        final ExplorerViewModel explorerModel = this.viewModel;
        final Object prevSearchNode;

        // With no start node, forward search starts at the root. Backward search starts at the
        // root's first child, or at the root when it has no children.
        if (nodeObject == null) {
            if (!isForward) {
                final Object root = explorerModel.getRoot();

                if (explorerModel.getChildCount(root) > 0) {
                    // return first child
                    prevSearchNode = explorerModel.getChild(explorerModel.getRoot(), 0);
                } else {
                    prevSearchNode = root;
                }
            } else {
                prevSearchNode = explorerModel.getRoot();
            }
        } else {
            if (explorerModel.getChildCount(nodeObject) > 0) {
                // return first child
                prevSearchNode = explorerModel.getChild(nodeObject, 0);
            } else {
                Object node = nodeObject;

                // Climbing ends at the root, whose parent is null, and then null is returned as
                // the end of the traversal.
                while (true) {
                    final Object parent = explorerModel.getParent(node);

                    if (parent == null) {
                        // root has no parent
                        return null;
                    }

                    final int indexOfChild = explorerModel.getIndexOfChild(parent, node);

                    if (explorerModel.getChildCount(parent) > (indexOfChild + 1)) {
                        prevSearchNode = explorerModel.getChild(parent, (indexOfChild + 1));
                        break;
                    }

                    node = parent;
                }
            }
        }
        return prevSearchNode;
    }

    @Override
    protected void initTargetPanel() {
        this.backgroundPanel = new LNTableBackgroundPanel();
        // The 1x1 minimum size lets the surrounding layout shrink the panel.
        backgroundPanel.setMinimumSize(new java.awt.Dimension(1, 1));
        backgroundPanel.setBorder(BorderFactory.getDefaultBorderFactory().createLineBorder(LookAndFeel.COLOR_BORDER_BLUE));
        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createDefault(backgroundPanel);

        this.treeTable = new LNTreeTable();
        layout.addFillableRow(treeTable);

        // do not show cell border around outer columns
        treeTable.setRenderOuterCellBorder(false);
    }

    @Override
    protected void setTreeSelectionListener(LNTreeTableSelectionListener listener) {
        this.treeTable.getSelectionModel().addSelectionListener(listener);
    }

    @Override
    protected TreeDataNode getFocusedTargetNode() {
        final LNTreeTableCell focusedCell = this.treeTable.getSelectionModel().getSelection().getFocusedCell();
        // Stays null when no cell has focus. The cast assumes every tree node is a TreeDataNode.
        TreeDataNode node = null;
        if (focusedCell != null) {
            node = (TreeDataNode) focusedCell.getNode();
        }
        return node;
    }

    @Override
    protected boolean isCreateAndAssignActionEnabled() {
        return false;
    }

    @Override
    protected void activate() {
        super.activate();

        this.viewModel.sectionSelected();
        // This listener is removed again in deactivate. Keep the add and remove paired.
        addDataModelListener(dataModelListener);
        // refresh the container on activation
        if (!isContainerChangeSuppressed()) {
            fireContainerChanged();
        }
    }

    @Override
    protected void deactivate() {
        super.deactivate();
        this.viewModel.sectionDeselected();
        removeDataModelListener(dataModelListener);
    }

    @Override
    protected boolean hasModificationPermission() {
        // Read-only by default; subclasses grant modification by overriding.
        return false;
    }

    @Override
    protected Expandable getCurrentExpandable() {
        return this.treeTable;
    }

    /** Adds the listener to the data model of the target hierarchy of this assignment table tab. */
    protected abstract void addDataModelListener(DataModelListener dataModelListener);

    /** Removes the listener from the data model of the target hierarchy of this assignment table tab. */
    protected abstract void removeDataModelListener(DataModelListener dataModelListener);

    /** Creates the explorer view model which displays the hierarchy tree of the target of this assignment table in the {@link #treeTable} */
    protected abstract ExplorerViewModel createExplorerViewModelAndInitTreeTable(LNTreeTable treeTable);
}

package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.EDSContext;
import com.calnolio.lisa.applicationframe.editcontrol.KeepsEditingException;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPCommitListener;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.sarah.client.view.ExplorerTreeViewModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import ln.base_data.i18n.UITextBlock;
import ln.imdb.util.LockingException;

/**
 * The tree view model implementation used in the import configuration section.
 * Temporary intermediate nodes for new parser import creation are inserted into this view model.
 */
public class ImportTreeViewModel extends ExplorerTreeViewModel
        implements DPCommitListener, ImportNodeAwareSectionModel.ImportNodeRemovedListener {

    /** Constant for no valid OID */
    public static final long UNDEFINED_OID = -1L;
    /**
     * When this value is recorded, the commit handler returns without touching the tree or the
     * selection.
     */
    public static final long NO_SELECTION_OID_PLACEHOLDER = -2L;

    /**
     * At most one pending node exists at a time. It is shown as an extra last child of its parent
     * but is never part of the underlying model.
     */
    private TreeDataNode pendingNode = null;
    private long pendingSelectionOID = UNDEFINED_OID;

    public ImportTreeViewModel(TreeDataModel model, EDSContext edsContext) {
        super(model, edsContext);
    }

    @Override
    public void sectionSelected() {
        super.sectionSelected();
        // The commit listener is registered only while this section is selected, so commits
        // elsewhere are not seen.
        getEdsContext().getDefaultExplorerDetailSection().getDetailPanel().getPanelStateController().addDPCommitListener(this);
    }

    @Override
    public void sectionDeselected() {
        super.sectionDeselected();
        getEdsContext().getDefaultExplorerDetailSection().getDetailPanel().getPanelStateController().removeDPCommitListener(this);
    }

    @Override
    public Object getChild(Object parent, int index) {

        if (isPendingNodeParent(parent)) {
            // The pending node sits at an index equal to the real child count. With 3 real
            // children it is index 3, and getChildCount returns 4.
            if (index == super.getChildCount(parent)) {
                return pendingNode;
            } else {
                return super.getChild(parent, index);
            }
        }
        return super.getChild(parent, index);
    }

    @Override
    public int getChildCount(Object parent) {
        if (isPendingNodeParent(parent)) {
            return super.getChildCount(parent) + 1;
        }

        return super.getChildCount(parent);
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (isPendingNodeParent(parent)) {
            if (child.equals(pendingNode)) {
                return super.getChildCount(parent);
            }
            return super.getIndexOfChild(parent, child);
        }

        return super.getIndexOfChild(parent, child);
    }

    public void committed(DPSectionModel dpSectionModel, boolean toDatabase) {
        // Only database commits of models with pending import nodes trigger this. The work is
        // deferred to the event dispatch thread.
        if (toDatabase && dpSectionModel instanceof ImportNodeAwareSectionModel
                && ((ImportNodeAwareSectionModel) dpSectionModel).hasPendingImportNodes()) {
            // remove the pending node and then select the committed node in the tree
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if(pendingSelectionOID == NO_SELECTION_OID_PLACEHOLDER) {
                        return;
                    }

                    TreeDataNode parent = pendingNode.getParent();
                    // Relies on pendingNode still being set, with the parent assigned in
                    // insertPendingNode.
                    assert parent != null;

                    pendingNode = null;
                    // The node is cleared first, so the reset drops the extra child before the
                    // selection is resolved.
                    fireTreeTableTotalReset();

                    // select the parent itself if it has the pending selection OID, otherwise the first representative below it
                    TreeDataNode toSelect = (parent.getObjectID() == pendingSelectionOID)
                            ? parent : parent.searchFirstRepresentant(pendingSelectionOID);

                    expandedNodesController.setSelectedNode(getPath(toSelect));
                    // Reset so that a later commit without a removal event does not reuse this
                    // OID.
                    pendingSelectionOID = UNDEFINED_OID;
                }
            });
        } else if (toDatabase && dpSectionModel instanceof SuSaImportDPSectionModel) {
            // a saved existing import is shown anew, with the Belege its run booked
            SwingUtilities.invokeLater(getEdsContext().getDefaultExplorerDetailSection().getDetailPanel()::refreshDetailPanel);
        }
    }

    public void aborted(DPSectionModel dpSectionModel) {
        if (dpSectionModel instanceof ImportNodeAwareSectionModel
                && ((ImportNodeAwareSectionModel) dpSectionModel).hasPendingImportNodes()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // On abort only the pending node is dropped; the recorded selection OID is
                    // left as is.
                    pendingNode = null;
                    fireTreeTableTotalReset();
                }
            });
        }
    }

    @Override
    public void importNodeRemoved(long nextNodeOID) {
        // Only recorded here; it is read when the deferred commit handler runs.
        pendingSelectionOID = nextNodeOID;
    }

    /**
     * Inserts a pending node for a new parser. It is inserted as a one level child in
     * the tree view model and selected, so that the detail panel shows it in edit mode.
     * After it is commited it is removed from this view model.
     *
     * @param parent       The parent of the new node.
     * @param newPanelNode The node information used in the corresponding detail panel.
     */
    void insertPendingNode(TreeDataNode parent, TreeDataNode newPanelNode) throws LockingException {
        try {
            // A new pending node is refused while one with object ID -11 or -50 exists. Any other
            // existing pending node is simply replaced.
            if (pendingNode != null) {
                if (pendingNode.getObjectID() == -11L) {
                    throw new LockingException(UITextBlock.DE("Sie bearbeiten bereits einen neuen Datenimport.\n" +
                            "Damit ein weiterer Datenimport angelegt werden kann, muss der aktuelle zuvor geschlossen werden!"));
                }
            }

            if (pendingNode != null) {
                if (pendingNode.getObjectID() == -50L) {
                    throw new LockingException(UITextBlock.DE("Sie bearbeiten bereits eine neue Datenquelle.\n" +
                            "Damit ein weiterer Datenimport angelegt werden kann, muss diese Datenquelle zuvor geschlossen werden!"));
                }
            }

            // stop the editing of the previous element form - if it returns with exception we will leave this method
            getEdsContext().getDefaultExplorerDetailSection().getDetailPanel().stopEditing();
        } catch (KeepsEditingException e) {

            // If the current editor will not stop editing, the insertion is skipped and the tree
            // stays unchanged.
            return;
        }
        // A new node is built from the given one's ID, name, delegate class, URI path, symbol, row
        // format and default user object. The given node itself is never inserted.
        pendingNode = new TreeDataNode(newPanelNode.getObjectID(), newPanelNode.getNameData(),
                newPanelNode.getDelegateClass(), newPanelNode.getUriPath());
        pendingNode.setParent(parent);
        pendingNode.setSymbol(newPanelNode.getSymbol());
        pendingNode.setRowFormatID(newPanelNode.getRowFormatID());
        pendingNode.setUserObject("defaultUserObject", newPanelNode.getUserObject("defaultUserObject"));

        // getChild and getChildCount report the new child as soon as pendingNode is set. The reset
        // makes the tree pick it up before it is selected.
        fireTreeTableTotalReset();

        final TreePath newPanelPath =  getPath(parent);
        try {
            this.expandedNodesController.setSelectedNode(newPanelPath.pathByAddingChild(pendingNode));

            if (!getEdsContext().getDefaultExplorerDetailSection().isDetailPanelVisible()) {
                getEdsContext().getDefaultExplorerDetailSection().setDetailPanelVisible(true);
            }
        } catch (KeepsEditingException e) {
            throw e;
        }

        Runnable gotoEDTRunnable = new Runnable() {
            @Override
            public void run() {
                getEdsContext().getDefaultExplorerDetailSection().getDetailPanel().getPanelStateController().enterEditMode();
                getEdsContext().getDefaultExplorerDetailSection().getDetailPanel().requestFocusForCurrentDPSection();
            }
        };

        // enter edit mode once the explorer node change has been processed
        getEdsContext().getDefaultExplorerDetailSection().addPostExplorerNodeChangedRunnable(gotoEDTRunnable);
    }

    private EDSContext getEdsContext() {
        return (EDSContext) getContext();
    }

    private boolean isPendingNodeParent(Object parent) {
        // Parents are compared with equals, not by identity.
        return pendingNode != null && parent != null
                && parent.equals(pendingNode.getParent());
    }
}

/*
 * Provides a tree-based assignment tab whose targets are legal entity partner items taken from
 * DimensionAccess. The base TreeAssignmentTableTab calls createExplorerViewModelAndInitTreeTable
 * from initDPSection and keeps the returned model for selection, search and activation. On each
 * activation it registers its listener on the partner data model through addDataModelListener, and
 * it removes the listener on deactivation. validateTargetNode decides which tree nodes may receive
 * assignments, and fillUserActionList reuses it to enable the assign action. Auto-assignment looks
 * items up by normalized name, and the create runnable merges server-created partner items back
 * into the caller's assignment map.
 */
package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.DefaultExplorerContextImpl;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.view.ExplorerTreeViewModel;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.partner.LegalEntityPartnerUtil;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.partner.LegalEntityPartnerPopupController;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalEntityPartnerServlet;
import com.calnolio.summa.shared.container.AssignmentTableContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Assignment table tab whose targets are legal entity partner items.
 */
final class LegalEntityPartnerAssignmentTab extends TreeAssignmentTableTab {

    /**
     * @param dpSection the action listener passed to the base class
     */
    LegalEntityPartnerAssignmentTab(final ActionListener dpSection) {
        // The fixed German label becomes the tab title, and the listener is passed unchanged to
        // the base class.
        super(UIText.DE("Partner (DE:MZ)"), dpSection);
    }

    /*
	 * (non-Javadoc)
	 * @see com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AbstractAssignmentTableDPSectionTab#getAutoAssignType()
	 */
    @Override
    public AutoAssignmentMessage getAutoAssignType() {
        return AutoAssignmentMessage.LEGAL_ENTITY;
    }

    /*
     * (non-Javadoc)
     * @see com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AbstractAssignmentTableDPSectionTab#validateTargetNode(com.calnolio.identifiable.shared.datamodel.IdentifiableView, boolean)
     */
    @Override
    public IdentifiableView validateTargetNode(IdentifiableView targetNode, boolean assignFolderAllowed) {
        // With folders disallowed, only partner item nodes qualify. With folders allowed, only
        // element nodes whose delegate class is the partner folder or partner group class qualify.
        if (!assignFolderAllowed) {
            if (!(targetNode instanceof LegalEntityPartnerItemTreeDataNode)) {
                return null;
            }
            // An item with object ID 4203 is rejected, and any other item is returned as is.
            return (targetNode.getObjectID() != 4203) ? targetNode : null;
        } else {
            // Allow folders and groups as targets for assignment
            if (targetNode instanceof LegalEntityPartnerElementTreeDataNode &&
                    (Util.equals(targetNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.PersistentLegalEntityPartnerFolder") ||
                            Util.equals(targetNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.PersistentLegalEntityPartnerGroup"))) {
                return targetNode;
            } else {
                // Anything else, including a null targetNode, yields null, which callers treat as
                // an invalid target.
                return null;
            }
        }
    }

    /*
	 * (non-Javadoc)
	 * @see com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AbstractAssignmentTableDPSectionTab#buildKeyToTargetNodeMap(byte)
	 */
    @Override
    public Map<String, IdentifiableView> buildKeyToTargetNodeMap(byte assignmentKeySemantic) {
        // If two item names normalize to the same key, the node iterated later overwrites the
        // earlier one, so the last one wins.
        final Map<String, IdentifiableView> map = new HashMap<>();
        final Iterator<LegalEntityPartnerItemTreeDataNode> all = DimensionAccess.getInstance().getAllLegalEntityPartnerItems();
        while (all.hasNext()) {
            final LegalEntityPartnerItemTreeDataNode node = all.next();
            final String key = AssignmentModeDialog.normalizeKey(node.getName(), assignmentKeySemantic);
            // Items whose name yields no key are left out, so auto-assignment can never match
            // them.
            if (key != null) {
                map.put(key, node);
            }
        }
        return map;
    }

    /*
     * (non-Javadoc)
     * @see com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AbstractAssignmentTableDPSectionTab#getChildCreateServletRunnable(java.util.Map, com.calnolio.identifiable.shared.datamodel.IdentifiableView)
     */
    @Override
    protected Optional<ServerAccessRunnable> getChildCreateServletRunnable(final Map<AssignmentTableContainer.Assignment, IdentifiableView> assignments, final @NotNull IdentifiableView node) {
        // The runnable is only returned here; the servlet call happens when the caller runs it. It
        // mutates the passed assignments map in place.
        return Optional.of(() -> {
            // create new partner items and update targets
            final LegalEntityPartnerServlet servlet = (LegalEntityPartnerServlet) ServletAccess.get(LegalEntityPartnerServlet.class);
            final Map<AssignmentTableContainer.Assignment, IdentifiableView> createdTargets = servlet.createLegalEntityPartnerItems(node.getObjectID(), assignments);
            // putIfAbsent keeps existing targets and fills only missing or null ones. For example,
            // assignments {A->X, B->null} merged with created {A->Y, B->Z} gives {A->X, B->Z}.
            createdTargets.forEach(assignments::putIfAbsent);
        });
    }

    /*
	 * (non-Javadoc)
	 * @see com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AbstractAssignmentTableDPSectionTab#getDimension()
	 */
    @Override
    protected final Dimension getDimension() {
        return Dimension.LEGAL_ENTITY_PARTNER;
    }

    /*
	 * (non-Javadoc)
	 * @see com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AbstractAssignmentTableDPSectionTab#getAssignmentMap()
	 */
    @Override
    protected AssignmentTableContainer.AssignmentMap getAssignmentMap() {
        // This assumes the section model holds an AssignmentTableContainer under this key. Another
        // type throws ClassCastException, and a missing entry fails with a NullPointerException on
        // the next line.
        final AssignmentTableContainer container = (AssignmentTableContainer)
                getDpSectionModel().get("assignmentTableContainer");

        return container.getLegalEntityPartnerAssignments();
    }

    /*
	 * (non-Javadoc)
	 * @see com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AbstractAssignmentTableDPSectionTab#fillUserActionList(com.calnolio.lisa.useraction.UserActionList, com.calnolio.lisa.widgets.treetable.LNTreeTableContext)
	 */
    @Override
    protected void fillUserActionList(final UserActionList uiContext, final LNTreeTableContext context) {
        // A null node adds no action at all, whereas other rejected nodes still get the action,
        // only disabled.
        final TreeDataNode node = (TreeDataNode) context.getInteractedCell().getNode();
        if (node == null) {
            return;
        }

        // The selection size feeds both the label and the enable check below, so both reflect the
        // same snapshot.
        final Collection selAssignments = getSelectedAssignments();

        // The label carries the selection count, so three selected rows give "3 Partner zuordnen".
        UserAction a = new AssignmentTableActions.AssignAction(getDetailPanelContext(),
                UIText.textDE("%1 Partner zuordnen").param("%1", selAssignments.size()).build(),
                node, selAssignments, this, isRenameToSourceEnabled());

        // Enabled only for a non-empty selection on a node that is not ID 4203 or 4202, not a
        // partner folder, and valid with folders disallowed. That last check already restricts the
        // node to partner item nodes.
        a.setEnabled(!selAssignments.isEmpty()
                && node.getObjectID() != 4203
                && node.getObjectID() != 4202
                && !Util.equals(node.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.PersistentLegalEntityPartnerFolder")
                && validateTargetNode(node, false) != null);
        uiContext.add(a);
    }

    /*
	 * (non-Javadoc)
	 * @see com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AbstractAssignmentTableDPSectionTab#getTargetNode(long)
	 */
    @Override
    protected IdentifiableView getTargetNode(long objectID) {
        // Object IDs stored in the assignment map are resolved back to partner nodes here.
        return DimensionAccess.getInstance().findLegalEntityPartner(objectID);
    }

    /*
	 * (non-Javadoc)
	 * @see com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AbstractAssignmentTableDPSectionTab#getAllAssignmentsColumns()
	 */
    @Override
    protected List<ColumnDefinition> getAllAssignmentsColumns() {
        // The column order is icon, source, then target, and the target header is "Partner".
        final List<ColumnDefinition> l = new ArrayList<>();
        l.add(new IconColumn());
        l.add(new SourceColumn());
        l.add(new TargetColumn(UIName.DE("Partner")));
        return l;
    }

    /*
	 * (non-Javadoc)
	 * @see com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AbstractAssignmentTableDPSectionTab#hasModificationPermission()
	 */
    @Override
    protected boolean hasModificationPermission() {
        // This overrides the base class, which always denies permission, so modification depends
        // on whether the partner dimension is enabled.
        return LegalEntityPartnerUtil.isPartnerDimensionEnabled();
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isCreateAndAssignActionEnabled() {
        // This overrides the base default of false, so the create-and-assign action is offered for
        // this tab.
        return true;
    }

    /** {@inheritDoc} */
    @NotNull
    @Override
    protected Data getCreateChildMessage(final int numberOfChildren) {
        // A single child returns Text.NIL, while two or more return a progress text. The base
        // implementation throws, so this override is required for creation.
        if (numberOfChildren == 1) {
            return Text.NIL;
        } else {
            return UIText.DE("Die Partner werden erzeugt...");
        }
    }

    /*
     * (non-Javadoc)
     * @see com.calnolio.summa.client.sections.importconfiguration.assignmenttable.TreeAssignmentTableTab#addDataModelListener(com.calnolio.sarah.shared.datamodel.DataModelListener)
     */
    @Override
    protected void addDataModelListener(final DataModelListener dataModelListener) {
        // This must address the same data model as removeDataModelListener, or the listener stays
        // registered after deactivation.
        DataModelAccess.addDataModelListener(DimensionAccess.getInstance().getLegalEntityPartnerDataModel(), dataModelListener);
    }

    /*
     * (non-Javadoc)
     * @see com.calnolio.summa.client.sections.importconfiguration.assignmenttable.TreeAssignmentTableTab#removeDataModelListener(com.calnolio.sarah.shared.datamodel.DataModelListener)
     */
    @Override
    protected void removeDataModelListener(final DataModelListener dataModelListener) {
        // The base deactivate calls this, so the listener stops firing container changes while the
        // tab is inactive.
        DataModelAccess.removeDataModelListener(DimensionAccess.getInstance().getLegalEntityPartnerDataModel(), dataModelListener);
    }

    /*
     * (non-Javadoc)
     * @see com.calnolio.summa.client.sections.importconfiguration.assignmenttable.TreeAssignmentTableTab#createExplorerViewModelAndInitTreeTable(com.calnolio.lisa.widgets.treetable.LNTreeTable)
     */
    @Override
    protected ExplorerTreeViewModel createExplorerViewModelAndInitTreeTable(final LNTreeTable treeTable) {
        // The explorer context binds the tree table to the detail panel context and its view
        // configuration.
        DefaultExplorerContextImpl explorerContext = new DefaultExplorerContextImpl(this.getDetailPanelContext(), treeTable, this.getDetailPanelContext().getAppFrameViewConfig());
        ExplorerTreeViewModel explorerViewModel = new ExplorerTreeViewModel(DimensionAccess.getInstance().getLegalEntityPartnerDataModel(), explorerContext);
        LegalEntityPartnerPopupController popupController = new LegalEntityPartnerPopupController(explorerContext, explorerViewModel);
        // The partner popup controller is wrapped and installed as the model's user interaction
        // controller.
        explorerViewModel.setUserInteractionController(new MyPopupController(popupController, explorerContext, explorerViewModel));
        // The same explorer model serves as both data model and control model of the tree table.
        treeTable.setModel(explorerViewModel);
        treeTable.setControlModel(explorerViewModel);
        treeTable.setFormatModel(new NodeFormatModel());
        // turn ControlPanel-menu items off
        treeTable.setAddCPMenuItems(false);
        // The base class stores this model and later uses it for getPath in showTargetNode, for
        // tree walking in getNextSearchNode, and for section selection callbacks.
        return explorerViewModel;
    }


}

/*
 * Builds the popup menu for the organisation element hierarchy by giving the parent popup
 * controller a fixed list of popup types, a test for which tree nodes belong to this workspace,
 * and a custom sort-children action. The popup type list is built once in a static initializer and
 * returned on every request, so all instances share it. When the current node of a selection is an
 * organisation element node, sorting goes through the inner user action, which opens a block
 * sorting dialog. Any other node falls back to the parent's default sort action.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.widgets.dialogs.SortingDialogCreator;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.BlockSortingDialogCreator;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller.AbstractConsolidatableElementMetaDataPopupController;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller.AbstractConsolidationAreaElementMetaDataPopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes.AccountingAreaReferencePopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes.BusinessUnitGroupIndividualPopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes.BusinessUnitGroupReferencePopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes.BusinessUnitReferencePopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes.ConsolidationAccountingAreaReferencePopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes.ConsolidationAreaReferencePopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes.ConsolidationUnitGroupAutoPopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes.ConsolidationUnitGroupIndividualPopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes.ConsolidationUnitGroupReferencePopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes.ConsolidationUnitReferencePopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes.ConsolidationUnitStornoReferencePopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes.OrganisationFolderPopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes.OrganisationGroupPopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes.OrganisationSubTotalPopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes.ResidualValuePopupType;
import com.calnolio.summa.client.fi.fi_conso2.useractions.base.ChildParentSupportSortChildrenUserAction;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for the popup menu in the organisation element hierarchy workspace.
 */
final class OrganisationElementMetaDataPopupController
        extends AbstractConsolidatableElementMetaDataPopupController<OrganisationElementMetaData, ConsolidatableElementTreeDataNode> {

    //
    // Inner class
    //

    /**
     * {@link UserAction} for the sort children action.
     */
    private class OrganisationElementSortChildrenUserAction
            extends ChildParentSupportSortChildrenUserAction<OrganisationElementTreeDataNode> {

        /**
         * Constructor.
         *
         * @param uiContext the {@link UIContext}.
         * @param parent the {@link OrganisationElementTreeDataNode} whose children are sorted.
         */
        private OrganisationElementSortChildrenUserAction(UIContext uiContext, OrganisationElementTreeDataNode parent) {
            // parent.sortChildren() is evaluated here, while the action is being built from the
            // popup and before any dialog is shown, and its result is passed to the parent
            // constructor together with a fixed false flag.
            super(uiContext, parent, parent.sortChildren(), false);
        }

        /**
         * Supplies a block sorting dialog builder configured with the node whose children are
         * sorted and the current UI context. The caller still has to finish and show the dialog
         * with the returned builder. Failures when reaching the server surface as
         * ServerAccessException.
         */
        @Override
        protected SortingDialogCreator.Builder<OrganisationElementTreeDataNode> createSortChildrenDialog(OrganisationElementTreeDataNode parent)
                throws ServerAccessException {

            return new BlockSortingDialogCreator.Builder<OrganisationElementTreeDataNode>()
                    .setParent(parent)
                    .setUiContext(getUIContext());
        }
    }

    //
    // Construction
    //

    /**
     * Constructor
     */
    public OrganisationElementMetaDataPopupController(UIContext uiContext, AbstractLNTreeTableViewModel treeTableViewModel) {
        // No state of its own is set up, and the popup types come from the shared static list.
        super(uiContext, treeTableViewModel);
    }

    //
    // AbstractConsolidatableElementMetaDataPopupController
    //

    @Override
    protected boolean isValidWorkspaceTreeDataNode(TreeDataNode treeDataNode) {
        // Only organisation element tree nodes count as part of this workspace. Any other node
        // type, and null because instanceof is false for it, is rejected.
        return treeDataNode instanceof OrganisationElementTreeDataNode;
    }

    //
    // Popup types and sorting
    //

    private static List<AbstractConsolidationAreaElementMetaDataPopupType<OrganisationElementMetaData, ConsolidatableElementTreeDataNode>>
            popupTypes = new ArrayList<>();

    static {
        // Fifteen popup types are registered, and this list order is the order handed to the
        // parent; reordering or inserting entries changes that order. The consolidation accounting
        // area reference type is added before the plain accounting area reference type.
        popupTypes.add(new OrganisationFolderPopupType());
        popupTypes.add(new OrganisationGroupPopupType());
        popupTypes.add(new OrganisationSubTotalPopupType());
        popupTypes.add(new ConsolidationAccountingAreaReferencePopupType());
        popupTypes.add(new AccountingAreaReferencePopupType());
        popupTypes.add(new BusinessUnitReferencePopupType());
        popupTypes.add(new BusinessUnitGroupReferencePopupType());
        popupTypes.add(new BusinessUnitGroupIndividualPopupType());
        popupTypes.add(new ConsolidationAreaReferencePopupType());
        popupTypes.add(new ConsolidationUnitReferencePopupType());
        popupTypes.add(new ConsolidationUnitGroupReferencePopupType());
        popupTypes.add(new ConsolidationUnitStornoReferencePopupType());
        popupTypes.add(new ConsolidationUnitGroupIndividualPopupType());
        popupTypes.add(new ConsolidationUnitGroupAutoPopupType());
        popupTypes.add(new ResidualValuePopupType());
    }

    /**
     * Returns the shared static list itself, not a copy, so a caller that modifies it changes the
     * popup types for every instance of this controller.
     */
    @Override
    protected List<AbstractConsolidationAreaElementMetaDataPopupType<OrganisationElementMetaData, ConsolidatableElementTreeDataNode>> getPopupTypeList() {
        return popupTypes;
    }

    /**
     * Only the selection's current node decides which action is built. The other selected nodes
     * and allSelectedNodesContainSameActions are not checked on the organisation element branch
     * and are only forwarded to the parent on the fallback path.
     */
    @Override
    protected UserAction createSortChildrenUserAction(TreeDataNodeSelection selection, boolean allSelectedNodesContainSameActions, boolean enabled) {
        TreeDataNode treeDataNode = selection.getCurrentNode();
        if (treeDataNode instanceof OrganisationElementTreeDataNode) {
            UserAction sortChildrenUserAction = new OrganisationElementSortChildrenUserAction(getUIContext(),
                    (OrganisationElementTreeDataNode)treeDataNode);
            // The action is enabled only if both the caller's flag and the selection's own sort
            // flag are true. For example, enabled=true with isSortActionEnabled()=false yields a
            // disabled action, and enabled=false always disables it.
            sortChildrenUserAction.setEnabled(enabled && selection.isSortActionEnabled());
            return sortChildrenUserAction;
        } else {
            // Non-organisation nodes, including a null current node, keep the parent's default
            // sort behaviour with the original arguments unchanged.
            return super.createSortChildrenUserAction(selection, allSelectedNodesContainSameActions, enabled);
        }
    }

}

/*
 * Pastes previously copied hierarchy elements as references under a target node. A nested checker
 * decides from delegate class names whether a paste is allowed. The node must be a folder or
 * group, and every copied element must be one of a fixed set of accounting or consolidation
 * element types. The action collects the copied views' object IDs and sends them with the target's
 * ID to the organisation element servlet. A server error is shown and then rethrown unchecked.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.organisationelement;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class PasteReferenceConsolidatableElementUserAction extends ClientUserAction {

    /**
     * Copied elements to reference, stored as given; only their object IDs are used on execution.
     */
    private IdentifiableView[] views;
    /**
     * Node under which the references are created.
     */
    private TreeDataNode targeNode;

    /**
     * Static helper that compares delegate class names, so no server object is needed to decide
     * whether a paste target and its sources qualify.
     */
    static class ReferenceTargetChecker {

        /**
         * A node counts as a folder only if its delegate class equals the persistent organisation
         * folder class name exactly.
         */
        private static boolean isFolderNode(TreeDataNode node) {
            return "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationFolder".equals(node.getDelegateClass());
        }

        private static boolean isGroupNode(TreeDataNode node) {
            return "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationGroup".equals(node.getDelegateClass());
        }

        /**
         * This method checks if the copied consolidatable elements can be pasted as a reference to the selected folder or group node.
         *
         * @param selectedNode the node to paste into
         * @param copiedViews the copied elements
         * @return whether all copied elements may be pasted as references
         */
        static boolean isPasteAllowed(TreeDataNode selectedNode, IdentifiableView[] copiedViews) {
            // Parsed as (not folder and not group) or no views. For example, a group node with two
            // copied accounting areas passes this test, while a folder with an empty copy set
            // returns false at once.
            if ((!isFolderNode(selectedNode)) && (!isGroupNode(selectedNode)) || copiedViews.length == 0) {
                return false;
            }
            for (IdentifiableView view : copiedViews) {
                // Each copied view is cast to TreeDataNode, so every entry must be one; a single
                // non-matching element rejects the whole paste.
                if (!isConsolidatableArea((TreeDataNode) view)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Accepts seven persistent types: accounting area, consolidation accounting area, business
         * unit and business unit group, and consolidation area, unit and unit group. Util.equals
         * handles a null delegate class.
         */
        private static boolean isConsolidatableArea(TreeDataNode candidate) {
            return Util.equals(candidate.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea") ||
                    Util.equals(candidate.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea") ||
                    Util.equals(candidate.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnit") ||
                    Util.equals(candidate.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitGroup") ||
                    Util.equals(candidate.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea") ||
                    Util.equals(candidate.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnit") ||
                    Util.equals(candidate.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnitGroup");
        }

    }


    public PasteReferenceConsolidatableElementUserAction(UIContext context, @NotNull Data name, TreeDataNode targeNode, IdentifiableView[] views) {
        super(context, name);
        // Binds the paste-as-reference key stroke to this action.
        this.setAccelerator(LNKeyStroke.PASTE_AS_REFERENCE);
        this.views = views;
        this.targeNode = targeNode;
    }

    /**
     * isPasteAllowed is a separate static check; doExecute sends the IDs as given.
     */
    protected void doExecute(ActionEvent e) {
        // Keeps the order of the copied views, one ID per view, duplicates included.
        List<Long> objectIDs = new ArrayList<>();
        for (IdentifiableView view : views) {
            objectIDs.add(view.getObjectID());
        }
        try {
            // Called directly, without a please-wait dialog.
            ServletAccess.get(OrganisationElementManagerServlet.class)
                    .createNewReferences(targeNode.getObjectID(), objectIDs);
        } catch (ServerAccessException ex) {
            // After the error is shown, it is rethrown as IllegalStateException, so the failure
            // also reaches the action's caller.
            ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
            throw new IllegalStateException(ex);
        }
    }

}

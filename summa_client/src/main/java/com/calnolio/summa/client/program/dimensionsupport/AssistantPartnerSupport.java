/*
 * Supplies partner create actions and the rename and sort dialogs for the assistant, backed by the
 * legal entity partner servlet and by the partner data model held by DimensionAccess.
 * getNewActions and renameDialog fetch the node from the server through loadTreeDataNode, which
 * shows an error and yields null on failure. showSortDialog reads the node from DimensionAccess
 * instead. The dialog methods delegate to the static helpers of AssistantDimensionSupport, which
 * turn a null node into a failed promise.
 */
package com.calnolio.summa.client.program.dimensionsupport;

import com.calnolio.actor.async.Promise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.document.element.window.Surface;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.partner.PartnerApi;
import com.calnolio.fi_app_ui.dimensionsupport.CreateElementAction;
import com.calnolio.fi_app_ui.dimensionsupport.PartnerSupportFacade;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.partner.LegalEntityPartnerPopupController;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalEntityPartnerServlet;

import org.jetbrains.annotations.NotNull;

public class AssistantPartnerSupport implements PartnerSupportFacade {
    private final UIContext uiContext;

    public AssistantPartnerSupport(@NotNull final UIContext uiContext) {
        this.uiContext = uiContext;
    }

    @Override
    public IList<CreateElementAction> getNewActions(@NotNull final NamedRef ref, final PartnerApi api) {
        // A server error here has already shown its message, and the null result makes this method
        // return an empty list rather than fail.
        final TreeDataNode parentNode = loadTreeDataNode(ref.oid());
        if (parentNode != null) {
            // Only the modify-partner permission of the current SecurityManager is checked. A user
            // without it gets no create entries even when the node was found.
            boolean hasWritePermission = com.calnolio.permission.SecurityManager.current().hasPermission(
                    SummaPermissions.LegalEntityPartnerPermissions.MODIFY_LEGAL_ENTITY_PARTNER);
            if (hasWritePermission) {
                // There are three entries in fixed order: new partner, new partner group and new
                // folder. Each wraps a user action from LegalEntityPartnerPopupController bound to
                // the context and the parent node.
                return IList.of((CreateElementAction) new CreateElementActionAdapter(PartnerSupportFacade.NEW_PARTNER,
                                                                                     LegalEntityPartnerPopupController.newPartnerAction(
                                                                                             uiContext, parentNode)),
                                (CreateElementAction) new CreateElementActionAdapter(
                                        PartnerSupportFacade.NEW_PARTNER_GROUP,
                                        LegalEntityPartnerPopupController.newPartnerGroupAction(uiContext,
                                                                                                parentNode)),
                                (CreateElementAction) new CreateElementActionAdapter(PartnerSupportFacade.NEW_FOLDER,
                                                                                     LegalEntityPartnerPopupController.newFolderAction(
                                                                                             uiContext, parentNode)));
            } else {
                return IList.of();
            }
        } else {
            return IList.of();
        }
    }

    @Override
    public Promise<Void> renameDialog(@NotNull final Surface surface, @NotNull final NamedRef ref,
                                      final PartnerApi api) {
        // Each call reads the node from the server. On a server error the user sees the error
        // message and the caller also receives the failed promise from showRenameDialog.
        return AssistantDimensionSupport.showRenameDialog(uiContext, ref, (ref1) -> loadTreeDataNode(ref1.oid()));
    }

    @Override
    public Promise<Void> showSortDialog(@NotNull final Surface surface, @NotNull final NamedRef ref,
                                        final PartnerApi api) {
        // Unlike rename, the node comes from the partner data model held by DimensionAccess, so no
        // servlet request is made here and no error box is shown for an absent OID.
        return AssistantDimensionSupport.showSortDialog(uiContext, ref, (ref1) -> DimensionAccess.getInstance()
                                                                                                 .getLegalEntityPartnerDataModel()
                                                                                                 .getTreeDataNodeForOID(
                                                                                                         ref1.oid()));
    }

    /**
     * @param oid the object ID
     * @return the TreeDataNode for the given object ID or null if there was a
     *     server access exception (an error message is shown in that case)
     */
    private TreeDataNode loadTreeDataNode(final long oid) {
        try {
            // A new servlet request is made on every call; nothing is kept here between calls.
            return ServletAccess.get(LegalEntityPartnerServlet.class).readTreeDataNode(oid);
        } catch (ServerAccessException serverAccessException) {
            ServerAccessUIUtil.showErrorMessage(uiContext, serverAccessException);
            return null;
        }
    }
}

/*
 * Provides the assistant with the create action and the rename dialog for transaction types. It
 * builds user actions from TransactionTypeMenuController and resolves nodes in the transaction
 * type tree model held by DimensionAccess.
 */
package com.calnolio.summa.client.program.dimensionsupport;

import com.calnolio.actor.async.Promise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.document.element.window.Surface;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.transaction_type.TransactionTypeApi;
import com.calnolio.fi_app_ui.dimensionsupport.CreateElementAction;
import com.calnolio.fi_app_ui.dimensionsupport.TransactionTypeSupportFacade;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.summa.client.sections.transactiontype.controllers.TransactionTypeMenuController;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

import org.jetbrains.annotations.NotNull;

public class AssistantTransactionTypeFacade implements TransactionTypeSupportFacade {
    private final UIContext uiContext;

    public AssistantTransactionTypeFacade(@NotNull final UIContext uiContext) {
        this.uiContext = uiContext;
    }

    @Override
    public IList<CreateElementAction> getNewActions(@NotNull final Ref ref, @NotNull final TransactionTypeApi api) {

        // A transaction category action is tried first for the OID. Only when that yields null is
        // the node looked up and a transaction type action created under it.
        AbstractUserAction action = TransactionTypeMenuController.createTransactionCategoryAction(uiContext, ref.oid);
        if (action == null) {
            final TreeDataNode parentNode = DimensionAccess.getInstance()
                                                           .getTransactionTypeTreeDataModel()
                                                           .getTreeDataNodeForOID(ref.oid);
            // An OID missing from the tree model leaves the action null.
            if (parentNode != null) {
                action = TransactionTypeMenuController.createTransactionTypeAction(uiContext, parentNode);
            }
        }
        // The list holds one entry for the chosen action, or none when no action was found.
        if (action == null) {
            return IList.of();
        }
        // Both kinds of action are exposed under the same NEW_TRANSACTION_TYPE id.
        return IList.of(new CreateElementActionAdapter(TransactionTypeSupportFacade.NEW_TRANSACTION_TYPE, action));
    }

    @Override
    public Promise<Void> renameDialog(@NotNull final Surface surface, @NotNull final NamedRef ref,
                                      @NotNull final TransactionTypeApi api) {
        // An OID not found in the tree model makes showRenameDialog return a failed bad-request
        // promise without opening anything.
        return AssistantDimensionSupport.showRenameDialog(uiContext, ref, (ref1) -> DimensionAccess.getInstance()
                                                                                                   .getTransactionTypeTreeDataModel()
                                                                                                   .getTreeDataNodeForOID(
                                                                                                           ref1.oid()));
    }

}

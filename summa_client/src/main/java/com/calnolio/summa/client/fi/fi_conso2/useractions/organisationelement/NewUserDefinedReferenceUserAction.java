/*
 * Creates user-defined references under a selected tree node. The enum constant chosen at
 * construction supplies the label, the icon and the dialog that picks the target elements. On
 * execution, that dialog returns a list of target object IDs. These IDs are then sent to the
 * organisation element servlet under a please-wait dialog. A server error is shown to the user and
 * then rethrown as an IllegalStateException.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.organisationelement;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.resources.SymbolOwner;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_conso2.dialogs.organisationelement.NewConsolidationAreaReferenceDialogCreator;
import com.calnolio.summa.client.fi.fi_conso2.dialogs.organisationelement.NewProfitCenterReferenceDialogCreator;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.function.BiFunction;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.ui_x.dialog.result.GenericResult;

import org.jetbrains.annotations.NotNull;

public final class NewUserDefinedReferenceUserAction extends ClientUserAction {

    /**
     * Parent for the new references; its object ID is sent to the server and it is also handed to
     * the selection dialog.
     */
    private final TreeDataNode node;

    /**
     * Decides both the dialog opened in doExecute and the label and symbol given to the super
     * constructor.
     */
    private final ReferenceType referenceType;

    public NewUserDefinedReferenceUserAction(UIContext context, TreeDataNode node, ReferenceType referenceType) {
        // The reference type's symbol is cascaded with the generic reference icon, so both
        // reference kinds show the same overlay.
        super(context, (Data) referenceType.getLabel(), Symbol.createCascadingSymbol(referenceType.getSymbol(), Symbol.REFERENCE_16));
        this.node = node;
        this.referenceType = referenceType;
        // Uses the same create-and-modify permission as the other hierarchy creation actions,
        // checked once at construction.
        this.setAccessPermitted(com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY));
    }

    protected void doExecute(ActionEvent e) {
        // Delegates to the enum's dialog function; the result wraps the list of selected target
        // object IDs.
        GenericResult<List<Long>> result = referenceType.openDialog(getUIContext(), node);
        try {
            // A cancelled dialog ends the action without any server call.
            if (result.wasDialogCanceled()) {
                return;
            }
        } catch (IllegalStateException ex) {
            // wrapIllegalState returns its argument unchanged, so the original exception is
            // rethrown.
            throw wrapIllegalState(ex);
        }
        // The selected IDs are used as returned; an empty list is still sent to the server.
        createReferences(node.getObjectID(), result.getResult());
    }

    /**
     * parentOID is the node receiving the references and targetOID holds the IDs of the referenced
     * elements.
     */
    private void createReferences(long parentOID, @NotNull List<Long> targetOID) {
        try {
            ServerAccessRunnable runnable = () -> ServletAccess.get(OrganisationElementManagerServlet.class).createNewUserDefinedReferences(parentOID, targetOID);
            // Runs the call while a please-wait dialog is shown, labelled with a German UI text.
            ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(getUIContext(), (Data) UIText.DE("Element anlegen"), runnable);
        } catch (ServerAccessException ex) {
            ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
            // After the error is shown, it is rethrown unchecked, so the caller of doExecute also
            // sees the failure.
            throw new IllegalStateException(ex);
        }
    }

    private static IllegalStateException wrapIllegalState(IllegalStateException e) {
        return e;
    }

    /**
     * Each constant bundles a label, a symbol and a dialog function taking the UI context and
     * parent node and returning the chosen target IDs.
     */
    public enum ReferenceType implements SymbolOwner {
        /**
         * Both constants use the company icon; they differ in label and in the dialog creator used
         * to pick targets.
         */
        LEGAL_ENTITY_OR_BUSINESS_UNIT_BUSINESS_UNIT_GROUP(UIName.DE("Referenz"), Symbol.COMPANY_16, NewProfitCenterReferenceDialogCreator::showDialog),
        CONSOLIDATION_AREA_ONLY(OrganisationElementMetaData.CONSOLIDATION_AREA_REFERENCE.getLabelName(), Symbol.COMPANY_16, NewConsolidationAreaReferenceDialogCreator::showDialog);

        private final UIName label;

        private final Symbol symbol;

        private final BiFunction<UIContext, TreeDataNode, GenericResult<List<Long>>> dialogCreator;

        ReferenceType(@NotNull UIName label, @NotNull Symbol symbol, @NotNull BiFunction<UIContext, TreeDataNode, GenericResult<List<Long>>> dialogCreator) {
            this.label = label;
            this.symbol = symbol;
            this.dialogCreator = dialogCreator;
        }

        /**
         * Package-private, so only code in this package can open the selection dialog through a
         * constant.
         */
        @NotNull
        GenericResult<List<Long>> openDialog(@NotNull UIContext context, @NotNull TreeDataNode node) {
            return dialogCreator.apply(context, node);
        }

        @NotNull
        private UIName getLabel() {
            return label;
        }

        @Override
        @NotNull
        public Symbol getSymbol() {
            return symbol;
        }
    }

}

/*
 * Client action that asks for the name and attributes of a new consolidation-partner element and
 * has the injected servlet call create it under the current tree node. Executing the action opens
 * the new-element dialog with no preset values, and OK passes the entries to createElement. A
 * NameAlreadyInUse error brings up a yes/no prompt that either retries with force set or reopens
 * the dialog with the entered values. So the two private methods may call each other repeatedly
 * until the user confirms or cancels, or another error is shown. Access depends on the
 * modify-legal-entity-partner permission, checked once at construction.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.partner;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.shared.SummaPermissions;

import java.awt.event.ActionEvent;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

public final class NewLegalEntityPartnerUserAction extends ClientUserAction {
    private final TreeDataNode currentNode;
    /**
     * Caller-supplied server request; createElement hands it the name, force flag, parent OID and
     * attribute map.
     */
    private final NewLegalEntityPartnerUserAction.CreateServletCall servletCall;

    public NewLegalEntityPartnerUserAction(UIContext context, @NotNull Data name, @NotNull Symbol icon, @NotNull TreeDataNode currentNode, @NotNull NewLegalEntityPartnerUserAction.CreateServletCall servletCall) {
        super(context, name, icon);
        this.currentNode = currentNode;
        this.servletCall = servletCall;
        this.setAccessPermitted(com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.LegalEntityPartnerPermissions.MODIFY_LEGAL_ENTITY_PARTNER));
    }

    protected void doExecute(ActionEvent actionEvent) {
        this.showNewElementDialog((Map)null);
    }

    private void showNewElementDialog(Map<String, Object> attributeValueMap) {
        // The attribute map preloads the dialog; it is null on first open and holds the user's
        // earlier values when reopened after a name clash.
        ResultMap result = (ResultMap)((AbstractNewElementOKCancelDialogCreator.Builder)((AbstractNewElementOKCancelDialogCreator.Builder)((AbstractNewElementOKCancelDialogCreator.Builder)((AbstractNewElementOKCancelDialogCreator.Builder)((AbstractNewElementOKCancelDialogCreator.Builder)(new AbstractNewElementOKCancelDialogCreator.Builder()).setUiContext(this.getUIContext())).setTypeText(this.getName())).setAttributableDimensionType(AttributableDimensionType.CONSOLIDATIONPARTNER)).setHelpIDDelegate(() -> {
            return null;
        })).setAttributeValueMap(attributeValueMap)).createAndShow();
        if (!result.wasDialogCanceled()) {
            this.createElement((NameData)result.get("newElementName"), (Map)result.get("attributeValueMap"), false);
        }

    }

    private void createElement(NameData name, Map<String, Object> attributeValueMap, boolean force) {
        try {
            this.servletCall.call(name, force, this.currentNode.getObjectID(), attributeValueMap);
        } catch (ServerAccessException e) {
            if (Util.equals(e.getErrorCode(), "NameAlreadyInUse")) {
                // The server's message becomes the question; yes repeats the create with force set
                // to true.
                boolean confirm = LNOptionPane.showYesNoDialog(this.getUIContext().getUiContainer(), this.getName(), LNException.getMessageDataFrom(e));

                if (confirm) {
                    this.createElement(name, attributeValueMap, true);
                } else {
                    this.showNewElementDialog(attributeValueMap);
                }
            } else {
                ((LNExceptionDialogCreator)LNExceptionDialogCreator.newDialog(this.getUIContext()).withTitle(this.getName())).withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).show();
            }
        }

    }

    @FunctionalInterface
    public interface CreateServletCall {
        void call(NameData name, Boolean force, long parentOID, Map<String, Object> attributeValueMap) throws ServerAccessException;
    }
}

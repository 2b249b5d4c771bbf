/*
 * Checkbox menu action that shows and flips a boolean setting held by the server. The constructor
 * asks the server for the current value to set the tick. Executing sends the negation of
 * isSelected() back to the server. Server errors are shown to the user, and a failed read leaves
 * the box unticked.
 */
package com.calnolio.summa.client.developuseractions;

import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;

import java.awt.event.ActionEvent;

import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public class ToggleBoolinatorAction extends ClientUserAction {

    public ToggleBoolinatorAction(UIContext uiContext) {
        super(uiContext, Text.valueOf("Trigger Server Action"));
        setCheckBox(true);
        // This server read happens on every construction, which means on every menu build in
        // LNDebugUserActions.
        setSelected(isBoolinatorEnabled());
    }

    @Override
    protected void doExecute(ActionEvent actionEvent) {
        try {
            // The value sent is the negation of isSelected() at this moment. This method does not
            // change the local selection.
            ServletAccess.get(DevelopActionsServlet.class).executeWritingSetEnableBoolinator(!isSelected());
        } catch (ServerAccessException ex) {
            ServerAccessUIUtil.showErrorMessage(getCurrentUIContext(), ex);
        }
    }

    private boolean isBoolinatorEnabled() {
        try {
            return ServletAccess.get(DevelopActionsServlet.class).executeReadingIsEnableBoolinator();
        } catch (ServerAccessException ex) {
            ServerAccessUIUtil.showErrorMessage(getCurrentUIContext(), ex);
        }
        // Reached only after a failed read, so the checkbox then starts unticked.
        return false;
    }

    @NotNull
    private UIContext getCurrentUIContext() {
        UIContainer container = UIController.isInstalled()
                ? UIController.getInstance().getCurrentUIContainer() : null;
        if (container != null) {
            return container.getUIContext();
        }
        throw new IllegalStateException("snh: no UIContext :/");
    }
}

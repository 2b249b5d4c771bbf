/*
 * Handles the user action that creates anonymous rating forms under the current parent node. It
 * shows the same dialog used for new employee forms, asking for a name, the employee form and the
 * employees. If the dialog is not cancelled, it creates the forms with one AdamMiscServlet call
 * run through a please-wait indicator. Server errors are shown to the user and not returned.
 */
package com.calnolio.adam.client.sections.employee;

import com.calnolio.adam.shared.communication.servlet.imdb.AdamMiscServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitFactory;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.AbstractCreateNodeUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.awt.event.ActionEvent;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

public class CreateAnonymousRatingFormsUserAction extends AbstractCreateNodeUserAction {

    public CreateAnonymousRatingFormsUserAction(final UIContext context, final NodeCreationConfig creationConfig) {
        super(context, creationConfig);
    }


    @Override
    protected void doExecute(ActionEvent e) {
        // the same choice as for employee forms: a name, the rating form and the employees
        final NewEmployeeFormDialogContent.NewEmployeeFormDialogResult result = NewEmployeeFormDialogContent.showDialog(getUIContext(), getName(), getSymbol());
        // A cancelled dialog ends the action without contacting the server.
        if (!result.wasDialogCanceled()) {
            // Shows a please-wait indicator only if needed while the creation runs with the
            // dialog's name, employees and form.
            PleaseWaitFactory.showIfNecessary(
                    getUIContext(),
                    UIText.DE("Erzeuge Anonyme Bewertungen..."),
                    () -> createRatingForms(result.getName(), result.getEmployees(), result.getForm()),
                    null);
        }

    }

    /**
     * Sends the parent node's object ID, the whole employee list, the chosen form's object ID and
     * the name in a single servlet call. A ServerAccessException is reported through
     * ServerAccessUIUtil and not rethrown, so the caller cannot tell whether creation succeeded.
     */
    private void createRatingForms(@NotNull final Name name, @NotNull final List<UserTreeDataNode> employees, @NotNull final IdentifiableView employeeForm) {
        try {
            final AdamMiscServlet servlet = ServletAccess.get(AdamMiscServlet.class);
            servlet.createAnonymousRatingForms(getParentNode().getObjectID(), employees, employeeForm.getObjectID(), name);
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
        }
    }
}

package com.calnolio.summa.client.sections.user;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.NaturalFormattedNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.field.NaturalFormattedNumberField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;

import java.util.OptionalInt;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;

/**
 * Dialog for setting a new password for a user.
 */
final class NewPasswordDialog {
    private final UIText message;

    private NaturalFormattedNumberField validityField;

    private final LNPanel panel = new LNPanel();

    /**
     * Shows the dialog for setting a new password for a user.
     *
     * @param context the UI context of the parent dialog
     * @param validityHours default value for the new password's hours of validity
     * @param userName name of the user to generate the new password for
     *
     * @return the hours of validity for the new password or an empty {@link OptionalInt} if the user canceled the dialog
     */
    public static OptionalInt showDialog(final UIContext context, final int validityHours, final String userName) {

        final NewPasswordDialog newPasswordDialog = new NewPasswordDialog(validityHours, userName);

        final XOKCancelDialog dialog = OKCancelDialogBuilder.forOKCancel(context)
                .owner(context)
                .content(newPasswordDialog.panel)
                .title(UIText.DE("Kennwort senden"))
                .okayButtonText(UIText.DE("Neues Kennwort senden"))
                .create();

        dialog.show();

        // The result is empty only on cancel; otherwise it is the field's current value, truncated
        // to int.
        return dialog.isCanceled() ? OptionalInt.empty() : OptionalInt.of(newPasswordDialog.getValidityHours());
    }



    private NewPasswordDialog(final int validityHours, final String userName) {
        // The user name is inserted for %1 through Text.safeValueOf; the message is built once, at
        // construction.
        message = UIText.textDE("Soll für den Benutzer '%1' ein neues Kennwort generiert und versendet werden?")
                .param("%1", Text.safeValueOf(userName)).build();

        initLayout(validityHours);
    }



    /**
     * validityField is assigned in initLayout during construction, so it is always set before
     * showDialog can call this.
     */
    private int getValidityHours() {
        return validityField.getFormattedNumber().intValue();
    }



    private void initLayout(final int validityHours) {
        final FormPanel formPanel = new FormPanel(true);

        formPanel.add(0, 0, LNLabel.createText(message), FormPanel.HORIZONTAL_FILL);

        final InnerFormPanel innerPanel = new InnerFormPanel();
        // The field is given bounds of 0 to Integer.MAX_VALUE, which matches the int returned by
        // getValidityHours.
        validityField = new NaturalFormattedNumberField(new NaturalFormattedNumber(validityHours, true), 0D, Integer.MAX_VALUE, false);

        final HorizontalFormFlowLayout flowLayout = HorizontalFormFlowLayout.createEmbeddedDefault(innerPanel);
        flowLayout.addColumn(LNLabel.createCaption(UIText.DE("Gültigkeitsdauer des Kennwortes in Stunden:")), FormAlignment.LABEL_WEST);
        flowLayout.addColumn(validityField);

        formPanel.add(0, 1, innerPanel, FormPanel.HORIZONTAL_FILL);

        final FormLayout formLayout = FormLayout.createEmbeddedDefault(panel);

        formLayout.add(0, 0, formPanel, FormLayout.BOTH_FILL);
        // Column and row 0 take up any spare space, and row 0 is also the one shrunk when space
        // runs short.
        formLayout.addColumnToFillIfSpaceAvailable(0);
        formLayout.addRowToFillIfSpaceAvailable(0);
        formLayout.setRowToCrunchIfNecessary(0, 0);
    }
}
